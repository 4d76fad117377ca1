/*
 * Wires the gesture login screen to its activity: the constructor fills the activity's view fields
 * and installs a click listener on the forget button, and unbind reverses both. Each lookup is
 * required, so a missing id or a wrong view type throws during construction.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;
import com.star.lockpattern.widget.LockPatternView;

/**
 * Binds the pattern view, the message text and the forget button, and sends the button's clicks to
 * forgetGesturePassword.
 */
public class GestureLoginActivity_ViewBinding<T extends GestureLoginActivity> implements Unbinder {
    protected T target;
    /**
     * Kept apart from target.forgetGestureBtn so unbind can still reach the button to detach its
     * listener.
     */
    private View forgetGestureBtnView;

    @UiThread
    public GestureLoginActivity_ViewBinding(final T target, View source) {
        this.target = target;
        target.lockPatternView = Utils.findRequiredViewAsType(source, R.id.lockPatternView, "field 'lockPatternView'", LockPatternView.class);
        target.messageTv = Utils.findRequiredViewAsType(source, R.id.messageTv, "field 'messageTv'", TextView.class);
        // One lookup serves both the field and the click method, so the error text names both if
        // the id is absent.
        View view = Utils.findRequiredView(source, R.id.forgetGestureBtn, "field 'forgetGestureBtn' and method 'forgetGesturePassword'");
        target.forgetGestureBtn = Utils.castView(view, R.id.forgetGestureBtn, "field 'forgetGestureBtn'", Button.class);
        forgetGestureBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.forgetGesturePassword();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.lockPatternView = null;
        target.messageTv = null;
        target.forgetGestureBtn = null;
        // Removing the listener stops a later click from calling forgetGesturePassword on an
        // activity that has already unbound.
        forgetGestureBtnView.setOnClickListener(null);
        forgetGestureBtnView = null;
        this.target = null;
    }
}
