/*
 * Wires the settings screen's views into a SettingsActivity. The constructor looks up each
 * required view by id in the given root, casts it, stores it in the activity's field, and attaches
 * a listener that forwards checked-state changes or clicks to the activity's handler methods. The
 * binding keeps its own references to the views it listens on, so unbind can still detach those
 * listeners after the activity's fields are cleared. unbind works once: it clears the fields,
 * removes the listeners and drops the target, and a second call throws.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;

public class SettingsActivity_ViewBinding<T extends SettingsActivity> implements Unbinder {
    /**
     * Held until unbind; a null value marks the binding as already cleared.
     */
    protected T target;

    /**
     * Kept apart from the activity's field so unbind can still reach the view after
     * target.swEnablePassword has been nulled.
     */
    private View swEnablePasswordView;

    private View llPatternPasswordView;

    private View swShowAutoControlPanelView;

    private View swEnableNotDisturbModeView;

    @UiThread
    public SettingsActivity_ViewBinding(T target, View view) {
        this.target = target;
        // findRequiredView fails with an exception that includes this description when the id is
        // absent from the layout, so a missing view shows up at bind time rather than as a later
        // null field.
        View enablePassword = Utils.findRequiredView(view, R.id.swEnablePassword, "field 'swEnablePassword' and method 'setEnablePassword'");
        // castView checks that the found view really is a SwitchCompat before the activity's field
        // is assigned.
        target.swEnablePassword = Utils.castView(enablePassword, R.id.swEnablePassword, "field 'swEnablePassword'", SwitchCompat.class);
        this.swEnablePasswordView = enablePassword;
        ((CompoundButton) enablePassword).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            /**
             * Called when the checked state of a compound button has changed.
             *
             * @param buttonView The compound button view whose state has changed.
             * @param isChecked  The new checked state of buttonView.
             */
            @Override
            @Instrumented
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The event goes to the GrowingIO agent first, then reaches the activity
                // unchanged; the other two switches follow the same order.
                VdsAgent.onCheckedChanged(this,buttonView,isChecked);
                target.setEnablePassword(buttonView, isChecked);
            }
        });
        View patternPassword = Utils.findRequiredView(view, R.id.llPatternPassword, "field 'llPatternPassword' and method 'onClick'");
        target.llPatternPassword = Utils.castView(patternPassword, R.id.llPatternPassword, "field 'llPatternPassword'", LinearLayout.class);
        this.llPatternPasswordView = patternPassword;
        // DebouncingOnClickListener drops a click that arrives before the previous debounced click
        // has been handled, so a quick double tap runs onClick once.
        this.llPatternPasswordView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        View autoControlPanel = Utils.findRequiredView(view, R.id.swShowAutoControlPanel, "field 'swShowAutoControlPanel' and method 'setEnableAutoControlPanel'");
        target.swShowAutoControlPanel = Utils.castView(autoControlPanel, R.id.swShowAutoControlPanel, "field 'swShowAutoControlPanel'", SwitchCompat.class);
        this.swShowAutoControlPanelView = autoControlPanel;
        ((CompoundButton) autoControlPanel).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            /**
             * Called when the checked state of a compound button has changed.
             *
             * @param buttonView The compound button view whose state has changed.
             * @param isChecked  The new checked state of buttonView.
             */
            @Override
            @Instrumented
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                VdsAgent.onCheckedChanged(this,buttonView,isChecked);
                target.setEnableAutoControlPanel(buttonView, isChecked);
            }
        });
        View notDisturbMode = Utils.findRequiredView(view, R.id.swEnableNotDisturbMode, "field 'swEnableNotDisturbMode' and method 'setEnableNotDisturbMode'");
        target.swEnableNotDisturbMode = Utils.castView(notDisturbMode, R.id.swEnableNotDisturbMode, "field 'swEnableNotDisturbMode'", SwitchCompat.class);
        this.swEnableNotDisturbModeView = notDisturbMode;
        ((CompoundButton) notDisturbMode).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            /**
             * Called when the checked state of a compound button has changed.
             *
             * @param buttonView The compound button view whose state has changed.
             * @param isChecked  The new checked state of buttonView.
             */
            @Override
            @Instrumented
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                VdsAgent.onCheckedChanged(this,buttonView,isChecked);
                target.setEnableNotDisturbMode(buttonView, isChecked);
            }
        });
        // This text view gets no listener, so unbind only has to null its field.
        target.unlock_set_text = Utils.findRequiredViewAsType(view, R.id.unlock_set_text, "field 'unlock_set_text'", AppCompatTextView.class);
        // No separate View field is kept for this view; unbind removes its listener through the
        // activity's field instead.
        target.debugBuildOptions = Utils.findRequiredView(view, R.id.debug_build_options, "field 'debugBuildOptions' and method 'onClick'");
        target.debugBuildOptions.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Guards against a second unbind: target is nulled at the end, so any repeat call throws
        // here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.swEnablePassword = null;
        target.llPatternPassword = null;
        target.swShowAutoControlPanel = null;
        target.swEnableNotDisturbMode = null;
        target.unlock_set_text = null;
        // The listener must be cleared before the field is nulled, because this field is the
        // binding's only reference to that view.
        target.debugBuildOptions.setOnClickListener(null);
        target.debugBuildOptions = null;
        ((CompoundButton) swEnablePasswordView).setOnCheckedChangeListener(null);
        swEnablePasswordView = null;
        llPatternPasswordView.setOnClickListener(null);
        llPatternPasswordView = null;
        ((CompoundButton) swShowAutoControlPanelView).setOnCheckedChangeListener(null);
        swShowAutoControlPanelView = null;
        ((CompoundButton) swEnableNotDisturbModeView).setOnCheckedChangeListener(null);
        swEnableNotDisturbModeView = null;
        // Cleared last, so the guard above only trips once every reference and listener has been
        // released.
        this.target = null;
    }
}
