package com.qihoo.safe.clonemaster.appchooser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter of the app lists. A subclass gives the row layout (getItemLayoutRes), makes its view
 * holder (onCreateItemViewHolder) and may add to the binding (onBindItemViewHolder, which shows the
 * icon and label and sends a row click to the AppListListener). The list is setApps/getApps/clearApps,
 * one row per entry.
 */
public abstract class AppListAdapter<VH extends AppListAdapter.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface AppListListener {
        void onAppClicked(AppInfo app);
    }

    private final List<AppInfo> apps = new ArrayList<>();
    private AppListListener listener;

    protected abstract int getItemLayoutRes(int viewType);

    protected abstract VH onCreateItemViewHolder(View itemView, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutRes(viewType), parent, false);
        return onCreateItemViewHolder(view, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((VH) holder, position);
    }

    public void onBindViewHolder(VH holder, int position) {
        onBindItemViewHolder(holder, position);
    }

    public void onBindItemViewHolder(ViewHolder holder, int position) {
        final AppInfo app = getAppItem(position);
        if (holder.icon != null) {
            holder.icon.setImageDrawable(app.icon);
        }
        if (holder.label != null) {
            holder.label.setText(app.label);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAppClicked(app);
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /** The entry at position, or null when there is none. */
    public AppInfo getAppItem(int position) {
        return position >= 0 && position < apps.size() ? apps.get(position) : null;
    }

    /** The live list: a caller that changes it notifies the adapter itself. */
    public List<AppInfo> getApps() {
        return apps;
    }

    public void setApps(Context context, List<AppInfo> list) {
        apps.clear();
        if (list != null) {
            apps.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clearApps() {
        apps.clear();
        notifyDataSetChanged();
    }

    public AppListListener getListener() {
        return listener;
    }

    public void setAppListListener(AppListListener listener) {
        this.listener = listener;
    }

    public void notifyAppClicked(AppInfo app) {
        if (listener != null) {
            listener.onAppClicked(app);
        }
    }

    /** Rebinds the rows of the package. */
    public void notifyPackageChanged(String packageName) {
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).packageInfo != null && apps.get(i).packageInfo.packageName.equals(packageName)) {
                notifyItemChanged(i);
            }
        }
    }

    /** Binds its views through ButterKnife, so a subclass's bound fields are set before its own initializers run. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView label;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
