/*
 * Stores rows in a single SQLite table that is created the first time the database opens. The uri
 * given to query, insert, update and delete is never inspected, so the selection alone picks the
 * rows. A write that changes nothing, such as a failed insert or an update or delete that matches
 * no rows, sends no change notification.
 */
package com.qihoo.safe.clonemaster.core.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * The cloned packages and their per-clone settings, one row per package, read and written by
 * InstalledPackageManager with SQL selections. Every write notifies CONTENT_URI.
 */
public class InstalledPackagesProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.qihoo.safe.clonemaster.core.provider.InstalledPackagesProvider/packages");
    private static final String TABLE = "packages";

    /**
     * Created in onCreate. The database file is opened only when getReadableDatabase or
     * getWritableDatabase is first called.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The schema is at version 1 and onUpgrade does nothing, so raising the version number
        // alone leaves existing tables unchanged.
        helper = new SQLiteOpenHelper(getContext(), "installed_packages.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Because package_name is UNIQUE and NOT NULL, inserting a second row for the same
                // package, or a row without a package name, fails.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " package_name TEXT UNIQUE NOT NULL, device_apk TEXT, depend_system INTEGER DEFAULT 0,"
                        + " dex2oat INTEGER DEFAULT 0, bits64_only INTEGER DEFAULT 0, request_play_games INTEGER DEFAULT 0,"
                        + " last_launch_time INTEGER DEFAULT 0, component_state TEXT, custom_label TEXT,"
                        + " custom_icon BLOB, custom_small_icon_resid INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return "vnd.android.cursor.dir/installed_package";
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure, such as a duplicate package_name, and
        // insert then returns null.
        if (id < 0) {
            return null;
        }
        notifyChange();
        // The returned uri ends in the new row id; row 5, for example, gives CONTENT_URI/5.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private void notifyChange() {
        Context context = getContext();
        // getContext is null until the provider is attached.
        if (context != null) {
            context.getContentResolver().notifyChange(CONTENT_URI, null);
        }
    }
}
