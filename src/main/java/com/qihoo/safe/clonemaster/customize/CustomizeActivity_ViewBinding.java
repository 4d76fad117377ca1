/*
 * Binds and releases the activity's toolbar. The constructor looks up R.id.toolbar in the source
 * view and stores it as a Toolbar in mToolbar, and unbind clears that field.
 */
package com.qihoo.safe.clonemaster.customize;

import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;

public class CustomizeActivity_ViewBinding<T extends CustomizeActivity> implements Unbinder {
  protected T target;

  @UiThread
  public CustomizeActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is nulled on the first unbind, so a second call throws here instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
  }
}
