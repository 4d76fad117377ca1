/*
 * Binds the gesture-creation screen's views to fields of the target activity and sends
 * reset-button clicks to its resetLockPattern method. The constructor looks up every view once,
 * and unbind clears them again.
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
import com.star.lockpattern.widget.LockPatternIndicator;
import com.star.lockpattern.widget.LockPatternView;

public class CreateGestureActivity_ViewBinding<T extends CreateGestureActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can detach the listener from the same view it was attached to.
   */
  private View resetButtonView;

  @UiThread
  public CreateGestureActivity_ViewBinding(final T target, View view) {
    this.target = target;

    target.lockPatternIndicator = Utils.findRequiredViewAsType(view, R.id.lockPatterIndicator, "field 'lockPatternIndicator'", LockPatternIndicator.class);
    target.lockPatternView = Utils.findRequiredViewAsType(view, R.id.lockPatternView, "field 'lockPatternView'", LockPatternView.class);
    // Fetched as a plain View because it serves both the resetBtn field and the click handler, and
    // the description names both if the id is missing.
    View resetButton = Utils.findRequiredView(view, R.id.resetBtn, "field 'resetBtn' and method 'resetLockPattern'");
    target.resetBtn = Utils.castView(resetButton, R.id.resetBtn, "field 'resetBtn'", Button.class);
    resetButtonView = resetButton;
    resetButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.resetLockPattern();
      }
    });
    target.messageTv = Utils.findRequiredViewAsType(view, R.id.messageTv, "field 'messageTv'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target null and throws, so unbind may run only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.lockPatternIndicator = null;
    target.lockPatternView = null;
    target.resetBtn = null;
    target.messageTv = null;
    resetButtonView.setOnClickListener(null);
    resetButtonView = null;
    this.target = null;
  }
}
