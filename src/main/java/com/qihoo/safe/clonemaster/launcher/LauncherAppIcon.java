/*
 * Shows a launcher tile for one app, with its icon and label, and switches the tile into an
 * install mode. Install mode desaturates the icon, shows a progress overlay, replaces the label
 * with an installing message plus jumping dots, and disables the tile. While installing, the view
 * is registered on the default EventBus and animates InstallProgress events for its packageName
 * onto the overlay. setPackage must be called before install mode starts, and leaving install mode
 * or detaching from the window unregisters it again.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.install.InstallProgress;

import net.frakbot.jumpingbeans.JumpingBeans;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LauncherAppIcon extends FrameLayout {
    private static final String TAG = LauncherAppIcon.class.getSimpleName();
    private static final ColorFilter GRAYSCALE_FILTER;

    static {
        // Saturation 0.3 keeps 30% of the colour, so the icon is dimmed rather than fully grey.
        ColorMatrix filter = new ColorMatrix();
        filter.setSaturation(0.3f);
        GRAYSCALE_FILTER = new ColorMatrixColorFilter(filter);
    }

    @BindView(R.id.icon)
    ImageView mIcon;
    @BindView(R.id.label)
    TextView mLabel;
    @BindView(R.id.progress)
    ImageView mInstalling;

    InstallProgressDrawable progressDrawable;
    /**
     * Holds the real label so setInstalling(false) can restore it after the installing message has
     * replaced it.
     */
    private CharSequence label;
    /**
     * Holds the running dot animation so it can be stopped. It stays absent until install mode
     * first starts.
     */
    private Optional<JumpingBeans> subscription = Optional.absent();
    private ValueAnimator progressAnimator;
    /**
     * The last animation target, clamped to 0..0.99. The next animation starts from this value.
     */
    float progress;
    String packageName;

    public LauncherAppIcon(@NonNull Context context) {
        super(context);
    }

    public LauncherAppIcon(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LauncherAppIcon(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        progressDrawable = new InstallProgressDrawable(
                getResources().getDimensionPixelSize(R.dimen.common_round_corner_radius),
                0xd0000000
        );
        // The overlay drawable is created once per inflated view and reused for every install.
        mInstalling.setImageDrawable(progressDrawable);
        progress = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving install mode here stops the dots and unregisters from EventBus, so the bus does
        // not keep delivering events to a detached view.
        setInstalling(false);
        super.onDetachedFromWindow();
    }

    public void setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public void setLabel(CharSequence label) {
        this.label = label;
        mLabel.setText(label);
    }

    public void setIconFrameResource(@DrawableRes int frame) {
        mIcon.setBackgroundResource(frame);
    }

    public void setInstalling(boolean installing) {
        progressDrawable.setInstalling(installing);
        // Restores the text saved by setLabel, which is null if setLabel was never called.
        mLabel.setText(installing ? getResources().getString(R.string.message_installing) : label);

        // Stopping the old dots before starting new ones keeps only one dot animation on the label
        // when setInstalling(true) is called twice.
        if (subscription.isPresent()) {
            subscription.get().stopJumping();
        }

        if (installing) {
            subscription = Optional.of(
                    JumpingBeans.with(mLabel).appendJumpingDots().build()
            );
        }

        mIcon.setColorFilter(installing ? GRAYSCALE_FILTER : null);
        // The isRegistered checks keep registration to a single time, since EventBus throws when
        // an already registered subscriber registers again.
        if (installing && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        } else if (!installing && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        setEnabled(!installing);
    }

    /**
     * Takes a percentage: 45 becomes 0.45. Reaching 100 or more also ends install mode, once the
     * engine has finished the clone (the copy's 100 is followed by post-install's 0..100).
     */
    public void setInstallProgress(int progress) {
        setInstallProgress(progress / 100f);
        // 100 maps to 1.0, which the float overload clamps to 0.99, so the overlay never shows
        // full. Install mode ends only here or through setInstalling(false).
        if (progress >= 100 && !PackageManagerHelper.getInstance().isInstalling(packageName)) setInstalling(false);
    }

    public void setInstallProgress(float progress) {
        // For example, 1.2 becomes 0.99 and -0.1 becomes 0.
        progress = Math.min(Math.max(progress, 0), 0.99f);
        if (progressAnimator != null) progressAnimator.cancel();
        // ObjectAnimator drives the drawable's "progress" property through a setter with that
        // name. It starts from the previous target, so a cancelled animation restarts from where
        // it was heading rather than from where it stopped.
        progressAnimator = ObjectAnimator.ofFloat(
                progressDrawable,
                "progress",
                this.progress,
                progress
        );
        progressAnimator.setDuration(500);
        progressAnimator.start();
        this.progress = progress;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstallProgress(InstallProgress event) {
        // Throws NullPointerException when setPackage was not called before install mode
        // registered this view on the bus.
        Preconditions.checkNotNull(packageName);
        if (packageName.equals(event.packageName)) {
            setInstallProgress(event.progress);
        }
    }

    /**
     * Drops the bus registration and zeroes the animation start point only. The dots, filter,
     * label and enabled state are left unchanged.
     */
    void reset() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        progress = 0;
    }
}
