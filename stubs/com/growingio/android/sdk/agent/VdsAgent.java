package com.growingio.android.sdk.agent;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.growingio.android.sdk.collection.GrowingIO;

/**
 * Stand-in for GrowingIO's auto-track agent (the GrowingIO SDK can't be had here). The on* hooks
 * are called from inside the listeners, so they only record the action and the listener's own
 * code goes on; the show* hooks take the place of show() and so really show the dialog.
 */
public class VdsAgent {

    public static void onClick(Object listener, View view) {
        GrowingIO.getInstance().autoTrack("click " + describe(view));
    }

    public static void onClick(Object listener, DialogInterface dialog, int which) {
        GrowingIO.getInstance().autoTrack("dialog click " + which);
    }

    public static void onOptionsItemSelected(Object host, MenuItem item) {
        GrowingIO.getInstance().autoTrack("menu " + item.getItemId());
    }

    public static void onCheckedChanged(Object listener, CompoundButton button, boolean checked) {
        GrowingIO.getInstance().autoTrack("checked " + describe(button) + " " + checked);
    }

    public static void onItemSelected(Object listener, AdapterView<?> parent, View view, int position, long id) {
        GrowingIO.getInstance().autoTrack("item selected " + describe(parent) + " " + position);
    }

    public static void handleClickResult(Boolean handled) {
    }

    public static void showDialog(Dialog dialog) {
        dialog.show();
        GrowingIO.getInstance().autoTrack("dialog shown");
    }

    public static void showDialogFragment(DialogFragment fragment, FragmentManager manager, String tag) {
        fragment.show(manager, tag);
        GrowingIO.getInstance().autoTrack("dialog fragment shown " + tag);
    }

    private static String describe(View view) {
        return view == null ? "null" : view.getClass().getSimpleName() + "#" + view.getId();
    }
}
