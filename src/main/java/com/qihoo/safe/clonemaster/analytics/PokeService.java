package com.qihoo.safe.clonemaster.analytics;

import android.app.IntentService;
import android.content.Intent;

/**
 * The periodic poke started by the alarm AppAnalytics.init sets before Lollipop.
 */
public class PokeService extends IntentService {
    public PokeService() {
        super("PokeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppAnalytics.INSTANCE.onPoke();
    }
}
