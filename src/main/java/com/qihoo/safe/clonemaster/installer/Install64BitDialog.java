/*
 * A two-button dialog that names an app, read from the "label" argument, and offers to open the
 * store page of the 64-bit companion package or to close. installFromStore uses the download URL
 * from AnalyticsDataStore when it is set. Otherwise it uses a market: link. If no activity handles
 * the first intent, it falls back to the Play Store web page.
 */
package com.qihoo.safe.clonemaster.installer;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.analytics.AnalyticsDataStore;

public class Install64BitDialog extends DialogFragment {
    
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must include "label". The string is inserted into the message with
        // String.format.
        return new AlertDialog.Builder(getActivity()).setMessage(String.format(getString(R.string.message_64bit), getArguments().getString("label")))
                .setPositiveButton(getText(R.string.install_64bit), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        installFromStore();
                        // dismissAllowingStateLoss does not throw if the fragment state has
                        // already been saved.
                        dismissAllowingStateLoss();
                    }
                })
                .setNegativeButton(getText(R.string.cancel_64bit), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        dismissAllowingStateLoss();
                    }
                })
                .setCancelable(false).create();
    }

    private void installFromStore() {
        String storeUrl = AnalyticsDataStore.INSTANCE.getDownloadUrl();
        try {
            // A null or empty URL falls through to the market: link.
            if (null != storeUrl && !storeUrl.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                // FLAG_ACTIVITY_NEW_TASK opens the store in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.qihoo.safe.clonemaster64"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.qihoo.safe.clonemaster64"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
