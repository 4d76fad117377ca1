/*
 * Checks MainActivity's start paths with no clones installed. start() opens it with a launcher
 * intent and idles the main looper so posted start-up work runs. The tests cover the lone add tile
 * and the recommendation screen offered on first start, a stored gesture password sending the user
 * to a login screen whose cancellation finishes the launcher, the three banner pages and their
 * timed sliding, and a touch hiding the launch hint.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.qihoo.safe.clonemaster.MainActivity;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.engineering.GestureLoginActivity;
import com.qihoo.safe.clonemaster.installer.AppInstallerActivity;
import com.qihoo.safe.clonemaster.recommend.RecommendActivity;
import com.qihoo.safe.clonemaster.util.PasswordStore;
import com.qihoo.safe.clonemaster.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Idled after setup so work posted during start-up runs before the tests read the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void firstStartShowsAddTileAndOffersRecommendations() {
        MainActivity activity = start();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid);
        // With no clone the only item is the add tile, whose view type the adapter reports as 2.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(2, grid.getAdapter().getItemViewType(0));
        // On first start the launcher asks for the recommendation screen for a result.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecommendActivity.class.getName(), next.intent.getComponent().getClassName());

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(AppInstallerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setGesturePasswordGuardsTheStart() {
        // Both the preference flag and a stored pattern are set before start; the launcher then
        // asks for the login screen for a result.
        PrefUtils.setBooleanPref(org.robolectric.RuntimeEnvironment.getApplication(), "pref_b_enable_password", true);
        PasswordStore.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).put("GesturePassword", "0,1,2,5");
        MainActivity activity = start();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GestureLoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // A cancelled login result makes the launcher finish.
        shadowOf(activity).receiveResult(login.intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerPagesOpenTheirScreensAndAutoSlideWrapsOverAllPages() {
        MainActivity activity = start();
        Banner banner = (Banner) activity.findViewById(R.id.banner);
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        // The first banner page opens the app picker when clicked.
        pager.getChildAt(0).performClick();
        assertEquals(AppInstallerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Three pages and 10 s of looper time per step: the pager goes 0 → 1 → 2 and then wraps
        // back to 0.
        int[] expected = {1, 2, 0};
        for (int page : expected) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(page, pager.getCurrentItem());
        }
    }

    @Test
    public void anyTouchHidesTheLaunchInstruction() {
        MainActivity activity = start();
        View hint = activity.findViewById(R.id.launch_instruction);
        // Made visible first so the change to GONE can only come from the touch; the ACTION_DOWN
        // at (1, 1) goes to the content root's first child.
        hint.setVisibility(View.VISIBLE);
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)
                .dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, hint.getVisibility());
    }
}
