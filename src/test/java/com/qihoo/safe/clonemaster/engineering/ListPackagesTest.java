/*
 * Checks the package list reached from the settings' debug options row against what Clones puts
 * into the engine. Each test installs through Clones into a fresh temporary folder, and
 * Clones.restore runs afterwards. openList clicks the row, builds the list activity from the
 * started intent and waits for items.
 */
package com.qihoo.safe.clonemaster.engineering;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.launcher.Clones;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Settings' debug options row opens the list of the engine's packages. */
@RunWith(RobolectricTestRunner.class)
public class ListPackagesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restore() throws Exception {
        Clones.restore();
    }

    @Test
    public void packageListShowsTheEnginesPackages() throws Exception {
        Clones.install(folder.getRoot());
        RecyclerView list = openList();
        assertEquals(1, list.getAdapter().getItemCount());
        TextView info = list.getChildAt(0).findViewById(R.id.info);
        assertEquals(Clones.PACKAGE, info.getText().toString());
    }

    @Test
    public void packageListLeavesOutGmsPackages() throws Exception {
        Clones.install(folder.getRoot());
        // A package named com.android.vending is installed into the engine and waited for, yet the
        // count stays at one, so the list leaves that package out.
        PackageManagerHelper.getInstance().installPackage(Clones.onDevice(folder.newFolder(), "com.android.vending"), 0, null);
        Clones.waitForClone("com.android.vending");
        assertEquals(1, openList().getAdapter().getItemCount());
    }

    private RecyclerView openList() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // lastClickTime is static, so it is zeroed to stop an earlier click in the same process
        // from carrying over.
        Field last = SettingsActivity.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        settings.debugBuildOptions.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ListPackagesActivity activity = Robolectric.buildActivity(ListPackagesActivity.class, intent).setup().get();
        RecyclerView list = activity.mList;
        // Up to 250 rounds of idling plus a 20 ms sleep, about five seconds, until the adapter has
        // items. If none arrive, the loop just ends and the caller's count check fails.
        for (int i = 0; i < 250 && list.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Measuring with unspecified specs and laying out at 1000 by 2000 makes the RecyclerView
        // create its child views, which getChildAt needs.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }
}
