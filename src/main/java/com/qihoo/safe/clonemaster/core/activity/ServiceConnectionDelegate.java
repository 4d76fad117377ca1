/*
 * Wraps a clone's IServiceConnection so the engine sees one stable object per connection binder.
 * getOrCreate returns the cached delegate for that binder or makes one, remove drops it, and
 * connected forwards the call unchanged. The static map is locked on itself.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection the engine is given for a clone's bindService: one per clone connection binder,
 * forwarding the engine's connected calls to the clone's own connection.
 */
public class ServiceConnectionDelegate extends IServiceConnection.Stub {
    /**
     * Keyed by asBinder() rather than the interface object, since separate proxy objects for the
     * same remote connection share one binder.
     */
    private static final Map<IBinder, ServiceConnectionDelegate> delegates = new HashMap<IBinder, ServiceConnectionDelegate>();

    private final IServiceConnection connection;

    private ServiceConnectionDelegate(IServiceConnection connection) {
        this.connection = connection;
    }

    public static ServiceConnectionDelegate getOrCreate(IServiceConnection connection) {
        synchronized (delegates) {
            ServiceConnectionDelegate delegate = delegates.get(connection.asBinder());
            if (delegate == null) {
                delegate = new ServiceConnectionDelegate(connection);
                delegates.put(connection.asBinder(), delegate);
            }
            return delegate;
        }
    }

    /**
     * Returns the removed delegate, or null when none was ever made for this binder.
     */
    public static ServiceConnectionDelegate remove(IServiceConnection connection) {
        synchronized (delegates) {
            return delegates.remove(connection.asBinder());
        }
    }

    @Override
    public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
        connection.connected(name, service, dead);
    }
}
