package com.qihoo.safe.clonemaster.core.install;

import android.os.Process;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * The uids of the clones. Each package, or each sharedUserId that packages declare, gets its own
 * uid from Process.FIRST_APPLICATION_UID on, once; the table is kept in Host/uid_list as
 * "name uid" lines so a clone keeps its uid across restarts.
 */
enum UidRegistry {
    INSTANCE;

    private static final String TAG = UidRegistry.class.getSimpleName();

    private final Map<String, Integer> uids = new HashMap<>();
    /** The first name a uid was given to: the sharedUserId when there is one. */
    private final Map<Integer, String> names = new HashMap<>();

    synchronized void initialize() {
        File file = PluginEnvironment.getUidListFile();
        if (file.getParentFile() == null || !file.isFile()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 2) {
                    put(parts[0], Integer.parseInt(parts[1]));
                }
            }
        } catch (IOException | NumberFormatException e) {
            Logger.error(TAG, "initialize exception", e);
        }
    }

    private void put(String name, int uid) {
        uids.put(name, uid);
        if (!names.containsKey(uid)) {
            names.put(uid, name);
        }
    }

    /** The uid of the package, given to it now if it has none. */
    synchronized int getUid(String packageName) {
        Integer uid = uids.get(packageName);
        if (uid == null) {
            uid = Process.FIRST_APPLICATION_UID + names.size();
            while (names.containsKey(uid)) {
                uid++;
            }
            put(packageName, uid);
            save();
        }
        return uid;
    }

    /** Packages with the same sharedUserId share one uid. */
    synchronized int getUid(String packageName, String sharedUserId) {
        if (sharedUserId == null) {
            return getUid(packageName);
        }
        int uid = getUid(sharedUserId);
        if (!Integer.valueOf(uid).equals(uids.get(packageName))) {
            put(packageName, uid);
            save();
        }
        return uid;
    }

    /** The package or sharedUserId the uid belongs to, null for a uid no clone has. */
    synchronized String getName(int uid) {
        return names.get(uid);
    }

    private void save() {
        File file = PluginEnvironment.getUidListFile();
        if (file.getParentFile() == null) {
            return;
        }
        try (Writer writer = new FileWriter(file)) {
            for (Map.Entry<String, Integer> entry : uids.entrySet()) {
                writer.write(entry.getKey() + " " + entry.getValue() + "\n");
            }
        } catch (IOException e) {
            Logger.error(TAG, "save exception", e);
        }
    }
}
