/*
 * Checks that StubProcessNames agrees with the host manifest. For the first, a middle and the last
 * virtual process id, the provider uri it builds must resolve to the declared stub provider class
 * for that id, and that provider's process name must map back to the same id. Names outside the
 * stub scheme must give -1.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StubProcessNamesTest {

    @Test
    public void stubProcessNamesMeetTheManifest() {
        Context app = RuntimeEnvironment.getApplication();
        for (int vpid : new int[]{0, 7, StubProcessNames.maxProcessCount - 1}) {
            Uri uri = StubProcessNames.buildProviderUri(app, vpid, "com.example");
            ProviderInfo info = app.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            assertNotNull(uri.toString(), info);
            // %02d pads the id to two digits, so id 7 expects the class suffix P07 and id 0
            // expects P00.
            assertEquals(String.format("com.qihoo.safe.clonemaster.core.stub.ContentProviderStub$P%02d", vpid), info.name);
            assertEquals(vpid, StubProcessNames.getVirtualId(info.processName));
        }
        // P00 is of kind 0, while the main process, the server process, P30 and a null name all
        // give -1 as virtual id.
        assertEquals(0, StubProcessNames.getProcessKind("com.qihoo.safe.clonemaster.P00"));
        assertEquals(-1, StubProcessNames.getVirtualId(app.getPackageName()));
        assertEquals(-1, StubProcessNames.getVirtualId("com.qihoo.safe.clonemaster.SVR"));
        assertEquals(-1, StubProcessNames.getVirtualId("com.qihoo.safe.clonemaster.P30"));
        assertEquals(-1, StubProcessNames.getVirtualId(null));
    }
}
