/*
 * Binds the launcher grid's ad-tile holder: it runs the superclass's app-item bindings, then looks
 * up the ad frame in the item view and assigns it to the holder.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter$ViewHolder_ViewBinding;

public class LauncherGridAdapter$LauncherGridAdViewHolder_ViewBinding<T extends LauncherGridAdapter.LauncherGridAdViewHolder>
    extends AppListAdapter$ViewHolder_ViewBinding<T> {

  @UiThread
  public LauncherGridAdapter$LauncherGridAdViewHolder_ViewBinding(T target, View source) {
    super(target, source);

    // findRequiredViewAsType fails if the layout has no ad_frame or it is not a FrameLayout.
    target.adFrame = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ad_frame, "field 'adFrame'", FrameLayout.class);
  }
}
