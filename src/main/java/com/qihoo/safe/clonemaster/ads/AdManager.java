package com.qihoo.safe.clonemaster.ads;

import android.view.View;

/**
 * Plain stand-in for the banner-ad service, which is not rebuilt here: no ad ever loads, so the
 * launcher keeps its tutorial pages and shows no ad row.
 */
public enum AdManager {
    INSTANCE;

    public interface AdLoadListener {
        void onAdLoaded();

        void onAdFailed(int errorCode);
    }

    /** The ad service's "no fill" answer. */
    public static final int ERROR_NO_FILL = 3;

    public void loadBannerAdView(AdLoadListener listener) {
        listener.onAdFailed(ERROR_NO_FILL);
    }

    /** The loaded banner, or null when none has loaded. */
    public View getBannerAdView() {
        return null;
    }
}
