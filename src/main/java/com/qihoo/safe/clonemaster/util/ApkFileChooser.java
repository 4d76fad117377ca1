package com.qihoo.safe.clonemaster.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the system picker for a file of the given type; the picked file comes back to the
 * activity's onActivityResult under REQUEST_CODE.
 */
public class ApkFileChooser {
    public static final int REQUEST_CODE = 0x41b;
    private final Activity activity;

    public ApkFileChooser(Activity activity) {
        this.activity = activity;
    }

    public void choose(String mimeType, String title) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_CODE);
    }
}
