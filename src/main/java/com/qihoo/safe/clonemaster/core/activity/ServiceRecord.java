/*
 * Tracks one running service and the clients bound to it. Bindings are grouped by
 * Intent.FilterComparison, so bind intents that compare equal as filters share one
 * IntentBindRecord. Each IntentBindRecord holds ConnectionRecords identified by the client
 * connection's binder object. Every new connection links a death recipient, so a dead client's
 * record is removed automatically. addBinding and hasConnection take the bindings map lock first
 * and then each record's connection-list lock.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.app.IServiceConnection;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.broadcast.collection.ArrayMap;

/**
 * Being a Binder, an instance can itself be handed out wherever an IBinder is expected.
 */
class ServiceRecord extends Binder {
    private static final String TAG = ServiceRecord.class.getSimpleName();

    ServiceInfo serviceInfo;
    ProcessRecord processRecord;
    long createTime;
    long lastActivityTime;
    int lastStartId;

    /**
     * Keyed by filter equality of intents and guarded by synchronizing on the map itself.
     */
    final Map<Intent.FilterComparison, IntentBindRecord> bindings = new ArrayMap<>();
    boolean stopping;

    /**
     * Reads processRecord's pid and name, so processRecord must be set before this is called.
     */
    @Override
    public String toString() {
        return "ServiceRecord{" +
                "bindings=" + bindings +
                ", serviceInfo=" + serviceInfo +
                ", stopping=" + stopping +
                ", pid=" + processRecord.pid +
                ", process=" + processRecord.processName +
                '}';
    }

    static class IntentBindRecord {
        final List<ConnectionRecord> connectionRecords = new LinkedList<>();
        Intent intent;
        IBinder service;
        boolean doRebind;

        @Override
        public String toString() {
            return "IntentBindRecord{" +
                    "intent=" + intent +
                    ", connectionRecords=" + connectionRecords +
                    ", service=" + service +
                    ", doRebind=" + doRebind +
                    '}';
        }

        /**
         * Identity is the connection's binder object compared with ==, not equals on the
         * IServiceConnection wrapper; findConnection and removeConnection match the same way.
         */
        boolean hasConnection(IServiceConnection conn) {
            synchronized (connectionRecords) {
                IBinder iBinder = conn.asBinder();
                for (ConnectionRecord connectionRecord : connectionRecords) {
                    if (connectionRecord.connection.asBinder() == iBinder) {
                        return true;
                    }
                }
            }
            return false;
        }

        void addConnection(IServiceConnection conn, PendingIntent clientIntent, int clientLabel) {
            synchronized (connectionRecords) {
                // A connection that is already present keeps its original clientIntent and flags;
                // the new values are only logged.
                ConnectionRecord connectionRecord = findConnection(conn);
                if (connectionRecord == null) {
                    Logger.debug(TAG, "addConnection: %s, %s, %s, %s", conn, conn.asBinder(), clientIntent, clientLabel);
                    connectionRecord = new ConnectionRecord();
                    connectionRecord.connection = conn;
                    connectionRecord.clientIntent = clientIntent;
                    connectionRecord.flags = clientLabel;
                    connectionRecords.add(connectionRecord);
                    // If linkToDeath fails, the client is already dead and its record is dropped.
                    try {
                        //连接的客户端如果Crash掉了，我们收到通知
                        connectionRecord.deathRecipient = new BindingDeathRecipient(this, connectionRecord.connection);
                        conn.asBinder().linkToDeath(connectionRecord.deathRecipient, 0);
                    } catch (RemoteException e) {
                        Logger.error(TAG, "connection death", e);
                        connectionRecords.remove(connectionRecord);
                    }
                } else {
                    Logger.debug(TAG, "addConnection (already existed): %s, %s, %s, %s", conn, conn.asBinder(), clientIntent, clientLabel);
                }
            }
        }

