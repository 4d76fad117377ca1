package com.qihoo.safe.clonemaster.engineering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.common.FeedbackService;
import com.qihoo.safe.common.stub.FeedbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Feedback reached from the launcher's rating, the form's checks and the toasts of the loopback feedback server's answers. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private FeedbackServer server;

    @Before
    public void startServer() throws Exception {
        server = new FeedbackServer(60000).start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(FeedbackService.PREF_FEEDBACK_URL, server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private FeedbackActivity open() {
        return Robolectric.buildActivity(FeedbackActivity.class, new Intent(app, FeedbackActivity.class)).setup().get();
    }

    /** Fills the form, submits it and waits for the answer's toast. */
    private String send(FeedbackActivity activity, String message) throws Exception {
        activity.etFeedbackMessage.setText(message);
        activity.etFeedbackEmail.setText("user@example.com");
        assertTrue(activity.btFeedbackSubmit.isEnabled());
        Field last = FeedbackActivity.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        ShadowToast.reset();
        activity.btFeedbackSubmit.performClick();
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void feedbackFromTheMenusRatingRefusesAnEmptyMessageAndSendsAGoodOne() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, StoreLinksTest.rate(2)).setup().get();
        activity.etFeedbackEmail.setText("user@example.com");
        assertFalse(activity.btFeedbackSubmit.isEnabled());
        assertEquals(app.getString(R.string.feedback_submit_done), send(activity, "Clone crashes \uD83D\uDE00"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverRefusalsShowTheirToasts() throws Exception {
        assertEquals(app.getString(R.string.feedback_submit_done), send(open(), "first"));
        assertEquals(app.getString(R.string.feedback_submit_error_too_frequently), send(open(), "second"));
        server.stop();
        assertEquals(app.getString(R.string.error_response_network), send(open(), "third"));
        server = new FeedbackServer(60000).start();
    }

    @Test
    public void badEmailInvalidCharactersAndOverlongMessagesAreRefused() throws Exception {
        FeedbackActivity activity = open();
        activity.etFeedbackMessage.setText("hello");
        activity.etFeedbackEmail.setText("user@");
        assertFalse(activity.btFeedbackSubmit.isEnabled());

        activity.etFeedbackEmail.setText("user@example.com");
        activity.etFeedbackMessage.setText("bad \u0001 char");
        Field last = FeedbackActivity.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        activity.btFeedbackSubmit.performClick();
        assertNotNull(activity.etFeedbackMessage.getError());
        assertFalse(activity.isFinishing());

        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 495; i++) longText.append('x');
        activity.etFeedbackMessage.setText(longText);
        ShadowToast.reset();
        activity.llFeedbackTypeOther.performClick();
        assertEquals(app.getString(R.string.feedback_error_input_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(495, activity.etFeedbackMessage.length());
    }
}
