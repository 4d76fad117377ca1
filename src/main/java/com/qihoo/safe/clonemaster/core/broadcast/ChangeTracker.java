/*
 * Pins, updates and removes home-screen shortcuts for clones, each opening ShortcutProxyActivity
 * with the real target carried as an intent URI. Both createShortcut and intercept end in pin,
 * which wraps the target through proxyIntent and sends the request through ShortcutManagerCompat.
 * Shortcuts from createShortcut use the clone's package name as their id, and updateShortcut and
 * the newer path of removeShortcut look them up by that id. getAuthority and hasShortcut read the
 * home launcher's favourites provider directly, and one instance, holding the application context,
 * serves every caller.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

import java.util.Collections;
import java.util.List;

/**
 * Home-screen shortcuts of clones. A shortcut opens ShortcutProxyActivity with the clone's launch
 * intent, and its id is the clone's package name, so customizing a clone updates its shortcut.
 */
public class ChangeTracker {
    private static final String TAG = ChangeTracker.class.getSimpleName();
    /**
     * These are the legacy launcher broadcasts: intercept recognises the install action from a
     * clone, and removeShortcut sends the uninstall action below Android 7.1.
     */
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    /**
     * Every shortcut opens this host activity; proxyIntent resolves the class name against this
     * app's own package.
     */
    private static final String PROXY_ACTIVITY = "com.qihoo.safe.clonemaster.core.stub.ShortcutProxyActivity";
    private static ChangeTracker instance;

    private final Context context;

    private ChangeTracker(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an activity
        // that was passed in.
        this.context = context.getApplicationContext();
    }

    public static synchronized ChangeTracker getInstance(Context context) {
        // The first caller's context decides the instance, and later context arguments are
        // ignored.
        if (instance == null) {
            instance = new ChangeTracker(context);
        }
        return instance;
    }

