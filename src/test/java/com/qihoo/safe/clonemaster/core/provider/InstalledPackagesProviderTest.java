/*
 * Checks InstalledPackagesProvider through the ContentResolver: insert, update, query and delete
 * of one package row, and the change notices they send.
 */
package com.qihoo.safe.clonemaster.core.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstalledPackagesProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri uri = InstalledPackagesProvider.CONTENT_URI;

    /**
     * Counts rows matching a selection; the cursor is closed even when getCount throws.
     */
    private int count(String selection, String... args) {
        Cursor cursor = resolver.query(uri, new String[]{"package_name"}, selection, args, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void onePackageRowIsStoredEditedAndRemovedWithNotices() {
        ContentValues values = new ContentValues();
        values.put("package_name", "com.example.clone");
        values.put("device_apk", "/data/app/clone.apk");
        assertNotNull(resolver.insert(uri, values));
        // A second insert for the same package_name returns null instead of a second row.
        assertNull("a package has one row", resolver.insert(uri, values));

        ContentValues custom = new ContentValues();
        custom.put("custom_label", "Work");
        assertEquals(1, resolver.update(uri, custom, "package_name= ?", new String[]{"com.example.clone"}));
        assertEquals(1, count("custom_label IS NOT NULL OR custom_icon IS NOT NULL"));
        // An update that matches no package changes zero rows.
        assertEquals(0, resolver.update(uri, custom, "package_name = ?", new String[]{"com.example.other"}));

        assertEquals(1, resolver.delete(uri, "package_name= ?", new String[]{"com.example.clone"}));
        assertEquals(0, count(null));
        // Three notices are expected across the five writes.
        assertEquals(3, shadowOf(resolver).getNotifiedUris().size());
    }
}
