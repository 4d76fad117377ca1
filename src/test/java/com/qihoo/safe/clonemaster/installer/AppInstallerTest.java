/*
 * Drives the app-picker screen under Robolectric against a faked set of device apps. Before each
 * test, open() puts three apps on the shadow package manager through DeviceApps, waits until the
 * installed-apps loader holds exactly those, then opens AppInstallerActivity and waits until its
 * first fragment's adapter shows the expected row count. Rows mix header labels with apps, so
 * three apps give five rows. The tests then click rows, filter, recreate or stop the activity and
 * check selection, the Done button, ordering and the keyboard. The cloning test also switches into
 * the engine's server process and must switch back.
 */
package com.qihoo.safe.clonemaster.installer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.analytics.AnalyticsTest;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.apps.InstalledAppsLoader;
import com.qihoo.safe.clonemaster.launcher.Clones;
import com.qihoo.safe.clonemaster.recommend.RecommendAppLists;
import com.qihoo.safe.common.ui.HintSearchBox;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppInstallerTest {
    /**
     * Gives doneClonesTheChosenApp a fresh directory for the APK it builds.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept so tests can pause, stop or recreate the activity; show() resets it together with
     * activity and adapter.
     */
    private ActivityController<AppInstallerActivity> controller;
    private AppInstallerActivity activity;
    private AppInstallerAdapter adapter;

    @Before
    public void open() throws Exception {
        DeviceApps.install("com.whatsapp", "Chat", 0);
        DeviceApps.install("com.example.notes", "Notes", 0);
        DeviceApps.install("com.example.puzzle", "Puzzle", ApplicationInfo.FLAG_IS_GAME);
        DeviceApps.waitForDeviceApps("com.whatsapp", "com.example.notes", "com.example.puzzle");
        // Five rows: the social header, Chat, the others header, Puzzle and Notes, as the first
        // test checks.
        show(5);
    }

    private void show(final int count) throws Exception {
        // setup() runs create, start and resume, so the fragment exists once it returns, but its
        // list fills in later, hence the wait below.
        controller = Robolectric.buildActivity(AppInstallerActivity.class).setup();
        activity = controller.get();
        final AppInstallerFragment fragment = (AppInstallerFragment) activity.getSupportFragmentManager().getFragments().get(0);
        DeviceApps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both checks are needed: the adapter can still be unset while loading, and a
                // smaller count means the list is not complete yet.
                return fragment.getAdapter() != null && fragment.getAdapter().getItemCount() == count;
            }
        });
        adapter = (AppInstallerAdapter) fragment.getAdapter();
    }

    private AppInstallerFragment fragment() {
        // Looked up each time rather than kept, since a recreation swaps in a new activity and
        // fragment.
        return (AppInstallerFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Object app : adapter.getApps()) {
            // Header rows are AppInfo items too, with the header text as their label, which is why
            // headers show up in this list.
            labels.add(String.valueOf(((AppInfo) app).label));
        }
        return labels;
    }

    @Test
    public void listsDeviceAppsGroupedAndSelectionEnablesDone() {
        assertEquals(activity.getString(R.string.label_install_recommend_social), labels().get(0));
        assertEquals("Chat", labels().get(1));
        assertEquals(activity.getString(R.string.label_oters), labels().get(2));
        // Game-flagged apps come first among the others.
        assertEquals("Puzzle", labels().get(3));

        Button done = (Button) activity.findViewById(R.id.done);
        assertFalse(done.isEnabled());
        // Position 4 is Notes, the last row; selecting one app turns Done on and formats its text
        // with the count 1.
        fragment().getRecyclerView().findViewHolderForAdapterPosition(4).itemView.performClick();
        assertTrue(done.isEnabled());
        assertEquals(String.format(activity.getString(R.string.add_to_clone_master), 1), done.getText().toString());
        assertEquals("com.example.notes", fragment().getSelectedApps().get(0).packageInfo.packageName);

        // With a selection in place, clicking Done finishes the activity.
        done.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneClonesTheChosenApp() throws Exception {
        // Puts the built "Clone" APK on the device and tells the loader it was added, so the
        // picker lists it; the server-process switch follows so the engine can install it.
        Clones.onDevice(folder.getRoot());
        DeviceApps.added(Clones.PACKAGE);
        Clones.serverProcess();
        try {
            // Six rows: the five from open() plus Clone, whose row is then found by its label
            // rather than a fixed position.
            show(6);
            fragment().getRecyclerView().findViewHolderForAdapterPosition(labels().indexOf("Clone")).itemView.performClick();
            // Done's handler, called directly: ButterKnife's static debounce stays off after another test's click.
            activity.onDoneClick();
            // Blocks until the engine has the clone; only then is the install event expected in
            // analytics.
            Clones.waitForClone();
            assertTrue(AnalyticsTest.eventSent("app_installed"));
        } finally {
            // In finally, so a failing step still switches the process name back for later tests.
            Clones.restore();
        }
    }

    @Test
    public void searchIsCaseInsensitiveAndKeepsOnlyMatches() throws Exception {
        // "no" matches "Notes" regardless of case and matches neither Chat nor Puzzle; headers
        // drop out as well, leaving one row.
        adapter.getFilter().filter("no");
        DeviceApps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getItemCount() == 1;
            }
        });
        assertEquals("Notes", labels().get(0));
    }

    @Test
    public void searchBeforeAnyAppsHasArrivedFindsNothing() throws Exception {
        // An adapter with recommend lists but no device apps, so filtering has nothing to match.
        AppInstallerAdapter empty = new AppInstallerAdapter(activity, RecommendAppLists.getRecommendLists(), new ArrayList<String>());
        empty.getFilter().filter("no");
        // android.widget.Filter filters on a worker thread and posts its result to the main
        // looper, so the test sleeps, then idles the looper to deliver it.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, empty.getItemCount());
    }

    @Test
    public void gamesComeFirstAmongTheOthersInTheOrderGiven() throws Exception {
        DeviceApps.install("com.example.chess", "Chess", ApplicationInfo.FLAG_IS_GAME);
        DeviceApps.waitForDeviceApps("com.whatsapp", "com.example.notes", "com.example.puzzle", "com.example.chess");
        Map<String, AppInfo> apps = InstalledAppsLoader.getInstance().getAppsMap();
        // Given order: Notes, Puzzle, Chess. Games move ahead in their given order (Puzzle before
        // Chess) and Notes follows, with no header rows in the result.
        adapter.setApps(activity, Arrays.asList(apps.get("com.example.notes"), apps.get("com.example.puzzle"), apps.get("com.example.chess")));
        assertEquals(Arrays.asList("Puzzle", "Chess", "Notes"), labels());
    }

    @Test
    public void leavingWithTheSearchOpenAndNoKeyboardOpensNone() {
        // Opens the search box through its menu item; the assertion confirms it is open before
        // leaving.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertTrue(((HintSearchBox) activity.findViewById(R.id.searchbox)).getSearchOpen());
        // Pause then stop is the path the activity takes when the user leaves it.
        controller.pause().stop();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void afterARecreationTheShownPageTakesTheSelection() throws Exception {
        // recreate() destroys and rebuilds the activity, so activity and fragment must be read
        // again.
        controller.recreate();
        activity = controller.get();
        DeviceApps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment().getAdapter() != null && fragment().getAdapter().getItemCount() == 5;
            }
        });
        // Position 4 is Notes again, now on the rebuilt page.
        fragment().getRecyclerView().findViewHolderForAdapterPosition(4).itemView.performClick();
        assertTrue(((Button) activity.findViewById(R.id.done)).isEnabled());
    }
}
