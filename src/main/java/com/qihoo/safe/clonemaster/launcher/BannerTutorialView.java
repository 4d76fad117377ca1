/*
 * Displays a tutorial card with a background image, a title and a message, and opens a given
 * activity when tapped. ButterKnife fills the three view fields once the layout has inflated, so
 * setTutorial can only be used after onFinishInflate.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.AttrRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;

public class BannerTutorialView extends FrameLayout {
    /**
     * These fields stay null until ButterKnife.bind runs in onFinishInflate.
     */
    @BindView(R.id.background)
    ImageView mBackground;
    @BindView(R.id.tutorial_title)
    TextView mTitle;
    @BindView(R.id.tutorial_message)
    TextView mMessage;

    public BannerTutorialView(@NonNull Context context) {
        super(context);
    }

    public BannerTutorialView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerTutorialView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding has to wait until inflation has finished, because the child views it looks up by
        // id only exist from then on.
        ButterKnife.bind(this);
    }

    /**
     * All three ints are resource ids, not literal values. Each call replaces the previous click
     * listener, so only the latest targetActivity is launched.
     */
    public void setTutorial(@DrawableRes int bg, @StringRes int title, @StringRes int message, final Class<?> targetActivity) {
        mBackground.setImageResource(bg);
        setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // Reports the click to the GrowingIO analytics agent before the activity is
                // started.
                VdsAgent.onClick(this, v);
                // The Intent is built from this view's own context, which also starts the
                // activity.
                Intent intent = new Intent(getContext(), targetActivity);
                getContext().startActivity(intent);
            }
        });
        mTitle.setText(title);
        mMessage.setText(message);
    }
}
