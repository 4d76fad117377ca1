package com.qihoo.safe.clonemaster.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.analytics.AppAnalytics;
import com.qihoo.safe.clonemaster.appchooser.apps.InstalledAppsLoader;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.inject.EventInjectorStub;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * The host's Application in every process. The instrumentation hook of a clone's process reports
 * the clone's activities here: the last one created or resumed is the top activity, and each
 * event reaches the ActivityLifecycleCallbacks registered on this Application.
 */
public class CloneApplication extends Application {
    private static final String TAG = CloneApplication.class.getSimpleName();
    private static CloneApplication instance;

    private Settings settings;
    private WeakReference<Activity> topActivity = new WeakReference<>(null);

    public static CloneApplication getInstance() {
        return instance;
    }

    /**
     * Starts the engine in the order its parts need: the process kind, then the plugin
     * directories, then, in a clone's (stub) process only, the hooks before any clone code runs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        ProcessHelper.init();
        PluginEnvironment.initDirs(base);
        if (ProcessHelper.isPluginProcess()) {
            try {
                ProcessHelper.installHooks(base);
            } catch (Throwable e) {
                Logger.error(TAG, "installHooks exception", e);
            }
        }
    }

    /**
     * Every process fetches the engine's binders; the main and server processes create the provider first.
     * The app's own start in its main process: analytics and the list of the device's apps.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ServiceHub.init(this);
        if (ProcessHelper.isMainProcess()) {
            AppAnalytics.INSTANCE.init(this);
            InstalledAppsLoader.getInstance().init(this);
        }
    }

    public synchronized Settings getSettings() {
        if (settings == null) {
            settings = new Settings(getSharedPreferences("clone_settings", MODE_PRIVATE));
        }
        return settings;
    }

    public Activity getTopActivity() {
        return topActivity.get();
    }

    public void dispatchActivityCreated(Activity activity, Bundle savedInstanceState) {
        topActivity = new WeakReference<>(activity);
        dispatch("dispatchActivityCreated", new Class[]{Activity.class, Bundle.class}, activity, savedInstanceState);
    }

    public void dispatchActivityResumed(Activity activity) {
        topActivity = new WeakReference<>(activity);
        if (getSettings().isAutoControlPanelEnabled()) {
            EventInjectorStub.showPanel(this); // a clone's activity is shown: the panel floats over it
        }
        dispatch("dispatchActivityResumed", new Class[]{Activity.class}, activity);
    }

    public void dispatchActivityPaused(Activity activity) {
        dispatch("dispatchActivityPaused", new Class[]{Activity.class}, activity);
    }

    public void dispatchActivityDestroyed(Activity activity) {
        if (topActivity.get() == activity) {
            topActivity.clear();
        }
        dispatch("dispatchActivityDestroyed", new Class[]{Activity.class}, activity);
    }

    /** Application's own dispatch methods are package-private: they are reached by reflection. */
    private void dispatch(String name, Class[] types, Object... args) {
        try {
            Method method = Application.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(this, args);
        } catch (Exception e) {
            Logger.error(TAG, name + " exception", e);
        }
    }

    /** Settings of the engine that outlive the process. */
    public static class Settings {
        private static final String KEY_AUTO_CONTROL_PANEL = "auto_control_panel";
        private final SharedPreferences prefs;

        Settings(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public boolean isAutoControlPanelEnabled() {
            return prefs.getBoolean(KEY_AUTO_CONTROL_PANEL, false);
        }

        public void setAutoControlPanelEnabled(boolean enabled) {
            prefs.edit().putBoolean(KEY_AUTO_CONTROL_PANEL, enabled).apply();
        }
    }
}
