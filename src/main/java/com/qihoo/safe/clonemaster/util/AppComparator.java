package com.qihoo.safe.clonemaster.util;

import com.qihoo.safe.clonemaster.appchooser.AppInfo;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders apps by label as the user reads it (locale collation), then by package name.
 */
public class AppComparator {
    public static final Comparator<AppInfo> comparator = new Comparator<AppInfo>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(AppInfo a, AppInfo b) {
            int result = collator.compare(String.valueOf(a.label), String.valueOf(b.label));
            if (result == 0 && a.packageInfo != null && b.packageInfo != null) {
                result = a.packageInfo.packageName.compareTo(b.packageInfo.packageName);
            }
            return result;
        }
    };
}
