/*
 * Shows the built-in icon resources as grid cells and marks at most one selected cell with a check
 * mark. A tap decodes the tapped resource into a bitmap and hands it, with its position, to the
 * listener. The adapter never changes the selection on a tap, so the listener must call
 * selectPosition for the mark to move. clearSelection passes -1, which matches no position.
 */
package com.qihoo.safe.clonemaster.customize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;

/**
 * Adapter for the grid of built-in icons.
 */
public class IconAdapter extends RecyclerView.Adapter {

  class IconViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.icon)
    ImageView icon;
    @BindView(R.id.checked)
    View checked;

    public IconViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }

  /**
   * -1 means no cell is checked.
   */
  private int selectedPosition = -1;

  @DrawableRes
  private final int[] iconResources;

  private final IconSelectListener listener;

  interface IconSelectListener {

    void onIconSelected(Bitmap bitmap, int position);
  }

  public IconAdapter(
      @DrawableRes int[] iconResources,
      IconSelectListener listener) {
    this.iconResources = iconResources;
    this.listener = listener;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    // Every holder comes from inflateViewHolder, so this cast holds.
    bindItem((IconViewHolder) viewHolder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return inflateViewHolder(parent, viewType);
  }

  public IconViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
    return new IconViewHolder(LayoutInflater
        .from(parent.getContext())
        .inflate(R.layout.customize_icon_grid_item, parent, false));
  }

  public void bindItem(IconViewHolder holder, final int position) {
    final int iconRes = iconResources[position];
    holder.icon.setImageResource(iconRes);

    // The listener captures this bind's resource and position. A new one is set on each bind, so a
    // recycled cell reports its current item.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      @Instrumented
      public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (listener != null) {
          Context context = v.getContext();
          // Decoding happens on tap rather than at bind, so only the chosen icon becomes a bitmap.
          Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconRes);
          listener.onIconSelected(bitmap, position);
        }
      }
    });

    // INVISIBLE rather than GONE keeps the check mark's space, so the cell layout is the same
    // whether checked or not.
    holder.checked.setVisibility(
        position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public int getItemCount() {
    return iconResources.length;
  }

  void selectPosition(int position) {
    selectedPosition = position;
    // Rebinds every cell because both the old and the new checked cells need updating.
    notifyDataSetChanged();
  }

  void clearSelection() {
    selectPosition(-1);
  }
}
