/*
 * Keeps a name-keyed registry of the hooked service objects of this process, and hooks the stub
 * services the system provides. installServiceStubs looks each name of STUB_SERVICES up in
 * ServiceManager and turns its binder into an interface with asInterface. It then wraps that in a
 * hook, registers it through hook, and puts a wrapping binder into ServiceManager's cache. Most
 * names get a ServiceStubHook, which sends every interface method through
 * ReplaceAllPackageArgsHook; account and jobscheduler get subclasses that answer some calls from
 * the engine. HookManager also registers its proxies here through hook.
 */
package com.qihoo.safe.clonemaster.core.hook;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ServiceManager;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.hook.arguments.ReplaceAllPackageArgsHook;
import com.qihoo.safe.clonemaster.core.hook.provider.DownloadsProviderHook;
import com.qihoo.safe.clonemaster.core.hook.provider.ProviderHook;
import com.qihoo.safe.clonemaster.core.servicestubs.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the hooked system-service objects of this process by service name, and hooks the services
 * of the servicestubs: each call that names a clone package names the host instead. The account and
 * job scheduler services answer their engine client's calls from the engine.
 */
public class ServiceHookHelper {
    private static final String TAG = ServiceHookHelper.class.getSimpleName();
    /**
     * Every read and write locks the map itself, in getService and hook.
     */
    private static final Map<String, Object> services = new HashMap<>();

    /**
     * Each name needs a case in asInterface; a name without one falls to the default branch and is
     * treated as mount.
     */
    static final String[] STUB_SERVICES = {"alarm", "appops", "appwidget", "audio", "backup",
            "bluetooth_manager", "clipboard", "connectivity", "content", "contexthub", "device_policy",
            "display", "dropbox", "graphicsstats", "input_method", "location", "media_router", "imms", "mount",
            "account", "jobscheduler"};

    /** The hooked service object registered under name, or null. */
    public static Object getService(String name) {
        synchronized (services) {
            return services.get(name);
        }
    }

    /** Wraps original in hook's proxy and registers it under name. */
    static Object hook(String name, Object original, BaseHook hook) {
        // createProxy stores original as the hook's target and fills the hook's method map, when
        // empty, before the proxy is built.
        Object proxy = hook.createProxy(original);
        synchronized (services) {
            // A later hook under the same name replaces the earlier entry.
            services.put(name, proxy);
        }
        return proxy;
    }

    /** Hooks a content provider the process got from the system (downloads keeps its own rules). */
    public static IInterface hookProvider(Context context, String authority, IInterface provider) {
        // A null provider, or one that is already a ProviderHook proxy, is returned unchanged, so
        // a provider hooked twice is not wrapped again.
        if (provider == null || (Proxy.isProxyClass(provider.getClass())
                && Proxy.getInvocationHandler(provider) instanceof ProviderHook)) {
            return provider;
        }
        // Only the downloads authority gets DownloadsProviderHook; every other authority gets a
        // ProviderHook built with the authority and true.
        ProviderHook hook = "downloads".equals(authority) ? new DownloadsProviderHook(context)
                : new ProviderHook(context, authority, true);
        return (IInterface) hook.createProxy(provider);
    }

    static Object asInterface(String name, IBinder binder) throws Exception {
        switch (name) {
            case "alarm": return AlarmManagerStub.asInterface(binder);
            case "appops": return AppOpsServiceStub.asInterface(binder);
            case "appwidget": return AppWidgetServiceStub.asInterface(binder);
            case "audio": return AudioServiceStub.asInterface(binder);
            case "backup": return BackupManagerStub.asInterface(binder);
            case "bluetooth_manager": return BluetoothManagerStub.asInterface(binder);
            case "clipboard": return ClipboardStub.asInterface(binder);
            case "connectivity": return ConnectivityManagerStub.asInterface(binder);
            case "content": return ContentServiceStub.asInterface(binder);
            case "contexthub": return ContextHubServiceStub.asInterface(binder);
            case "device_policy": return DevicePolicyManagerStub.asInterface(binder);
            case "display": return DisplayManagerStub.asInterface(binder);
            case "dropbox": return DropBoxManagerServiceStub.asInterface(binder);
            case "graphicsstats": return GraphicsStatsStub.asInterface(binder);
            case "input_method": return InputMethodManagerStub.asInterface(binder);
            case "location": return LocationManagerStub.asInterface(binder);
            case "media_router": return MediaRouterServiceStub.asInterface(binder);
            case "imms": return MmsServiceStub.asInterface(binder);
            case "account": return AccountManagerStub.asInterface(binder);
            case "jobscheduler": return JobSchedulerStub.asInterface(binder);
            // mount, and any name without its own case, lands here.
            default: return MountServiceStub.asInterface(binder);
        }
    }

    /**
     * Hooks every servicestub service the system has, and puts a binder in ServiceManager's cache
     * whose local interface is the hooked object, so managers made afterwards use it.
     */
    static void installServiceStubs(Context context) {
        // May be null; the services are then still hooked and registered, and only the cache step
        // is skipped.
        Map<String, IBinder> cache = mirror.android.os.ServiceManager.sCache.get();
        for (String name : STUB_SERVICES) {
            try {
                final IBinder binder = ServiceManager.getService(name);
                // A service the system lacks, or one whose stub yields null, is skipped with no
                // hook made.
                Object original = binder == null ? null : asInterface(name, binder);
                if (original == null) {
                    continue;
                }
                // Chosen by name: the account and jobscheduler hooks answer their client's calls
                // from the engine, and every other service only rewrites package arguments.
                BaseHook hook = "account".equals(name) ? new AccountManagerHook(context)
                        : "jobscheduler".equals(name) ? new JobSchedulerHook(context) : new ServiceStubHook(context);
                final Object hooked = hook(name, original, hook);
                // The cached binder forwards every call to the real binder except
                // queryLocalInterface, which returns the hooked proxy; since a stub's asInterface
                // asks queryLocalInterface first, managers built from this binder in this process
                // get the hooked object.
                IBinder cached = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                        new Class<?>[]{IBinder.class}, new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                if ("queryLocalInterface".equals(method.getName())) {
                                    return hooked;
                                }
                                try {
                                    // Exceptions thrown by the real binder are unwrapped, so
                                    // callers see the binder's own exception rather than an
                                    // InvocationTargetException.
                                    return method.invoke(binder, args);
                                } catch (java.lang.reflect.InvocationTargetException e) {
                                    throw e.getCause();
                                }
                            }
                        });
                if (cache != null) {
                    cache.put(name, cached);
                }
            } catch (Throwable e) {
                // A failure on one service is logged and the loop goes on, so the remaining
                // services are still hooked.
                Logger.warn(TAG, "hook service " + name + " failed", e);
            }
        }
    }

    /** Every method of a stub service goes through ReplaceAllPackageArgsHook. */
    static class ServiceStubHook extends BaseHook {
        ServiceStubHook(Context context) {
            super(context);
        }

        @Override
        protected void registerHooks() {
            // Only interfaces declared directly by the target's class are scanned, while
            // createProxy also walks superclasses; entries are keyed by method name, so overloads
            // share one entry and the last one put is kept.
            for (Class<?> i : getTarget().getClass().getInterfaces()) {
                for (Method m : i.getMethods()) {
                    hooks.put(m.getName(), new ReplaceAllPackageArgsHook(context));
                }
            }
        }
    }
}
