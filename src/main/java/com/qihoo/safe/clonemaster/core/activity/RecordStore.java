package com.qihoo.safe.clonemaster.core.activity;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 详细的工具类 {@link RecordStore} 实现了 添加/查找/移除 {@link ProcessRecord} 和 {@link
 * ServiceRecord}. {@link #recordsByKey} 用来保存 {@link
 * ProcessRecord} 对象，由uid和进程名的组合获取。
 */
class RecordStore {
    /**
     * uid和进程名组合的键到 {@link ProcessRecord} 的映射
     */
    private final Map<String, ProcessRecord> recordsByKey = new HashMap<String, ProcessRecord>();

    /**
     * Entry 存储所有 {@link ServiceRecord}对象
     */
    private final Set<ServiceRecord> entries = new HashSet<ServiceRecord>();

    /**
     * Binder 到 {@link ServiceRecord} 的映射
     */
    private final Map<IBinder, ServiceRecord> recordsByBinder = new HashMap<IBinder, ServiceRecord>();

    /**
     * 添加 {@link ProcessRecord} 对象到 {@link #recordsByKey}.
     */
    void addRecord(ProcessRecord appInfo) {
        synchronized (recordsByKey) {
            // Key example: uid 10010 with process "com.example.app" gives "10010:com.example.app".
            // The int part never contains ':', so distinct pairs give distinct keys.
            String key = key(appInfo.uid, appInfo.processName);
            // Replaces any ProcessRecord already stored for the same uid and process.
            recordsByKey.put(key, appInfo);
        }
    }

    /**
     * 用已有的ID（userId）和包名从 {@link #recordsByKey}移除 {@link ProcessRecord}.
     */
    void removeRecord(int userId, String packageKey) {
        synchronized (recordsByKey) {
            recordsByKey.remove(key(userId, packageKey));
        }
    }

    /**
     * 返回 {@link #recordsByKey}的大小.
     */
    int size() {
        synchronized (recordsByKey) {
            return recordsByKey.size();
        }
    }

    /**
     * 确定是否存在一个 active 标志为真的 {@link ProcessRecord} 对象.
     */
    boolean hasActiveRecord() {
        synchronized (recordsByKey) {
            Iterator iterator = recordsByKey.values().iterator();
            ProcessRecord appInfo;
            // Stops at the first active record. It returns false when the map is empty or when no
            // record is active.
            do {
                if (iterator.hasNext()) {
                    appInfo = (ProcessRecord) iterator.next();
                } else {
                    return false;
                }
            } while (!(appInfo.active));

            return true;
        }
    }

    /**
     * 返回 {@link #recordsByKey} 中所有 {@link ProcessRecord} 的副本.
     */
    Set<ProcessRecord> getRecords() {
        synchronized (recordsByKey) {
            // The set is new, but it holds the same ProcessRecord objects as the map, so changes to them
            // are shared.
            return new HashSet<ProcessRecord>(recordsByKey.values());
        }
    }

    /**
     * 以集合形式返回运行给定包的 {@link ProcessRecord}.
     */
    Set<ProcessRecord> findByPackage(String packageName) {
        Set<ProcessRecord> records = new HashSet();

        synchronized (recordsByKey) {
            Iterator<ProcessRecord> iterator = recordsByKey.values().iterator();
            while (iterator.hasNext()) {
                ProcessRecord appInfo = iterator.next();
                // Every stored ProcessRecord must have a non-null packages set.
                if (appInfo.packages.contains(packageName)) {
                    records.add(appInfo);
                }
            }

            return records;
        }
    }

    /**
     * 返回 pid 匹配的 appInfo record, 没有则返回 null
     */
    ProcessRecord findByPid(int pid) {
        synchronized (recordsByKey) {
            Iterator<ProcessRecord> iterator = recordsByKey.values().iterator();

            while (iterator.hasNext()) {
                ProcessRecord appInfo = iterator.next();
                // Compares the pid field: every caller passes a process id.
                if (appInfo.pid == pid) {
                    return appInfo;
                }
            }
            return null;
        }
    }

    /**
     * 返回 appInfo record 基于  userId and 包名: 返回 value from {@link #recordsByKey}.
     */
    ProcessRecord getRecord(int userId, String packageName) {
        synchronized (recordsByKey) {
            return recordsByKey.get(key(userId, packageName));
        }
    }

    /**
     * 添加 {@link ServiceRecord} 到 {@link #entries} set.
     */
    void addEntry(ServiceRecord serviceRecord) {
        synchronized (entries) {
            entries.add(serviceRecord);
        }
    }

    /**
     * 从 {@link #entries} 移除 {@link ServiceRecord}.
     */
    void removeEntry(ServiceRecord serviceRecord) {
        synchronized (entries) {
            entries.remove(serviceRecord);
        }
    }

    /**
     * 返回 {@link #entries} set 的副本.
     */
    List<ServiceRecord> getEntries() {
        synchronized (entries) {
            return new ArrayList<ServiceRecord>(entries);
        }
    }

    /**
     * 返回 {@link #entries} 中包名匹配的所有 {@link ServiceRecord}s.
     */
    List<ServiceRecord> getEntriesForPackage(String packageKey) {
        List<ServiceRecord> serviceRecords = new ArrayList<ServiceRecord>();
        synchronized (entries) {
            Iterator<ServiceRecord> iterator = entries.iterator();
            while (iterator.hasNext()) {
                ServiceRecord serviceRecord = iterator.next();
                // Every entry needs a non-null serviceInfo.packageName. A null packageKey matches
                // nothing.
                if (serviceRecord.serviceInfo.packageName.equals(packageKey)) {
                    serviceRecords.add(serviceRecord);
                }
            }
            return serviceRecords;
        }
    }

    /**
     * 存储 {@link ServiceRecord} 到 {@link #recordsByBinder}.
     */
    void putByBinder(IBinder binder, ServiceRecord serviceRecord) {
        synchronized (recordsByBinder) {
            recordsByBinder.put(binder, serviceRecord);
        }
    }

    /**
     * 根据 {@link IBinder} token 来 移除 {@link ServiceRecord} 从 {@link #recordsByBinder}.
     */
    ServiceRecord removeByBinder(IBinder token) {
        synchronized (recordsByBinder) {
            // Returns null when the token was never stored or has already been removed.
            ServiceRecord serviceRecord = recordsByBinder.remove(token);
            return serviceRecord;
        }
    }

    /**
     * 用userId和包名的组合作为 map key.
     */
    private String key(int userId, String packageName) {
        StringBuilder keyBuilder = new StringBuilder();
        // recordsByKey, entries and recordsByBinder are each guarded by their own monitor. No
        // method here holds more than one of them at a time.
        keyBuilder.append(userId).append(':').append(packageName);
        return keyBuilder.toString();
    }

}
