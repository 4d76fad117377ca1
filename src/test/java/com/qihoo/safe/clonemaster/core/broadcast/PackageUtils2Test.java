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
public class PackageUtils2Test {

    @Test
    public void stubProcessNamesMeetTheManifest() {
        Context app = RuntimeEnvironment.getApplication();
        for (int vpid : new int[]{0, 7, PackageUtils2.maxProcessCount - 1}) {
            Uri uri = PackageUtils2.buildProviderUri(app, vpid, "com.example");
            ProviderInfo info = app.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            assertNotNull(uri.toString(), info);
            assertEquals(String.format("com.qihoo.safe.clonemaster.core.stub.ContentProviderStub$P%02d", vpid), info.name);
            assertEquals(vpid, PackageUtils2.getVirtualId(info.processName));
        }
        assertEquals(0, PackageUtils2.getProcessKind("com.qihoo.safe.clonemaster.P00"));
        assertEquals(-1, PackageUtils2.getVirtualId(app.getPackageName()));
        assertEquals(-1, PackageUtils2.getVirtualId("com.qihoo.safe.clonemaster.SVR"));
        assertEquals(-1, PackageUtils2.getVirtualId("com.qihoo.safe.clonemaster.P30"));
        assertEquals(-1, PackageUtils2.getVirtualId(null));
    }
}
