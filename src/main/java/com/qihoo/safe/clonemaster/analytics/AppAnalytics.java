package com.qihoo.safe.clonemaster.analytics;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.core.activity.ActivityCallback;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.activity.ProcessRecord;
import com.qihoo.safe.clonemaster.core.broadcast.InstalledPackageManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.PluginInfo;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enum singleton. init must run before any event method, because the SDK handles, prefs and logger
 * stay null until then; attach does not set them.
 */
public enum AppAnalytics {
    INSTANCE;

    private static final String LOG_TAG = AppAnalytics.class.getSimpleName();
    /**
     * Maps a package name to its live activity count. Every read and write holds this map's own
     * lock, and the delayed end task also takes it.
     */
    private final Map<String, PackageState> packageStates = new HashMap<>();
    /**
     * Single thread, so launch reports and delayed end reports run one at a time in scheduling
     * order.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private Context appContext;
    private FirebaseAnalytics firebaseAnalytics;
    private GoogleAnalytics googleAnalytics;
    private Tracker tracker;
    /**
     * Holds at most one start time per package, the earliest mark, until onAppInstalled uses it
     * and removes it.
     */
    private Map<String, Long> installStartTimes = new HashMap<>();

    private SharedPreferences prefs;
    private AnalyticsLogger logger;
    /**
     * Loaded on the first crash report and kept for the life of the process.
     */
    private HashSet<String> whitelistPackages;

    /**
     * The Application casts below need getApplicationContext to return the Application object, or
     * they throw ClassCastException.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        googleAnalytics = GoogleAnalytics.getInstance(appContext);
        tracker = googleAnalytics.newTracker(R.xml.global_tracker);

        // Maps a package name to its InstallSource string. onAppInstalled writes it,
        // onAppUninstalled removes it, and onAppLaunched reads it with "unknown" as the default.
        prefs = appContext.getSharedPreferences("package_source", Context.MODE_PRIVATE);

        logger = LoggerFactory.createLogger();
        logger.init(appContext);

        AppsFlyerLib.getInstance().startTracking((Application) appContext, appContext.getString(R.string.appsflyer_dev_key));

        Configuration gioConfig = new Configuration()
                .useID()
                .setChannel("PlayStore");

        GrowingIO.startWithConfiguration((Application) appContext, gioConfig);

        // Resume counts an activity of the package and reports its screen. Pause uncounts it and
        // may start the end-of-session timer.
        ProcessRegistry.INSTANCE.registerActivityCallback(new ActivityCallback.Stub() {
            @Override
            public void onActivityCreated(ComponentName component, int userId) throws RemoteException {
                Logger.info(LOG_TAG, "onActivityCreated %s", component);
            }

            @Override
            public void onActivityResumed(ComponentName component, int userId) throws RemoteException {
                Logger.info(LOG_TAG, "onActivityResumed %s", component);
                onPackageResumed(component.getPackageName());
                onPluginScreen(component);
            }

            @Override
            public void onActivityPaused(ComponentName component, int userId) throws RemoteException {
                Logger.info(LOG_TAG, "onActivityPaused %s", component);
                onPackagePaused(component.getPackageName());
            }

            @Override
            public void onActivityDestroyed(ComponentName component, int userId) throws RemoteException {
                Logger.info(LOG_TAG, "onActivityDestroyed %s", component);
            }
        });

        resetState();

        // Period is 8 * 3600 * 1000 = 28,800,000 ms (8 hours), well inside int range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobInfo jobInfo = new JobInfo.Builder(1,
                    new ComponentName(appContext.getPackageName(), PokeJobService.class.getName()))
                    .setPeriodic(8 * 3600 * 1000)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // cancelAll drops every job this app scheduled, not only id 1, so any other job must
            // be scheduled after init.
            jobScheduler.cancelAll();
            jobScheduler.schedule(jobInfo);
        } else {
            Intent alarmIntent = new Intent(appContext, PokeService.class);
            PendingIntent pendingIntent = PendingIntent.getService(appContext, 1, alarmIntent, 0);
            AlarmManager alarm = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            // Cancelling with an equal PendingIntent (same service, request code 1) stops a
            // repeating alarm left from an earlier init, so repeated inits leave only one alarm.
            alarm.cancel(pendingIntent);
            // ELAPSED_REALTIME does not wake the device. The first trigger is due at once.
            alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 8 * 3600 * 1000, pendingIntent);
        }
    }

    /**
     * Only sets the context. The SDKs, tracker, prefs and logger are still set up only by init.
     */
    public void attach(Context context) {
        appContext = context.getApplicationContext();
        resetState();
    }

