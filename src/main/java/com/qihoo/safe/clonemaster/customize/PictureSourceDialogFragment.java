/*
 * Shows a list dialog with two choices, take a picture or pick a picture, and a cancel button. A
 * choice is passed on to the parent fragment's takePhoto or pickFromGallery, but only when the
 * parent is an EditCustomizeDialogFragment; in every case the dialog then dismisses itself.
 */
package com.qihoo.safe.clonemaster.customize;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;

public class PictureSourceDialogFragment extends DialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order matters: index 0 is the camera and index 1 the gallery, matching the which
        // values handled in onClick.
        String[] items = new String[] { getString(R.string.action_take_picture), getString(R.string.action_pick_picture) };

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        Fragment fragment = getParentFragment();
                        // With any other parent, or none, the tap only closes the dialog.
                        if (fragment instanceof EditCustomizeDialogFragment) {
                            switch (which) {
                                case 0:
                                    ((EditCustomizeDialogFragment) fragment).takePhoto();
                                    break;
                                case 1:
                                    ((EditCustomizeDialogFragment) fragment).pickFromGallery();
                                    break;
                            }
                        }
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        ListView listView = dialog.getListView();
        // The divider must be set on the list after create(), because getListView returns the list
        // only once the dialog has been built.
        listView.setDivider(ContextCompat.getDrawable(getContext(), R.drawable.divider_full));

        return dialog;
    }
}
