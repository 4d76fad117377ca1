/*
 * Finds the install button, stores it in Install64BitActivity.mBtnInstall and routes its clicks to
 * onClick with the clicked view; unbind undoes both. The lookup is required, so a missing id or a
 * non-Button view throws during construction. The view field keeps the button so unbind can detach
 * the listener, and a second unbind throws.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;

public class Install64BitActivity_ViewBinding<T extends Install64BitActivity> implements Unbinder {

    protected T target;
    private View view;

    @UiThread
    public Install64BitActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view = Utils.findRequiredView(source, R.id.install, "field 'mBtnInstall' and method 'onClick'");
        target.mBtnInstall = Utils.castView(view, R.id.install, "field 'mBtnInstall'", Button.class);
        this.view = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mBtnInstall = null;
        view.setOnClickListener(null);
        view = null;
        this.target = null;
    }
}
