/*
 * Content provider used as a process-initialization entry point. A call with method "init_process"
 * unpacks a process record, application info and a provider list from the extras and hands them to
 * PluginProcessManager. It then returns this process's pid and the manager's binder. Any other
 * call method throws a RuntimeException, as do query, insert, update, delete and getType. The
 * nested P29 to P00 classes are empty subclasses that inherit this behavior.
 */
package com.qihoo.safe.clonemaster.core.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.qihoo.safe.clonemaster.core.activity.ProcessRecord;
import com.qihoo.safe.clonemaster.core.bootstrap.PluginProcessManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.broadcast.StubProcessNames;

import java.util.ArrayList;

public class ContentProviderStub extends ContentProvider {


    private static final String TAG = ContentProviderStub.class.getSimpleName();


    @Override
    public boolean onCreate() {
        // Returning true reports successful creation. No state is set up here; initialization
        // waits for the init_process call.
        Logger.debug(TAG, "onCreate: %s", getContext());
        return true;
    }


    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // Method names are matched exactly, and any other name fails with a RuntimeException that
        // includes it.
        if ("init_process".equals(method)) {
            return initProcess(extras);
        } else {
            throw new RuntimeException("not supported method: " + method);
        }
    }


    /**
     * Requires a context and a ProcessRecord under EXTRA_PROCESS_RECORD, and throws if either is
     * missing. Application info and providers may be absent and are passed on as null.
     */
    private Bundle initProcess(Bundle extras) {
        Context context = getContext();
        if (context == null) {
            throw new RuntimeException("no context");
        }

        // The class loader must be set before getParcelable. The Bundle unparcels its contents on
        // first access using this loader, and the app's own Parcelable types such as ProcessRecord
        // cannot be created with the default one.
        extras.setClassLoader(context.getClassLoader());
        ProcessRecord processRecord = extras.getParcelable("com.qihoo.safe.clonemaster.core.EXTRA_PROCESS_RECORD");
        ApplicationInfo info = extras.getParcelable("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INFO");
        ArrayList providers = extras.getParcelableArrayList("com.qihoo.safe.clonemaster.core.EXTRA_PROVIDERS");
        if (processRecord == null) {
            throw new RuntimeException("no process record");
        }

        // The record's package name is shortened by StubProcessNames and passed to
        // Logger.setLogPrefix before the first log call here.
        String pkg = StubProcessNames.getShortName(processRecord.packageName);
        Logger.setLogPrefix(pkg);

        Logger.debug(TAG, "initProcess: %s, %s, %s, ", processRecord, info, providers);
        // The reply bundle is built only after PluginProcessManager.initProcess returns without
        // throwing.
        PluginProcessManager.getInstance().initProcess(processRecord, info, providers);
        Bundle res = new Bundle();

        // EXTRA_PID holds this process's pid and EXTRA_CLIENT holds the PluginProcessManager
        // binder.
        res.putInt("com.qihoo.safe.clonemaster.core.EXTRA_PID", android.os.Process.myPid());
        res.putBinder("com.qihoo.safe.clonemaster.core.EXTRA_CLIENT", PluginProcessManager.getInstance().asBinder());

        return res;
    }


    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Data access is not supported; each of these overrides throws.
        throw new RuntimeException("not supported");
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        throw new RuntimeException("not supported");
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new RuntimeException("not supported");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new RuntimeException("not supported");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new RuntimeException("not supported");
    }


    public static class P29 extends ContentProviderStub {
    }

    public static class P28 extends ContentProviderStub {
    }

    public static class P27 extends ContentProviderStub {
    }

    public static class P26 extends ContentProviderStub {
    }

    public static class P25 extends ContentProviderStub {
    }

    public static class P24 extends ContentProviderStub {
    }

    public static class P23 extends ContentProviderStub {
    }

    public static class P22 extends ContentProviderStub {
    }

    public static class P21 extends ContentProviderStub {
    }

    public static class P20 extends ContentProviderStub {
    }

    public static class P19 extends ContentProviderStub {
    }

    public static class P18 extends ContentProviderStub {
    }

    public static class P17 extends ContentProviderStub {
    }

    public static class P16 extends ContentProviderStub {
    }

    public static class P15 extends ContentProviderStub {
    }

    public static class P14 extends ContentProviderStub {
    }

    public static class P13 extends ContentProviderStub {
    }

    public static class P12 extends ContentProviderStub {
    }

    public static class P11 extends ContentProviderStub {
    }

    public static class P10 extends ContentProviderStub {
    }

    public static class P09 extends ContentProviderStub {
    }

    public static class P08 extends ContentProviderStub {
    }

    public static class P07 extends ContentProviderStub {
    }

    public static class P06 extends ContentProviderStub {
    }

    public static class P05 extends ContentProviderStub {
    }

    public static class P04 extends ContentProviderStub {
    }

    public static class P03 extends ContentProviderStub {
    }

    public static class P02 extends ContentProviderStub {
    }

    public static class P01 extends ContentProviderStub {
    }

    public static class P00 extends ContentProviderStub {
    }
}
