/*
 * Shows the installer list in a vertical RecyclerView, backed by an AppInstallerAdapter. The
 * adapter gets the recommendation lists and the names to hide, taken from PackageManagerHelper's
 * installed and system packages. App clicks are forwarded to the hosting activity when it
 * implements AppListListener. A PackageReceiver, registered in onCreateView and unregistered in
 * onDestroyView, triggers a main-thread rebind on each package broadcast it receives.
 * getSelectedApps reads the adapter's selection back, and DividerDecoration draws the row
 * separators.
 */
package com.qihoo.safe.clonemaster.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;
import com.qihoo.safe.clonemaster.appchooser.AppListFragment;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.recommend.RecommendAppLists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppInstallerFragment extends AppListFragment implements PackageReceiver.PackageChangeListener {
    private static final String TAG = AppInstallerFragment.class.getSimpleName();
    private PackageReceiver packageReceiver;
    private Handler mainHandler;


    public static AppInstallerFragment newInstance(int type) {
        AppInstallerFragment fragment = new AppInstallerFragment();
        Bundle args = new Bundle();
        // Stored in the arguments bundle under "repo", so the value survives when the fragment is
        // re-created.
        args.putInt("repo", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected AppListAdapter createAdapter(Context context) {
        AppListAdapter<AppInstallerAdapter.AppInstallerViewHolder> adapter =
                new AppInstallerAdapter(context, getRecommendedPackages(), getInstalledPackageNames());
        adapter.setAppListListener(new AppListAdapter.AppListListener() {

            @Override
            public void onAppClicked(AppInfo app) {
                FragmentActivity activity = AppInstallerFragment.this.getActivity();
                // getActivity is null when the fragment is detached, so instanceof fails and the
                // click is dropped.
                if (activity instanceof AppListAdapter.AppListListener) {
                    ((AppListAdapter.AppListListener) activity).onAppClicked(app);
                }
            }
        });
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Context context = view.getContext();
        getRecyclerView().addItemDecoration(new DividerDecoration(context));
        // A new receiver is created for each view. unregister in onDestroyView pairs with this
        // call, so each view lifecycle holds one registration.
        packageReceiver = new PackageReceiver(this);
        packageReceiver.register(context);

        return view;
    }

    @Override
    public void onDestroyView() {
        packageReceiver.unregister(getContext());
        super.onDestroyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView registers the receiver, so mainHandler already exists
        // when onPackageChanged is called.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onPackageChanged() {
        final AppListAdapter adapter = getAdapter();
        if (adapter != null) {
            // Posting to the main looper makes the rebind run on the UI thread, whichever thread
            // calls this method.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only rebinds the current rows; the list contents stay the same.
                    adapter.notifyDataSetChanged();
                }
            });
        } else
            Logger.error(TAG, "notifyDataSetChanged but no adapter");
    }

    public Map<Integer, Set<String>> getRecommendedPackages() {
        return RecommendAppLists.getRecommendLists();
    }

    public List<String> getInstalledPackageNames() {
        List<PackageInfo> users = PackageManagerHelper.getInstance().getInstalledPackages(0);
        List<PackageInfo> sysApps = PackageManagerHelper.getInstance().getSystemPackages(0);
        // The adapter stores these names in a set, so a package that appears in both lists is
        // hidden once.
        List<String> ignorePackages = new ArrayList<String>(users.size() + sysApps.size());
        for (PackageInfo info : users) {
            ignorePackages.add(info.packageName);
        }
        for (PackageInfo info : sysApps) {
            ignorePackages.add(info.packageName);
        }

        return ignorePackages;
    }

    public List<AppInfo> getSelectedApps() {
        List<AppInfo> result = new ArrayList<AppInfo>();
        AppListAdapter adapter = getAdapter();
        // Returns an empty list when there is no adapter yet or the adapter is of another type.
        if (adapter instanceof AppInstallerAdapter) {
            result.addAll(((AppInstallerAdapter) adapter).getSelectedApps());
        }

        return result;
    }

    private static class DividerDecoration extends RecyclerView.ItemDecoration {
        final Rect bounds = new Rect();
        final Drawable divider;

        private DividerDecoration(Context context) {
            // Uses the theme's android:listDivider drawable.
            TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            divider = styledAttributes.getDrawable(0);
            // Recycled right after reading, which TypedArray requires.
            styledAttributes.recycle();
        }

        // Draws a divider below each app row, except the last one and rows followed by a header.
        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            AppInstallerAdapter adapter = (AppInstallerAdapter) parent.getAdapter();
            int childCount = parent.getChildCount();
            int width = parent.getWidth();
            int lastPosition = adapter.getItemCount() - 1;
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                // Skips the last row, headers, and children not bound to a position.
                if (position != lastPosition && position != RecyclerView.NO_POSITION
                        && adapter.getItemViewType(position) != 1) {
                    // A row directly followed by a header gets no divider, so each group ends
                    // cleanly.
                    if (position < lastPosition && adapter.getItemViewType(position + 1) == 1) {
                        continue;
                    }

                    parent.getDecoratedBoundsWithMargins(child, bounds);
                    // Adding the child's translation keeps the divider attached to its row while
                    // the row animates.
                    int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
                    // The divider sits inside the bottom of the row bounds. Example: bottom 300
                    // and intrinsic height 2 give the span 298 to 300.
                    int top = bottom - this.divider.getIntrinsicHeight();
                    this.divider.setBounds(0, top, width, bottom);
                    this.divider.draw(canvas);
                }
            }
        }
    }
}