        /**
         * Removes every record whose binder matches and unlinks each one's death recipient. It
         * only logs a warning when nothing matched.
         */
        void removeConnection(IServiceConnection conn) {
            synchronized (connectionRecords) {
                Iterator<ConnectionRecord> iterator = connectionRecords.iterator();
                IBinder iBinder = conn.asBinder();
                int n = 0;
                while (iterator.hasNext()) {
                    ConnectionRecord connectionRecord = iterator.next();
                    if (connectionRecord.connection.asBinder() == iBinder) {
                        Logger.debug(TAG, "removeConnection: %s, %s", conn, conn.asBinder());
                        iterator.remove();
                        iBinder.unlinkToDeath(connectionRecord.deathRecipient, 0);
                        ++n;
                    }
                }
                if (n == 0) {
                    Logger.warn(TAG, "removeConnection but not existed: %s, %s", conn, conn.asBinder());
                }
            }
        }

        ConnectionRecord findConnection(IServiceConnection connection) {
            synchronized (connectionRecords) {
                IBinder iBinder = connection.asBinder();
                for (ConnectionRecord r : connectionRecords) {
                    if (r.connection.asBinder() == iBinder) {
                        return r;
                    }
                }
            }
            return null;
        }
    }

    /**
     * 记录客户端和服务端的连接关系
     */
    static class ConnectionRecord {
        IServiceConnection connection;
        PendingIntent clientIntent;
        int flags;
        IBinder.DeathRecipient deathRecipient;
    }

    /**
     * 某一个客户端的连接意外断开了
     */
    private static class BindingDeathRecipient implements IBinder.DeathRecipient {
        /**
         * Keeps the bind record and connection it was created for, so binderDied knows which entry
         * to drop.
         */
        private final IntentBindRecord bindRecord;
        private final IServiceConnection connection;

        private BindingDeathRecipient(IntentBindRecord bindRecord, IServiceConnection connection) {
            this.bindRecord = bindRecord;
            this.connection = connection;
        }

        @Override
        public void binderDied() {
            // Runs when the client's process dies. Dropping its record keeps getConnectionCount
            // and hasConnection limited to clients that are still alive.
            Logger.debug(TAG, "binderDied: %s, %s", bindRecord.intent, connection);
            bindRecord.removeConnection(connection);
            connection.asBinder().unlinkToDeath(this, 0);
        }
    }

    /**
     * Sums connections across all bind records; for example, two distinct intents with 2 and 1
     * connections give 3. Each list's size is read without taking that record's own lock.
     */
    int getConnectionCount() {
        synchronized (bindings) {
            int cnt = 0;
            for (IntentBindRecord record : bindings.values()) {
                cnt += record.connectionRecords.size();
            }
            return cnt;
        }
    }

    IntentBindRecord getIntentBindRecord(Intent intent) {
        synchronized (bindings) {
            // Wraps the intent the same way addBinding does, so lookup uses filter equality rather
            // than object identity.
            return bindings.get(new Intent.FilterComparison(intent));
        }
    }

    /**
     * A new IntentBindRecord keeps the first intent that created it. Later filter-equal intents
     * reuse that record and only add connections.
     */
    void addBinding(Intent intent, IServiceConnection conn) {
        synchronized (bindings) {
            IntentBindRecord intentBindRecord = getIntentBindRecord(intent);
            if (intentBindRecord == null) {
                intentBindRecord = new IntentBindRecord();
                intentBindRecord.intent = intent;
                Logger.debug(TAG, "addToBoundIntent (new bound record): %s, %s", intentBindRecord, intent);
                bindings.put(new Intent.FilterComparison(intent), intentBindRecord);
            }
            PendingIntent clientIntent = intent.getParcelableExtra("android.intent.extra.client_intent");
            // The client label is read only when a client PendingIntent is present. For example,
            // with no client_intent extra, clientIntent is null and flags is 0 even if a label was
            // supplied.
            int flags = clientIntent != null ? intent.getIntExtra("android.intent.extra.client_label", 0) : 0;
            intentBindRecord.addConnection(conn, clientIntent, flags);
        }
    }

    /**
     * Counts distinct filter-equal intents, not individual connections.
     */
    int getBindingCount() {
        synchronized (bindings) {
            return bindings.size();
        }
    }

    boolean hasConnection(IServiceConnection conn) {
        synchronized (bindings) {
            for (IntentBindRecord record : bindings.values()) {
                if (record.hasConnection(conn)) {
                    return true;
                }
            }
        }
        return false;
    }
}
