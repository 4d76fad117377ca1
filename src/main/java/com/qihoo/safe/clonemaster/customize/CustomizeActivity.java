/*
 * Hosts the customization screen. onCreate inflates the layout, binds the toolbar through
 * ButterKnife and installs it as the action bar with an up arrow. onResume reports the screen to
 * AppAnalytics each time it becomes visible. onOptionsItemSelected turns the up arrow into a back
 * press and reports each menu click to VdsAgent.
 */
package com.qihoo.safe.clonemaster.customize;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.analytics.AppAnalytics;

public class CustomizeActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override protected void onResume() {
        super.onResume();
        AppAnalytics.INSTANCE.onScreen(AppAnalytics.Screen.CUSTOMIZE);
    }

    @Override
    @Instrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        VdsAgent.onOptionsItemSelected(this, item);
        boolean handled;
        // The home id is the up arrow enabled in onCreate. Returning true for it keeps the
        // superclass from also acting on the click.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
            VdsAgent.handleClickResult(new Boolean(true));
        } else {
            handled = super.onOptionsItemSelected(item);
            VdsAgent.handleClickResult(new Boolean(handled));
        }
        return handled;
    }
}
