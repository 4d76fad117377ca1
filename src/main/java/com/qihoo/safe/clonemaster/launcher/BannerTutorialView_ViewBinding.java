/*
 * Binds BannerTutorialView's three child views by resource id into its package-visible fields, and
 * clears them again on unbind. The constructor must run on the UI thread against the inflated view
 * hierarchy.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;

public class BannerTutorialView_ViewBinding<T extends BannerTutorialView> implements Unbinder {
    protected T target;

    @UiThread
    public BannerTutorialView_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has the wrong type. The
        // quoted text names the field in that error.
        target.mBackground = Utils.findRequiredViewAsType(source, R.id.background, "field 'mBackground'", ImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.tutorial_title, "field 'mTitle'", TextView.class);
        target.mMessage = Utils.findRequiredViewAsType(source, R.id.tutorial_message, "field 'mMessage'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // target is nulled at the end of unbind, so a second call lands here and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.mBackground = null;
        target.mTitle = null;
        target.mMessage = null;
        this.target = null;
    }
}
