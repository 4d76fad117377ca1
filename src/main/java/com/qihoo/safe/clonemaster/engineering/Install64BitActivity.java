/*
 * Shows a screen offering the 64-bit companion package, whose install button opens a download page
 * and is disabled once that package is found on the device. Each onResume checks for the package
 * and resets the button's state and label, so coming back after installing updates the screen.
 * Clicks must pass a time-based double-click filter before openDownloadPage runs. That method
 * tries a URL from AnalyticsDataStore, then a market link, and falls back to the web store page
 * when no activity handles the intent.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.analytics.AnalyticsDataStore;
import com.qihoo.safe.clonemaster.analytics.AppAnalytics;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;

public class Install64BitActivity extends AppCompatActivity {

    private static final String TAG = Install64BitActivity.class.getSimpleName();
    /**
     * Starts at class-load time, so a click within 800 ms of the class first loading counts as a
     * double click and is ignored.
     */
    private static long lastClickTime = System.currentTimeMillis();
    @BindView(R.id.install)
    Button mBtnInstall;

    /**
     * judge double click
     *
     * @return true means double click
     */
    private static boolean isDoubleClick() {
        long time = System.currentTimeMillis();
        long interval = time - lastClickTime;
        boolean ret = false;
        // Example: with the last accepted click at t=1000, a click at 1500 (interval 500) is
        // rejected and leaves lastClickTime at 1000, while a click at 1900 (interval 900) is
        // accepted and moves it to 1900. An interval of 0 or less is accepted.
        if (0 < interval && interval < 800) {
            ret = true;
        } else {
            lastClickTime = time;
        }
        return ret;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_64bit);
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        else Logger.warn(TAG, "set display home failed!");
    }

    @Override
    @Instrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        VdsAgent.onOptionsItemSelected(this, item);
        boolean ret;
        // Only the toolbar's up arrow is handled here, and it acts like the back key; every path
        // reports its result to the VdsAgent hook before returning.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                ret = true;
                VdsAgent.handleClickResult(new Boolean(true));
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                VdsAgent.handleClickResult(new Boolean(ret));
        }
        return ret;
    }

    @OnClick(R.id.install)
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // This check comes on top of the debouncing listener that delivers the click, so both must
        // let a click through.
        if (isDoubleClick()) {
            Logger.debug(TAG, "double click!");
        } else {
            switch (view.getId()) {
                case R.id.install:
                    openDownloadPage();
                    break;

                default:
                    Logger.warn(TAG, "OnClick: invalid view id %d", view.getId());
                    break;
            }
        }
    }

    private void openDownloadPage() {
        String downloadUrl = AnalyticsDataStore.INSTANCE.getDownloadUrl();
        // The catch covers both branches, so a supplied URL that no activity can open also ends on
        // the web store page.
        try {
            if (downloadUrl != null && !downloadUrl.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.qihoo.safe.clonemaster64"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (android.content.ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.qihoo.safe.clonemaster64"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        boolean installed = isClonemaster64Installed();
        mBtnInstall.setEnabled(!installed);
        mBtnInstall.setText(installed ? getText(R.string.installed_64bit) : getText(R.string.install_64bit));
        AppAnalytics.INSTANCE.onScreen(AppAnalytics.Screen.BITS64);
    }

    private boolean isClonemaster64Installed() {
        // getPackageInfo throws NameNotFoundException when the package is absent, so getting past
        // the call means it is installed.
        boolean installed = true;
        try {
            getPackageManager().getPackageInfo("com.qihoo.safe.clonemaster64", 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

}
