package com.qihoo.safe.clonemaster.appchooser;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;

/**
 * Binds the base holder's icon and label. Both are optional, since header and ad rows have neither.
 */
public class AppListAdapter$ViewHolder_ViewBinding<T extends AppListAdapter.ViewHolder> implements Unbinder {
    protected T target;

    @UiThread
    public AppListAdapter$ViewHolder_ViewBinding(T target, View source) {
        this.target = target;
        target.icon = Utils.findOptionalViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
        target.label = Utils.findOptionalViewAsType(source, R.id.label, "field 'label'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.icon = null;
        target.label = null;
        this.target = null;
    }
}
