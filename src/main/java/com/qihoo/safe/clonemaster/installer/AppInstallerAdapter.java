/*
 * Shows installable apps in up to three groups (recommended social apps, recommended games and the
 * rest) with header rows between them, and keeps track of the apps the user selects. setApps drops
 * ignored packages, tags each kept app with an install source, builds the grouped list and passes
 * it to the parent adapter. Header rows have view type 1 and app rows view type 0. Clicks toggle
 * entries in selectedApps. SearchFilter snapshots the full app list on its first run and sends its
 * matches back through setApps, so search results are regrouped the same way.
 */
package com.qihoo.safe.clonemaster.installer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Filter;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.analytics.AppAnalytics;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class AppInstallerAdapter extends AppListAdapter {
    // Key 1 holds recommended social apps, key 2 recommended games.
    private final Map<Integer, Set<String>> recommendedPackages = new HashMap<Integer, Set<String>>();
    /**
     * These packages never appear: setApps skips them before grouping.
     */
    private final Set<String> ignoredPackages = new HashSet<String>();
    /**
     * Keyed by package name, so a second click on the same app removes it. The map is not touched
     * by setApps or filtering, so an app hidden by a search stays selected.
     */
    private final Map<String, AppInfo> selectedApps = new HashMap<String, AppInfo>();

    private final Map<String, AppInfo> appsByPackage = new HashMap<String, AppInfo>();
    private Context context;
    /**
     * Created once in the constructor; getFilter returns this same instance every time.
     */
    private Filter filter;

    @Override
    protected ViewHolder onCreateItemViewHolder(View view, int viewType) {
        return createAppViewHolder(view, viewType);
    }

    @Override
    public void onBindItemViewHolder(ViewHolder holder, int position) {
        bindAppViewHolder((AppInstallerViewHolder) holder, position);
    }

    /**
     * Overriding this too sends every row, headers included, through bindAppViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAppViewHolder((AppInstallerViewHolder) holder, position);
    }

    public AppInstallerAdapter(Context context, Map<Integer, Set<String>> recommendedPackages, List<String> ignoredPackages) {
        super();
        // setApps reads keys 1 and 2 without a null check, so this map must contain both keys.
        this.recommendedPackages.putAll(recommendedPackages);
        this.ignoredPackages.addAll(ignoredPackages);
        this.context = context;
        filter = new SearchFilter();
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return viewType == 1 ? R.layout.app_installer_header : R.layout.app_installer_item;
    }

    /**
     * A marker type: a row is a header only because of this class. createHeaderItem sets only its
     * label.
     */
    class HeaderItem extends AppInfo {

    }

    protected AppInstallerViewHolder createAppViewHolder(View view, int viewType) {
        return new AppInstallerViewHolder(view);
    }

    public class AppInstallerViewHolder extends AppListAdapter.ViewHolder {

        @Nullable
        @BindView(R.id.button)
        Button button;

        public AppInstallerViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    public void bindAppViewHolder(AppInstallerViewHolder holder, int position) {
        final AppInfo item = getAppItem(position);
        // Header rows get only their label. The packageInfo read is inside the else branch, which
        // runs only for app rows.
        if (getItemViewType(position) == 1) {
            holder.label.setText(item.label);
        } else {
            super.onBindItemViewHolder(holder, position);
            // The button's selected state is redrawn from selectedApps on every bind, so recycled
            // rows show the right state.
            holder.button.setSelected(selectedApps.keySet().contains(item.packageInfo.packageName));

            // The same listener is set on the button and on the whole row, so either one toggles
            // the selection.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    if (selectedApps.keySet().contains(item.packageInfo.packageName)) {
                        selectedApps.remove(item.packageInfo.packageName);
                    } else {
                        selectedApps.put(item.packageInfo.packageName, item);

                    }
                    notifyAppClicked(item);
                    // Rebinds every row so the toggled button state is drawn again from
                    // selectedApps.
                    notifyDataSetChanged();
                }
            };
            holder.button.setOnClickListener(listener);
            holder.itemView.setOnClickListener(listener);
        }
    }

    // Section headers use view type 1, apps view type 0.
    @Override
    public int getItemViewType(int position) {
        return getAppItem(position) instanceof HeaderItem ? 1 : 0;
    }

    @Override
    public void setApps(Context context, List list) {
        List<AppInfo> recommendedSocialApps = new ArrayList<AppInfo>();
        List<AppInfo> recommendedGameApps = new ArrayList<AppInfo>();
        List<AppInfo> others = new ArrayList<AppInfo>();

        for (Object item : list) {
            AppInfo appItem = (AppInfo) item;

            if (ignoredPackages.contains(appItem.packageInfo.packageName))
                continue;

            // Social is checked first, so a package in both recommended sets is tagged as social.
            if (recommendedPackages.get(1).contains(appItem.packageInfo.packageName)) {
                appItem.installSource = AppAnalytics.InstallSource.AppRecommendSocial;
                recommendedSocialApps.add(appItem);
            } else if (recommendedPackages.get(2).contains(appItem.packageInfo.packageName)) {
                appItem.installSource = AppAnalytics.InstallSource.AppRecommendGame;
                recommendedGameApps.add(appItem);
            } else {
                appItem.installSource = AppAnalytics.InstallSource.AppOthers;
                others.add(appItem);
            }
        }

        List result = new ArrayList();
        // The "others" header is added only when a recommended group exists. Example: with only
        // games recommended, the list is [games header, games, others header, others]. With no
        // recommended apps, the list is flat.
        if (!recommendedSocialApps.isEmpty() || !recommendedGameApps.isEmpty()) {
            if (!recommendedSocialApps.isEmpty()) {
                result.add(createHeaderItem(context, R.string.label_install_recommend_social));
                result.addAll(recommendedSocialApps);
            }

            if (!recommendedGameApps.isEmpty()) {
                result.add(createHeaderItem(context, R.string.label_install_recommend_games));
                result.addAll(recommendedGameApps);
            }

            result.add(createHeaderItem(context, R.string.label_oters));
        }

        // Places games before other apps. As a side effect it tags a game with AppGame, but only
        // when that game is an argument of a compare call that reaches the branch. A lone game in
        // others is never compared, so it keeps AppOthers.
        Comparator<AppInfo> comparator = new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo appInfo, AppInfo appInfo2) {
                try {
                    if ((appInfo.packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME) {
                        appInfo.installSource = AppAnalytics.InstallSource.AppGame;
                        // Two games compare equal, so the sort keeps their incoming order.
                        return (appInfo2.packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME ? 0 : -1;
                    } else if ((appInfo2.packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME) {
                        appInfo2.installSource = AppAnalytics.InstallSource.AppGame;
                        return 1;
                    }
                } catch (Exception ignore) {
                }

                // A pair of non-games, or a compare that threw, is treated as equal.
                return 0;
            }
        };

        // Collections.sort is stable, so games and non-game apps each keep their incoming order.
        Collections.sort(others, comparator);

        result.addAll(others);
        clearApps();
        super.setApps(context, result);
    }

    /**
     * Only the label is set; a header has no packageInfo.
     */
    private HeaderItem createHeaderItem(Context context, @StringRes int resId) {
        HeaderItem item = new HeaderItem();
        item.label = context.getString(resId);
        return item;
    }


    public Collection<AppInfo> getSelectedApps() {
        // Returns a live view of the map's values, so selections made later show through it.
        return selectedApps.values();
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
     */
    private class SearchFilter extends Filter {
        private List<AppInfo> allItems;
        private List<AppInfo> currentItems;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // The snapshot is taken only once, on the first run that finds apps. After a search,
            // getApps holds only the matches, so later runs must search this full list instead.
            // Headers are removed because setApps adds them again.
            if (allItems == null && getApps().size() != 0) {
                allItems = new ArrayList<AppInfo>(getApps());
                for (Iterator<AppInfo> iterator = allItems.iterator(); iterator.hasNext(); ) {
                    if (iterator.next() instanceof HeaderItem)
                        iterator.remove();
                }
            }

            currentItems = allItems != null ? new ArrayList<AppInfo>(allItems) : new ArrayList<AppInfo>();

            List<AppInfo> filteredItems;
            // An empty query restores the whole snapshot.
            if (constraint.length() == 0) {
                filteredItems = new ArrayList<AppInfo>(currentItems);
                currentItems = null;
            } else {
                // With LITERAL, the query is matched as plain text, not as a regex. Together with
                // CASE_INSENSITIVE and find(), the query "cl" matches both "Clone" and "Uncle".
                Pattern pattern = Pattern.compile(constraint.toString(),
                        Pattern.CASE_INSENSITIVE | Pattern.LITERAL | Pattern.DOTALL);
                filteredItems = new ArrayList<AppInfo>();
                for (AppInfo app : currentItems) {
                    if (pattern.matcher(app.label).find()) {
                        filteredItems.add(app);
                    }
                }
            }

            results.values = filteredItems;
            results.count = filteredItems.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The matches are passed through setApps, so they are regrouped under headers and
            // their install sources are set again.
            setApps(AppInstallerAdapter.this.context, (List) results.values);
        }
    }

    public Filter getFilter() {
        return filter;
    }
}
