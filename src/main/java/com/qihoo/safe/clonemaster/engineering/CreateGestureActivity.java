/*
 * Runs a two-drawing setup. The first valid drawing is hashed and held in chosenPattern. A second
 * drawing with the same hash is saved through PasswordStore and hands over to
 * SecurityQuestionActivity, and this screen finishes. The reset button and onCreate both go
 * through resetLockPattern, which clears chosenPattern and so decides which step the next drawing
 * belongs to.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.util.PasswordStore;
import com.star.lockpattern.util.LockPatternUtil;
import com.star.lockpattern.widget.LockPatternIndicator;
import com.star.lockpattern.widget.LockPatternView;

import java.util.Arrays;
import java.util.List;

/**
 * Password setup steps 1 and 2: draw a new pattern, draw it again to confirm, then save it as
 * "GesturePassword" and go on to the security question (step 3).
 */
public class CreateGestureActivity extends AppCompatActivity {
    /**
     * A drawing with fewer cells than this is rejected in either step and changes no state.
     */
    private static final int MIN_CELLS = 4;

    public static Intent createIntent(Context context) {
        return new Intent(context, CreateGestureActivity.class);
    }

    @BindView(R.id.lockPatterIndicator)
    LockPatternIndicator lockPatternIndicator;
    @BindView(R.id.lockPatternView)
    LockPatternView lockPatternView;
    @BindView(R.id.resetBtn)
    Button resetBtn;
    @BindView(R.id.messageTv)
    TextView messageTv;

    /** The hash of the first drawing, null while step 1 is open. */
    private byte[] chosenPattern;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_gesture);
        ButterKnife.bind(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternComplete(List<LockPatternView.Cell> pattern) {
                onPatternDrawn(pattern);
            }
        });
        // Called last so that the views bound by ButterKnife exist, and so that the screen opens
        // in step 1 with its title and message set.
        resetLockPattern();
    }

    private void onPatternDrawn(List<LockPatternView.Cell> pattern) {
        // A too-short drawing leaves chosenPattern as it was, so in step 2 a three-cell drawing
        // keeps the first pattern and the user simply draws again.
        if (pattern == null || pattern.size() < MIN_CELLS) {
            showError(R.string.gesture_too_short);
            return;
        }
        // Only this hash is kept and compared; the cell list itself is not stored.
        byte[] hash = LockPatternUtil.patternToHash(pattern);
        if (chosenPattern == null) {
            chosenPattern = hash;
            lockPatternIndicator.setIndicator(pattern);
            setStep(R.string.gesture_step2, R.string.gesture_draw_again);
            // The drawing is cleared after 300 ms so the view is empty for the confirmation, while
            // the indicator keeps showing the first pattern.
            lockPatternView.postClearPatternRunnable(300);
        } else if (Arrays.equals(chosenPattern, hash)) {
            // The hash is stored as Base64 with NO_WRAP, and GestureLoginActivity decodes it with
            // the same flag before checkPattern.
            PasswordStore.getInstance(this).put("GesturePassword", Base64.encodeToString(hash, Base64.NO_WRAP));
            startActivity(SecurityQuestionActivity.createIntent(this, SecurityQuestionActivity.Action.ACTION_SET));
            finish();
        } else {
            // A mismatch keeps chosenPattern, so the user can retry the confirmation; only the
            // reset button goes back to step 1.
            showError(R.string.gesture_not_match);
        }
    }

    private void showError(int message) {
        messageTv.setText(message);
        lockPatternView.setPattern(LockPatternView.DisplayMode.ERROR);
        lockPatternView.postClearPatternRunnable(600);
    }

    private void setStep(int step, int message) {
        // The title reads as the password title, a colon, then the step name, for example
        // "Password: Step 2".
        getSupportActionBar().setTitle(String.format("%s: %s", getString(R.string.title_activity_password), getString(step)));
        messageTv.setText(message);
    }

    /** Back to step 1: the first drawing is dropped. */
    @OnClick(R.id.resetBtn)
    void resetLockPattern() {
        // Clearing this is what puts the next drawing back into step 1 in onPatternDrawn.
        chosenPattern = null;
        lockPatternIndicator.setDefaultIndicator();
        lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
        setStep(R.string.gesture_step1, R.string.gesture_draw_new);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
