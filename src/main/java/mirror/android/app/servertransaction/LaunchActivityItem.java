/*
 * Binds the mIntent and mInfo fields of android.app.servertransaction.LaunchActivityItem, found
 * from that class up its superclasses and accessed on each item instance.
 */
package mirror.android.app.servertransaction;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import mirror.RefClass;
import mirror.RefObject;

/** android.app.servertransaction.LaunchActivityItem (SDK 28+): the intent and ActivityInfo of a launch. */
public class LaunchActivityItem {
    public static Class<?> TYPE = RefClass.load(LaunchActivityItem.class, "android.app.servertransaction.LaunchActivityItem");
    public static RefObject<Intent> mIntent;
    public static RefObject<ActivityInfo> mInfo;
}
