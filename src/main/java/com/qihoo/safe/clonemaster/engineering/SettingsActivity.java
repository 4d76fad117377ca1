/*
 * Settings screen with switches for the gesture password, the do-not-disturb mode, and the auto
 * control panel, plus an entry that opens gesture password setup or change. The do-not-disturb and
 * control-panel switches start from ProcessRegistry and the application settings and write back
 * through them. The password switch is tied to the "pref_b_enable_password" preference. Each time
 * the screen resumes, the preference is reread, PasswordStore is cleared if it is off, and the
 * password row is refreshed. Row clicks go through a shared 800 ms guard before choosing which
 * screen to open.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.analytics.AppAnalytics;
import com.qihoo.safe.clonemaster.core.CloneApplication;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.util.PasswordStore;
import com.qihoo.safe.clonemaster.util.PrefUtils;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Shared by every instance because it is static. It starts at class-load time, so a click
     * within 800 ms of the class first loading is also ignored.
     */
    private static long lastClickTime = System.currentTimeMillis(); // 上次点击的时间

    /**
     * Rejects a click that comes 1 to 799 ms after the last accepted one. Only accepted clicks
     * move lastClickTime. For example, clicks at 1000, 1500 and 1900 ms give: 1000 accepted, 1500
     * ignored (500 ms), 1900 accepted (900 ms). A gap of zero or less is accepted.
     */
    private static boolean isDoubleClick() {
        long now = System.currentTimeMillis(); // 当前的时间
        long elapse = now - lastClickTime;
        if (0 < elapse && elapse < 800) { // 双击间隔时间为800毫秒
            return true;
        } else {
            lastClickTime = now;
        }
        return false;
    }

    @BindView(R.id.unlock_set_text)
    AppCompatTextView unlock_set_text;
    @BindView(R.id.swEnablePassword)
    SwitchCompat swEnablePassword;
    @BindView(R.id.swEnableNotDisturbMode)
    SwitchCompat swEnableNotDisturbMode;
    @BindView(R.id.swShowAutoControlPanel)
    SwitchCompat swShowAutoControlPanel;

    boolean passwordEnabled;
    private PasswordStore passwordStore;
    private boolean notDisturbMode;
    private boolean autoControlPanelEnabled;
    @BindView(R.id.llPatternPassword)
    LinearLayout llPatternPassword;

    @BindView(R.id.debug_build_options)
    View debugBuildOptions;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            Logger.warn(TAG, "set display home failed!");
        }
        passwordStore = PasswordStore.getInstance(this);

        // hide debug build options
        debugBuildOptions.setVisibility(View.GONE);

        // The switch shows the current state from ProcessRegistry instead of a value saved on this
        // screen.
        notDisturbMode = ProcessRegistry.INSTANCE.isNotDisturbModeEnabled();
        swEnableNotDisturbMode.setChecked(notDisturbMode);

        autoControlPanelEnabled = CloneApplication.getInstance().getSettings().isAutoControlPanelEnabled();
        swShowAutoControlPanel.setChecked(autoControlPanelEnabled);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // init pattern settings
        passwordEnabled = PrefUtils.getBooleanPref(this, "pref_b_enable_password", false);
        if (!passwordEnabled) {
            // clear password store
            passwordStore.clear();
        }
        refreshPasswordViews(passwordEnabled);

        // analytics
        AppAnalytics.INSTANCE.onScreen(AppAnalytics.Screen.SETTINGS);
    }

    @Override
    @Instrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        VdsAgent.onOptionsItemSelected(this, item);
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                VdsAgent.handleClickResult(new Boolean(true));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                VdsAgent.handleClickResult(new Boolean(result));
                break;
        }

        return result;
    }

    /**
     * Syncs the switch and the pattern row with enabled. The row's label reads "set" when no
     * gesture password is stored (missing or empty) and "change" otherwise.
     */
    private void refreshPasswordViews(boolean enabled) {
        swEnablePassword.setChecked(enabled);
        llPatternPassword.setEnabled(enabled);
        if (enabled) {
            llPatternPassword.setVisibility(View.VISIBLE);
        } else {
            llPatternPassword.setVisibility(View.GONE);
        }

        String savedPw = passwordStore.get("GesturePassword");
        if (savedPw == null || "".equals(savedPw)) {
            unlock_set_text.setText(R.string.password_set_password);
        } else {
            unlock_set_text.setText(R.string.password_change_password);
        }
    }

    @OnCheckedChanged
    public void setEnableNotDisturbMode(CompoundButton view, boolean enable) {
        notDisturbMode = enable;
        // The new mode goes straight to ProcessRegistry, the same source onCreate reads, so the
        // switch and the registry stay in step.
        ProcessRegistry.INSTANCE.enableNotDisturbMode(notDisturbMode);

        AppAnalytics.INSTANCE.onDontDisturbMode(notDisturbMode);
    }

    @OnCheckedChanged
    public void setEnableAutoControlPanel(CompoundButton view, boolean enabled) {
        autoControlPanelEnabled = enabled;
        CloneApplication.getInstance().getSettings().setAutoControlPanelEnabled(autoControlPanelEnabled);
    }

    @OnCheckedChanged
    public void setEnablePassword(CompoundButton view, boolean checked) {
        passwordEnabled = checked;

        // Written before the views refresh. onResume reads this preference and clears the store
        // when it is false.
        PrefUtils.setBooleanPref(getBaseContext(), "pref_b_enable_password", passwordEnabled);

        refreshPasswordViews(passwordEnabled);
        // Turning the switch off also clears every stored password value right away, not only on
        // the next resume.
        if (!passwordEnabled) {
            // clear password store
            PasswordStore.getInstance(getApplicationContext()).clear();
        }

        AppAnalytics.INSTANCE.onGesturePassword(passwordEnabled);
    }

    @OnClick
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (SettingsActivity.isDoubleClick()) {
            Logger.debug(TAG, "double click!");
            return;
        }

        switch (v.getId()) {
            case R.id.llPatternPassword:
                openPatternPassword();
                break;
            case R.id.debug_build_options:
                startActivity(new Intent(this, ListPackagesActivity.class));
                break;
            default:
                Logger.warn(TAG, "OnClick: invalid view id %d", v.getId());
                break;
        }
    }

    /**
     * Uses the same empty-or-missing test as refreshPasswordViews, so the screen opened matches
     * the row's label. With no gesture password stored, the creation flow opens. Otherwise,
     * GestureLoginActivity opens in reset mode.
     */
    public void openPatternPassword() {
        String savedPw = passwordStore.get("GesturePassword");

        if (savedPw == null || "".equals(savedPw)) {
            // open set password activity
            startActivity(CreateGestureActivity.createIntent(this));

        } else {
            // open reset password activity
            startActivity(GestureLoginActivity.createIntent(this, GestureLoginActivity.Action.ACTION_RESET_PASSWORD));
        }
    }
}
