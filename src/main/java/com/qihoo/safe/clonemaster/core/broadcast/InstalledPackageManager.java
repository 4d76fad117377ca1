/*
 * Keeps an in-memory cache of per-package settings and custom labels/icons, and mirrors it to rows
 * of InstalledPackagesProvider.CONTENT_URI keyed by package_name. Each mutator first changes the
 * maps under lock and then posts the matching provider write to one background HandlerThread.
 * Those writes run in posting order but only after the call returns. A content observer on the
 * same thread rebuilds both maps from the provider whenever a change is reported on the URI. In
 * the server process, loading also reconciles each stored apk path with the system PackageManager,
 * and most mutators throw outside that process.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qihoo.safe.clonemaster.core.provider.InstalledPackagesProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstalledPackageManager {

    private static final String TAG = InstalledPackageManager.class.getSimpleName();

    private static InstalledPackageManager instance;

    /**
     * Mutable record for one package row. update overwrites every field except obj and rebuilds
     * componentState from its text form, "name:state;name:state", which is also the form stored in
     * the component_state column.
     */
    public static class PackageSetting {
        public String packageName;          // 包名
        public boolean apkFromSystem;       // 是否采用系统应用提供的 apk
        public boolean dex2oat;             // 是否已完成dex2oat (ART优化)
        public String apkFile;              // apk 文件路径
        public boolean bits64Only;          // 软件只支持64位
        public boolean requestPlayGames;
        public long lastLaunchTime;         // 最近一次启动时间
        /**
         * Maps a component class name to its state. setComponentState stores only non-zero states,
         * because a 0 removes the key. The map is final, so the same instance is cleared and
         * refilled on each update.
         */
        public final Map<String, Integer> componentState; // 组件(Activity, Service...)启用状态
        /**
         * Not written by update or by any provider write, and only shown by toString.
         */
        public Object obj;

        public static PackageSetting create(String packageName, boolean apkFromSystem, boolean dex2oat, String apkFile,
                boolean bits64Only, boolean requestPlayGames, long lastLaunchTime, String componentState) {
            PackageSetting ps = new PackageSetting();
            ps.update(packageName, apkFromSystem, dex2oat, apkFile, bits64Only, requestPlayGames, lastLaunchTime, componentState);
            return ps;
        }

        public PackageSetting() {
            this.componentState = new HashMap<>();
        }

        public void update(String packageName, boolean apkFromSystem, boolean dex2oat, String apkFile,
                boolean bits64Only, boolean requestPlayGames, long lastLaunchTime, String componentState) {
            this.packageName = packageName;
            this.apkFile = apkFile;
            this.apkFromSystem = apkFromSystem;
            this.dex2oat = dex2oat;
            this.bits64Only = bits64Only;
            this.requestPlayGames = requestPlayGames;
            this.lastLaunchTime = lastLaunchTime;
            parseComponentState(componentState);
        }

        @Override
        public String toString() {
            return "PackageSetting{" +
                    "packageName='" + packageName + '\'' +
                    ", apkFromSystem=" + apkFromSystem +
                    ", dex2oat=" + dex2oat +
                    ", apkFile='" + apkFile + '\'' +
                    ", bits64Only=" + bits64Only +
                    ", requestPlayGames=" + requestPlayGames +
                    ", lastLaunchTime=" + lastLaunchTime +
                    ", componentState=" + componentState +
                    ", obj=" + obj +
                    '}';
        }

        /**
         * Rebuilds the map from text by splitting on ";" and then each entry on ":". For example,
         * "a.Main:2;a.Svc:1" gives {a.Main=2, a.Svc=1}. Null or empty text leaves the map empty.
         * Each entry must be a name, a colon and an integer.
         */
        private void parseComponentState(String text) {
            synchronized (componentState) {
                componentState.clear();

                if (!TextUtils.isEmpty(text)) {
                    String[] entries = text.split(";");
                    for (String entry : entries) {
                        String[] parts = entry.split(":");
                        componentState.put(parts[0], Integer.parseInt(parts[1]));
                    }
                }
            }
        }

        /**
         * Inverse of parseComponentState, so {A=2, B=1} gives "A:2;B:1" or "B:1;A:2", following
         * HashMap order. An empty map gives "", which parses back to an empty map.
         */
        private String serializeComponentState() {
            StringBuilder sb = new StringBuilder();
            synchronized (componentState) {
                for (String key : componentState.keySet()) {
                    if (sb.length() > 0) {
                        sb.append(";");
                    }

                    sb.append(key);
                    sb.append(":");
                    sb.append(componentState.get(key));
                }
            }
            return sb.toString();
        }

    }

    /**
     * Holds a user-set label, icon bitmap and small-icon resource id for a package. They are
     * stored in the custom_* columns of the same provider row that holds the PackageSetting.
     */
    public static class CustomPackageInfo {
        public String packageName;
        public String customLabel;
        public Bitmap customIcon;
        public int customSmallIconResId;

        public CustomPackageInfo(String packageName, String customLabel, Bitmap customIcon, int customSmallIconResId) {
            this.packageName = packageName;
            this.customLabel = customLabel;
            this.customIcon = customIcon;
            this.customSmallIconResId = customSmallIconResId;
        }

        @Override
        public String toString() {
            return "CustomPackageInfo{" +
                    "mPackageName='" + packageName + '\'' +
                    ", mCustomLabel='" + customLabel + '\'' +
                    ", mCustomIcon=" + customIcon +
                    ", mCustomSmallIconResId=" + customSmallIconResId +
                    '}';
        }
    }

    /**
     * Guards packageSettings and customInfos. Every reader, mutator and the reload task take it,
     * so no reader sees the maps half-cleared during a reload.
     */
    private final Object lock = new Object();
    private Context context;
    /**
     * Runs all provider writes and observer-triggered reloads on one looper thread. A write posted
     * before a reload is therefore applied before that reload reads the table.
     */
    private Handler handler;

    private Map<String, CustomPackageInfo> customInfos = new HashMap<>();

    private Map<String, PackageSetting> packageSettings = new HashMap<>();

    /**
     * Starts the worker thread before registering the observer, because the observer delivers
     * onChange through this handler.
     */
    private InstalledPackageManager(Context ctx) {
        context = ctx;

        HandlerThread t = new HandlerThread("installed_packages_helper");
        t.start();

        handler = new Handler(t.getLooper());

        ContentResolver cr = context.getContentResolver();
        // notifyForDescendants is true, so a change reported on the URI or any child URI triggers
        // a full reload of both maps.
        cr.registerContentObserver(InstalledPackagesProvider.CONTENT_URI, true, new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                Logger.debug(TAG, "onChange: " + selfChange);
                loadData(true);
            }
        });
    }

    /**
     * Synchronized so that only one instance is built. The first call runs loadData(false) inline
     * on the caller's thread, so the cache is filled before it returns. Later calls ignore ctx.
     */
    public static synchronized InstalledPackageManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new InstalledPackageManager(ctx);
            instance.loadData(false);
        }
        return instance;
    }

    /**
     * Inserts the setting or updates it in place, then posts an upsert of the full row.
     * componentState is stored verbatim and also parsed into the map, so it must use the
     * "name:state;..." form.
     */
    public void addPackageInfo(final String packageName, final boolean apkFromSystem, final boolean dex2oat, final String apkFile,
            final boolean bits64Only, final boolean requestPlayGames, final long lastLaunchTime, final String componentState) {

        if (!com.qihoo.safe.clonemaster.core.core.ProcessHelper.isServerProcess()) {
            throw new RuntimeException("SVR only");
        }

        // An existing PackageSetting is updated in place, so objects already returned by
        // getPackageSetting see the new values.
        synchronized (lock) {
            PackageSetting newInfo = packageSettings.get(packageName);
            if (newInfo == null) {
                newInfo = PackageSetting.create(packageName, apkFromSystem, dex2oat, apkFile, bits64Only, requestPlayGames, lastLaunchTime, componentState);
                packageSettings.put(packageName, newInfo);
                Logger.debug(TAG, "addPackageInfo (add): %s", newInfo);
            } else {
                newInfo.update(packageName, apkFromSystem, dex2oat, apkFile, bits64Only, requestPlayGames, lastLaunchTime, componentState);
                Logger.debug(TAG, "addPackageInfo (update): %s", newInfo);
            }
        }

        // The provider row lags the cache until this task runs on the worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("package_name", packageName);
                // The apkFile value goes to the device_apk column and apkFromSystem goes to
                // depend_system, as 1 or 0. loadPackageSettings reads them back under those names.
                values.put("device_apk", apkFile);
                values.put("depend_system", apkFromSystem ? 1 : 0);
                values.put("dex2oat", dex2oat ? 1 : 0);
                values.put("bits64_only", bits64Only ? 1 : 0);
                values.put("request_play_games", requestPlayGames ? 1 : 0);
                values.put("last_launch_time", lastLaunchTime);
                values.put("component_state", componentState);

                final String[] projections = new String[]{"package_name"};
                final String selection = "package_name=?";
                final String[] args = new String[]{packageName};

                ContentResolver cr = context.getContentResolver();
                // The query only tests whether a row exists. A non-empty cursor chooses update,
                // and a null or empty cursor chooses insert.
                final Cursor cursor = cr.query(InstalledPackagesProvider.CONTENT_URI, projections, selection, args, null);
                if (cursor != null && cursor.getCount() > 0) {
                    int result = cr.update(InstalledPackagesProvider.CONTENT_URI, values, selection, args);
                    Logger.debug(TAG, "addPackageInfo (db update): %d, %s", result, values);
                } else {
                    Uri result = cr.insert(InstalledPackagesProvider.CONTENT_URI, values);
                    Logger.debug(TAG, "addPackageInfo (db add): %s, %s", result, values);
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Drops the cache entry now. The posted task deletes the whole provider row, including its
     * custom label and icon columns, and then calls PluginEnvironment.deletePluginEnvironment for
     * the package. customInfos keeps its entry until the next reload.
     */
    public void removePackageInfo(final String packageName) {

        if (!com.qihoo.safe.clonemaster.core.core.ProcessHelper.isServerProcess()) {
            throw new RuntimeException("SVR only");
        }
        synchronized (lock) {
            packageSettings.remove(packageName);
            Logger.debug(TAG, "removePackageInfo: %s", packageName);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                String whereClause = "package_name= ?";
                String[] whereArgs = {packageName};

                ContentResolver cr = context.getContentResolver();
                int result = cr.delete(InstalledPackagesProvider.CONTENT_URI, whereClause, whereArgs);
                com.qihoo.safe.clonemaster.core.core.PluginEnvironment.deletePluginEnvironment(packageName);
                Logger.debug(TAG, "removePackageInfo (db): %d, %s", result, packageName);
            }
        });
    }

    /**
     * Returns the shared cached object itself, so changes made to it by a caller change the cache
     * without a provider write.
     */
    public PackageSetting getPackageSetting(String packageName) {
        synchronized (lock) {
            return packageSettings.get(packageName);
        }
    }

    /**
     * An unknown package returns early, so no provider write is posted for it.
     */
    public void updateLastLaunchTime(final String packageName, final long lastLaunchTime) {

        if (!com.qihoo.safe.clonemaster.core.core.ProcessHelper.isServerProcess()) {
            throw new RuntimeException("SVR only");
        }
        synchronized (lock) {
            // Re-entering lock through getPackageSetting is allowed because Java monitors are
            // reentrant.
            PackageSetting setting = getPackageSetting(packageName);
            if (setting == null) {
                return;
            }
            setting.lastLaunchTime = lastLaunchTime;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();

                String whereClause = "package_name= ?";
                String[] whereArgs = {packageName};

                ContentResolver cr = context.getContentResolver();
                cv.put("last_launch_time", lastLaunchTime);
                int result = cr.update(InstalledPackagesProvider.CONTENT_URI, cv, whereClause, whereArgs);
                if (result > 0) {
                    Logger.debug(TAG, "updateLastLaunchTime success: %s, %d", packageName, lastLaunchTime);
                } else {
                    Logger.error(TAG, "updateLastLaunchTime fail: %s, %d", packageName, lastLaunchTime);
                }
            }
        });
    }

    /**
     * A state of 0 removes the class from the map. Any other value is stored, and a provider write
     * is posted only when the map actually changed. For example, with {A=2}, setting A to 2
     * changes nothing, setting A to 0 writes "", and setting B to 1 writes "A:2;B:1" in map order.
     */
    public void setComponentState(final ComponentName name, final int state) {

        if (!com.qihoo.safe.clonemaster.core.core.ProcessHelper.isServerProcess()) {
            throw new RuntimeException("SVR only");
        }

        final String packageName = name.getPackageName();
        final String className = name.getClassName();
        final boolean needPersist;
        final String componentStateText;

        synchronized (lock) {
            PackageSetting setting = getPackageSetting(packageName);
            if (setting == null) return;

            if (state == 0) {
                if (setting.componentState.containsKey(className)) {
                    setting.componentState.remove(className);
                    needPersist = true;
                    Logger.debug(TAG, "setComponentState (update): %s, %d", name, state);
                } else {
                    needPersist = false;
                    Logger.debug(TAG, "setComponentState (same): %s, %d", name, state);
                }
            } else {
                final Integer cur = setting.componentState.get(className);
                // cur is unboxed for the comparison, so the values are compared, not the Integer
                // objects.
                if (cur == null || cur != state) {
                    setting.componentState.put(className, state);
                    needPersist = true;
                    Logger.debug(TAG, "setComponentState (update): %s, %d", name, state);
                } else {
                    needPersist = false;
                    Logger.debug(TAG, "setComponentState (same): %s, %d", name, state);
                }
            }

            // The text is captured inside lock, so the posted write carries the map exactly as
            // this call left it, even if later calls change it first.
            componentStateText = setting.serializeComponentState();
        }

        if (needPersist) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String whereClause = "package_name= ?";
                    String[] whereArgs = {packageName};

                    ContentResolver cr = context.getContentResolver();
                    ContentValues cv = new ContentValues();
                    cv.put("component_state", componentStateText);

                    int result = cr.update(InstalledPackagesProvider.CONTENT_URI, cv, whereClause, whereArgs);
                    if (result > 0) {
                        Logger.debug(TAG, "setComponentState success: %s, %s", packageName, componentStateText);
                    } else {
                        Logger.error(TAG, "setComponentState fail: %s, %s", packageName, componentStateText);
                    }
                }
            });
        }
    }

    /**
     * No server-process check here. The task tries an update first and inserts a new row when no
     * row matched. An empty label and a null icon are both written as NULL, and loadCustomPackages
     * skips rows where both are NULL. So such an entry vanishes from customInfos after the next
     * reload.
     */
    public void updateCustomPackageInfo(final CustomPackageInfo info) {
        synchronized (lock) {
            customInfos.put(info.packageName, info);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "updateCustomPackageInfo: %s", info);

                ContentValues cv = new ContentValues();

                String whereClause = "package_name= ?";
                String[] whereArgs = {info.packageName};

                ContentResolver cr = context.getContentResolver();
                cv.put("package_name", info.packageName);
                cv.put("custom_label", (info.customLabel == null || info.customLabel.isEmpty()) ? null : info.customLabel);
                // The icon is stored as PNG bytes, and loadCustomPackages decodes them with
                // BitmapFactory.
                cv.put("custom_icon", info.customIcon == null ? null : flattenBitmap(info.customIcon));
                cv.put("custom_small_icon_resid", info.customSmallIconResId);

                int result = cr.update(InstalledPackagesProvider.CONTENT_URI, cv, whereClause, whereArgs);
                if (result <= 0) {
                    Uri ret = cr.insert(InstalledPackagesProvider.CONTENT_URI, cv);
                    Logger.debug(TAG, "updateCustomPackageInfo result: %s", ret);
                }
            }
        });
    }

    /**
     * Clears the custom columns to NULL and 0 instead of deleting the row, so the package settings
     * in the same row survive. It inserts only when no row exists.
     */
    public void resetCustomPackageInfo(final String packageName) {
        synchronized (lock) {
            customInfos.remove(packageName);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "resetCustomPackageInfo: %s", packageName);

                ContentValues cv = new ContentValues();

                String whereClause = "package_name= ?";
                String[] whereArgs = {packageName};

                ContentResolver cr = context.getContentResolver();
                cv.put("package_name", packageName);
                cv.putNull("custom_label");
                cv.putNull("custom_icon");
                cv.put("custom_small_icon_resid", 0);

                int result = cr.update(InstalledPackagesProvider.CONTENT_URI, cv, whereClause, whereArgs);
                if (result <= 0) {
                    Uri ret = cr.insert(InstalledPackagesProvider.CONTENT_URI, cv);
                    Logger.debug(TAG, "resetCustomPackageInfo result: %s", ret);
                }
            }
        });
    }

    public CustomPackageInfo getCustomPackageInfo(final String packageName) {
        synchronized (lock) {
            return customInfos.get(packageName);
        }
    }

    public boolean hasPackageInfo(final String packageName) {
        synchronized (lock) {
            return packageSettings.containsKey(packageName);
        }
    }

    /**
     * Returns a copy, so callers can iterate it without holding lock.
     */
    public Set<String> getPackageNames() {
        synchronized (lock) {
            return new HashSet<>(packageSettings.keySet());
        }
    }

    /**
     * Calls Dex2OatHelper.remove first. The cache flag changes only if the package is cached, but
     * the provider update is posted either way, and it matches no row for an unknown package.
     */
    public void onDex2OatDone(final String packageName, final boolean dex2oat) {
        if (!com.qihoo.safe.clonemaster.core.core.ProcessHelper.isServerProcess()) {
            throw new RuntimeException("SVR only");
        }

        com.dex2oat.core.util.Dex2OatHelper.remove(packageName);

        Logger.debug(TAG, "doneDex2Oat: %s, %b", packageName, dex2oat);

        synchronized (lock) {
            PackageSetting setting = packageSettings.get(packageName);
            if (setting != null) {
                setting.dex2oat = dex2oat;
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // 更新数据库
                String whereClause = "package_name = ?";
                String[] whereArgs = new String[]{packageName};
                ContentValues cv = new ContentValues();
                cv.put("dex2oat", dex2oat ? 1 : 0);

                ContentResolver cr = context.getContentResolver();
                cr.update(InstalledPackagesProvider.CONTENT_URI, cv, whereClause, whereArgs);
            }
        });
    }

    /**
     * Acts only on packages whose apk is the system one. The worker thread checks for the copied
     * base apk. If it exists, the row is pointed at the copy with depend_system and dex2oat set to
     * 0; otherwise the package is removed. The cached setting is not changed here.
     */
    public void removedFromSystem(final String packageName) {
        if (!com.qihoo.safe.clonemaster.core.core.ProcessHelper.isServerProcess()) {
            throw new RuntimeException("SVR only");
        }

        com.dex2oat.core.util.Dex2OatHelper.remove(packageName);

        final PackageSetting setting;
        synchronized (lock) {
            setting = packageSettings.get(packageName);
        }

        if (setting == null) {
            Logger.debug(TAG, "removedFromSystem (already): %s", packageName);
            return;
        }

        if (setting.apkFromSystem) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    File baseApk = com.qihoo.safe.clonemaster.core.core.PluginEnvironment.getBaseApkFile(packageName);
                    if (baseApk.exists()) {
                        // 使用本地 apk
                        Logger.debug(TAG, "removedFromSystem (use copied apk): %s", packageName);

                        String whereClause = "package_name = ?";
                        String[] whereArgs = new String[]{packageName};
                        ContentValues cv = new ContentValues();
                        cv.put("device_apk", baseApk.getPath());
                        cv.put("dex2oat", 0);
                        cv.put("depend_system", 0);

                        ContentResolver cr = context.getContentResolver();
                        cr.update(InstalledPackagesProvider.CONTENT_URI, cv, whereClause, whereArgs);
                    } else {
                        Logger.debug(TAG, "removedFromSystem: %s", packageName);
                        // Runs on the worker thread, so the delete that removePackageInfo posts is
                        // queued behind the current task.
                        removePackageInfo(packageName);
                    }
                }
            });
        } else {
            Logger.debug(TAG, "removedFromSystem (already use copied apk): %s", packageName);
        }
    }

    /**
     * Lists packages that run from a copied apk and whose dex2oat flag is still false. The list is
     * a snapshot built under lock.
     */
    public List<String> getPendingPackages() {
        if (!com.qihoo.safe.clonemaster.core.core.ProcessHelper.isServerProcess()) {
            throw new RuntimeException("SVR only");
        }

        List<String> packages = new LinkedList<>();
        synchronized (lock) {
            for (PackageSetting setting : packageSettings.values()) {
                if (!setting.apkFromSystem && !setting.dex2oat) {
                    packages.add(setting.packageName);
                }
            }
        }
        return packages;
    }

    /**
     * Routes through addPackageInfo, which updates the same object in place with its own values
     * and posts an upsert, so it requires the server process.
     */
    private void persistPackageSetting(PackageSetting setting) {
        addPackageInfo(setting.packageName, setting.apkFromSystem, setting.dex2oat, setting.apkFile,
                setting.bits64Only, setting.requestPlayGames, setting.lastLaunchTime,
                setting.serializeComponentState());
    }

    /**
     * reload=true posts the task to the worker, which queues it after pending writes. false runs
     * it inline, as the first load in getInstance does. Package settings load before custom infos.
     */
    private void loadData(boolean reload) {
        final Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "start load data");
                synchronized (lock) {
                    lock.notifyAll();
                    packageSettings.clear();
                    customInfos.clear();

                    loadPackageSettings();
                    loadCustomPackages();
                }
                Logger.debug(TAG, "finish load data");
            }
        };

        if (reload) {
            handler.post(loadTask);
        } else {
            loadTask.run();
        }
    }

    /**
     * Reads only rows that have a custom label or icon. whereArgs is empty because the clause has
     * no placeholders. A null or empty blob leaves the icon null.
     */
    private void loadCustomPackages() {
        final String[] columnsToReturn = new String[]{
                "package_name",
                "custom_label",
                "custom_icon",
                "custom_small_icon_resid",
        };

        final String whereClause = "custom_label IS NOT NULL OR custom_icon IS NOT NULL";
        final String[] whereArgs = new String[0];

        ContentResolver cr = context.getContentResolver();
        final Cursor cursor = cr.query(InstalledPackagesProvider.CONTENT_URI, columnsToReturn, whereClause, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int indexPackageName = cursor.getColumnIndex("package_name");
                final int indexCustomLabel = cursor.getColumnIndex("custom_label");
                final int indexCustomIcon = cursor.getColumnIndex("custom_icon");
                final int indexCustomSmallIconResId = cursor.getColumnIndex("custom_small_icon_resid");

                do {
                    final String packageName = cursor.getString(indexPackageName);
                    final String customLabel = cursor.getString(indexCustomLabel);
                    final byte[] bs = cursor.getBlob(indexCustomIcon);
                    final int customSmallIconResId = cursor.getInt(indexCustomSmallIconResId);
                    Bitmap customIcon = null;
                    if (bs != null && bs.length > 0) {
                        customIcon = BitmapFactory.decodeByteArray(bs, 0, bs.length);
                    }

                    CustomPackageInfo info = new CustomPackageInfo(packageName, customLabel, customIcon, customSmallIconResId);
                    Logger.verbose(TAG, "loadAllCustomPackages() custom information:" + info);
                    customInfos.put(packageName, info);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * Reads every row. Booleans are stored as ints, and any non-zero value is true.
     */
    private void loadPackageSettings() {

        final String[] columnsToReturn = new String[]{
                "package_name",
                "device_apk",
                "depend_system",
                "dex2oat",
                "bits64_only",
                "request_play_games",
                "last_launch_time",
                "component_state",
        };

        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(InstalledPackagesProvider.CONTENT_URI, columnsToReturn, null, null, null);
        // The getCount check guards the do-while, which would otherwise read from an empty cursor.
        if (cursor != null && cursor.getCount() > 0) {
            final int indexPackageName = cursor.getColumnIndex("package_name");
            final int indexApkFile = cursor.getColumnIndex("device_apk");
            final int indexDependSystem = cursor.getColumnIndex("depend_system");
            final int indexDex2oat = cursor.getColumnIndex("dex2oat");
            final int indexBits64Only = cursor.getColumnIndex("bits64_only");
            final int indexRequestPlayGames = cursor.getColumnIndex("request_play_games");
            final int indexLastLaunchTime = cursor.getColumnIndex("last_launch_time");
            final int indexComponentState = cursor.getColumnIndex("component_state");

            cursor.moveToFirst();
            do {
                PackageSetting setting = PackageSetting.create(
                        cursor.getString(indexPackageName),
                        cursor.getInt(indexDependSystem) != 0,
                        cursor.getInt(indexDex2oat) != 0,
                        cursor.getString(indexApkFile),
                        cursor.getInt(indexBits64Only) != 0,
                        cursor.getInt(indexRequestPlayGames) != 0,
                        cursor.getLong(indexLastLaunchTime),
                        cursor.getString(indexComponentState)
                );
                packageSettings.put(setting.packageName, setting);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        // Only the server process reconciles with the system, because reconciling calls the
        // server-only persist and remove methods.
        if (com.qihoo.safe.clonemaster.core.core.ProcessHelper.isServerProcess()) {
            syncWithSystemPackages();
            for (PackageSetting setting : packageSettings.values()) {
                Logger.debug(TAG, "package settings: " + setting);
            }
        }
    }

    /**
     * Compares each stored apk path with the system's current sourceDir and corrects the setting,
     * then drops packages whose apk file is missing.
     */
    private void syncWithSystemPackages() {

        PackageManager pm = com.qihoo.safe.clonemaster.core.install.PackageManagerHelper.getInstance().getPackageManager();
        // Iterates a copy because removePackageInfo removes from packageSettings inside the loop,
        // which would break iteration over the live values.
        List<PackageSetting> settingList = new ArrayList<>(packageSettings.values());

        for (PackageSetting setting : settingList) {

            String realSourceDir;
            try {
                // A package that the system does not know gives null here.
                realSourceDir = pm.getPackageInfo(setting.packageName, 0).applicationInfo.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                realSourceDir = null;
            }

            if (PackageUtils.objectsEqual(realSourceDir, setting.apkFile)) {

                // 包源未变化

                if (!setting.apkFromSystem) {
                    // A setting whose path matches the system's is marked as coming from the
                    // system and already optimised. It is persisted only when a flag changes.
                    setting.apkFromSystem = true;
                    setting.dex2oat = true;
                    Logger.debug(TAG, "update package settings (apkFromSystem=true): %s", setting);
                    persistPackageSetting(setting);
                } else if (!setting.dex2oat) {
                    setting.dex2oat = true;
                    Logger.debug(TAG, "update package settings (dex2oat=true): %s", setting);
                    persistPackageSetting(setting);
                }

            } else {
                // 包源发生变化

                if (realSourceDir == null) {

                    // The package is gone from the system. When a copied base apk exists and
                    // differs from the stored path, the setting switches to it with dex2oat false,
                    // so getPendingPackages lists it.
                    String copiedBaseApk = com.qihoo.safe.clonemaster.core.core.PluginEnvironment.getBaseApkFile(setting.packageName).getPath();
                    if (!PackageUtils.objectsEqual(copiedBaseApk, setting.apkFile)) {
                        if (new File(copiedBaseApk).exists()) {
                            Logger.debug(TAG, "update package settings (system apk not existed): %s -> %s", setting.apkFile, copiedBaseApk);
                            setting.apkFile = copiedBaseApk;
                            setting.apkFromSystem = false;
                            setting.dex2oat = false;
                            persistPackageSetting(setting);
                        } else {
                            // With no copy available, clearing apkFile makes the existence check
                            // below remove the package.
                            setting.apkFile = null;
                        }
                    }

                } else {

                    // The package moved on the system, for example to a new install directory, so
                    // the stored path follows the new sourceDir.
                    Logger.debug(TAG, "update package settings (system apk changed): %s -> %s", setting.apkFile, realSourceDir);
                    setting.apkFile = realSourceDir;
                    setting.apkFromSystem = true;
                    setting.dex2oat = true;
                    persistPackageSetting(setting);
                }
            }

            // 做个文件存在性验证,
            File f = setting.apkFile == null ? null : new File(setting.apkFile);
            // A null or missing path removes both the cache entry and, through the posted task,
            // the provider row.
            if (f == null || !f.exists()) {
                Logger.debug(TAG, "remove package settings: %s", setting);
                removePackageInfo(setting.packageName);
            }
        }
    }

    /**
     * Flattens the given Bitmap into a byte array.
     *
     * @param bitmap The bitmap to flatten.
     * @return The flattened bitmap byte array.
     */
    private byte[] flattenBitmap(Bitmap bitmap) {
        // Sizes the buffer for an uncompressed 4-byte-per-pixel image, for example 48×48 gives
        // 9216 bytes, as a starting capacity. The stream still grows if the output is larger. PNG
        // is lossless, so the quality value 100 does not change the output. Returns null if an
        // IOException is thrown.
        final int bytes = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes);
        byte[] data = null;
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            data = out.toByteArray();
        } catch (IOException e) {
            Logger.warn(TAG, "flattenBitmap() fail! ", e);
        }

        return data;
    }
}
