package com.qihoo.safe.clonemaster;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.qihoo.safe.clonemaster.analytics.AppAnalytics;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;

/**
 * Shown while a clone starts: it hands the clone's launch intent to the engine, which starts the
 * clone's process and activity, and closes when the engine has answered.
 */
public class LoadingActivity extends AppCompatActivity {
    private static final String TAG = LoadingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        Intent intent = getIntent();
        final Intent target = intent.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT");
        final int userId = intent.getIntExtra("com.qihoo.safe.clonemaster.core.EXTRA_USER_ID", 0);
        final String packageName = intent.getStringExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE");
        CharSequence label = intent.getCharSequenceExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE_LABEL");
        ((TextView) findViewById(R.id.message)).setText(getString(R.string.message_loading_app, label != null ? label : packageName));
        if (target == null || savedInstanceState != null) {
            finish();
            return;
        }
        AppAnalytics.INSTANCE.onAppLaunched(packageName, AppAnalytics.LaunchSource.fromString(intent.getStringExtra("com.qihoo.safe.clonemaster.core.LAUNCHED_FROM")));
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return ProcessRegistry.INSTANCE.startActivity(target, null, null, null, userId);
            }

            @Override
            protected void onPostExecute(Integer result) {
                Logger.debug(TAG, "start %s: %d", target, result);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalytics.INSTANCE.onScreen(AppAnalytics.Screen.LOADING);
    }
}
