package com.qihoo.safe.clonemaster.core.install;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageParser;
import android.content.pm.Signature;

import com.qihoo.safe.clonemaster.core.broadcast.InstalledPackageManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.install.plugin.PluginPackage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installed clones of this process, by package name. There is one store: the install path
 * registers into it and every query of PluginPackageManager reads it.
 */
class PluginRegistry {
    private static final String TAG = PluginRegistry.class.getSimpleName();
    private static final PluginRegistry instance = new PluginRegistry();

    private final Map<String, PluginPackage> plugins = new ConcurrentHashMap<>();
    /** Signatures read from Host/<pkg>/signature, kept until the package's data is cleared. */
    private final Map<String, Signature[]> signatures = new ConcurrentHashMap<>();

    private PluginRegistry() {}

    static PluginRegistry getInstance() {
        return instance;
    }

    /**
     * Once the clones are loaded, gives each the component states stored for it, so that the
     * components a user disabled stay disabled after a restart.
     */
    void initialize(boolean restoreComponentStates) {
        if (!restoreComponentStates) {
            return;
        }
        Context context = PackageManagerHelper.getInstance().getHostContext();
        for (PluginPackage plugin : plugins.values()) {
            InstalledPackageManager.PackageSetting setting =
                    InstalledPackageManager.getInstance(context).getPackageSetting(plugin.getPackageName());
            if (setting != null) {
                for (Map.Entry<String, Integer> state : setting.componentState.entrySet()) {
                    plugin.setComponentEnabled(new ComponentName(plugin.getPackageName(), state.getKey()), state.getValue());
                }
            }
        }
    }

    /**
     * Parses the APK into a clone running under uid.
     *
     * @param fromPluginCopy whether apk is the copy under Host/<pkg>/apk or the device's own file;
     *                       both are parsed the same way
     * @throws IllegalArgumentException when the file is no valid APK
     */
    PluginPackage parsePlugin(Context context, File apk, boolean fromPluginCopy, int uid) {
        PackageParser.Package pkg;
        try {
            pkg = new PackageParser().parsePackage(apk, 0);
        } catch (PackageParser.PackageParserException e) {
            throw new IllegalArgumentException("invalid apk: " + apk, e);
        }
        Logger.debug(TAG, "parsePlugin: %s (%d) from %s, copy=%b", pkg.packageName, uid, apk, fromPluginCopy);
        return new PluginPackage(pkg, apk, uid);
    }

    void addPlugin(String packageName, PluginPackage plugin) {
        plugins.put(packageName, plugin);
    }

    PluginPackage getPlugin(String packageName) {
        return packageName != null ? plugins.get(packageName) : null;
    }

    boolean hasPlugin(String packageName) {
        return packageName != null && plugins.containsKey(packageName);
    }

    /** A copy, so the caller may remove packages while going through it. */
    Collection<String> getPackageNames() {
        return new ArrayList<>(plugins.keySet());
    }

    List<PluginPackage> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    void remove(String packageName) {
        plugins.remove(packageName);
    }

    void clearPluginData(String packageName) {
        signatures.remove(packageName);
    }

    /**
     * The signatures saved at install as signature_0.key, signature_1.key, ...; null when none was
     * saved.
     */
    Signature[] getSignatures(String packageName) {
        Signature[] cached = signatures.get(packageName);
        if (cached != null) {
            return cached;
        }
        List<Signature> result = new ArrayList<>();
        try {
            File key;
            while ((key = PluginEnvironment.getSignatureKeyFile(packageName, result.size())).isFile()) {
                result.add(new Signature(Files.readAllBytes(key.toPath())));
            }
        } catch (Exception e) {
            Logger.error(TAG, "getSignatures exception: " + packageName, e);
            return null;
        }
        if (result.isEmpty()) {
            return null;
        }
        cached = result.toArray(new Signature[0]);
        signatures.put(packageName, cached);
        return cached;
    }
}
