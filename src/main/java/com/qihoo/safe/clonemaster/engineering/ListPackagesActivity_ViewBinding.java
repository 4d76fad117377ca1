/*
 * Fills ListPackagesActivity.mList from the root view and throws if the list id is missing or is
 * not a RecyclerView. unbind clears that field and the target reference, and calling it twice
 * throws.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;

public class ListPackagesActivity_ViewBinding<T extends ListPackagesActivity> implements Unbinder {
    protected T target;

    @UiThread
    public ListPackagesActivity_ViewBinding(T target, View source) {
        this.target = target;
        target.mList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mList'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mList = null;
        this.target = null;
    }
}
