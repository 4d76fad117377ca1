/*
 * Binds LauncherAppIcon's icon, label and progress views by resource id into its package-visible
 * fields, and nulls them on unbind. The constructor must run on the UI thread against the inflated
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

public class LauncherAppIcon_ViewBinding<T extends LauncherAppIcon> implements Unbinder {
    protected T target;

    @UiThread
    public LauncherAppIcon_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or the view is not of the given class.
        // The quoted text names the field in that message.
        target.mIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mIcon'", ImageView.class);
        target.mLabel = Utils.findRequiredViewAsType(source, R.id.label, "field 'mLabel'", TextView.class);
        target.mInstalling = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mInstalling'", ImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // target is cleared at the end of unbind, so a second call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.mIcon = null;
        target.mLabel = null;
        target.mInstalling = null;
        this.target = null;
    }
}
