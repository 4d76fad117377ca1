/*
 * Turns lists of package names into lists of app entries on a background thread. Each input list
 * yields one output list at the same index of the SparseArray, keeping package order. When
 * skipInstalled is set, packages reported as installed are left out, and any package missing from
 * the installed-apps map is dropped.
 */
package com.qihoo.safe.clonemaster.recommend;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.apps.InstalledAppsLoader;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

import java.util.ArrayList;
import java.util.List;

class RecommendLoadTask extends AsyncTask<List<String>, Void, SparseArray<ArrayList<AppInfo>>> {

    private final boolean skipInstalled;

    RecommendLoadTask(boolean skipInstalled) {
        this.skipInstalled = skipInstalled;
    }

    @Override
    protected SparseArray<ArrayList<AppInfo>> doInBackground(List<String>[] params) {
        return loadAll(params);
    }

    /**
     * Two lists in give keys 0 and 1 out. An empty input list gives an empty entry, not a missing
     * key.
     */
    protected SparseArray<ArrayList<AppInfo>> loadAll(List<String>[] packages) {
        SparseArray<ArrayList<AppInfo>> result = new SparseArray<>();
        for (int i = 0; i < packages.length; i++) {
            result.put(i, loadApps(packages[i]));
        }
        return result;
    }

    private ArrayList<AppInfo> loadApps(List<String> packages) {
        ArrayList<AppInfo> result = new ArrayList<>();

        for (String it : packages) {
            if (skipInstalled && PackageManagerHelper.getInstance().isInstalled(it)) {
                continue;
            }
            // A package with no entry in the map is dropped without notice.
            AppInfo app = InstalledAppsLoader.getInstance().getAppsMap().get(it);
            if (app != null) {
                result.add(app);
            }
        }
        return result;
    }

}
