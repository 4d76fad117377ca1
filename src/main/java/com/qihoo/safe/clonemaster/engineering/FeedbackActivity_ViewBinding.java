/*
 * Looks up the feedback screen's views in a given root view and stores them in the activity's
 * fields, and unbind clears them again. The constructor must run after the layout is in place,
 * because each lookup is required: a missing id or a view of another type makes it throw instead
 * of leaving the field null. Each instance can be unbound only once.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;

public class FeedbackActivity_ViewBinding<T extends FeedbackActivity> implements Unbinder {
    protected T target;

    @UiThread
    public FeedbackActivity_ViewBinding(T target, View source) {
        this.target = target;
        target.etFeedbackMessage = Utils.findRequiredViewAsType(source, R.id.etFeedbackMessage, "field 'etFeedbackMessage'", EditText.class);
        target.etFeedbackEmail = Utils.findRequiredViewAsType(source, R.id.etFeedbackEmail, "field 'etFeedbackEmail'", EditText.class);
        target.btFeedbackSubmit = Utils.findRequiredViewAsType(source, R.id.btFeedbackSubmit, "field 'btFeedbackSubmit'", Button.class);
        target.llFeedbackTypeApplicationCrash = Utils.findRequiredViewAsType(source, R.id.llFeedbackTypeApplicationCrash, "field 'llFeedbackTypeApplicationCrash'", LinearLayout.class);
        target.llFeedbackTypeUnableLaunch = Utils.findRequiredViewAsType(source, R.id.llFeedbackTypeUnableLaunch, "field 'llFeedbackTypeUnableLaunch'", LinearLayout.class);
        target.llFeedbackTypeCrash = Utils.findRequiredViewAsType(source, R.id.llFeedbackTypeCrash, "field 'llFeedbackTypeCrash'", LinearLayout.class);
        target.llFeedbackTypeOther = Utils.findRequiredViewAsType(source, R.id.llFeedbackTypeOther, "field 'llFeedbackTypeOther'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran, so failing here keeps a second unbind from
        // passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.etFeedbackMessage = null;
        target.etFeedbackEmail = null;
        target.btFeedbackSubmit = null;
        target.llFeedbackTypeApplicationCrash = null;
        target.llFeedbackTypeUnableLaunch = null;
        target.llFeedbackTypeCrash = null;
        target.llFeedbackTypeOther = null;
        // Dropping the reference lets the activity be collected even if this object is kept, and
        // makes any later unbind throw.
        this.target = null;
    }
}
