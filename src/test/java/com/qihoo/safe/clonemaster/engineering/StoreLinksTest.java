/*
 * Follows the store and feedback links. fromMenu starts MainActivity and picks an options item by
 * its title, and next returns the intent an activity started; the tests compare that intent's data
 * or target class. The 64-bit screen and dialog must open the market link for the 64-bit package.
 * The rating dialog sends five stars to the app's own store page and three stars to
 * FeedbackActivity, and FeedbackTest reuses rate with two stars.
 */
package com.qihoo.safe.clonemaster.engineering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.RatingBar;

import com.qihoo.safe.clonemaster.MainActivity;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.installer.Install64BitDialog;
import com.qihoo.safe.clonemaster.rating.RatingDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The 64-bit screen and dialog, and the rating dialog, open the store or Feedback; the launcher's menu opens the screen and the rating dialog. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
    private static final String MARKET_64 = "market://details?id=com.qihoo.safe.clonemaster64";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Idling first lets any start posted to the main looper happen before the queue is read.
     */
    private static Intent next(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Zeroes the static lastClickTime so a click made earlier in the same process can't carry over
     * into this one.
     */
    private static void click64(Install64BitActivity activity) throws Exception {
        Field last = Install64BitActivity.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        activity.mBtnInstall.performClick();
    }

    /** Starts the launcher and chooses the item of that title in its options menu. */
    private static MainActivity fromMenu(int title) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the intents the launcher started during setup makes the next one read belong to
        // the menu item.
        shadowOf(launcher).clearNextStartedActivities();
        Menu menu = ((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by displayed title against the string resource. If nothing
            // matches, the method throws, so a missing item fails with its title named.
            if (launcher.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                launcher.onOptionsItemSelected(menu.getItem(i));
                return launcher;
            }
        }
        throw new AssertionError("no menu item " + launcher.getString(title));
    }

    @Test
    public void sixtyFourBitScreenFromTheMenuOpensTheStoreLink() throws Exception {
        Intent screen = next(fromMenu(R.string.action_64bit));
        Install64BitActivity activity = Robolectric.buildActivity(Install64BitActivity.class, screen).setup().get();
        assertEquals(app.getString(R.string.install_64bit), activity.mBtnInstall.getText().toString());
        click64(activity);
        Intent intent = next(activity);
        assertEquals(MARKET_64, intent.getDataString());
        // Masking the flags checks that NEW_TASK is set without requiring that no other flag is.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void installed64BitPackageDisablesTheButton() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.qihoo.safe.clonemaster64";
        // Registering the package with the shadow package manager makes it show as installed. The
        // screen then shows a disabled button with the installed text.
        shadowOf(app.getPackageManager()).installPackage(info);
        Install64BitActivity activity = Robolectric.buildActivity(Install64BitActivity.class).setup().get();
        assertFalse(activity.mBtnInstall.isEnabled());
        assertEquals(app.getString(R.string.installed_64bit), activity.mBtnInstall.getText().toString());
    }

    @Test
    public void sixtyFourBitDialogOpensTheStoreLink() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Install64BitDialog dialog = new Install64BitDialog();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("label", "Chat");
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "64");
        // show only commits the fragment; idling lets the dialog be created, so getDialog returns
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MARKET_64, next(host).getDataString());
    }

    /** Opens the rating dialog from the launcher's menu, rates and returns the intent it starts. */
    static Intent rate(float stars) {
        MainActivity host = fromMenu(R.string.action_rate);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by a tag equal to its class name.
        RatingDialogFragment dialog = (RatingDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(RatingDialogFragment.class.getName());
        RatingBar bar = dialog.getDialog().findViewById(R.id.rating);
        bar.setRating(stars);
        long now = SystemClock.uptimeMillis();
        // setRating changes the value without any touch, so a lift at (0,0) is sent afterwards and
        // the bar's touch handling runs with the new rating.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        return next(host);
    }

    @Test
    public void ratingFromTheMenuSendsFiveStarsToTheStoreAndFewerToFeedback() {
        assertEquals("market://details?id=" + app.getPackageName(), rate(5).getDataString());
        assertEquals(FeedbackActivity.class.getName(), rate(3).getComponent().getClassName());
    }
}
