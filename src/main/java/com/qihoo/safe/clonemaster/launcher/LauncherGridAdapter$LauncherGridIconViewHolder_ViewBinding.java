/*
 * Binds the launcher grid's icon holder: it runs the superclass's app-item bindings, then assigns
 * the view with id iconFrame to the holder.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.support.annotation.UiThread;
import android.view.View;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter$ViewHolder_ViewBinding;

public class LauncherGridAdapter$LauncherGridIconViewHolder_ViewBinding<T extends LauncherGridAdapter.LauncherGridIconViewHolder>
    extends AppListAdapter$ViewHolder_ViewBinding<T> {

  @UiThread
  public LauncherGridAdapter$LauncherGridIconViewHolder_ViewBinding(T target, View source) {
    super(target, source);

    // The lookup fails if the item layout has no iconFrame view.
    target.iconFrame = butterknife.internal.Utils.findRequiredView(source, R.id.iconFrame, "field 'iconFrame'");
  }
}
