package com.qihoo.safe.clonemaster.core.activity.clone;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** The launcher activity of the test clone; it keeps the request and result codes of each result it gets. */
public class CloneActivity extends Activity {
    public final List<Integer> results = new ArrayList<Integer>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        results.add(requestCode);
        results.add(resultCode);
    }
}
