/*
 * Wires RatingDialogFragment's fields and its next-button click to views looked up in a given
 * layout, and undoes that wiring in unbind. The constructor must run on the UI thread against the
 * inflated dialog layout, and unbind may be called only once.
 */
package com.qihoo.safe.clonemaster.rating;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RatingBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;

public class RatingDialogFragment_ViewBinding<T extends RatingDialogFragment> implements Unbinder {
    protected T target;

    private View nextButton;

    @UiThread
    public RatingDialogFragment_ViewBinding(final T target, View source) {
        this.target = target;

        // Each lookup is required: a missing id fails here with the quoted field name rather than
        // later with a null.
        target.mRatingBar = Utils.findRequiredViewAsType(source, R.id.rating, "field 'mRatingBar'", RatingBar.class);
        target.mStep1 = Utils.findRequiredView(source, R.id.step1, "field 'mStep1'");
        target.mStep2 = Utils.findRequiredView(source, R.id.step2, "field 'mStep2'");

        View view;
        view = Utils.findRequiredView(source, R.id.next, "method 'showRating'");
        this.nextButton = view;
        // The debouncing listener drops clicks that arrive in quick succession, so one tap starts
        // one slide animation.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showRating();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind is an error, not a no-op.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.mRatingBar = null;
        target.mStep1 = null;
        target.mStep2 = null;
        nextButton.setOnClickListener(null);
        nextButton = null;
        this.target = null;
    }
}
