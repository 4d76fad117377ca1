package com.qihoo.safe.clonemaster.core.hook.natives;

import android.os.Binder;
import android.os.Process;

import java.lang.reflect.Method;

/**
 * The Java methods whose native entry the nativehook library replaces: DexFile.openDexFileNative
 * (answered by IOHook.onOpenDexFileNative), Binder.getCallingUid (IOHook.onGetCallingUid) and
 * Process.sendSignal (IOHook.onKillProcess). A method absent on this VM stays null.
 */
class NativeMethods {
    static Method openDexFileMethod;
    static Method getCallingUidMethod;
    static Method sendSignalMethod;
    /** Parameter count of the openDexFileNative found, which tells the library its form. */
    static int hookMode;

    static void init() {
        try {
            for (Method m : Class.forName("dalvik.system.DexFile").getDeclaredMethods()) {
                if (m.getName().equals("openDexFileNative")) {
                    m.setAccessible(true);
                    openDexFileMethod = m;
                    hookMode = m.getParameterTypes().length;
                }
            }
            getCallingUidMethod = Binder.class.getMethod("getCallingUid");
            sendSignalMethod = Process.class.getMethod("sendSignal", int.class, int.class);
        } catch (Throwable e) {
            // left null: IOHook passes what was found
        }
    }
}
