/*
 * A PathClassLoader that, on devices whose manufacturer is in a fixed list, tries the loader's own
 * dex through findClass before the usual parent-first loadClass. On other devices loading is
 * unchanged.
 */
package com.qihoo.safe.clonemaster.core.core;

import android.os.Build;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import dalvik.system.PathClassLoader;

import java.util.ArrayList;
import java.util.List;

public class PluginClassLoader extends PathClassLoader {
    private static final List<String> manufacturers = new ArrayList<String>();

    static {
        manufacturers.add("QIKU");
    }
    private boolean qikuDevice;

    public PluginClassLoader(String dexPath, String optimizedDirectory,
                             String librarySearchPath, ClassLoader parent) {
        super(dexPath, librarySearchPath, parent);
        // The manufacturer is upper-cased before matching, so "qiku" or "Qiku" also sets the flag;
        // a null manufacturer leaves it false.
        if (Build.MANUFACTURER != null
                && manufacturers.contains(Build.MANUFACTURER.toUpperCase())) {
            this.qikuDevice = true;
        }
    }

    // on listed manufacturers, look in the plugin's own dex before delegating to the parent
    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        if (qikuDevice) {
            try {
                Class clazz = findClass(className);
                if (clazz != null) return clazz;
            } catch (ClassNotFoundException e) {
                // A miss in the loader's own dex is logged, and loading falls through to the
                // parent chain.
                Logger.error("PluginClassLoader", "UCK QIKU:error", e);
            }
        }
        return super.loadClass(className, resolve);

    }


}
