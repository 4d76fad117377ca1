/*
 * Binds the five views of SecurityQuestionActivity by id for ButterKnife when
 * ButterKnife.bind(this) runs. Each lookup is required, so a missing or wrongly typed view fails
 * at bind time.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;

public class SecurityQuestionActivity_ViewBinding<T extends SecurityQuestionActivity> implements Unbinder {
  protected T target;

  @UiThread
  public SecurityQuestionActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.spQuestion = Utils.findRequiredViewAsType(source, R.id.question, "field 'spQuestion'", AppCompatSpinner.class);
    target.etAnswerInput = Utils.findRequiredViewAsType(source, R.id.answer_input, "field 'etAnswerInput'", EditText.class);
    target.datePicker = Utils.findRequiredViewAsType(source, R.id.date_picker, "field 'datePicker'", DatePicker.class);
    target.btNext = Utils.findRequiredViewAsType(source, R.id.btNext, "field 'btNext'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTitle = null;
    target.spQuestion = null;
    target.etAnswerInput = null;
    target.datePicker = null;
    target.btNext = null;

    this.target = null;
  }
}
