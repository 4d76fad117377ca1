/*
 * Tests two launcher widgets on a bare Activity, without MainActivity. The banner test gives a
 * Banner a five-page adapter of empty views, turns auto-slide on and advances the main looper in
 * 10 s steps, expecting one page per step and a wrap to 0, then no movement once stopped. The tile
 * test inflates a LauncherAppIcon, puts it in install mode and posts InstallProgress events
 * through the default EventBus, expecting it to react only to its own package.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.install.InstallProgress;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherWidgetsTest {

    @Test
    public void autoSlideGoesThroughEveryPageBeforeWrapping() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Banner banner = new Banner(activity);
        banner.setAdapter(new Banner.BannerPagerAdapter() {
            @Override
            protected View createPage(ViewGroup parent, int position) {
                return new View(parent.getContext());
            }

            @Override
            public int getCount() {
                return 5;
            }
        });
        // Auto-slide is enabled first, then started.
        banner.setAutoSlide(true);
        banner.startAutoSlideIfEnabled();
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        // Five steps for five pages: 1 to 4, then a wrap to 0.
        for (int page : new int[]{1, 2, 3, 4, 0}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(page, pager.getCurrentItem());
        }
        banner.stopAutoSlideIfEnabled();
        // Once stopped, another 10 s of looper time leaves the pager on page 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void installingTileFollowsItsProgressAndEndsAtHundred() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LauncherAppIcon icon = (LauncherAppIcon) LayoutInflater.from(activity).inflate(R.layout.launcher_app_icon, null);
        TextView label = (TextView) icon.findViewById(R.id.label);
        icon.setLabel("Notes");
        icon.setPackage("com.example.notes");
        // Install mode disables the tile and replaces its label with the installing text.
        icon.setInstalling(true);
        assertFalse(icon.isEnabled());
        assertTrue(label.getText().toString().startsWith(activity.getString(R.string.message_installing)));

        // A 100 for another package leaves the tile disabled.
        EventBus.getDefault().post(new InstallProgress("com.example.other", 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(icon.isEnabled());
        // Its own 100 ends install mode: the tile is enabled again and shows its label.
        EventBus.getDefault().post(new InstallProgress("com.example.notes", 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(icon.isEnabled());
        assertEquals("Notes", label.getText().toString());
        // The tile is off the bus afterwards, so later progress events no longer reach it.
        assertFalse(EventBus.getDefault().isRegistered(icon));
    }
}
