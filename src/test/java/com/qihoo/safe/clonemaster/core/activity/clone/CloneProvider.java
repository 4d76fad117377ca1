/*
 * Answers any query with a one-column cursor whose single row is the requested uri as a string, so
 * a test can read back which uri reached the provider. onCreate reports success, getType and
 * insert return null, and delete and update report zero rows, so no data is ever stored.
 */
package com.qihoo.safe.clonemaster.core.activity.clone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** The test clone's provider: answers a query with one row, the uri it was asked for. */
public class CloneProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"uri"});
        cursor.addRow(new Object[]{uri.toString()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
