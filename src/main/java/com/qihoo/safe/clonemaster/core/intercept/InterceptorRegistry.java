/*
 * Maps package names to per-app Interceptor objects and fans every callback out over them through
 * one shared registry instance. initWithPackages or addPackage fills a static list, and
 * getInstance returns the registry whose overrides loop over that list while holding its lock.
 * Boolean filters OR the results together, so one true makes the whole call true. Path policies
 * keep the last value that differs from the default 1. Interceptors run in the order their
 * packages were added.
 */
package com.qihoo.safe.clonemaster.core.intercept;

import android.content.res.Configuration;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class InterceptorRegistry extends Interceptor {
    private static final String logTag = InterceptorRegistry.class.getSimpleName();

    private static InterceptorRegistry instance = new InterceptorRegistry();
    /**
     * Every read and every add of this list happens while synchronized on the list itself, so the
     * list doubles as the registry's lock.
     */
    private static final List<Interceptor> interceptors = new ArrayList<>();

    /**
     * Adds one interceptor for each recognised package; an empty or unrecognised set leaves the
     * list unchanged and logs that no trick was added. Passing the same package in two calls adds
     * a second interceptor, because nothing here removes duplicates.
     */
    public static void initWithPackages(Set<String> packageNames) {
        synchronized (interceptors) {
            for (String pkg : packageNames) {
                addPackage(pkg);
            }
            if (interceptors.size() == 0) {
                Logger.debug(logTag, "init but no trick: %s", packageNames);
            } else {
                Logger.debug(logTag, "init: %s -> %s", packageNames, interceptors);
            }
        }
    }

    /**
     * Picks at most one interceptor by exact package name, appends it and returns true; any other
     * name, null included, returns false and adds nothing. For example, com.imo.android.imoim adds
     * an ImoFstatatHook.
     */
    public static boolean addPackage(String pkg) {
        Interceptor interceptor = null;
        if ("com.nianticlabs.pokemongo".equals(pkg)) {
            interceptor = new PokemonActivityRecognitionInterceptor();
        } else if ("com.badoo.mobile".equals(pkg)) {
            interceptor = new BadooAlarmInterceptor();
        } else if ("com.google.android.gms".equals(pkg)) {
            interceptor = new GmsServiceInterceptor();
        } else if ("com.beetalk".equals(pkg)) {
            interceptor = new BeetalkChatHeadInterceptor();
        } else if ("com.imo.android.imoim".equals(pkg)) {
            interceptor = new ImoFstatatHook();
        } else if ("com.mahjong.danji".equals(pkg)) {
            interceptor = new MahjongConfigChangeInterceptor();
        } else if ("com.tencent.android.qqdownloader".equals(pkg)) {
            interceptor = new TencentFstatatFaccessatHook();
        } else if ("com.cma.launcher.lite".equals(pkg)) {
            interceptor = new CmaLauncherProviderInterceptor();
        }

        if (interceptor != null) {
            synchronized (interceptors) {
                interceptors.add(interceptor);
                Logger.debug(logTag, "addPackage: %s, %s", pkg, interceptor);
            }
            return true;
        }
        return false;
    }

    public static Interceptor getInstance() {
        return instance;
    }

    @Override
    public boolean filterServiceArgs(Object args) {
        // Every interceptor is called even after one returns true, because |= does not
        // short-circuit, so side effects such as clearing the intent field still run.
        boolean ret = false;
        synchronized (interceptors) {
            for (Interceptor interceptor : interceptors) {
                ret |= interceptor.filterServiceArgs(args);
            }
        }
        return ret;
    }

    @Override
    public boolean filterConfigChange(Configuration configuration) {
        boolean ret = false;
        synchronized (interceptors) {
            for (Interceptor interceptor : interceptors) {
                ret |= interceptor.filterConfigChange(configuration);
            }
        }
        return ret;
    }

    // the last non-default policy wins
    @Override
    public int getReadPolicy(String path) {
        // Example: if the interceptors give 1, 3, 2 for a path, ret becomes 3 and then 2, so 2 is
        // returned; an empty list returns 1.
        int ret = 1;
        synchronized (interceptors) {
            for (Interceptor interceptor : interceptors) {
                int policy = interceptor.getReadPolicy(path);
                if (policy != 1) {
                    ret = policy;
                }
            }
        }
        return ret;
    }

    @Override
    public int getWritePolicy(String path) {
        int ret = 1;
        synchronized (interceptors) {
            for (Interceptor interceptor : interceptors) {
                int policy = interceptor.getWritePolicy(path);
                if (policy != 1) {
                    ret = policy;
                }
            }
        }
        return ret;
    }

    @Override
    public int getDeletePolicy(String path) {
        int ret = 1;
        synchronized (interceptors) {
            for (Interceptor interceptor : interceptors) {
                int policy = interceptor.getDeletePolicy(path);
                if (policy != 1) {
                    ret = policy;
                }
            }
        }
        return ret;
    }

    @Override
    public void onIoHookStart() {
        // Each interceptor's start hook runs while the list is locked, so an addPackage call on
        // another thread waits until all of them have run.
        synchronized (interceptors) {
            for (Interceptor interceptor : interceptors) {
                interceptor.onIoHookStart();
            }
        }
    }

    @Override
    public boolean filterProvider(String authority) {
        boolean ret = false;
        synchronized (interceptors) {
            for (Interceptor interceptor : interceptors) {
                ret |= interceptor.filterProvider(authority);
            }
        }
        return ret;
    }
}