    /** The authority of the home launcher's favourites provider, or null when it has none. */
    public static String getAuthority() {
        // The current application is used rather than a passed context, so this returns null when
        // it is called before one exists.
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        ResolveInfo home = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        if (home == null || home.activityInfo == null) {
            return null;
        }
        try {
            PackageInfo info = pm.getPackageInfo(home.activityInfo.packageName, PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    // The first authority ending in ".settings" is taken as the favourites
                    // provider, e.g. a launcher exposing "com.example.launcher.settings" yields
                    // that string.
                    if (provider.authority != null && provider.authority.endsWith(".settings")) {
                        return provider.authority;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    /** Whether the launcher's favourites hold a shortcut naming the package. */
    public static boolean hasShortcut(Context context, String authority, String packageName) {
        Uri uri = Uri.parse("content://" + authority + "/favorites");
        // Any favourites row whose intent text contains the package name anywhere counts, so one
        // row is enough; a missing provider, denied permission or any other failure is logged and
        // reads as no shortcut.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"intent"}, "intent like ?",
                new String[]{"%" + packageName + "%"}, null)) {
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            Logger.warn(TAG, "hasShortcut", e);
            return false;
        }
    }

    public void createShortcut(PackageInfo packageInfo, String title, Bitmap icon) {
        Intent target = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageInfo.packageName);
        List<ResolveInfo> launchers = PackageManagerHelper.getInstance().queryIntentActivities(target, null, 0);
        // Without a launcher activity the target keeps only the package; otherwise the first match
        // from the engine's package manager supplies the class.
        if (launchers != null && !launchers.isEmpty()) {
            target.setClassName(packageInfo.packageName, launchers.get(0).activityInfo.name);
        }
        // The id is the package name, which updateShortcut and removeShortcut on Android 7.1 and
        // later rely on; when no icon is given, the clone's own icon is drawn.
        pin(packageInfo.packageName, title, icon != null ? icon : appIcon(packageInfo.packageName), target);
    }

    public void removeShortcut(PackageInfo packageInfo, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // From Android 7.1 the shortcut is disabled by its package-name id, the id that
            // createShortcut gives it.
            context.getSystemService(ShortcutManager.class).disableShortcuts(Collections.singletonList(packageInfo.packageName));
        } else {
            Intent intent = new Intent(ACTION_UNINSTALL_SHORTCUT);
            // The wrapped intent carries only ACTION_MAIN and the package, passed through the same
            // proxyIntent wrapping that pin uses.
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, proxyIntent(new Intent(Intent.ACTION_MAIN).setPackage(packageInfo.packageName)));
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Called before a clone's customization changes: its pinned shortcut takes the new label and
     * icon, or the clone's own with none. Returns whether a shortcut was updated.
     */
    public boolean updateShortcut(String packageName, InstalledPackageManager.CustomPackageInfo oldInfo, InstalledPackageManager.CustomPackageInfo newInfo) {
        // ShortcutManager exists only from Android 7.1, so older systems report no update.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return false;
        }
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        // Only the first pinned shortcut whose id equals the package name is rebuilt; shortcuts
        // made by intercept carry a component or URI id and are not touched.
        for (ShortcutInfo pinned : manager.getPinnedShortcuts()) {
            if (pinned.getId().equals(packageName)) {
                // An empty custom label counts as none, e.g. customLabel "" falls back to the
                // clone's label from appLabel, or to its package name when the engine has no info.
                String label = newInfo != null && newInfo.customLabel != null && !newInfo.customLabel.isEmpty() ? newInfo.customLabel : appLabel(packageName);
                Bitmap icon = newInfo != null && newInfo.customIcon != null ? newInfo.customIcon : appIcon(packageName);
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, packageName).setShortLabel(label);
                if (icon != null) {
                    builder.setIcon(Icon.createWithBitmap(icon));
                }
                // The rebuilt info sets only the label and icon, so the shortcut keeps its intent;
                // the result of updateShortcuts is returned as is.
                return manager.updateShortcuts(Collections.singletonList(builder.build()));
            }
        }
        return false;
    }

    /**
     * A clone's request for a home-screen shortcut: made here through the proxy, so the shortcut
     * opens the clone. Returns true when the broadcast is consumed.
     */
    public static boolean intercept(Intent intent) {
        // Any other action is left for normal delivery.
        if (!ACTION_INSTALL_SHORTCUT.equals(intent.getAction())) {
            return false;
        }
        Intent target = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        String name = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Context context = ActivityThread.currentApplication();
        // Without a target intent, a name or a running application, the broadcast is not consumed.
        if (target == null || name == null || context == null) {
            return false;
        }
        Bitmap icon = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        // The id is the target's flattened component, e.g. "pkg/.Main", or its full intent URI
        // when it has no component, so repeat requests for the same target reuse one id.
        String id = target.getComponent() != null ? target.getComponent().flattenToString() : target.toUri(0);
        getInstance(context).pin(id, name, icon, target);
        return true;
    }

    private void pin(String id, String title, Bitmap icon, Intent target) {
        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(title)
                .setIntent(proxyIntent(target));
        if (icon != null) {
            builder.setIcon(IconCompat.createWithBitmap(icon));
        }
        // The outcome of the pin request is only logged, and a launcher that cannot pin makes it
        // false without an error.
        boolean requested = ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
        Logger.debug(TAG, "shortcut %s requested: %s", id, requested);
    }

    private Intent proxyIntent(Intent target) {
        Intent proxy = new Intent(Intent.ACTION_MAIN);
        proxy.setClassName(context, PROXY_ACTIVITY);
        // The target travels as a URI string extra, so its action, component and simple extras
        // reach ShortcutProxyActivity as text.
        proxy.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT_URI", target.toUri(0));
        return proxy;
    }

    private String appLabel(String packageName) {
        PackageInfo info = PackageManagerHelper.getInstance().getPackageInfo(packageName, 0);
        // Falls back to the package name when the engine does not know the package.
        return info != null ? String.valueOf(context.getPackageManager().getApplicationLabel(info.applicationInfo)) : packageName;
    }

    private Bitmap appIcon(String packageName) {
        PackageInfo info = PackageManagerHelper.getInstance().getPackageInfo(packageName, 0);
        if (info == null) {
            return null;
        }
        Drawable d = context.getPackageManager().getApplicationIcon(info.applicationInfo);
        // Drawables without an intrinsic size report -1, so each side is clamped to at least 1; a
        // ColorDrawable icon becomes a 1x1 bitmap.
        int w = Math.max(d.getIntrinsicWidth(), 1), h = Math.max(d.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bitmap));
        return bitmap;
    }
}
