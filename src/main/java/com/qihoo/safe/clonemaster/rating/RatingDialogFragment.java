/*
 * Shows a two-step rating dialog: a first panel with a next button, then a panel with a star bar.
 * The next button slides the first panel out to the left while the second slides in from the
 * right. Lifting a finger off the star bar sends the user on by the current rating: five stars to
 * the store listing, anything lower to the feedback screen. Fields are bound from the inflated
 * layout in onCreateDialog, so they are only usable after that call.
 */
package com.qihoo.safe.clonemaster.rating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RatingBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.engineering.FeedbackActivity;

public class RatingDialogFragment extends DialogFragment {

    @BindView(R.id.rating)
    RatingBar mRatingBar;
    @BindView(R.id.step1)
    View mStep1;
    @BindView(R.id.step2)
    View mStep2;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rating, null, false);
        ButterKnife.bind(this, view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);

        // Starts at five stars, the value handleRating treats as the store case.
        mRatingBar.setRating(5);
        mRatingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on the finger-up event, once per gesture. Returning false still lets
                // the bar handle the touch itself and update its stars.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    handleRating(mRatingBar.getRating());
                }
                return false;
            }
        });

        return builder.create();
    }

    @OnClick(R.id.next)
    void showRating() {
        // Read at click time, when the dialog is laid out. The width is the distance each panel
        // travels, so the first ends fully off-screen to the left and the second lands at its
        // resting place.
        int width = mStep1.getMeasuredWidth();

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(mStep1, "translationX", 0, -width),
                ObjectAnimator.ofFloat(mStep2, "translationX", width, 0)
        );
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new DecelerateInterpolator(2.5f));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The second panel becomes visible only when the slide starts, and the first is
                // hidden only at its end, so both are drawn during the 500 ms motion.
                mStep2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStep1.setVisibility(View.INVISIBLE);
            }
        });
        animatorSet.start();
    }

    private void handleRating(float rating) {
        // Only a full 5.0 counts as the top rating; 4.5 or below goes to feedback.
        if (rating >= 5) {
            openStore();
        } else {
            openFeedback(rating);
        }
    }

    private void openFeedback(float rating) {
        Intent intent = new Intent(getContext(), FeedbackActivity.class);
        startActivity(intent);
    }

    private void openStore() {
        final String packageName = getContext().getPackageName();
        try {
            // Tries the store app's own URI scheme first. NEW_TASK opens it in a separate task.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no app handles that scheme, falls back to the store web page in a browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
