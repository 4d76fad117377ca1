/*
 * Supplies the launcher banner pages: three tutorial pages, each pointing at a target activity,
 * plus an ad page that is added once the banner ad finishes loading. Each page view is tagged with
 * its BannerItem. That tag lets getItemPosition report where an existing page now sits after the
 * item list changes, so pages don't all have to be rebuilt.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.common.base.Preconditions;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.ads.AdManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.customize.CustomizeActivity;
import com.qihoo.safe.clonemaster.engineering.SettingsActivity;
import com.qihoo.safe.clonemaster.installer.AppInstallerActivity;

import java.util.ArrayList;
import java.util.List;

public class LauncherBannerAdapter extends Banner.BannerPagerAdapter {

    private static final String TAG = LauncherBannerAdapter.class.getSimpleName();

    /**
     * Page order equals list order. The list starts with the three tutorials and grows by one ad
     * item when the ad loads.
     */
    private List<BannerItem> items = new ArrayList<>();

    public LauncherBannerAdapter(Context context) {
        items.add(new BannerItem(R.drawable.banner_1, R.string.title_tutorial1, R.string.message_tutorial1,
                AppInstallerActivity.class));
        items.add(new BannerItem(R.drawable.banner_2, R.string.title_tutorial2, R.string.message_tutorial2,
                CustomizeActivity.class));
        items.add(new BannerItem(R.drawable.banner_3, R.string.title_tutorial3, R.string.message_tutorial3,
                SettingsActivity.class));

        AdManager.INSTANCE.loadBannerAdView(new AdManager.AdLoadListener() {
            @Override
            public void onAdLoaded() {
                // Puts the ad between the second and third tutorials: [installer, customize,
                // settings] becomes [installer, customize, ad, settings], so the settings page
                // moves from index 2 to 3.
                items.add(2, new BannerItem());
                notifyDataSetChanged();
            }

            @Override
            public void onAdFailed(int errorCode) {
                // On failure the list keeps only the three tutorial pages.
                Logger.debug(TAG, "loadBannerAdView onError %d", errorCode);
            }
        });
    }

    @Override
    protected View createPage(ViewGroup container, int index) {
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
        FrameLayout view;

        BannerItem item = items.get(index);
        // A null activityClass is what marks the ad item; only the no-argument BannerItem
        // constructor produces it.
        if (item.activityClass == null) {
            BannerAdView adView = (BannerAdView) layoutInflater.inflate(R.layout.launcher_banner_ad_view, null);
            view = adView;
            adView.setAdView(AdManager.INSTANCE.getBannerAdView());
            // The drawable id serves only as a unique tag key. The tag links the view back to its
            // item for getItemPosition.
            view.setTag(R.drawable.banner_1, item);
        } else {
            BannerTutorialView tutorialView = (BannerTutorialView) layoutInflater.inflate(R.layout.launcher_banner_view, null);
            view = tutorialView;
            tutorialView.setTutorial(item.iconRes, item.titleRes, item.messageRes, item.activityClass);
            view.setTag(R.drawable.banner_1, item);
        }
        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        Preconditions.checkArgument(object instanceof View);
        // Compares by identity against each item, so after the ad insert a page keeps its view and
        // just reports its new index.
        Object tag = ((View) object).getTag(R.drawable.banner_1);
        for (int i = 0; i < items.size(); i++) {
            if (tag == items.get(i)) {
                return i;
            }
        }
        // Views whose item is no longer in the list are reported as gone, so the pager drops them.
        return POSITION_NONE;
    }

    private static class BannerItem {

        public int iconRes;
        public int titleRes;
        public int messageRes;
        public Class<?> activityClass;

        BannerItem(int iconRes, int titleRes, int messageRes, Class<?> activityClass) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.activityClass = activityClass;
        }

        BannerItem() {
            this.iconRes = 0;
            this.titleRes = 0;
            this.messageRes = 0;
            this.activityClass = null;
        }
    }

}
