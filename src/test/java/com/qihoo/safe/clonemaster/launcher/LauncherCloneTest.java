/*
 * Exercises the launcher grid with one real clone installed through the engine. Before each test
 * Clones.install() runs the engine as the server process and installs com.example.clone,
 * MainActivity opens, and the grid is polled until it holds two tiles: the clone at position 0 and
 * the add tile after it. The after-method switches the process name back. Tests launch the clone
 * by tap and by pinned shortcut, drive the tile's long-press menu, feed install events and
 * progress, and toggle a grid mode, checking started intents, tile count, labels and analytics
 * events.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.qihoo.safe.clonemaster.LoadingActivity;
import com.qihoo.safe.clonemaster.MainActivity;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.analytics.AnalyticsTest;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.install.InstallationCallback;
import com.qihoo.safe.clonemaster.install.PendingInstall;
import com.qihoo.safe.clonemaster.core.stub.ShortcutProxyActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherCloneTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept so a test can drive the launcher's lifecycle down to destroy.
     */
    private ActivityController<MainActivity> launcher;
    private MainActivity activity;
    private RecyclerView grid;

    @Before
    public void start() throws Exception {
        // Each test gets a new temporary folder, so the clone's APK is built afresh.
        Clones.install(folder.getRoot());
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        activity = launcher.get();
        grid = (RecyclerView) activity.findViewById(R.id.grid);
        Clones.waitForTile(grid);
    }

    @After
    public void restoreProcess() throws Exception {
        // Pairs with the serverProcess() call made inside Clones.install().
        Clones.restore();
    }

    @Test
    public void tapOnACloneLaunchesItThroughLoadingActivity() throws Exception {
        assertEquals(2, grid.getAdapter().getItemCount());
        TextView label = (TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.label);
        assertEquals("Clone", label.getText().toString());
        // Tapping the clone does not start it directly: it starts LoadingActivity carrying the
        // clone's launch intent in an extra.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent loading = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        Intent target = loading.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT");
        assertEquals(Clones.PACKAGE + ".Main", target.getComponent().getClassName());

        // The loading screen is started with that very intent and polled for up to 100 × 50 ms
        // until it finishes.
        LoadingActivity loadingActivity = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        for (int i = 0; i < 100 && !loadingActivity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(loadingActivity.isFinishing());
        // The stub is started through the application context, so it is read from the
        // application's shadow rather than the activity's.
        Intent stub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(stub.getComponent().getClassName().startsWith("com.qihoo.safe.clonemaster.core.stub."));
        assertTrue(AnalyticsTest.eventSent("screen_main"));
        assertTrue(AnalyticsTest.eventSent("app_launched"));
    }

    private void chooseFromTileMenu(int itemId) {
        // Long-pressing a tile opens a popup; its listener is then called directly with the item
        // of that id, in place of a tap on the item.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void homeScreenShortcutLaunchesTheClone() {
        chooseFromTileMenu(R.id.action_create_shortcut);
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Clone", pinned.get(0).getShortLabel().toString());

        // Opening the shortcut's intent in ShortcutProxyActivity must lead to the same
        // LoadingActivity hand-off as a tap on the tile.
        Activity proxy = Robolectric.buildActivity(ShortcutProxyActivity.class, pinned.get(0).getIntent()).setup().get();
        Intent loading = shadowOf(proxy).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        Intent target = loading.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT");
        assertEquals(Clones.PACKAGE + ".Main", target.getComponent().getClassName());
    }

    @Test
    public void uninstallFromTheTileMenuDropsTheTile() throws Exception {
        chooseFromTileMenu(R.id.action_uninstall_app);
        // Polls for up to about 5 s until only the add tile is left.
        for (int i = 0; i < 100 && grid.getAdapter().getItemCount() > 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, grid.getAdapter().getItemCount());
        assertFalse(PackageManagerHelper.getInstance().isInstalled(Clones.PACKAGE));
        assertTrue(AnalyticsTest.eventSent("app_uninstalled"));
    }

    @Test
    public void installEventOfAListedCloneKeepsOneTile() {
        AppInfo fresh = new AppInfo();
        fresh.packageInfo = PackageManagerHelper.getInstance().getPackageInfo(Clones.PACKAGE, 0);
        fresh.label = "Clone";
        // A PendingInstall for a clone that already has a tile must not add a second one, so the
        // count stays at two once the main looper delivers the event.
        EventBus.getDefault().post(new PendingInstall(fresh, Clones.PACKAGE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void aTileThatLeavesTheWindowInstallingShowsItsLabel() throws Exception {
        LauncherAppIcon tile = (LauncherAppIcon) grid.findViewHolderForAdapterPosition(0).itemView;
        TextView label = (TextView) tile.findViewById(R.id.label);
        tile.setInstalling(true); // as the grid binds a clone that is still installing
        launcher.pause().stop().destroy(); // the tile leaves the window, and so leaves install mode
        // A second of looper time lets delayed posts run before the label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Clone", label.getText().toString());
    }

    /** The labels of the launcher's tiles: "Installing" and its dots, a clone's label, or the add tile's. */
    private String tileLabels() {
        StringBuilder labels = new StringBuilder();
        // Only views attached to the grid are visited, and children that are not tiles are
        // skipped; each label ends with ';'.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof LauncherAppIcon) {
                labels.append(((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText()).append(';');
            }
        }
        return labels.toString();
    }

    @Test
    public void aCloneTileLeavesInstallModeOnceThePostInstallIsDone() throws Exception {
        // Another clone installs with the launcher open; its copy stops at 100, before post-install.
        CountDownLatch copied = new CountDownLatch(1);
        // seen holds the engine's progress callback at 100 until the grid has been read, so the
        // install cannot move on meanwhile; its 10 s timeout lets the install continue if the test
        // never releases it.
        CountDownLatch seen = new CountDownLatch(1);
        PackageManagerHelper.getInstance().installPackage(Clones.onDevice(folder.newFolder(), "com.example.other"), 0, new InstallationCallback.Stub() {
            public void onFinished(String packageName) {
            }

            public void onError(String packageName, int code) {
            }

            public void onProgress(String packageName, int progress) {
                // Only the first 100 blocks: copied's count is 0 afterwards, so any later 100
                // passes straight through.
                if (progress == 100 && copied.getCount() > 0) {
                    copied.countDown();
                    try {
                        seen.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });
        // Waits up to 250 × 20 ms = 5 s for the copy to finish, idling the main looper between
        // waits so progress events reach the grid; the loop ends as soon as copied opens.
        for (int i = 0; i < 250 && !copied.await(20, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle delivers any event posted just before the latch opened.
        shadowOf(Looper.getMainLooper()).idle();
        String atCopied = tileLabels();
        // Releases the blocked callback, so the install goes on into post-install.
        seen.countDown();
        Clones.waitForClone("com.example.other");
        String afterPostInstall = tileLabels();
        // Removed before the assertions, so the second clone does not stay in the engine when one
        // of them fails.
        PackageManagerHelper.getInstance().uninstallPackage("com.example.other", 0);
        // The labels are passed as the message, so a failure shows what the tiles read.
        assertTrue(atCopied, atCopied.contains(activity.getString(R.string.message_installing)));
        assertFalse(afterPostInstall, afterPostInstall.contains(activity.getString(R.string.message_installing)));
    }

    @Test
    public void editModeHidesTheAddTileAndBackEndsIt() {
        // Menu item id 1 enters the mode under test; the add tile leaves, so only the clone's tile
        // remains.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(1, grid.getAdapter().getItemCount());
        // Back ends the mode and brings the add tile back, without finishing the launcher.
        activity.onBackPressed();
        assertEquals(2, grid.getAdapter().getItemCount());
        assertFalse(activity.isFinishing());
    }
}
