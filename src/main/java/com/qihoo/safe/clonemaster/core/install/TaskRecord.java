/*
 * Answers PackageManager-style intent queries for the clones. Each public query picks one
 * component kind and hands it to query. query walks a copy of PluginRegistry's plugin list, takes
 * the components of that kind that the flags let through, and turns each hit into a ResolveInfo
 * through newResolveInfo. Nothing is kept between calls, and because the list is copied, clones
 * added or removed during a query do not disturb it.
 */
package com.qihoo.safe.clonemaster.core.install;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import com.qihoo.safe.clonemaster.core.install.plugin.PluginPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Resolves intents against the components of the installed clones, the way PackageManager's
 * query methods do: an explicit component is looked up by name; otherwise the intent is matched
 * against each component's intent filters, restricted to the intent's package when it names one.
 * Results come by descending filter priority.
 */
class TaskRecord {
    private static final String TAG = TaskRecord.class.getSimpleName();

    /**
     * r2 is compared to r1, so priorities 100, 0 and -5 come out as 100, 0, -5. Integer.compare
     * avoids the overflow a subtraction could hit at extreme priorities.
     */
    private static final Comparator<ResolveInfo> byPriority = new Comparator<ResolveInfo>() {
        @Override
        public int compare(ResolveInfo r1, ResolveInfo r2) {
            return Integer.compare(r2.priority, r1.priority);
        }
    };

    static List<ResolveInfo> queryActivities(Context context, Intent intent, String resolvedType, int flags) {
        return query(intent, resolvedType, flags, PluginPackage.ACTIVITY);
    }

    static List<ResolveInfo> queryReceivers(Context context, Intent intent, String resolvedType, int flags) {
        // Receivers are parsed as activities, so each hit is returned in activityInfo.
        return query(intent, resolvedType, flags, PluginPackage.RECEIVER);
    }

    static List<ResolveInfo> queryServices(Context context, Intent intent, String resolvedType, int flags) {
        return query(intent, resolvedType, flags, PluginPackage.SERVICE);
    }

    static List<ResolveInfo> queryProviders(Context context, Intent intent, String resolvedType, int flags) {
        return query(intent, resolvedType, flags, PluginPackage.PROVIDER);
    }

    /** The activities an intent may start, as resolveIntent chooses among them. */
    static List<ResolveInfo> queryAllIntents(Context context, Intent intent, String resolvedType, int flags) {
        return query(intent, resolvedType, flags, PluginPackage.ACTIVITY);
    }

    /**
     * Takes the head of a list already sorted by priority, so it is the highest-priority match. An
     * empty list throws IndexOutOfBoundsException, so callers must check for no match first.
     */
    static ResolveInfo firstResolved(List<ResolveInfo> resolved) {
        return resolved.get(0);
    }

    private static List<ResolveInfo> query(Intent intent, String resolvedType, int flags, int kind) {
        List<ResolveInfo> result = new ArrayList<>();
        ComponentName component = intent.getComponent();
        // An explicit component's package wins over setPackage. Null means every clone is
        // searched.
        String packageName = component != null ? component.getPackageName() : intent.getPackage();
        // A caller-given type is used as is. Only a null or empty one falls back to the type set
        // on the intent.
        if (TextUtils.isEmpty(resolvedType)) {
            resolvedType = intent.getType();
        }
        for (PluginPackage plugin : PluginRegistry.getInstance().getPlugins()) {
            if (packageName != null && !packageName.equals(plugin.getPackageName())) {
                continue;
            }
            for (ComponentInfo info : plugin.getComponents(kind, flags)) {
                // An explicit component matches by class name alone, ignoring filters. It gets
                // MATCH_CATEGORY_EMPTY and no filter, so its priority stays 0.
                if (component != null) {
                    if (component.getClassName().equals(info.name)) {
                        result.add(newResolveInfo(info, null, IntentFilter.MATCH_CATEGORY_EMPTY, flags));
                    }
                    continue;
                }
                List<IntentFilter> filters = plugin.getIntentFilters(new ComponentName(info.packageName, info.name));
                for (IntentFilter filter : filters) {
                    // Negative results are IntentFilter's NO_MATCH codes. Any other value is the
                    // match category and quality.
                    int match = filter.match(intent.getAction(), resolvedType, intent.getScheme(),
                            intent.getData(), intent.getCategories(), TAG);
                    if (match >= 0) {
                        result.add(newResolveInfo(info, filter, match, flags));
                        // Only the first matching filter counts, so a component appears at most
                        // once even when several filters match.
                        break;
                    }
                }
            }
        }
        // The sort is stable, so components of equal priority keep the order in which plugins and
        // their components were walked.
        Collections.sort(result, byPriority);
        return result;
    }

    private static ResolveInfo newResolveInfo(ComponentInfo info, IntentFilter filter, int match, int flags) {
        ResolveInfo resolveInfo = new ResolveInfo();
        // Activities and receivers both arrive as ActivityInfo. Anything that is neither an
        // ActivityInfo nor a ServiceInfo is taken to be a provider.
        if (info instanceof ActivityInfo) {
            resolveInfo.activityInfo = (ActivityInfo) info;
        } else if (info instanceof ServiceInfo) {
            resolveInfo.serviceInfo = (ServiceInfo) info;
        } else {
            resolveInfo.providerInfo = (ProviderInfo) info;
        }
        resolveInfo.match = match;
        // Explicit-component hits pass no filter, so priority, isDefault and filter keep the
        // ResolveInfo defaults.
        if (filter != null) {
            resolveInfo.priority = filter.getPriority();
            resolveInfo.isDefault = filter.hasCategory(Intent.CATEGORY_DEFAULT);
            // The matched filter, a copy from getIntentFilters, is attached only when
            // GET_RESOLVED_FILTER is asked for.
            if ((flags & PackageManager.GET_RESOLVED_FILTER) != 0) {
                resolveInfo.filter = filter;
            }
        }
        return resolveInfo;
    }
}
