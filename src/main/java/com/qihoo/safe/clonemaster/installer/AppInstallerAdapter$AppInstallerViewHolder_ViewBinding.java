/*
 * Binds the optional install button of an installer row, after the parent binding has set up the
 * shared row fields.
 */
package com.qihoo.safe.clonemaster.installer;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter$ViewHolder_ViewBinding;

public class AppInstallerAdapter$AppInstallerViewHolder_ViewBinding<T extends AppInstallerAdapter.AppInstallerViewHolder> extends AppListAdapter$ViewHolder_ViewBinding<T> {
    @UiThread
    public AppInstallerAdapter$AppInstallerViewHolder_ViewBinding(T target, View source) {
        super(target, source);
        // This is an optional lookup: if the inflated layout lacks R.id.button, the field is set
        // to null instead of throwing.
        target.button = butterknife.internal.Utils.findOptionalViewAsType(source, R.id.button, "field \'button\'", Button.class);
    }
}
