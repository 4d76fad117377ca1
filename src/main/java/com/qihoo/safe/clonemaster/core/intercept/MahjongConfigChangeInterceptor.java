/*
 * Asks the clone application for its top activity and returns true when that activity belongs to
 * com.mahjong.danji and its class name is in ignoredActivities, so the registry's OR flags the
 * configuration change. The Configuration argument is never read. A null top activity gives false.
 */
package com.qihoo.safe.clonemaster.core.intercept;

import android.app.Activity;
import android.content.ComponentName;
import android.content.res.Configuration;

import com.qihoo.safe.clonemaster.core.CloneApplication;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;

class MahjongConfigChangeInterceptor extends Interceptor {
    private static final String logTag = MahjongConfigChangeInterceptor.class.getSimpleName();

    /**
     * Full class names are compared with equals, so adding an entry here flags another activity of
     * that package.
     */
    private static String[] ignoredActivities = new String[]{
            "com.tuyoo.main.GameActivity",
    };

    @Override
    public boolean filterConfigChange(Configuration configuration) {
        Activity activity = CloneApplication.getInstance().getTopActivity();
        if (activity != null) {
            ComponentName componentName = activity.getComponentName();
            if (componentName.getPackageName().equals("com.mahjong.danji")) {
                for (String ignoredActivity : ignoredActivities) {
                    if (componentName.getClassName().equals(ignoredActivity)) {
                        Logger.debug(logTag, "ignore configuration changed: %s", ignoredActivity);
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
