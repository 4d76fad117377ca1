/*
 * Drives the gesture password screens end to end: start brings each activity up, next follows the
 * intent it launches, and draw feeds patterns to LockPatternView as synthetic touches.
 * PasswordStore entries and the "pref_b_enable_password" flag are the state passed between
 * screens, and the tests read them back to check results. savePattern builds that state in one
 * step, so the later tests begin from an app that is already protected.
 */
package com.qihoo.safe.clonemaster.engineering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.qihoo.safe.clonemaster.MainActivity;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.util.PasswordStore;
import com.qihoo.safe.clonemaster.util.PrefUtils;
import com.star.lockpattern.widget.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings' password switch, the pattern and security question screens, and the start's guard. */
@RunWith(RobolectricTestRunner.class)
public class GesturePasswordTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Drags a finger over the dots (index = row * 3 + column) and lifts it. */
    static void draw(LockPatternView view, int... cells) {
        // Dot centres sit at one sixth, one half and five sixths of the width. y is also scaled by
        // the width, so the grid is treated as square. For cell 5, column 2 and row 1 give x =
        // 5w/6 and y = w/2.
        int w = view.getWidth();
        for (int i = 0; i < cells.length; i++) {
            float x = w * (2 * (cells[i] % 3) + 1) / 6f, y = w * (2 * (cells[i] / 3) + 1) / 6f;
            // The first cell presses the finger down and each later cell drags it, so the view
            // gets one continuous stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            // The lift is sent at the last cell's position, which ends the stroke.
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /**
     * Runs the full activity setup and then idles the main looper, so any work posted during
     * start-up has run before the test inspects the screen.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Removes the oldest started intent from the shadow's queue and returns it, so each call gets
     * the next launch.
     */
    private Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Draws the pattern twice, once to record it and once to confirm it. It then writes the answer
     * and the flag directly; "0, Rex" is the value the question screen stores for the answer Rex
     * in the switch test.
     */
    private void savePattern(int... cells) {
        CreateGestureActivity create = start(CreateGestureActivity.class, CreateGestureActivity.createIntent(app));
        draw(create.lockPatternView, cells);
        draw(create.lockPatternView, cells);
        assertNotNull(PasswordStore.getInstance(app).get("GesturePassword"));
        PasswordStore.getInstance(app).put("SecurityQuestion", "0, Rex");
        PrefUtils.setBooleanPref(app, "pref_b_enable_password", true);
    }

    @Test
    public void passwordSwitchLeadsToPatternThenQuestionAndGuardsNextStart() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        settings.swEnablePassword.performClick();
        assertTrue(PrefUtils.getBooleanPref(app, "pref_b_enable_password", false));
        assertEquals(View.VISIBLE, settings.llPatternPassword.getVisibility());
        // lastClickTime is static, because it is set with a null target, so a value left by an
        // earlier click in the same process would carry over. Zeroing it gives this click a fixed
        // starting point.
        java.lang.reflect.Field last = SettingsActivity.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        settings.llPatternPassword.performClick();

        CreateGestureActivity create = start(CreateGestureActivity.class, next(settings));
        draw(create.lockPatternView, 0, 1, 2, 5);
        draw(create.lockPatternView, 0, 1, 2, 5);
        Intent question = next(create);
        assertEquals(SecurityQuestionActivity.Action.ACTION_SET, question.getSerializableExtra("action"));
        assertTrue(create.isFinishing());

        SecurityQuestionActivity step3 = start(SecurityQuestionActivity.class, question);
        // Typing a character and then clearing it checks that Next turns off again when the text
        // goes back to empty, not only before any input.
        step3.etAnswerInput.setText("R");
        step3.etAnswerInput.setText("");
        assertFalse(step3.btNext.isEnabled());
        step3.etAnswerInput.setText("Rex");
        step3.btNext.performClick();
        assertEquals("0, Rex", PasswordStore.getInstance(app).get("SecurityQuestion"));
        assertEquals(app.getString(R.string.set_ges_pw_suc), ShadowToast.getTextOfLatestToast());

        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        Intent login = next(main);
        assertEquals(GestureLoginActivity.class.getName(), login.getComponent().getClassName());
        GestureLoginActivity guard = start(GestureLoginActivity.class, login);
        draw(guard.lockPatternView, 0, 1, 2, 5);
        assertTrue(guard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guard).getResultCode());
    }

    /**
     * The three-dot stroke is rejected and does not count as a first drawing. That makes 0,1,2,5
     * the first drawing and 0,1,2,4 the mismatching second one, so nothing is stored.
     */
    @Test
    public void newPatternNeedsFourDotsAndTheSameSecondDrawing() {
        CreateGestureActivity create = start(CreateGestureActivity.class, CreateGestureActivity.createIntent(app));
        draw(create.lockPatternView, 0, 1, 4);
        assertEquals(app.getString(R.string.gesture_too_short), create.messageTv.getText().toString());
        draw(create.lockPatternView, 0, 1, 2, 5);
        draw(create.lockPatternView, 0, 1, 2, 4);
        assertEquals(app.getString(R.string.gesture_not_match), create.messageTv.getText().toString());
        assertNull(PasswordStore.getInstance(app).get("GesturePassword"));
        assertFalse(create.isFinishing());
    }

    @Test
    public void wrongPatternIsRefused() {
        savePattern(0, 3, 6, 7);
        GestureLoginActivity login = start(GestureLoginActivity.class,
                GestureLoginActivity.createIntent(app, GestureLoginActivity.Action.ACTION_LOGIN));
        // The first three dots match the saved 0,3,6,7, but the stroke ends on 8, so only the last
        // cell differs.
        draw(login.lockPatternView, 0, 3, 6, 8);
        assertFalse(login.isFinishing());
        assertEquals(app.getString(R.string.gesture_wrong), login.messageTv.getText().toString());
    }

    @Test
    public void changingThePatternAsksForTheOldOne() {
        savePattern(0, 3, 6, 7);
        GestureLoginActivity login = start(GestureLoginActivity.class,
                GestureLoginActivity.createIntent(app, GestureLoginActivity.Action.ACTION_RESET_PASSWORD));
        // In ACTION_RESET_PASSWORD mode, drawing the correct old pattern leads on to
        // CreateGestureActivity.
        draw(login.lockPatternView, 0, 3, 6, 7);
        assertEquals(CreateGestureActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void forgottenPatternIsResetByTheRightAnswerOnly() {
        savePattern(0, 3, 6, 7);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        Intent toLogin = next(main);
        GestureLoginActivity login = start(GestureLoginActivity.class, toLogin);
        login.forgetGestureBtn.performClick();
        Intent answer = next(login);
        assertEquals(SecurityQuestionActivity.Action.ACTION_ANSWER, answer.getSerializableExtra("action"));

        SecurityQuestionActivity question = start(SecurityQuestionActivity.class, answer);
        // A wrong answer only shows a toast and leaves protection on. The right answer then
        // removes the pattern, clears the flag and returns to MainActivity.
        question.etAnswerInput.setText("Max");
        question.btNext.performClick();
        assertEquals(app.getString(R.string.answer_invalid_input), ShadowToast.getTextOfLatestToast());
        assertTrue(PrefUtils.getBooleanPref(app, "pref_b_enable_password", false));

        question.etAnswerInput.setText("Rex");
        question.btNext.performClick();
        assertNull(PasswordStore.getInstance(app).get("GesturePassword"));
        assertFalse(PrefUtils.getBooleanPref(app, "pref_b_enable_password", true));
        assertEquals(MainActivity.class.getName(), next(question).getComponent().getClassName());
        // MainActivity is singleTask: CLEAR_TOP ends the login screen, whose cancel reaches it
        shadowOf(main).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
        // The cancelled login result must not close the launcher after this reset.
        assertFalse(main.isFinishing());
    }
}
