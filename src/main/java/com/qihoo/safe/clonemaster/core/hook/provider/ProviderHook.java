/*
 * Intercepts a content provider binder interface by registering one MethodHook per provider method
 * name, each of which may rewrite the calling-package argument before forwarding. With
 * useHostPackage set, a clone calling package in the first argument, as a String or inside an
 * AttributionSource, becomes the host package. Otherwise a String calling package is replaced with
 * the package ProcessRegistry returns for the binder calling pid, unless a given Uri's authority
 * can't be resolved. If that call throws and the package is a clone, it is retried as the host.
 */
package com.qihoo.safe.clonemaster.core.hook.provider;

import android.content.AttributionSource;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.hook.BaseHook;
import com.qihoo.safe.clonemaster.core.hook.MethodHook;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

import java.lang.reflect.Method;
import java.util.Arrays;

public class ProviderHook extends BaseHook {

    private final static String TAG = ProviderHook.class.getSimpleName();

    private String hookName;

    private boolean useHostPackage;

    public ProviderHook(Context context, String hookName, boolean useHostPackage) {
        super(context);
        this.hookName = hookName;
        this.useHostPackage = useHostPackage;
    }

    @Override
    protected void registerHooks() {
        // Every entry is a CallingPackageHook subclass with no behaviour of its own; the distinct
        // classes only change the simple name printed in logs. Subclasses override an entry by
        // putting it after calling this.
        hooks.put("query", new QueryHook(context));
        hooks.put("getType", new GetTypeHook(context));
        hooks.put("insert", new InsertHook(context));
        hooks.put("bulkInsert", new BulkInsertHook(context));
        hooks.put("delete", new DeleteHook(context));
        hooks.put("update", new UpdateHook(context));
        hooks.put("openFile", new OpenFileHook(context));
        hooks.put("openAssetFile", new OpenAssetFileHook(context));
        hooks.put("applyBatch", new ApplyBatchHook(context));
        hooks.put("call", new CallHook(context));
        hooks.put("createCancellationSignal", new CreateCancellationSignalHook(context));
        hooks.put("canonicalize", new CanonicalizeHook(context));
        hooks.put("uncanonicalize", new UncanonicalizeHook(context));
        hooks.put("getStreamTypes", new GetStreamTypesHook(context));
        hooks.put("openTypedAssetFile", new OpenTypedAssetFileHook(context));
    }

    /**
     * Returns true only when the first argument named a clone package and was rewritten, so
     * callers can tell whether a retry would differ. A non-clone package, another first-argument
     * type, or a null or empty array leaves args untouched and returns false.
     */
    boolean replaceCallingPackage(Object[] args) {
        boolean changed = false;
        if (args != null && args.length > 0 && args[0] instanceof String) {
            String callingPackage = (String) args[0];
            if (PackageManagerHelper.getInstance().isClonePackage(callingPackage)) {
                args[0] = context.getPackageName();
                changed = true;
            }
        } else if (args != null && args.length > 0 && args[0] instanceof AttributionSource) {
            // from API 31 the calling package comes inside an AttributionSource
            AttributionSource source = (AttributionSource) args[0];
            if (PackageManagerHelper.getInstance().isClonePackage(source.getPackageName())) {
                // The source is rebuilt rather than edited: only its uid and attribution tag are
                // carried over, with the host package name set in place of the clone one.
                args[0] = new AttributionSource.Builder(source.getUid()).setPackageName(context.getPackageName())
                        .setAttributionTag(source.getAttributionTag()).build();
                changed = true;
            }
        }
        return changed;
    }


    private class QueryHook extends CallingPackageHook {
        public QueryHook(Context context) {
            super(context);
        }
    }

    private class GetTypeHook extends CallingPackageHook {
        private GetTypeHook(Context context) {
            super(context);
        }
    }

    private class InsertHook extends CallingPackageHook {
        private InsertHook(Context context) {
            super(context);
        }
    }

    private class BulkInsertHook extends CallingPackageHook {
        private BulkInsertHook(Context context) {
            super(context);
        }
    }

    private class DeleteHook extends CallingPackageHook {
        private DeleteHook(Context context) {
            super(context);
        }
    }

    private class UpdateHook extends CallingPackageHook {
        private UpdateHook(Context context) {
            super(context);
        }
    }

