package com.qihoo.safe.clonemaster.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.analytics.AppAnalytics;
import com.qihoo.safe.clonemaster.ads.AdManager;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;
import com.qihoo.safe.clonemaster.install.PendingInstall;
import com.qihoo.safe.clonemaster.util.AppComparator;
import com.qihoo.safe.clonemaster.util.ToastUtils;
import com.qihoo.safe.clonemaster.core.broadcast.ChangeTracker;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.customize.CustomizeManager;
import com.qihoo.safe.clonemaster.customize.EditCustomizeDialogFragment;
import com.qihoo.safe.common.icon.IconFonts;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 应用程序的网格布局控件的适配器类
 */
public class LauncherGridAdapter extends AppListAdapter<AppListAdapter.ViewHolder> {
    private static final String TAG = LauncherGridAdapter.class.getSimpleName();

    public interface AddAppListener extends AppListListener {
        void onAddApp();
    }

    /**
     * Called on every touch-down on an app icon, in or out of edit mode. The boolean it returns is
     * ignored here.
     */
    interface DragStartListener {
        boolean onDragStart(BaseGridViewHolder viewHolder);
    }

    private Context context;
    private final ChangeTracker shortcutHelper;
    private final CustomizeManager appProvider;
    private final DragStartListener dragStarter;

    private boolean editMode = false;
    private boolean adVisible = true;

    public LauncherGridAdapter(Context context, CustomizeManager provider, DragStartListener dragStarter) {
        this.context = context;
        this.shortcutHelper = ChangeTracker.getInstance(context);
        this.appProvider = provider;
        this.dragStarter = dragStarter;
        EventBus.getDefault().register(this);//注册事件总线，监听开始安装应用的事件

        // Hides the ad row until the banner loads, because adVisible starts as true.
        initAds();
    }

    private boolean isEditMode() {
        return editMode;
    }

