/*
 * Fills the four customization views of a list row after the parent binding has filled the common
 * app-list fields: the custom icon, the custom label, the tappable custom area and the button.
 * Each lookup is required, so a row layout missing any of these ids fails at construction instead
 * of leaving a null field.
 */
package com.qihoo.safe.clonemaster.customize;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter$ViewHolder_ViewBinding;

public class CustomizeAdapter$CustomizeViewHolder_ViewBinding<T extends CustomizeAdapter.CustomizeViewHolder> extends AppListAdapter$ViewHolder_ViewBinding<T> {
  @UiThread
  public CustomizeAdapter$CustomizeViewHolder_ViewBinding(T target, View source) {
    // The parent fields are bound first. This class has no unbind of its own, so unbinding goes to
    // the parent binding.
    super(target, source);

    target.iconCustomized = Utils.findRequiredViewAsType(source, R.id.iconCustomized, "field 'iconCustomized'", ImageView.class);
    target.labelCustomized = Utils.findRequiredViewAsType(source, R.id.labelCustomized, "field 'labelCustomized'", TextView.class);
    target.customized = Utils.findRequiredView(source, R.id.layoutCustomized, "field 'customized'");
    target.button = Utils.findRequiredView(source, R.id.button, "field 'button'");
  }
}
