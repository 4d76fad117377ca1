/*
 * Orders ComponentName values with null before non-null, treats components that share a package
 * and short class name as equal, and otherwise defers to ComponentName.compareTo; the raw compare
 * casts both arguments, so any other type throws ClassCastException.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import android.content.ComponentName;
import android.text.TextUtils;

import java.util.Comparator;

public class ComponentNameComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareComponents((ComponentName) o1, (ComponentName) o2);
    }

    public int compareComponents(ComponentName lhs, ComponentName rhs) {
        if (lhs != null || rhs != null) {
            if (lhs != null && rhs == null) {
                return 1;
            } else if (lhs == null && rhs != null) {
                return -1;
            }
            // Short names are compared, so "p/.A" and "p/p.A" both give ".A" and compare equal.
            if (!TextUtils.equals(lhs.getPackageName(), rhs.getPackageName())
                    || !TextUtils.equals(lhs.getShortClassName(), rhs.getShortClassName())) {
                return lhs.compareTo(rhs);
            }
        }
        return 0;
    }
}
