/*
 * Shows each app with the label and icon its user customized, read from CustomizeManager by
 * package name at bind time. A row with no custom label shows a placeholder text in the disabled
 * color. A row with no custom icon falls back to a shared gray frame drawable. Taps on the row's
 * button or custom area report the app through notifyAppClicked, while the row view itself is made
 * unclickable.
 */
package com.qihoo.safe.clonemaster.customize;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;

public class CustomizeAdapter
    extends AppListAdapter<CustomizeAdapter.CustomizeViewHolder> {

  /**
   * Source of stored labels and icons, keyed by package name and read on every bind.
   */
  private final CustomizeManager customizeStore;

  public CustomizeAdapter(CustomizeManager customizeStore) {
    this.customizeStore = customizeStore;
  }

  public static class CustomizeViewHolder extends AppListAdapter.ViewHolder {

    @BindView(R.id.iconCustomized)
    ImageView iconCustomized;
    @BindView(R.id.labelCustomized)
    TextView labelCustomized;
    @BindView(R.id.layoutCustomized)
    View customized;
    @BindView(R.id.button)
    View button;

    public CustomizeViewHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }
  }

  @Override
  protected int getItemLayoutRes(int viewType) {
    return R.layout.customize_list_item;
  }

  @Override
  protected CustomizeViewHolder onCreateItemViewHolder(View view, int viewType) {
    return new CustomizeViewHolder(view);
  }

  /**
   * Loaded once from the context of the first row bound, then reused for every row.
   */
  private Drawable frameDrawable;

  private Drawable getFrameDrawable(Context context) {
    if (frameDrawable == null) {
      frameDrawable = ContextCompat.getDrawable(
          context, R.drawable.app_icon_frame_grayout);
    }
    return frameDrawable;
  }

  @Override
  public void onBindViewHolder(CustomizeViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
    Context context = holder.itemView.getContext();

    final AppInfo appInfo = getAppItem(position);
    final String pkg = appInfo.packageInfo.packageName;
    // Passing null as the default makes a missing label detectable. A package with no stored text
    // gets null and takes the placeholder branch below.
    CharSequence userDefined = customizeStore.getText(pkg, null);

    if (userDefined == null) {
      userDefined = context.getString(R.string.label_customize_undefined);
      holder.labelCustomized.setTextColor(
          ContextCompat.getColor(context, R.color.textColorDisabled));
    } else {
      holder.labelCustomized.setTextColor(
          ContextCompat.getColor(context, R.color.textColorPrimary));
    }

    holder.labelCustomized.setText(userDefined);
    // The frame drawable is the default, so the icon shows the frame whenever no custom icon is
    // stored.
    holder.iconCustomized.setImageDrawable(
        customizeStore.getDrawable(pkg, getFrameDrawable(context)));

    // A new listener is made on each bind so that it captures this position's AppInfo, which
    // matters when a row is recycled for another app.
    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      @Instrumented
      public void onClick(View v) {
        VdsAgent.onClick(this, v);
        notifyAppClicked(appInfo);
      }
    };

    holder.button.setOnClickListener(onClickListener);
    holder.customized.setOnClickListener(onClickListener);
    // The row view is made inert, so taps count only on the button and the custom area.
    holder.itemView.setClickable(false);
    holder.itemView.setOnClickListener(null);
  }
}
