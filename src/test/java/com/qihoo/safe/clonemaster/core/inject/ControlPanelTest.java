/*
 * Robolectric tests for the floating control panel. Each test inflates the panel from its layout
 * with no parent and attaches it to the EventInjectorStub singleton, which the panel reads from
 * and writes to. The tests cover four paths: the overlay layout params built from a saved
 * position, dragging the panel to a new saved position, the configuration dialog, and the panel
 * shown over a resumed clone activity. A further test checks that the start switch replays the
 * injector's default setting into a clone activity.
 */
package com.qihoo.safe.clonemaster.core.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.core.CloneApplication;
import com.qihoo.safe.clonemaster.core.EngineTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {
    private Application app;
    private EventInjectorStub injector;
    private ControlPanel panel;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The stub is initialised with this test's application before getInstance fetches it, so
        // each test works against the current Robolectric app.
        EventInjectorStub.init(app);
        injector = EventInjectorStub.getInstance();
        // Inflated with a null root, so the panel has no parent and can be added straight to the
        // WindowManager later.
        panel = (ControlPanel) LayoutInflater.from(app).inflate(R.layout.event_control_panel, null);
        panel.setPanelController(injector);
    }

    @Test
    public void panelIsAnOverlayWindowKeptOnScreenAndDraggedToASavedPlace() {
        // The saved x of 100000 is far past any screen, and the params below come back with x
        // equal to the display width, so the saved x is clamped to the screen while y = 40 passes
        // through unchanged.
        injector.savePosition(100000, 40);
        WindowManager.LayoutParams params = panel.getPanelLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, params.x);
        assertEquals(40, params.y);

        // x is set back to 10 so the drag starts from (10, 40) and the result can be traced by
        // hand.
        params.x = 10;
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).addView(panel, params);
        // The drag goes from (100,100) to (130,150), a move of +30, +50. From (10,40) that gives
        // the saved (40,90) asserted below.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 150, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 130, 150, 0));
        assertEquals(40, injector.getPosition().x);
        assertEquals(90, injector.getPosition().y);
    }

    @Test
    public void configurationDialogSetsNumbersAndKeepsUnreadableOnes() {
        panel.getPanelLayoutParams();
        panel.findViewById(R.id.configuration).performClick();
        // The configuration click shows an AlertDialog, which Robolectric hands back as the latest
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The frequency field is prefilled with the injector's current value, 1.
        assertEquals("1", ((EditText) dialog.findViewById(R.id.frequency)).getText().toString());
        ((EditText) dialog.findViewById(R.id.frequency)).setText("12");
        ((EditText) dialog.findViewById(R.id.concurrent)).setText("many");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the positive button runs only when the main looper idles, so it is
        // drained before the injector is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(12, injector.getFrequency());
        // "many" cannot be read as a number, so the concurrent count keeps its earlier value of 1.
        assertEquals(1, injector.getConcurrentEventNumber());
    }

    @Test
    public void autoControlPanelFloatsOverAResumedCloneActivity() {
        CloneApplication.getInstance().getSettings().setAutoControlPanelEnabled(true);
        // A plain activity is passed to the resume callback. With the auto panel setting on, this
        // should add a ControlPanel to the window manager.
        CloneApplication.getInstance().dispatchActivityResumed(Robolectric.buildActivity(Activity.class).setup().get());
        boolean shown = false;
        // The shadow window manager lists every view added through addView, so this loop finds the
        // panel wherever it sits in that list.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            shown |= view instanceof ControlPanel;
        }
        assertTrue(shown);
    }

    @Test
    public void startSwitchReplaysTheDefaultSettingIntoTheCloneActivity() {
        List<Integer> touches = new ArrayList<>();
        Activity clone = EngineTestSupport.resumeCloneActivity(touches);
        ContentValues values = new ContentValues();
        values.put("name", "tap");
        // The setting "2,1" is 2 repeats at speed 1, so one recorded tap (a down and an up)
        // replays as 4 touches.
        values.put("setting", "2,1");
        app.getContentResolver().insert(EventContentProvider.replaySettingsUri, values);
        injector.startRecord("tap");
        EngineTestSupport.tap(clone);
        injector.setDefaultSetting("tap");
        // The tap made while recording also reached the list, so it is cleared to count only
        // replayed touches.
        touches.clear();

        ((Switch) panel.findViewById(R.id.start)).setChecked(true);
        // Ten seconds of virtual time are enough for the delayed replay steps to run before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(4, touches.size());
    }
}
