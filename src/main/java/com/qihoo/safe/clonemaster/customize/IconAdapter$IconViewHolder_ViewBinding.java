/*
 * Binds the icon image and the check mark view of one built-in icon cell, both required in the
 * cell layout. unbind clears them and throws if called a second time, because target is nulled on
 * the first call.
 */
package com.qihoo.safe.clonemaster.customize;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;

public class IconAdapter$IconViewHolder_ViewBinding<T extends IconAdapter.IconViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public IconAdapter$IconViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.checked = Utils.findRequiredView(source, R.id.checked, "field 'checked'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.checked = null;
  }
}