    // Currently does nothing.
    private void resetState() {
    }

    /**
     * Saves the install source so later launches can report it. The install timing hit is sent
     * only when markInstallStart came first for this package.
     */
    public void onAppInstalled(@NonNull String packageName, @NonNull InstallSource from) {
        Logger.debug(LOG_TAG, "onAppInstalled %s from %s", packageName, from.toString());

        String numUserApps = String.valueOf(PackageManagerHelper.getInstance().getUserAppCount());
        firebaseAnalytics.setUserProperty(EventParam.NUM_APPS_INSTALLED.toString(), numUserApps);

        Bundle bundle = new Bundle();
        bundle.putString(BundleKeys.PACKAGE_NAME, packageName);
        bundle.putString(BundleKeys.INSTALL_FROM, from.toString());
        firebaseAnalytics.logEvent(EventName.APP_INSTALLED, bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.INSTALL.toString())
                .setAction(EventName.APP_INSTALLED)
                .setLabel(packageName)
                .setCustomDimension(EventParam.NUM_APPS_INSTALLED.getCode(), numUserApps)
                .setCustomDimension(EventParam.INSTALL_FROM.getCode(), from.toString())
                .build());

        prefs.edit()
                .putString(packageName, from.toString())
                .apply();

        if (installStartTimes.containsKey(packageName)) {
            // For example, marked at 1,000 ms and installed at 16,000 ms gives a timing of 15,000
            // ms.
            long timeSpent = System.currentTimeMillis() - installStartTimes.get(packageName);
            tracker.send(new HitBuilders.TimingBuilder()
                    .setCategory(AppCategory.INSTALL.toString())
                    .setVariable(TimingKey.INSTALL_TIME.toString())
                    .setValue(timeSpent)
                    .setLabel(packageName)
                    .build());
            // Removed so a later install without a fresh mark sends no timing.
            installStartTimes.remove(packageName);
        }

