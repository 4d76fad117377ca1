/*
 * Caches styled-attribute TypedArrays obtained from plugin contexts, keyed first by package name,
 * then by resource id, then by the styleable int[] instance. init creates the process-wide
 * instance once, and getInstance returns it, or null before init has run. On the first request for
 * a package, obtainTypedArray resolves the plugin context through IntentClassLoaders; later
 * requests reuse the stored ContextCache and its nested maps.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import com.qihoo.safe.clonemaster.core.install.IntentClassLoaders;

import java.util.HashMap;
import java.util.WeakHashMap;

public final class ResourceCache {
    public final static class ContextCache {
        public final Context context;
        /**
         * The keys are int[] arrays, which use identity equality, so only the same array object
         * hits; an equal copy builds a new entry.
         */
        private final SparseArray<HashMap<int[], CachedAttributes>> arrays = new SparseArray<>();

        public ContextCache(Context context) {
            this.context = context;
        }
    }

    public final static class CachedAttributes {
        public final Context context;
        public final TypedArray typedArray;

        public CachedAttributes(Context context, TypedArray typedArray) {
            this.context = context;
            this.typedArray = typedArray;
        }
    }

    private static ResourceCache instance = null;
    public static void init(Context context) {
        if (instance == null) {
            instance = new ResourceCache(context);
        }
    }

    public static ResourceCache getInstance() {
        return instance;
    }

    private final Context context;
    /**
     * Weak keys let the map drop a package's entry once its name string is no longer strongly
     * reachable, and the next request then rebuilds it.
     */
    private final WeakHashMap<String, ContextCache> typedArrayCache =
            new WeakHashMap<String, ContextCache>();
    private final Configuration configuration = new Configuration();

    public ResourceCache(Context context) {
        this.context = context;
    }

    public CachedAttributes obtainTypedArray(String packageName,
                                             int resourceId, int[] styleableIds) {
        CachedAttributes result = null;

        // The whole lookup-or-create runs under this instance's monitor, so two concurrent calls
        // for the same package cannot both create a ContextCache.
        synchronized (this) {
            ContextCache contextCache = typedArrayCache.get(packageName);
            HashMap<int[], CachedAttributes> contextArrays = null;
            if (contextCache != null) {
                contextArrays = contextCache.arrays.get(resourceId);

                if (contextArrays != null) {
                    result = contextArrays.get(styleableIds);
                    if (result != null) {
                        return result;
                    }
                }
            } else {
                // 创建一个ContextCache缓存对象
                Context pluginAppContext =
                        IntentClassLoaders.getPluginContext(packageName);
                if (pluginAppContext == null) {
                    // Without a plugin context nothing is cached and the caller gets null.
                    return null;
                }

                contextCache = new ContextCache(pluginAppContext);
                typedArrayCache.put(packageName, contextCache);
            }
            // 把当前获取的系统资源缓存
            if (contextArrays == null) {
                contextArrays = new HashMap<>();
                contextCache.arrays.put(resourceId, contextArrays);
            }

            try {
                final Context pluginAppContext = contextCache.context;
                // A new TypedArray is obtained from the plugin's own context and stored, so a
                // second call with the same package, resource id and array object returns this
                // same result.
                result = new CachedAttributes(pluginAppContext,
                        pluginAppContext.obtainStyledAttributes(resourceId,
                                styleableIds));
                contextArrays.put(styleableIds, result);
            } catch (Resources.NotFoundException nfe) {
                // the resource could not be resolved; nothing is cached and null is returned
            }
        }
        return result;
    }

}
