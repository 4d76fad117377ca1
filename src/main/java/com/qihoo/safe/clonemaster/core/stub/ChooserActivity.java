/*
 * Builds one list of choices: first the clone activities found by the engine's package manager,
 * then the device's activities, remembering how many came from clones. The position the user picks
 * decides how the activity is started. Clip data, options and the request code come from extras on
 * the chooser intent. The activity finishes after a pick or a cancel.
 */
package com.qihoo.safe.clonemaster.core.stub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The chooser a clone's ACTION_CHOOSER opens instead of the system's: the clones' activities and the
 * device's for the wrapped intent; the picked one is started for the clone's request.
 */
public class ChooserActivity extends Activity {

    public static boolean isChooserIntent(Intent intent) {
        // Only an ACTION_CHOOSER intent that wraps a target intent qualifies.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_INTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent chooser = getIntent();
        final Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        if (target == null) {
            finish();
            return;
        }
        final List<ResolveInfo> choices = new ArrayList<ResolveInfo>(
                PackageManagerHelper.getInstance().queryIntentActivities(target, target.getType(), 0));
        // cloneCount marks the boundary between the two groups. With 2 clone matches and 3 device
        // matches, positions 0 and 1 are clones and 2 to 4 are device activities.
        final int cloneCount = choices.size();
        // MATCH_DEFAULT_ONLY keeps only device activities that accept CATEGORY_DEFAULT.
        choices.addAll(getPackageManager().queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY));
        PackageManager pm = getPackageManager();
        CharSequence[] labels = new CharSequence[choices.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = choices.get(i).activityInfo.loadLabel(pm);
        }
        CharSequence title = chooser.getCharSequenceExtra(Intent.EXTRA_TITLE);
        new AlertDialog.Builder(this).setTitle(title).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityInfo info = choices.get(which).activityInfo;
                // A copy is made so the wrapped target is not changed. The explicit component pins
                // the activity that was picked.
                Intent intent = new Intent(target);
                intent.setComponent(new ComponentName(info.packageName, info.name));
                intent.setClipData(chooser.<android.content.ClipData>getParcelableExtra("android.intent.extra.clonemaster.clip_data"));
                Bundle options = chooser.getBundleExtra("android.intent.extra.clonemaster.options");
                // The value is -1 when the extra is missing.
                int requestCode = chooser.getIntExtra("android.intent.extra.clonemaster.request_code", -1);
                if (which < cloneCount) {
                    // A clone activity is started through the engine's registry, with the request
                    // code, so it runs as a clone.
                    ProcessRegistry.INSTANCE.startActivity(intent, null, options, null, requestCode);
                } else {
                    // FLAG_ACTIVITY_FORWARD_RESULT passes the device activity's result on to
                    // whoever started this chooser, because this activity finishes right after.
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent, options);
                }
                finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Backing out or tapping outside the dialog closes it without starting anything.
                finish();
            }
        }).show();
    }
}