        AppsFlyerLib.getInstance().trackEvent(appContext, EventName.APP_INSTALLED, bundleToMap(bundle));
        GrowingIO.getInstance().track(EventName.APP_INSTALLED, bundleToJson(bundle));
    }

    /**
     * Reads every value with getString, so a value that is not a String comes out as null.
     */
    private Map<String, Object> bundleToMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        for (String k : bundle.keySet()) {
            map.put(k, bundle.getString(k));
        }

        return map;
    }

    /**
     * On a JSONException, the keys already added are kept and the rest are dropped.
     */
    private JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        try {
            for (String k : bundle.keySet()) {
                json.put(k, bundle.getString(k));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public void onAppUninstalled(String packageName) {
        Logger.debug(LOG_TAG, "onAppUninstalled %s", packageName);

        String numUserApps = String.valueOf(PackageManagerHelper.getInstance().getUserAppCount());
        firebaseAnalytics.setUserProperty(EventParam.NUM_APPS_INSTALLED.toString(), numUserApps);

        Bundle bundle = new Bundle();
        bundle.putString(BundleKeys.PACKAGE_NAME, packageName);
        firebaseAnalytics.logEvent(EventName.APP_UNINSTALLED, bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.INSTALL.toString())
                .setAction(EventName.APP_UNINSTALLED)
                .setLabel(packageName)
                .setCustomDimension(EventParam.NUM_APPS_INSTALLED.getCode(), numUserApps)
                .build());

        // After this, a launch that comes before a new install event reports "unknown".
        prefs.edit()
                .remove(packageName)
                .apply();

        AppsFlyerLib.getInstance().trackEvent(appContext, EventName.APP_UNINSTALLED, bundleToMap(bundle));
        GrowingIO.getInstance().track(EventName.APP_UNINSTALLED, bundleToJson(bundle));
    }

    public void onAppInstallFailed(String packageName, InstallSource from) {
        Logger.debug(LOG_TAG, "onAppInstallFailed %s", packageName);

        Bundle bundle = new Bundle();
        bundle.putString(BundleKeys.PACKAGE_NAME, packageName);
        bundle.putString(BundleKeys.INSTALL_FROM, from.toString());
        firebaseAnalytics.logEvent(EventName.APP_INSTALL_FAILED, bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.INSTALL.toString())
                .setAction(EventName.APP_INSTALL_FAILED)
                .setLabel(packageName)
                .setCustomDimension(EventParam.INSTALL_FROM.getCode(), from.toString())
                .build());

        AppsFlyerLib.getInstance().trackEvent(appContext, EventName.APP_INSTALL_FAILED, bundleToMap(bundle));
        GrowingIO.getInstance().track(EventName.APP_INSTALL_FAILED, bundleToJson(bundle));
    }

    /**
     * The same screen string is the Firebase event name, the GA screen name and the other SDKs'
     * event name. The bundle stays empty.
     */
    public void onScreen(Screen screen) {
        Logger.debug(LOG_TAG, "onScreen %s %s", screen.toString(), "PlayStore");

        Bundle bundle = new Bundle();

        firebaseAnalytics.logEvent(screen.toString(), bundle);
        // The tracker keeps this screen name, so later hits carry it until the next setScreenName.
        tracker.setScreenName(screen.toString());
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(EventParam.APP_MARKET.getCode(), "PlayStore")
                .build());

        logger.logMessage("Screen: " + screen.toString());
        AppsFlyerLib.getInstance().trackEvent(appContext, screen.toString(), bundleToMap(bundle));
        GrowingIO.getInstance().track(screen.toString(), bundleToJson(bundle));
    }

    public void onSubScreen(String screen) {
        Logger.debug(LOG_TAG, "onSubScreen %s", screen);

        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent(screen, bundle);
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .build());

        logger.logMessage("SubScreen: " + screen);
        AppsFlyerLib.getInstance().trackEvent(appContext, screen, bundleToMap(bundle));
        GrowingIO.getInstance().track(screen, bundleToJson(bundle));
    }

    /**
     * Called for every resumed activity. For example, class com.example.MainActivity becomes the
     * event "screen_com.example.MainActivity".
     */
    public void onPluginScreen(ComponentName component) {
        Logger.debug(LOG_TAG, "onPluginScreen %s", component);
        String screen = String.format("screen_%s", component.getClassName());

        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent(screen, bundle);
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .build());

        // Set before logMessage, so the message is recorded with this plugin and screen.
        logger.setProperty("Plugin", component.getPackageName());
        logger.setProperty("Screen", screen);
        logger.logMessage("Screen: " + screen);
        AppsFlyerLib.getInstance().trackEvent(appContext, screen, bundleToMap(bundle));
        GrowingIO.getInstance().track(screen, bundleToJson(bundle));
    }

    public void onAppLaunchSelected(String packageName) {
        Logger.debug(LOG_TAG, "onAppLaunchSelected %s", packageName);

        Bundle bundle = new Bundle();
        bundle.putString(BundleKeys.PACKAGE_NAME, packageName);
        firebaseAnalytics.logEvent(EventName.APP_SELECTED, bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.APP.toString())
                .setAction(EventName.APP_SELECTED)
                .setLabel(packageName)
                .build());

        AppsFlyerLib.getInstance().trackEvent(appContext, EventName.APP_SELECTED, bundleToMap(bundle));
        GrowingIO.getInstance().track(EventName.APP_SELECTED, bundleToJson(bundle));
    }

    /**
     * The work runs on the scheduler thread, so the caller returns before the prefs read, the
     * setting lookup and the sends happen.
     */
    public void onAppLaunched(final String packageName, final LaunchSource from) {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                String installFrom = prefs.getString(packageName, InstallSource.Unknown.toString());
                Logger.debug(LOG_TAG, "onAppLaunched %s (installed from %s)(launched from %s)",
                        packageName, installFrom, from.toString());

                InstalledPackageManager.PackageSetting setting = InstalledPackageManager.getInstance(appContext).getPackageSetting(packageName);
                // True only when a setting exists and its dex2oat flag is set. A missing setting
                // counts as false.
                boolean isPrivate = (setting != null && setting.dex2oat);

                Bundle bundle = new Bundle();
                bundle.putString(BundleKeys.PACKAGE_NAME, packageName);
                bundle.putString(BundleKeys.INSTALL_FROM, installFrom);
                bundle.putString(EventParam.LAUNCHED_FROM.toString(), from.toString());
                // "%b" and String.valueOf both give "true" or "false", so Firebase and GA get the
                // same text.
                bundle.putString(EventParam.PRIVATE_APP.toString(), String.format("%b", isPrivate));
                firebaseAnalytics.logEvent(EventName.APP_LAUNCHED, bundle);

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(AppCategory.APP.toString())
                        .setAction(EventName.APP_LAUNCHED)
                        .setLabel(packageName)
                        .setCustomDimension(EventParam.INSTALL_FROM.getCode(), installFrom)
                        .setCustomDimension(EventParam.LAUNCHED_FROM.getCode(), from.toString())
                        .setCustomDimension(EventParam.PRIVATE_APP.getCode(), String.valueOf(isPrivate))
                        .build());

                AppsFlyerLib.getInstance().trackEvent(appContext, EventName.APP_LAUNCHED, bundleToMap(bundle));
                GrowingIO.getInstance().track(EventName.APP_LAUNCHED, bundleToJson(bundle));
            }
        });
    }

    public void onSearchOpened() {
        Logger.debug(LOG_TAG, "onSearchOpened");

        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent(EventName.SEARCH_OPENED, bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.INSTALL.toString())
                .setAction(EventName.SEARCH_OPENED)
                .build());

        AppsFlyerLib.getInstance().trackEvent(appContext, EventName.SEARCH_OPENED, bundleToMap(bundle));
        GrowingIO.getInstance().track(EventName.SEARCH_OPENED, bundleToJson(bundle));
    }

    public void onInstallAppClicked(String packageName, boolean isSearch) {
        Logger.debug(LOG_TAG, "onInstallAppClicked %s", packageName);

        Bundle bundle = new Bundle();
        bundle.putString(BundleKeys.PACKAGE_NAME, packageName);
        bundle.putString(BundleKeys.FROM_SEARCH, isSearch ? "search" : "list");
        firebaseAnalytics.logEvent(EventName.APP_INSTALL_CLICKED, bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.INSTALL.toString())
                .setAction(EventName.APP_INSTALL_CLICKED)
                .setLabel(packageName)
                .setCustomDimension(EventParam.INSTALL_FROM.getCode(), isSearch ? "search" : "list")
                .build());

        AppsFlyerLib.getInstance().trackEvent(appContext, EventName.APP_INSTALL_CLICKED, bundleToMap(bundle));
        GrowingIO.getInstance().track(EventName.APP_INSTALL_CLICKED, bundleToJson(bundle));
    }

    /**
     * throwable, packageName and pluginInfo must be non-null. Their fields are read here and in
     * logCrashDetails.
     */
    public void onException(String packageName, PluginInfo pluginInfo, Throwable throwable, String[] log) {
        Logger.debug(LOG_TAG, "onException %s", Arrays.toString(throwable.getStackTrace()));

        FirebaseCrash.report(throwable);

        Bundle bundle = new Bundle();
        bundle.putString(BundleKeys.PACKAGE_NAME, packageName);
        firebaseAnalytics.logEvent(EventName.APP_CRASH, bundle);

        // Sent as fatal for every exception reported here.
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(Arrays.toString(throwable.getStackTrace()))
                .setFatal(true)
                .build());

        String type;
        // Only the GA event action tells system packages apart. Firebase always gets app_crash.
        if (AnalyticsDataStore.INSTANCE.getSystemPackages().contains(packageName)) {
            type = EventName.SYSTEM_CRASH;
        } else {
            type = EventName.APP_CRASH;
        }

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.APP.toString())
                .setAction(type)
                .setLabel(packageName)
                .build());

        // Runs last, so the crash is already sent to Firebase and GA before the longer detail
        // collection.
        logCrashDetails(packageName, pluginInfo, throwable, log);
    }

    public void onDontDisturbMode(boolean enabled) {
        Logger.debug(LOG_TAG, "onDontDisturbMode %b", enabled);

        // Saved as a user property and also sent as an event, so the current state stays on the
        // user after the event.
        String mode = enabled ? "enabled" : "disabled";
        firebaseAnalytics.setUserProperty(EventParam.DONT_DISTURB_MODE.toString(), mode);

        Bundle bundle = new Bundle();
        bundle.putString(BundleKeys.MODE, mode);
        firebaseAnalytics.logEvent(EventParam.DONT_DISTURB_MODE.toString(), bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.FEATURE.toString())
                .setAction(EventParam.DONT_DISTURB_MODE.toString())
                .setLabel(mode)
                .setCustomDimension(EventParam.DONT_DISTURB_MODE.getCode(), mode)
                .build());
    }

    public void onGesturePassword(boolean enabled) {
        Logger.debug(LOG_TAG, "onGesturePassword %b", enabled);

        // Same user property and event pattern as onDontDisturbMode.
        String mode = enabled ? "enabled" : "disabled";
        firebaseAnalytics.setUserProperty(EventParam.GESTURE_PASSWORD.toString(), mode);

        Bundle bundle = new Bundle();
        bundle.putString(BundleKeys.MODE, mode);
        firebaseAnalytics.logEvent(EventParam.GESTURE_PASSWORD.toString(), bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.FEATURE.toString())
                .setAction(EventParam.GESTURE_PASSWORD.toString())
                .setLabel(mode)
                .setCustomDimension(EventParam.GESTURE_PASSWORD.getCode(), mode)
                .build());
    }

    public void onIconCustomized(String packageName, String label) {
        Logger.debug(LOG_TAG, "onIconCustomized %s to label %s", packageName, label);

        Bundle bundle = new Bundle();
        bundle.putString(BundleKeys.PACKAGE_NAME, packageName);
        bundle.putString(BundleKeys.NEW_LABEL, label);
        firebaseAnalytics.logEvent(EventName.CUSTOMIZE_SET, bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.CUSTOMIZE.toString())
                .setAction(EventName.CUSTOMIZE_SET)
                .setLabel(label)
                .build());

        AppsFlyerLib.getInstance().trackEvent(appContext, EventName.CUSTOMIZE_SET, bundleToMap(bundle));
        GrowingIO.getInstance().track(EventName.CUSTOMIZE_SET, bundleToJson(bundle));
    }

    public void onIconRestored(String packageName) {
        Logger.debug(LOG_TAG, "onIconRestored %s", packageName);

        Bundle bundle = new Bundle();
        bundle.putString(BundleKeys.PACKAGE_NAME, packageName);
        firebaseAnalytics.logEvent(EventName.CUSTOMIZE_RESTORE, bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.CUSTOMIZE.toString())
                .setAction(EventName.CUSTOMIZE_RESTORE)
                .setLabel(packageName)
                .build());

        AppsFlyerLib.getInstance().trackEvent(appContext, EventName.CUSTOMIZE_RESTORE, bundleToMap(bundle));
        GrowingIO.getInstance().track(EventName.CUSTOMIZE_RESTORE, bundleToJson(bundle));
    }

    /**
     * Called only from the delayed end task, while it holds the packageStates lock.
     */
    private void onPluginEnded(String packageName, long time) {
        Logger.debug(LOG_TAG, "onPluginEnded %s for %d ms", packageName, time);

        tracker.send(new HitBuilders.TimingBuilder()
                .setCategory(AppCategory.APP.toString())
                .setVariable(TimingKey.STAY_TIME.toString())
                .setValue(time)
                .setLabel(packageName)
                .build());
    }

    /**
     * Keeps the earliest mark, so repeated clicks before the install finishes do not restart the
     * clock.
     */
    public void markInstallStart(String packageName) {
        if (!installStartTimes.containsKey(packageName)) {
            installStartTimes.put(packageName, System.currentTimeMillis());
        }
    }

    public void onCrashDialog(String packageName) {
        Logger.debug(LOG_TAG, "onCrashDialog %s", packageName);

        // Set to "true" and never cleared in this class.
        firebaseAnalytics.setUserProperty(EventParam.CRASH_DIALOG_ENCOUNTERED.toString(), "true");

        Bundle bundle = new Bundle();
        bundle.putString(BundleKeys.PACKAGE_NAME, packageName);
        firebaseAnalytics.logEvent(EventName.CRASH_DIALOG, bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.APP.toString())
                .setAction(EventName.CRASH_DIALOG)
                .setLabel(packageName)
                .setCustomDimension(EventParam.CRASH_DIALOG_ENCOUNTERED.getCode(), "true")
                .build());
    }

    public void onPoke() {
        Logger.debug(LOG_TAG, "onPoke");

        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent(EventName.POKE, bundle);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(AppCategory.FEATURE.toString())
                .setAction(EventName.POKE)
                .build());

        AppsFlyerLib.getInstance().trackEvent(appContext, EventName.POKE, bundleToMap(bundle));
        GrowingIO.getInstance().track(EventName.POKE, bundleToJson(bundle));
    }

    /**
     * Creates the entry on the first resume. The entry's startTime then fixes the start of the
     * session.
     */
    private void onPackageResumed(String packageName) {
        Logger.info(LOG_TAG, "packageActivityIncrement %s", packageName);

        // Null or empty names fail the check before the map is touched.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(packageName), "invalid package name");

        synchronized (packageStates) {
            PackageState state = packageStates.get(packageName);
            if (state == null) {
                state = new PackageState();
                packageStates.put(packageName, state);
            }

            // A resume within 5 s of the count reaching zero cancels the pending end report, so
            // moving between activities of one package stays one session.
            if (state.pendingCheck != null) {
                state.pendingCheck.cancel(true);
                state.pendingCheck = null;
            }

            state.increment();
        }
    }

    private void onPackagePaused(final String packageName) {
        Logger.info(LOG_TAG, "packageActivityDecrement %s", packageName);

        Preconditions.checkArgument(!Strings.isNullOrEmpty(packageName), "invalid package name");

        synchronized (packageStates) {
            PackageState state = packageStates.get(packageName);
            // A pause with no matching resume is only logged.
            if (state == null) {
                Logger.warn(LOG_TAG, "packageActivityDecrement with invalid package %s", packageName);
                return;
            }

            // Measured when the count reaches zero, so the 5 s delay is not counted. For example,
            // first resume at 10,000 ms and last pause at 70,000 ms gives 60,000 ms, sent 5 s
            // later.
            final long timeSpent = System.currentTimeMillis() - state.startTime;
            if (state.decrement() == 0) {
                // Delay the end report so a quickly resumed activity of the same package cancels it.
                state.pendingCheck = scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (packageStates) {
                            // A resume that came while this task waited for the lock has cancelled
                            // it, which interrupts this thread: the session goes on.
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            onPluginEnded(packageName, timeSpent);
                            // Removing the entry means the next resume starts a new session with a
                            // new startTime.
                            packageStates.remove(packageName);
                        }
                    }
                }, 5, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Sets the properties and messages before logException, so the logger holds them when the
     * exception is recorded.
     */
    private void logCrashDetails(String packageName, PluginInfo pluginInfo, Throwable throwable, String[] log) {
        if (whitelistPackages == null) {
            whitelistPackages = AnalyticsDataStore.INSTANCE.getWhitelistPackages();
        }
        PackageManagerHelper helper = PackageManagerHelper.getInstance();
        for (PackageInfo info : helper.getInstalledPackages(0)) {
            // Whitelisted installed packages are stored under their own names. The crashing
            // package is stored as plugin_version only when it is not whitelisted.
            if (whitelistPackages.contains(info.packageName)) {
                // Keeps the text before the first space, so "2.3.1 beta" becomes "2.3.1". A null
                // versionName becomes "".
                logger.setProperty(info.packageName, Strings.nullToEmpty(info.versionName).replaceAll(" .*", ""));
            } else if (packageName.equals(info.packageName)) {
                String version = Strings.nullToEmpty(info.versionName).replaceAll(" .*", "");
                logger.setProperty("plugin_version", version);
            }
        }

        logger.setProperty("package", packageName);
        logger.setProperty("process", pluginInfo.packageName);
        logger.setProperty("method", pluginInfo.processName);
        logger.setProperty("args", pluginInfo.apkPath);

        logger.logMessage(String.format("method: %s", pluginInfo.processName));
        logger.logMessage(String.format("args: %s", pluginInfo.apkPath));

        StringBuilder builder = new StringBuilder();
        builder.append("=========== crash log start ===========\n");
        // One dump per process record, then the caller's log lines. The log may be null.
        for (ProcessRecord record : ProcessRegistry.INSTANCE.getAllProcesses()) {
            builder.append(record.dump()).append("\n");
        }
        if (log != null) {
            for (String line : log) {
                builder.append(line).append("\n");
            }
        }
        builder.append("=========== crash log finish ===========\n");
        logger.logMessage(builder.toString());

        builder = new StringBuilder();
        builder.append("=========== SVR log start ===========\n");
        // A null server log still produces the start and finish markers.
        String[] svrLog = ProcessRegistry.INSTANCE.getLogCache(0);
        if (svrLog != null) {
            for (String line : svrLog) {
                builder.append(line).append("\n");
            }
        }
        builder.append("=========== SVR log finish ===========\n");
        logger.logMessage(builder.toString());

        logger.logException(throwable);
    }

    /**
     * The string value is the screen and event name sent to every SDK.
     */
    public enum Screen {
        MAIN("screen_main"),
        INSTALL("screen_install"),
        CUSTOMIZE("screen_customize"),
        SETTINGS("screen_settings"),
        BITS64("screen_64bits"),
        FEEDBACK("screen_feedback"),
        LOADING("screen_loading"),
        SPLASH("screen_splash"),
        RECOMMEND("screen_recommend"),
        GUIDE("screen_guide"),;

        private final String value;

        Screen(String value) {
            this.value = value;
        }

        public String formatWithSuffix(String suffix) {
            // For example, MAIN with "ad" gives "screen_main_ad". Locale.ENGLISH keeps the digits
            // in formatWithIndex ASCII.
            return String.format(Locale.ENGLISH, "%s_%s", toString(), suffix);
        }

        public String formatWithIndex(String suffix, int index) {
            // For example, MAIN, "ad", 2 gives "screen_main_ad_2".
            return String.format(Locale.ENGLISH, "%s_%s_%d", toString(), suffix, index);
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private enum TimingKey {
        INSTALL_TIME("install_time"),
        STAY_TIME("stay_time");

        private final String value;

        TimingKey(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * The string is the Firebase property or parameter name. The code is passed as the GA custom
     * dimension index.
     */
    private enum EventParam {
        NUM_APPS_INSTALLED("num_apps_installed", 1),
        DONT_DISTURB_MODE("dont_disturb_mode", 2),
        GESTURE_PASSWORD("gesture_password", 3),
        INSTALL_FROM("install_from", 4),
        CRASH_DIALOG_ENCOUNTERED("crash_dialog_encountered", 5),
        LAUNCHED_FROM("launched_from", 6),
        PRIVATE_APP("private_app", 7),
        APP_MARKET("app_market", 8),
        ;

        private final String value;
        private final int code;

        EventParam(String value, int code) {
            this.value = value;
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Extending FirebaseAnalytics.Event makes Firebase's predefined event names available under
     * this class too.
     */
    private static class EventName extends FirebaseAnalytics.Event {
        static String APP_INSTALLED = "app_installed";
        static String APP_UNINSTALLED = "app_uninstalled";
        static String APP_INSTALL_FAILED = "app_install_failed";
        static String APP_INSTALL_CLICKED = "app_install_clicked";
        static String APP_SELECTED = "app_selected";
        static String APP_LAUNCHED = "app_launched";
        static String AD_BANNER_CLICKED = "ad_banner_clicked";
        static String AD_APPS_CLICKED = "ad_apps_clicked";
        static String SEARCH_OPENED = "search_opened";
        static String CUSTOMIZE_SET = "customize_set";
        static String CUSTOMIZE_RESTORE = "customize_restore";
        static String CRASH_DIALOG = "crash_dialog";
        static String APP_CRASH = "app_crash";
        static String SYSTEM_CRASH = "system_crash";
        static String POKE = "poke";
    }

    /**
     * Extending FirebaseAnalytics.Param makes Firebase's predefined parameter names available here
     * as well.
     */
    private static class BundleKeys extends FirebaseAnalytics.Param {
        static String PACKAGE_NAME = "package_name";
        static String FROM_SEARCH = "from_search";
        static String MODE = "mode";
        static String INSTALL_FROM = "install_from";
        static String NEW_LABEL = "new_label";
    }

    /**
     * The string values are stored in prefs and read back on launch, so a renamed value leaves old
     * stored strings in later reports.
     */
    public enum InstallSource {
        RecommendSocial("recommend_social"),
        RecommendGame("recommend_game"),
        AppRecommendSocial("app_recommend_social"),
        AppRecommendGame("app_recommend_game"),
        AppGame("app_games"),
        AppOthers("app_others"),
        DependentPackage("dependent_package"),
        Unknown("unknown"),;

        private final String value;

        InstallSource(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum LaunchSource {
        Launcher("launcher"),
        Shortcut("shortcut"),;

        private final String value;

        LaunchSource(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Matching ignores case. Null or unknown text falls back to Launcher.
         */
        public static LaunchSource fromString(String text) {
            for (LaunchSource source : LaunchSource.values()) {
                if (source.toString().equalsIgnoreCase(text)) {
                    return source;
                }
            }

            return Launcher;
        }
    }

    public enum AppCategory {
        INSTALL("Install"),
        AD("Ad"),
        APP("App"),
        CUSTOMIZE("Customize"),
        FEATURE("Feature"),;

        private final String value;

        AppCategory(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * activeCount is resumed minus paused activities of one package. pendingCheck is the end
     * report waiting to run, or null.
     */
    private static class PackageState {
        ScheduledFuture pendingCheck;
        long startTime = System.currentTimeMillis();
        AtomicInteger activeCount = new AtomicInteger(0);

        PackageState() {
        }

        int increment() {
            return activeCount.incrementAndGet();
        }

        int decrement() {
            return activeCount.decrementAndGet();
        }
    }
}
