/*
 * Copies selected R values into nested classes named after R's own resource types, so engine code
 * refers to the app's resources through this one class. Each field reads the matching R field
 * directly, so renaming or removing a resource breaks compilation here rather than at each place
 * that uses it.
 */
package com.qihoo.safe.clonemaster.core;

import com.qihoo.safe.clonemaster.R;

/**
 * The engine's names for the app's resources: each one is the id aapt gives in R.
 */
public final class ResourceIds {
    /**
     * Each nested class holds entries of only one R resource type, and every field name is the
     * same as the R field it copies.
     */
    public static final class array {
        public static final int ga_speed_options = R.array.ga_speed_options;
        public static final int gms_packages = R.array.gms_packages;
    }

    public static final class drawable {
        public static final int controller_widget_head = R.drawable.controller_widget_head;
        public static final int icon_add_rec_rest = R.drawable.icon_add_rec_rest;
        public static final int icon_add_start_rest = R.drawable.icon_add_start_rest;
    }

    /**
     * A view id can be added here only once a layout or resource already declares it, because the
     * field reads R.id directly.
     */
    public static final class id {
        public static final int action = R.id.action;
        public static final int add = R.id.add;
        public static final int concurrent = R.id.concurrent;
        public static final int configuration = R.id.configuration;
        public static final int eventName = R.id.eventName;
        public static final int frequency = R.id.frequency;
        public static final int repeat = R.id.repeat;
        public static final int reset = R.id.reset;
        public static final int save = R.id.save;
        public static final int setAsDefault = R.id.setAsDefault;
        public static final int speed = R.id.speed;
        public static final int start = R.id.start;
        public static final int tabs = R.id.tabs;
        public static final int title = R.id.title;
        public static final int viewPager = R.id.viewPager;
    }

    /**
     * A layout name added here must match a layout resource file, since R.layout only has fields
     * for existing layouts.
     */
    public static final class layout {
        public static final int event_controller_layout = R.layout.event_controller_layout;
        public static final int event_injector_configuration = R.layout.event_injector_configuration;
        public static final int event_settings_page = R.layout.event_settings_page;
    }

    public static final class string {
        public static final int gm_label_option_speed_format = R.string.gm_label_option_speed_format;
        public static final int gm_label_untitled = R.string.gm_label_untitled;
        public static final int gm_title_new_events = R.string.gm_title_new_events;
        public static final int set = R.string.set;
    }
}
