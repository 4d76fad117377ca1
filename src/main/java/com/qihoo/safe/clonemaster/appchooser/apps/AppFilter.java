/*
 * Decides whether an installed package contains one particular third-party activity by scanning
 * the activities its PackageInfo declares for a known class name, and gives each concrete filter
 * its own set of associated package names. One instance of each of the four subclasses is created,
 * in a fixed order, when the class loads. getFilters hands callers a copy of that shared list.
 */
package com.qihoo.safe.clonemaster.appchooser.apps;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AppFilter {
    /**
     * Filled only in the static block below and private, so every copy from getFilters lists the
     * same four instances in the same order.
     */
    private static List<AppFilter> filters = new ArrayList<>();

    static {
        filters.add(new FacebookFilter());
        filters.add(new TwitterFilter());
        filters.add(new WeChatFilter());
        filters.add(new EvernoteFilter());
    }

    /**
     * Filled only by each subclass constructor. getPackageNames returns this same set rather than
     * a copy, so a caller's edits show through the shared filter instance.
     */
    public Set<String> packageNames = new HashSet<>();

    public Set<String> getPackageNames() {
        return packageNames;
    }

    /**
     * Implementations read only packageInfo.activities, which Android fills only when the info was
     * requested with PackageManager.GET_ACTIVITIES. Without that flag the array is null and every
     * filter here returns false; packageInfo itself must not be null.
     */
    public abstract boolean matches(PackageInfo packageInfo);

    public static List<AppFilter> getFilters() {
        // A new list on each call, so callers may sort or edit it without touching the shared one;
        // the filter objects inside are still the shared instances.
        return new ArrayList<AppFilter>(filters);
    }

    public static final class FacebookFilter extends AppFilter {
        public FacebookFilter() {
            packageNames.add("com.facebook.katana");
            packageNames.add("com.facebook.orca");
        }
        @Override
        public boolean matches(PackageInfo packageInfo) {
            if (packageInfo.activities != null) {
                for (ActivityInfo activity : packageInfo.activities) {
                    // Exact, case-sensitive comparison with the fully qualified class name; null
                    // entries are skipped and the first hit ends the scan.
                    if (activity != null &&
                            "com.facebook.FacebookActivity".equals(activity.name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static final class TwitterFilter extends AppFilter {
        public TwitterFilter() {
            packageNames.add("com.twitter.android");
        }

        @Override
        public boolean matches(PackageInfo packageInfo) {
            if (packageInfo.activities != null) {
                for (ActivityInfo activity: packageInfo.activities) {
                    if (activity != null &&
                        "com.twitter.sdk.android.core.identity.OAuthActivity".equals(activity.name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static final class WeChatFilter extends AppFilter {
        public WeChatFilter() {
            packageNames.add("com.tencent.mm");
        }

        @Override
        public boolean matches(PackageInfo packageInfo) {
            if (packageInfo.activities != null) {
                for (ActivityInfo activity : packageInfo.activities) {
                    // Unlike the other filters this one matches by suffix, so an activity named,
                    // for example, "a.b.wxapi.WXEntryActivity" counts whatever its package;
                    // endsWith is called on the name, hence the null check.
                    if (activity != null && activity.name != null) {
                        if (activity.name.endsWith("WXEntryActivity")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    public static final class EvernoteFilter extends AppFilter {
        public EvernoteFilter() {
            packageNames.add("com.evernote");
        }

        @Override
        public boolean matches(PackageInfo packageInfo) {
            if (packageInfo.activities != null) {
                for (ActivityInfo activity : packageInfo.activities) {
                    if (activity != null && "com.evernote.client.android.login.EvernoteLoginActivity".equals(activity.name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
