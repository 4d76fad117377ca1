/*
 * Connects the edit dialog's views and buttons. The constructor looks up each required id in the
 * inflated layout and assigns six view fields. It also attaches click listeners that call
 * restoreDefault, applyCustomization, clear and pickCustomImage on the target. The four clickable
 * views are kept so unbind can remove their listeners; unbind then clears the fields and may run
 * only once.
 */
package com.qihoo.safe.clonemaster.customize;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;

public class EditCustomizeDialogFragment_ViewBinding<T extends EditCustomizeDialogFragment> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can detach the listeners set on these views.
   */
  private View restoreView;
  private View applyView;
  private View clearView;
  private View pickView;

  @UiThread
  public EditCustomizeDialogFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.mIconGrid = Utils.findRequiredViewAsType(source, R.id.builtInIcons, "field 'mIconGrid'", RecyclerView.class);
    target.mLabelInput = Utils.findRequiredViewAsType(source, R.id.labelInput, "field 'mLabelInput'", EditText.class);
    target.mCustomImagePreview = Utils.findRequiredViewAsType(source, R.id.customImagePreview, "field 'mCustomImagePreview'", ImageView.class);
    // Restore and apply are both fields and click targets. Each is found once as a plain View,
    // cast to Button for the field and given a listener.
    View view;
    view = Utils.findRequiredView(source, R.id.restoreDefault, "field 'mRestoreDefault' and method 'restoreDefault'");
    target.mRestoreDefault = Utils.castView(view, R.id.restoreDefault, "field 'mRestoreDefault'", Button.class);
    restoreView = view;
    // DebouncingOnClickListener ignores further clicks until it re-enables itself on a later
    // main-thread post, so a quick double tap calls the target method once.
    restoreView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.restoreDefault();
      }
    });
    view = Utils.findRequiredView(source, R.id.apply, "field 'mApply' and method 'applyCustomization'");
    target.mApply = Utils.castView(view, R.id.apply, "field 'mApply'", Button.class);
    applyView = view;
    applyView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.applyCustomization();
      }
    });
    target.mArrow = Utils.findRequiredViewAsType(source, R.id.arrow, "field 'mArrow'", ImageView.class);
    // clear and customImage bind only a method and no field, so the view is kept just to hold its
    // listener.
    view = Utils.findRequiredView(source, R.id.clear, "method 'clear'");
    clearView = view;
    clearView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clear();
      }
    });
    view = Utils.findRequiredView(source, R.id.customImage, "method 'pickCustomImage'");
    pickView = view;
    pickView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.pickCustomImage();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is nulled on the first call, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIconGrid = null;
    target.mLabelInput = null;
    target.mCustomImagePreview = null;
    target.mRestoreDefault = null;
    target.mApply = null;
    target.mArrow = null;

    // Removing the listeners stops these views from calling into the target after unbinding.
    restoreView.setOnClickListener(null);
    restoreView = null;
    applyView.setOnClickListener(null);
    applyView = null;
    clearView.setOnClickListener(null);
    clearView = null;
    pickView.setOnClickListener(null);
    pickView = null;
  }
}