    void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // A full refresh is needed because edit mode removes the add button and ad rows and
        // changes every icon's long-click and animation.
        notifyDataSetChanged();
    }

    //是否需要显示添加应用的按键
    private boolean showAddButton() {
        return !isEditMode();
    }

    //显示广告
    private boolean showAdItem() {
        return !isEditMode() && isAdVisible();
    }

    @Override
    public void setApps(Context context, List<AppInfo> apps) {
        // An empty list replacing a non-empty adapter goes through clearApps instead of the
        // superclass setter.
        if (getItemCount() > 0 && apps.size() == 0) {
            clearApps();
        } else {
            super.setApps(context, apps);
        }
    }

    @Override
    public int getItemCount() {
        // The extra rows come after the apps, so an app's index in getApps() equals its adapter
        // position.
        int count = super.getItemCount();
        //控制广告以及添加应用图标显示的位置
        if (showAddButton()) count++;
        if (showAdItem()) count++;
        return count;
    }

    private int getAddButtonPosition() {
        // The add button comes just before the ad when the ad is shown, otherwise it is the last
        // row. It returns -1 when hidden, which no position matches.
        return showAddButton() ? getItemCount() - (showAdItem() ? 2 : 1) : -1;
    }

    private int getAdPosition() {
        return showAdItem() ? getItemCount() - 1 : -1;
    }

    @Override
    public int getItemViewType(int position) {
        // View types: 2 is the add button, 1 is the ad, 0 is an app.
        return position == getAddButtonPosition() ? 2 : (position == getAdPosition() ? 1 : 0);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        // The add button and app rows share the icon layout and differ only in how they are bound.
        return viewType == 1 ? R.layout.layout_launcher_grid_ad : R.layout.launcher_app_icon;
    }

    protected BaseGridViewHolder createGridViewHolder(View itemView, int viewType) {
        // Any type other than 1 gets an icon holder, so the add button also has a rotation
        // animator.
        return viewType == 1 ? new LauncherGridAdViewHolder(itemView) : new LauncherGridIconViewHolder(itemView);
    }

    @Override
    protected AppListAdapter.ViewHolder onCreateItemViewHolder(View itemView, int viewType) {
        return createGridViewHolder(itemView, viewType);
    }

    @Override
    public void onBindItemViewHolder(AppListAdapter.ViewHolder holder, int position) {
        bindGridViewHolder((BaseGridViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onGridViewRecycled((BaseGridViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGridViewHolder((BaseGridViewHolder) holder, position);
    }

    /**
     * Icons are reset on recycle so a reused view carries no install progress or state from its
     * previous app.
     */
    public void onGridViewRecycled(BaseGridViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.itemView instanceof LauncherAppIcon) {
            ((LauncherAppIcon) holder.itemView).reset();
        }
    }

    public void bindGridViewHolder(final BaseGridViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            attachAdView(((LauncherGridAdViewHolder) holder).adFrame);
        } else {
            final LauncherAppIcon item = (LauncherAppIcon) holder.itemView;
            if (getItemViewType(position) == 2) {
                holder.itemView.setLongClickable(false);
                // The icon is cleared explicitly because this view may be recycled from an app
                // row.
                item.setIconFrameResource(R.drawable.add_icon);
                item.setIcon(null);
                item.setLabel(context.getString(R.string.action_add_app));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAddAppClicked();
                    }
                });
            } else {
                final AppInfo info = getAppItem(position);
                super.onBindItemViewHolder(holder, position);
                item.setIconFrameResource(R.drawable.app_icon_frame);
                item.setLabel(appProvider.getText(info.packageInfo.packageName, info.label).toString());
                item.setIcon(appProvider.getDrawable(info.packageInfo.packageName, info.icon));
                item.setPackage(info.packageInfo.packageName);

                holder.itemView.setLongClickable(!isEditMode());//如果是在编辑模式下，则关闭长按功能，否则打开长按功能
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (!isEditMode()) {
                            // The check is repeated here because the listener set at bind time
                            // outlives mode changes that happen before a rebind.
                            createPopupMenu(holder.itemView, info).show();//长按后弹出菜单，当点击菜单后，根据不同的按键实现相应的功能
                            return true;
                        }
                        return false;
                    }
                });
                holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Only touch-down is reported, and returning false leaves click and
                        // long-click handling to the view.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            dragStarter.onDragStart(holder);
                        }
                        return false;
                    }
                });
                LauncherGridIconViewHolder hd = (LauncherGridIconViewHolder) holder;
                if (isEditMode()) {
                    // The started check keeps an icon that is already wobbling from restarting
                    // each time it is rebound.
                    if (!hd.rotationAnimator.isStarted()) {
                        hd.rotationAnimator.start();//在编辑模式下，会让应用图标左右旋转
                    }
                } else {
                    if (hd.rotationAnimator.isStarted()) {
                        // Cancelling also fires onAnimationEnd, which puts the icon back to zero
                        // rotation.
                        hd.rotationAnimator.cancel();
                    }
                }
                updateInstallState(holder, info);
            }
        }
    }

    //调用添加应用的界面
    private void onAddAppClicked() {
        AppListAdapter.AppListListener listener = getListener();
        if (listener instanceof AddAppListener) {
            ((AddAppListener) listener).onAddApp();
        }
    }

    private void updateInstallState(BaseGridViewHolder holder, AppInfo info) {
        LauncherAppIcon item = (LauncherAppIcon) holder.itemView;
        boolean installing = PackageManagerHelper.getInstance().isInstalling(info.packageInfo.packageName);
        if (installing) {
            item.setInstalling(true);
            int percent = PackageManagerHelper.getInstance().getInstallProgress(info.packageInfo.packageName);
            item.setInstallProgress(percent);
        } else {
            item.setInstalling(false);
        }
    }

    //监听开始安装应用的事件，更新显示的应用图标
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBeginInstall(PendingInstall install) {
        // Install events arrive on the main thread. An app already listed is only refreshed. A new
        // one is inserted at its sorted index, which is also its adapter position.
        List<AppInfo> list = getApps();
        int index;
        if (list.contains(install.app)) {
            index = list.indexOf(install.app);
            notifyItemChanged(index);
        } else {
            list.add(install.app);
            Collections.sort(list, AppComparator.comparator);
            index = list.indexOf(install.app);
            notifyItemInserted(index);
        }
    }

    //根据起始位置以及终点位置，在同一个列表中移动应用
    void moveItem(int from, int to) {
        // Rotating the range moves one element and shifts the rest by one. For example, from 1 to
        // 3 turns [A,B,C,D] into [A,C,D,B], and from 3 to 1 turns it into [A,D,B,C].
        if (from != to) {
            List<AppInfo> list = getApps();
            if (from <= to) {
                Collections.rotate(list.subList(from, to + 1), -1);
            } else {
                Collections.rotate(list.subList(to, from + 1), 1);
            }
            notifyItemMoved(from, to);
        }
    }

    //该位置的应用存在且不在安装中
    boolean isUninstalled(int position) {
        AppInfo info = getAppItem(position);
        return info != null && !PackageManagerHelper.getInstance().isInstalling(info.packageInfo.packageName);
    }

    @SuppressLint("PrivateApi")
    private PopupMenu createPopupMenu(View view, final AppInfo info) {
        final Context context = view.getContext();
        int color = ContextCompat.getColor(context, R.color.iconFontColorPrimary);
        final PopupMenu popup = new PopupMenu(context, view);
        popup.inflate(R.menu.app_grid_context_menu);
        popup.getMenu()
                .findItem(R.id.action_customize)
                .setIcon(IconFonts.createIcon(context, R.string.ic_edit, color));
        popup.getMenu()
                .findItem(R.id.action_uninstall_app)
                .setIcon(IconFonts.createIcon(context, R.string.ic_delete, color));
        popup.getMenu()
                .findItem(R.id.action_create_shortcut)
                .setIcon(IconFonts.createIcon(context, R.string.ic_create_shortcut, color));

        //在手机分身版本下，是否显示创建快捷方式的选项
        if (!context.getPackageName().equals("com.qihoo.safe.clonemaster64") && info.bits64Only) {
            popup.getMenu().findItem(R.id.action_create_shortcut).setVisible(false);
        }
        try {
            // Reflection forces PopupMenu to draw the item icons set above. Any failure is only
            // logged, and the menu still works.
            Field mPopup = popup.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            Object menuPopupHelper = mPopup.get(popup);
            Class<?> classPopupHelper = Class.forName("com.android.internal.view.menu.MenuPopupHelper");
            Method setForceIcons = classPopupHelper.getDeclaredMethod(
                    "setForceShowIcon", boolean.class);
            setForceIcons.setAccessible(true);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            Logger.error(TAG, "exception", e);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_customize:
                        // This requires the anchor view's context to be an AppCompatActivity.
                        EditCustomizeDialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), info);
                        return true;
                    case R.id.action_create_shortcut:
                        createShortcut(context, info);
                        return true;
                    case R.id.action_uninstall_app:
                        uninstallApp(context, info);
                        return true;
                }
                // Every click is reported as handled, including ids not listed.
                return true;
            }
        });
        return popup;
    }

    //创建快捷图标
    private void createShortcut(Context context, AppInfo info) {
        // A null default means no custom icon gives no bitmap. A non-null drawable must be a
        // BitmapDrawable or the cast fails.
        Drawable d = appProvider.getDrawable(info.packageInfo.packageName, (Drawable) null);
        Bitmap icon = d != null ? ((BitmapDrawable) d).getBitmap() : null;
        CharSequence name = appProvider.getText(info.packageInfo.packageName, info.label);
        String authority = ChangeTracker.getAuthority();
        if (authority != null) {
            // With an authority, existing shortcuts are checked off the main thread. Without one,
            // the shortcut is created directly and reported as created unchecked.
            new CreateShortcutTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authority,
                    info.packageInfo, name.toString(), icon);
        } else {
            shortcutHelper.createShortcut(info.packageInfo, name.toString(), icon);
            ToastUtils.showToast(context, context.getString(R.string.message_shortcut_created));
        }
    }

    //创建快捷方式的任务
    private class CreateShortcutTask extends AsyncTask<Object, Integer, Boolean> {
        private Context context;

        private CreateShortcutTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            return createShortcutInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        /**
         * Params must be, in order: authority String, PackageInfo, title String, and a Bitmap or
         * null. Anything else returns false.
         */
        protected Boolean createShortcutInBackground(Object... params) {
            if (params == null || params.length <= 3
                    || !(params[0] instanceof String)
                    || !(params[1] instanceof PackageInfo)
                    || !(params[2] instanceof String)
                    || !((params[3] instanceof Bitmap) || params[3] == null)) {
                Logger.error(TAG, "[CreateShortcutAsyncTask] invalid param!!!");
                return Boolean.FALSE;
            }

            String authority = (String) params[0];
            PackageInfo app = (PackageInfo) params[1];
            Logger.debug(TAG, "[CreateShortcutAsyncTask] authority=" + authority
                    + " package=" + app);
            if (!ChangeTracker.hasShortcut(context, authority, app.packageName)) {
                String title = (String) params[2];
                Bitmap icon = (Bitmap) params[3];
                shortcutHelper.createShortcut(app, title, icon);
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        /**
         * False covers both an existing shortcut and invalid params, so both show the exists
         * message.
         */
        protected void showResult(Boolean result) {
            if (result != null && result) {
                ToastUtils.showToast(context, context.getString(R.string.message_shortcut_created));
            } else {
                ToastUtils.showToast(context, context.getString(R.string.message_shortcut_exists));
            }
        }
    }

    //点击卸载按钮，实现应用卸载的功能
    private void uninstallApp(Context context, AppInfo info) {
        CharSequence name = appProvider.getText(info.packageInfo.packageName, info.label);
        // The shortcut is removed before the package so its label can still be resolved through
        // appProvider.
        ChangeTracker.getInstance(context).removeShortcut(info.packageInfo, name.toString());
        PackageManagerHelper.getInstance().uninstallPackage(info.packageInfo.packageName, 0);
        AppAnalytics.INSTANCE.onAppUninstalled(info.packageInfo.packageName);
        ToastUtils.showToast(context, context.getString(R.string.message_uninstall_apk_finished));
    }

    public int getSpanSize(int position, int spanCount) {
        //广告项占满整行，其余项占一个单元格
        return getItemViewType(position) == 1 ? spanCount : 1;
    }

    abstract class BaseGridViewHolder extends AppListAdapter.ViewHolder {
        BaseGridViewHolder(View itemView) {
            super(itemView);
        }
    }

    class LauncherGridAdViewHolder extends BaseGridViewHolder {
        @BindView(R.id.ad_frame)
        FrameLayout adFrame;

        public LauncherGridAdViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class LauncherGridIconViewHolder extends BaseGridViewHolder {
        @BindView(R.id.iconFrame)
        View iconFrame;
        /**
         * The target is read when this initializer runs, which is after the superclass constructor
         * and before the body below.
         */
        ValueAnimator rotationAnimator = ObjectAnimator.ofFloat(iconFrame, "rotation", -5, 5);

        LauncherGridIconViewHolder(View itemView) {
            super(itemView);
            // It swings between -5 and 5 degrees, 100 ms each way, forever. A random 0–49 ms start
            // delay keeps icons from wobbling in step.
            rotationAnimator.setDuration(100);
            rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotationAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            rotationAnimator.setStartDelay(new Random().nextInt(50));
            rotationAnimator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    if (iconFrame != null) {
                        iconFrame.setRotation(0);
                    }
                }
            });
        }
    }

    private void attachAdView(FrameLayout parent) {
        // A single banner view is shared, so it is detached from any earlier ad row first. A View
        // with a parent cannot be added again.
        View adView = AdManager.INSTANCE.getBannerAdView();
        if (adView != null) {
            if (adView.getParent() != null && adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            parent.addView(adView);
        }
    }

    private void initAds() {
        setAdVisible(false);
        AdManager.INSTANCE.loadBannerAdView(new AdManager.AdLoadListener() {
            @Override
            public void onAdLoaded() {
                setAdVisible(true);
            }

            @Override
            public void onAdFailed(int errorCode) {
                Logger.debug(TAG, "loadBannerAdView onError %d", errorCode);
                setAdVisible(false);
            }
        });
    }

    public boolean isAdVisible() {
        return adVisible;
    }

    public void setAdVisible(boolean visible) {
        // Order matters here. When showing, the flag is set first so getAdPosition gives the new
        // last row. When hiding, the position is read first because it becomes -1 once cleared.
        if (this.adVisible != visible) {
            // In edit mode the ad row is not shown either way (position -1), so no row changes;
            // leaving edit mode refreshes the whole grid.
            if (visible) {
                this.adVisible = visible;
                if (showAdItem()) notifyItemInserted(getAdPosition());
            } else {
                int pos = getAdPosition();
                this.adVisible = visible;
                if (pos >= 0) notifyItemRemoved(pos);
            }
        }
    }
}
