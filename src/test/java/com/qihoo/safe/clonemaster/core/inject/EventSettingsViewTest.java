package com.qihoo.safe.clonemaster.core.inject;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventSettingsViewTest {
    private Application app;
    private EventSettingsView view;

    /** Each test starts a new app, so the binders cached by an earlier one are dropped. */
    @Before
    public void setUp() throws Exception {
        Field cache = ServiceHub.class.getDeclaredField("binderCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(ServiceHub.getInstance())).clear();
        app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        view = (EventSettingsView) LayoutInflater.from(host).inflate(R.layout.event_controller_layout, null);
        host.setContentView(view);
    }

    private void load() throws InterruptedException {
        view.loadEvents();
        for (int i = 0; i < 200 && view.viewPager.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText repeatField() {
        return (EditText) view.viewPager.getChildAt(0).findViewById(R.id.repeat);
    }

    private String stored(String name) {
        Cursor cursor = app.getContentResolver().query(EventContentProvider.replaySettingsUri, null, name, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(1);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void editorLoadsEditsSavesResetsAndSetsTheDefault() throws Exception {
        ContentValues values = new ContentValues();
        values.put("name", "farm");
        values.put("setting", "3,2");
        app.getContentResolver().insert(EventContentProvider.replaySettingsUri, values);

        load();
        assertEquals("farm", view.titleView.getText().toString());
        assertEquals("3", repeatField().getText().toString());

        repeatField().setText("5");
        view.saveButton.performClick();
        assertEquals("5,2", stored("farm"));

        repeatField().setText("9");
        view.resetButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", repeatField().getText().toString());

        view.defaultButton.performClick();
        assertEquals("farm", EventInjectorStub.getInstance().getDefaultSetting());
    }

    @Test
    public void emptyStoreShowsOneNewEventToRecord() throws Exception {
        load();
        assertEquals(1, view.viewPager.getAdapter().getCount());
        assertEquals(app.getString(R.string.gm_title_new_events), view.titleView.getText().toString());
        assertEquals(false, view.defaultButton.isEnabled());
    }
}