    private class OpenFileHook extends CallingPackageHook {
        private OpenFileHook(Context context) {
            super(context);
        }
    }

    private class OpenAssetFileHook extends CallingPackageHook {
        private OpenAssetFileHook(Context context) {
            super(context);
        }
    }

    private class ApplyBatchHook extends CallingPackageHook {
        private ApplyBatchHook(Context context) {
            super(context);
        }
    }

    private class CallHook extends CallingPackageHook {
        private CallHook(Context context) {
            super(context);
        }
    }

    private class CreateCancellationSignalHook extends CallingPackageHook {
        private CreateCancellationSignalHook(Context context) {
            super(context);
        }
    }

    private class CanonicalizeHook extends CallingPackageHook {
        private CanonicalizeHook(Context context) {
            super(context);
        }
    }

    private class UncanonicalizeHook extends CallingPackageHook {
        private UncanonicalizeHook(Context context) {
            super(context);
        }
    }

    private class GetStreamTypesHook extends CallingPackageHook {
        private GetStreamTypesHook(Context context) {
            super(context);
        }
    }

    private class OpenTypedAssetFileHook extends CallingPackageHook {
        private OpenTypedAssetFileHook(Context context) {
            super(context);
        }
    }

    /**
     * Shared handler for all provider methods, assuming the calling package, when present, is
     * args[0] and the target Uri, when present, is args[1].
     */
    private class CallingPackageHook extends MethodHook {
        private CallingPackageHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (args == null || args.length == 0) {
                return super.invoke(proxy, method, args);
            }
            if (useHostPackage) {
                replaceCallingPackage(args);
                return super.invoke(proxy, method, args);
            }
            // In the per-caller mode only a plain String first argument is considered; an
            // AttributionSource yields null here and is forwarded unchanged at the end.
            String pkg = (args[0] instanceof String) ? (String) args[0] : null;
            Uri uri = null;
            if (args.length > 1 && (args[1] instanceof Uri)) {
                uri = (Uri) args[1];
            }
            if (pkg != null) {
                int callingPid = Binder.getCallingPid();
                // The authority lookup only decides whether to rewrite: a Uri whose authority
                // PackageManagerHelper can't resolve keeps the original package, while a call with
                // no Uri is still rewritten.
                ProviderInfo provider = uri != null
                        ? PackageManagerHelper.getInstance().getProviderInfo(uri.getAuthority(), 0)
                        : null;
                if (uri != null && provider == null) {
                    // let it go as it is
                    Logger.debug(TAG, "[%s, %s] not change calling package: %s", hookName, getClass().getSimpleName(), Arrays.toString(args));
                } else {
                    // For example, a caller pid that ProcessRegistry maps to package q gets
                    // args[0] set to q; an empty or null result keeps the original package.
                    String callerPackage = ProcessRegistry.INSTANCE.getProcessPackage(callingPid);
                    if (TextUtils.isEmpty(callerPackage)) {
                        Logger.debug(TAG, "[%s, %s] not change calling package (no package): %s", hookName, getClass().getSimpleName(), Arrays.toString(args));
                    } else {
                        Logger.debug(TAG, "[%s, %s] change calling package: %s, %s", hookName, getClass().getSimpleName(), callerPackage, Arrays.toString(args));
                        args[0] = callerPackage;
                    }
                }
                // The first attempt uses the per-caller package. If it throws an Exception,
                // replaceCallingPackage turns a clone package into the host package and control
                // falls through to the second super.invoke below. Otherwise the exception is
                // rethrown, and other Throwables propagate directly.
                try {
                    return super.invoke(proxy, method, args);
                } catch (Exception e) {
                    // retry with the host package when the calling package was a clone
                    if (replaceCallingPackage(args)) {
                        Logger.debug(TAG, "execute [" + getClass().getSimpleName() + "] as host", e);
                    } else {
                        throw e;
                    }
                }
            } else {
                Logger.debug(TAG, "[%s, %s] no need to change calling package: %s", hookName, getClass().getSimpleName(), Arrays.toString(args));
            }
            // Reached after a logged retry or when no String calling package was present; in the
            // latter case args are forwarded exactly as received.
            return super.invoke(proxy, method, args);
        }
    }
}
