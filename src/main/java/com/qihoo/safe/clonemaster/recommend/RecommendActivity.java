/*
 * Runs the first-launch recommendation screen. Lists of social and game package names are resolved
 * in the background into app entries, skipping apps already installed. They are shown as
 * three-per-row grids with up to six apps preselected. The done button installs the chosen apps on
 * a background executor and clears the first_launch preference. shouldShowRecommend checks that
 * preference and whether any app is installed to decide whether callers should open the screen.
 * Leaving the screen any other way, or getting two empty lists, ends it with RESULT_OK without
 * clearing the preference.
 */
package com.qihoo.safe.clonemaster.recommend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dinus.com.loadingdrawable.LoadingView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.analytics.AppAnalytics;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.installer.ApkInstallTask;
import com.qihoo.safe.clonemaster.util.ViewAnimations;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RecommendActivity extends AppCompatActivity {

    private static final String TAG = RecommendActivity.class.getSimpleName();

    /**
     * Set only by finishRecommend. onPause uses it to tell a done-button exit from the user
     * leaving the screen.
     */
    private boolean finished;
    /**
     * Chosen apps in selection order; read when the done button builds the install task.
     */
    private List<AppInfo> selectedApps = new LinkedList<>();

    private View contentView;
    private ViewGroup socialList;
    private ViewGroup gameList;
    private View socialTitle;
    private View gameTitle;
    private Button doneButton;
    private LoadingView progressView;

    public static boolean shouldShowRecommend(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key counts as a first launch.
        boolean firstLaunch = preferences.getBoolean("first_launch", true);

        // Once any app is installed the flag is cleared and saved, so this method returns false
        // from then on even if done was never pressed.
        if (PackageManagerHelper.getInstance().getInstalledCount() > 0 && firstLaunch) {
            // 如果用户已经安装过应用，那么认为其不是新用户
            Logger.debug(TAG, "finishRecommendList (has installed apps)");
            preferences.edit().putBoolean("first_launch", false).apply();
            firstLaunch = false;
        }

        return firstLaunch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);

        contentView = findViewById(R.id.content);
        socialList = (ViewGroup) findViewById(R.id.recommend_list_social);
        gameList = (ViewGroup) findViewById(R.id.recommend_list_game);
        socialTitle = findViewById(R.id.title_recommend_list_social);
        gameTitle = findViewById(R.id.title_recommend_list_game);
        doneButton = (Button) findViewById(R.id.done);
        progressView = (LoadingView) findViewById(R.id.progress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView textTitle = (TextView) findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        // Copies the toolbar title into the custom title view and hides the built-in title so it
        // is not shown twice.
        textTitle.setText(toolbar.getTitle());
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
        }

        loadRecommendLists();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Logger.debug(TAG, "start install app: %s", selectedApps);

                ApkInstallTask task = new ApkInstallTask(getApplicationContext(), null, null);
                // Passes a copy, so later changes to selectedApps do not reach the running task.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(selectedApps));

                // Marks the screen finished first, so onPause does not close it a second time.
                finishRecommend();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalytics.INSTANCE.onScreen(AppAnalytics.Screen.RECOMMEND);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause before done closes the screen with RESULT_OK but leaves first_launch set, so
        // shouldShowRecommend can offer the screen again on a later launch.
        if (!finished) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void loadRecommendLists() {
        // true makes the task drop apps that are already installed.
        new RecommendLoadTask(true) {
            @Override
            protected void onPreExecute() {
                // The content stays hidden and done stays disabled until both lists are resolved.
                contentView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                doneButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(SparseArray<ArrayList<AppInfo>> result) {
                onLoaded(result);
            }

            protected void onLoaded(SparseArray<ArrayList<AppInfo>> result) {
                // Index 0 is social and index 1 is game, matching the order of the two lists
                // passed to executeOnExecutor below.
                ArrayList<AppInfo> social = result.get(0);
                ArrayList<AppInfo> game = result.get(1);
                int socialSize = social.size();
                int gameSize = game.size();
                if (socialSize > 0)
                    showAppList(socialList, social, AppAnalytics.InstallSource.RecommendSocial);
                else {
                    socialList.setVisibility(View.GONE);
                    socialTitle.setVisibility(View.GONE);
                }
                if (gameSize > 0)
                    showAppList(gameList, game, AppAnalytics.InstallSource.RecommendGame);
                else {
                    gameList.setVisibility(View.GONE);
                    gameTitle.setVisibility(View.GONE);
                }
                if (socialSize + gameSize > 0) {
                    updateDoneButton();
                    // Swaps from spinner to content only while the spinner is still visible, so
                    // the fade happens once.
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.stopAnimation();
                        ViewAnimations.fadeOut(progressView, 250);
                        ViewAnimations.fadeIn(contentView, 500);
                    }
                    doneButton.setEnabled(true);
                } else {
                    // With nothing to recommend the screen closes at once, leaving first_launch
                    // untouched.
                    setResult(RESULT_OK);
                    finish();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RecommendAppLists.getSocialRecommendations(), RecommendAppLists.getGameRecommendations());

        // Runs right after the task is queued, before any results arrive, so the label first shows
        // a count of zero.
        updateDoneButton();
    }

    private void showAppList(ViewGroup container, ArrayList<AppInfo> apps, AppAnalytics.InstallSource installSource) {
        int len = apps.size();
        for (int i = 0; i < len; i++) {
            AppInfo app = apps.get(i);
            Logger.debug(TAG, "recommend app: %s", app);
            app.installSource = installSource;
            addAppItem(container, app, i);
        }

        // 如果应用个数不是3的倍数，补足最后一行
        int count = 3 - len % 3;
        // Pads the last row with blank cells. For 7 apps, 7 % 3 = 1, so count = 2 and blanks go at
        // indices 7 and 8. For 6 apps count is 3, but the len % 3 != 0 check skips the loop.
        for (int i = 0; len % 3 != 0 && i < count; i++) {
            addAppItem(container, null, len + i);
        }
    }

    /**
     * Cell index / 3 is the row, and a new row is created at each multiple of 3. getChildAt(index
     * / 3) finds the row for the other two cells, so the container must hold only these rows and
     * cells must be added in index order.
     */
    private void addAppItem(ViewGroup container, AppInfo app, int index) {
        LinearLayout itemList;
        if (index % 3 == 0) {
            // 增加一行
            itemList = new LinearLayout(this);
            LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            itemList.setOrientation(LinearLayout.HORIZONTAL);
            itemList.setLayoutParams(listLp);
            container.addView(itemList);
        } else {
            itemList = (LinearLayout) container.getChildAt(index / 3);
        }

        View item = LayoutInflater.from(this).inflate(R.layout.recomment_list_item, itemList, false);
        if (app == null) {
            // INVISIBLE rather than GONE, so the blank still takes up layout space like a real
            // cell.
            item.setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) item.findViewById(R.id.icon)).setImageDrawable(app.icon);
            ((TextView) item.findViewById(R.id.label)).setText(app.label);

            View clickItem = item.findViewById(R.id.click_item);
            // The tag carries the app to toggleApp when the cell is clicked.
            clickItem.setTag(app);
            clickItem.setOnClickListener(appClickListener);
            // Preselects apps in the order they are added, up to six. Social apps are added first,
            // so 4 social and 5 game apps give all 4 social plus the first 2 games.
            if (selectedApps.size() < 6) {
                toggleApp(clickItem);
            }
        }
        itemList.addView(item);
    }

    /**
     * Shared by all app cells. It toggles the tapped app, then refreshes the button label and
     * enabled state.
     */
    private View.OnClickListener appClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            toggleApp(v);
            updateDoneButton();
        }
    };

    /**
     * Membership in selectedApps decides whether to add or remove, and the check icon follows, so
     * the list and the icons stay in step.
     */
    private void toggleApp(View item) {
        AppInfo app = (AppInfo) item.getTag();
        ImageView selected = (ImageView) item.findViewById(R.id.selected);
        if (selectedApps.contains(app)) {
            Logger.debug(TAG, "toggleApp (remove): %s", app);
            selectedApps.remove(app);
            selected.setImageResource(R.drawable.check_icon_unchecked);
        } else {
            Logger.debug(TAG, "toggleApp (add): %s", app);
            selectedApps.add(app);
            selected.setImageResource(R.drawable.check_icon);
        }
    }

    private void updateDoneButton() {
        doneButton.setEnabled(selectedApps.size() > 0);
        // The string resource takes the selected count as its format argument.
        doneButton.setText(String.format(getString(R.string.add_to_clone_master), selectedApps.size()));
    }

    private void finishRecommend() {
        Logger.debug(TAG, "finishRecommendList");
        finished = true;
        // Saving false here makes shouldShowRecommend return false from then on.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_launch", false).apply();
    }

}
