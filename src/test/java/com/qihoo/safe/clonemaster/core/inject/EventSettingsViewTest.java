/*
 * Robolectric tests for the editor that lists stored replay settings as pager pages. The tests
 * load settings, edit them, save and reset them, set a default, and record and replay touches into
 * a clone activity. Settings are rows in the event content provider, stored as a "repeat,speed"
 * string; recorded touches are rows under the records URI. Loading completes asynchronously, so
 * every test that reads the pager first waits in waitLoaded until an adapter is set. The helpers
 * expect that order: load or waitLoaded before repeatField, record or stored.
 */
package com.qihoo.safe.clonemaster.core.inject;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.core.CloneApplication;
import com.qihoo.safe.clonemaster.core.EngineTestSupport;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;

import io.mattcarroll.hover.HoverView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventSettingsViewTest {
    private Application app;
    private EventSettingsView view;

    /** Each test starts a new app, so the binders cached by an earlier one are dropped. */
    @Before
    public void setUp() throws Exception {
        // The cache is reached by reflection on the field name, so renaming binderCache in
        // ServiceHub makes getDeclaredField throw and fails every test here.
        Field cache = ServiceHub.class.getDeclaredField("binderCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(ServiceHub.getInstance())).clear();
        app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The editor is inflated from an Activity context and set as its content, so it is
        // attached to a window as it is in use.
        view = (EventSettingsView) LayoutInflater.from(host).inflate(R.layout.event_controller_layout, null);
        host.setContentView(view);
    }

    private void load() throws InterruptedException {
        view.loadEvents();
        waitLoaded();
    }

    private void waitLoaded() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Up to 200 rounds of a 10 ms real sleep plus a looper drain give the off-thread load
        // about 2 s. The loop stops as soon as the pager has an adapter.
        for (int i = 0; i < 200 && view.viewPager.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last drain runs anything posted after the adapter was set, such as the title and field
        // values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText repeatField() {
        // This always reads the first child of the pager, not the current page. The tests call it
        // where that child is the page they mean.
        return (EditText) view.viewPager.getChildAt(0).findViewById(R.id.repeat);
    }

    /** Names the selected page and records a tap on the clone's activity under that name. */
    private void record(String name, Activity clone) {
        // The same action button records here, on a page with no stored events. In the start test
        // it replays, once that page's events are stored.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) view.viewPager.getChildAt(view.viewPager.getCurrentItem()).findViewById(R.id.eventName)).setText(name);
        view.actionButton.performClick();
        EngineTestSupport.tap(clone);
    }

    private String stored(Uri table, String name) {
        // The name is passed as the selection argument, and column 1 of the first row is read,
        // which holds the setting string or the record string.
        Cursor cursor = app.getContentResolver().query(table, null, name, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(1);
        } finally {
            cursor.close();
        }
    }

    /** A stored setting "farm": 3 times at speed 2. */
    private void storeFarmSetting() {
        ContentValues values = new ContentValues();
        values.put("name", "farm");
        values.put("setting", "3,2");
        app.getContentResolver().insert(EventContentProvider.replaySettingsUri, values);
    }

    @Test
    public void editorLoadsEditsSavesResetsAndSetsTheDefault() throws Exception {
        storeFarmSetting();

        load();
        assertEquals("farm", view.titleView.getText().toString());
        // Stored as "3,2", the setting shows repeat 3 on load.
        assertEquals("3", repeatField().getText().toString());

        repeatField().setText("5");
        view.saveButton.performClick();
        // Only the repeat part changes: "3,2" becomes "5,2", so the speed is kept as it was.
        assertEquals("5,2", stored(EventContentProvider.replaySettingsUri, "farm"));

        repeatField().setText("9");
        view.resetButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reset discards the unsaved 9 and shows the saved 5 again.
        assertEquals("5", repeatField().getText().toString());

        view.defaultButton.performClick();
        assertEquals("farm", EventInjectorStub.getInstance().getDefaultSetting());
    }

    @Test
    public void emptyStoreShowsOneNewEventToRecord() throws Exception {
        load();
        assertEquals(1, view.viewPager.getAdapter().getCount());
        assertEquals(app.getString(R.string.gm_title_new_events), view.titleView.getText().toString());
        // With nothing stored there is only the new page, so there is nothing to make the default
        // and the button stays disabled.
        assertEquals(false, view.defaultButton.isEnabled());
    }

    @Test
    public void addAndSaveTappedBeforeTheEventsArriveDoNothing() throws Exception {
        // Add and save are clicked before waitLoaded, while the pager has no adapter yet. The
        // single page afterwards shows that neither click took effect.
        view.loadEvents();
        view.addButton.performClick();
        view.saveButton.performClick();
        waitLoaded();
        assertEquals(1, view.viewPager.getAdapter().getCount());
    }

    @Test
    public void touchesRecordedUnderTwoNamesAreListedInTheEditorOfTheHoverTab() throws Exception {
        CloneApplication.getInstance().getSettings().setAutoControlPanelEnabled(true);
        Activity clone = EngineTestSupport.resumeCloneActivity(new ArrayList<>());
        HoverView hover = null;
        for (View shown : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // The last HoverView among the added views is kept.
            hover = shown instanceof HoverView ? (HoverView) shown : hover;
        }
        // Clicking the hover's first child opens it, and its second child is the settings editor
        // used from here on.
        hover.getChildAt(0).performClick();
        view = (EventSettingsView) hover.getChildAt(1);
        waitLoaded();
        record("tap", clone);
        view.addButton.performClick();
        record("double", clone);
        // This extra tap makes two taps recorded under "double".
        EngineTestSupport.tap(clone);

        hover.getChildAt(0).performClick();
        // Two clicks close and reopen the hover, so the editor reloads what was just stored.
        hover.getChildAt(0).performClick();
        waitLoaded();
        // The tab order is not relied on, so the two names are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("tap", "double")), new HashSet<>(Arrays.asList(
                view.tabLayout.getTabAt(0).getText().toString(), view.tabLayout.getTabAt(1).getText().toString())));
        // The "double" record splits on ';' into 4 entries, matching its two taps of a down and an
        // up each.
        assertEquals(4, stored(EventContentProvider.eventRecordsUri, "double").split(";").length);
    }

    @Test
    public void startingASettingReplaysItsTouchesIntoTheCloneActivityRepeatTimes() throws Exception {
        List<Integer> touches = new ArrayList<>();
        Activity clone = EngineTestSupport.resumeCloneActivity(touches);
        load();
        // The repeat of 3 is set on the still-empty new page before its tap is recorded.
        repeatField().setText("3");
        record("tap", clone);
        // Loading again shows the page with its stored events, so the action button now replays
        // instead of recording.
        load();
        touches.clear();
        view.actionButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // One recorded tap repeated 3 times gives three down/up pairs in order.
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);
    }

    @Test
    public void anUnnamedNewPageIsNotSaved() throws Exception {
        storeFarmSetting();
        load();
        view.addButton.performClick();
        view.saveButton.performClick();
        // The unnamed page is skipped on save, so farm's row is still the only one.
        assertEquals(1, app.getContentResolver().query(EventContentProvider.replaySettingsUri, null, null, null, null).getCount());
    }
}
