package com.qihoo.safe.clonemaster.core.activity.clone;

import android.app.Activity;

/** The launcher activity of the test clone. */
public class CloneActivity extends Activity {
}
