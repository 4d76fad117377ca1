/*
 * Reads the action extra, then checks each finished drawing against the Base64 hash saved under
 * "GesturePassword". A match finishes with RESULT_OK, and in reset mode it first opens
 * CreateGestureActivity. A miss shows an error and clears the drawing, leaving the screen open for
 * another try. The forgot button opens the security question on top of this screen.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.util.PasswordStore;
import com.qihoo.safe.clonemaster.util.PrefUtils;
import com.star.lockpattern.util.LockPatternUtil;
import com.star.lockpattern.widget.LockPatternView;

import java.util.List;

/**
 * Asks for the saved gesture password. ACTION_LOGIN guards the app's start: the right pattern
 * lets the caller go on (RESULT_OK); back cancels. ACTION_RESET_PASSWORD comes from
 * Settings: the right pattern opens the setup of a new one. A forgotten pattern is answered
 * through the security question.
 */
public class GestureLoginActivity extends AppCompatActivity {

    public enum Action {
        ACTION_LOGIN,
        ACTION_RESET_PASSWORD
    }

    public static Intent createIntent(Context context, Action action) {
        Intent intent = new Intent(context, GestureLoginActivity.class);
        intent.putExtra("action", action);
        return intent;
    }

    /** Whether the app's start must go through ACTION_LOGIN: the password is on and one is saved. */
    public static boolean isPasswordRequired(Context context) {
        // Both must hold: with the preference on but no saved pattern, the start is not guarded.
        return PrefUtils.getBooleanPref(context, "pref_b_enable_password", false)
                && PasswordStore.getInstance(context).get("GesturePassword") != null;
    }

    @BindView(R.id.lockPatternView)
    LockPatternView lockPatternView;
    @BindView(R.id.messageTv)
    TextView messageTv;
    @BindView(R.id.forgetGestureBtn)
    Button forgetGestureBtn;

    private Action action;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_login);
        ButterKnife.bind(this);
        action = (Action) getIntent().getSerializableExtra("action");
        // An intent without the extra, for example one not built through createIntent, is treated
        // as a login.
        if (action == null) {
            action = Action.ACTION_LOGIN;
        }
        messageTv.setText(R.string.gesture_draw_to_unlock);
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternComplete(List<LockPatternView.Cell> pattern) {
                onPatternDrawn(pattern);
            }
        });
    }

    private void onPatternDrawn(List<LockPatternView.Cell> pattern) {
        String saved = PasswordStore.getInstance(this).get("GesturePassword");
        // With no saved password every drawing fails and shows the wrong-pattern message; unlike
        // setup, there is no minimum-length check here.
        if (pattern != null && saved != null
                && LockPatternUtil.checkPattern(pattern, Base64.decode(saved, Base64.NO_WRAP))) {
            // In reset mode setup is started, and this screen then still finishes with RESULT_OK
            // below.
            if (action == Action.ACTION_RESET_PASSWORD) {
                startActivity(CreateGestureActivity.createIntent(this));
            }
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            // There is no attempt limit: each wrong drawing only shows the error and is cleared
            // after 600 ms.
            messageTv.setText(R.string.gesture_wrong);
            lockPatternView.setPattern(LockPatternView.DisplayMode.ERROR);
            lockPatternView.postClearPatternRunnable(600);
        }
    }

    @OnClick(R.id.forgetGestureBtn)
    void forgetGesturePassword() {
        // This screen is not finished, so it stays beneath the question screen.
        startActivity(SecurityQuestionActivity.createIntent(this, SecurityQuestionActivity.Action.ACTION_ANSWER));
    }
}
