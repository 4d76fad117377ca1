/*
 * Attaches AppInstallerActivity's views. The constructor looks up each required view in the root
 * and assigns the matching activity field. FAB and done clicks go through debouncing listeners to
 * chooseApkFile and onDoneClick. unbind clears those fields and listeners and can run only once.
 */
package com.qihoo.safe.clonemaster.installer;

import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.common.ui.HintSearchBox;

public class AppInstallerActivity_ViewBinding<T extends AppInstallerActivity> implements Unbinder {
    protected T target;

    /**
     * Held so unbind can detach the listener after the activity's mFab field is nulled.
     */
    private View fabView;

    private View doneView;

    @UiThread
    public AppInstallerActivity_ViewBinding(T t, View view) {
        this.target = t;
        t.mTabs = Utils.findRequiredViewAsType(view, R.id.tabs, "field 'mTabs'", TabLayout.class);
        t.mPager = Utils.findRequiredViewAsType(view, R.id.pager, "field 'mPager'", ViewPager.class);
        View fab = Utils.findRequiredView(view, R.id.fab, "field 'mFab' and method 'chooseApkFile'");
        t.mFab = Utils.castView(fab, R.id.fab, "field 'mFab'", FloatingActionButton.class);
        this.fabView = fab;
        // Clicks that arrive before the previous one has been handled are dropped, so a double tap
        // opens the chooser once.
        this.fabView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                t.chooseApkFile();
            }
        });
        t.mSearchBox = Utils.findRequiredViewAsType(view, R.id.searchbox, "field 'mSearchBox'", HintSearchBox.class);
        t.mDoneRl = Utils.findRequiredViewAsType(view, R.id.done_rl, "field 'mDoneRl'", RelativeLayout.class);
        View done = Utils.findRequiredView(view, R.id.done, "field 'mDone' and method 'onDoneClick'");
        t.mDone = Utils.castView(done, R.id.done, "field 'mDone'", Button.class);
        this.doneView = done;
        this.doneView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                t.onDoneClick();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second call throws, since target is nulled at the end.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.mTabs = null;
        target.mPager = null;
        target.mFab = null;
        target.mSearchBox = null;
        target.mDoneRl = null;
        target.mDone = null;
        // Listeners are removed so the views stop holding the activity through the anonymous
        // classes that capture it.
        fabView.setOnClickListener(null);
        fabView = null;
        doneView.setOnClickListener(null);
        doneView = null;
        this.target = null;
    }
}
