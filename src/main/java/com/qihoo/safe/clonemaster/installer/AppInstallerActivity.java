/*
 * Lets the user pick apps from a list and hand them to an install task in one batch. onCreate
 * binds the views, sets up a one-page pager whose fragment lists the apps, and wires a search box
 * that filters that fragment's adapter as the user types. Each app click refreshes the done
 * button's count from the first page's selection. The done button passes a copy of that selection
 * to an ApkInstallTask on the thread pool and leaves the screen at once. Install callbacks then
 * refresh the list, and a result callback shows a toast naming any dependent apps. The handlers
 * reach the page's fragment through pagerAdapter.getItem, which returns a cached instance.
 */
package com.qihoo.safe.clonemaster.installer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.analytics.AppAnalytics;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;
import com.qihoo.safe.clonemaster.appchooser.AppListFragment;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.install.InstallationCallback;
import com.qihoo.safe.clonemaster.util.ApkFileChooser;
import com.qihoo.safe.clonemaster.util.ToastUtils;
import com.qihoo.safe.common.ui.HintSearchBox;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class AppInstallerActivity extends AppCompatActivity implements AppListAdapter.AppListListener {
	private static final String TAG = AppInstallerActivity.class.getSimpleName();

	@BindView(R.id.tabs) TabLayout mTabs;
	@BindView(R.id.pager) ViewPager mPager;
	@BindView(R.id.fab) FloatingActionButton mFab;
	@BindView(R.id.searchbox) HintSearchBox mSearchBox;
	@BindView(R.id.done) Button mDone;
	@BindView(R.id.done_rl) RelativeLayout mDoneRl;

	private FragmentPagerAdapter pagerAdapter;
	/**
	 * Created on the first FAB click and reused for later ones.
	 */
	ApkFileChooser apkFileChooser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install_search);
		ButterKnife.bind(this);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Setup view pager
		{
			pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
				// Caches one fragment per position, so this activity's own getItem calls return
				// the instance the pager shows rather than building a new one each time.
				private SparseArray<Fragment> fragments = new SparseArray<>();

				@Override
				public Fragment getItem(int position) {
					Fragment fragment;
					// On a cache miss the fragment is found or created once and cached; on a hit
					// the cached instance is returned directly.
					if (fragments.get(position) == null) {
						// After a re-creation the FragmentManager holds the restored page under
						// FragmentPagerAdapter's tag; that one is the page on screen.
						fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
						if (fragment == null) fragment = AppInstallerFragment.newInstance(position);
						fragments.put(position, fragment);
					} else {
						fragment = fragments.get(position);
					}
					return fragment;
				}

				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
					super.destroyItem(container, position, object);
					// Dropping the cache entry makes the next getItem for this position look the
					// fragment up again instead of returning a destroyed one.
					fragments.remove(position);
				}

				@Override
				public int getCount() {
					return 1;
				}

				@Override
				public CharSequence getPageTitle(int position) {
					String title;
					switch (position) {
						case 0:
							title = getString(R.string.name_label_system_app);
							break;
						case 1:
							title = getString(R.string.name_label_storage_app);
							break;
						default:
							title = "";
							break;
					}
					return title;
				}
			};
			mPager.setAdapter(pagerAdapter);
			mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageSelected(int position) {
					// The FAB is shown only for position 1; it starts out invisible, as set below.
					if (position == 1) {
						mFab.show();
					} else {
						mFab.hide();
					}
				}
			});
			mTabs.setupWithViewPager(mPager);
			// The tab strip stays linked to the pager but is kept hidden.
			mTabs.setVisibility(View.GONE);
			mFab.setVisibility(View.INVISIBLE);
		}

		// Setup search box
		{
			mSearchBox.setLogoText(getString(R.string.action_search_hint));
			mSearchBox.setSearchListener(new SearchBox.SearchListener() {
				@Override
				public void onSearchOpened() {
					AppAnalytics.INSTANCE.onSearchOpened();
				}

				@Override
				public void onSearchClosed() {
					mSearchBox.hideCircularly(AppInstallerActivity.this);
				}

				@Override
				public void onSearchTermChanged(String text) {
					// The text is lower-cased and filtered only when the current page is an
					// AppInstallerFragment whose adapter already exists.
					AppListFragment currentFragment = (AppListFragment) pagerAdapter.getItem(mPager.getCurrentItem());
					if(currentFragment != null && currentFragment instanceof AppInstallerFragment && currentFragment.getAdapter() != null) {
						((AppInstallerAdapter)currentFragment.getAdapter()).getFilter().filter(text.toLowerCase());
					}
				}

				@Override
				public void onSearch(String s) {
				}

				@Override
				public void onResultClick(SearchResult searchResult) {
				}
			});
		}
		// Runs after the pager adapter is set, so getItem(0) can already supply the first page's
		// selection for the initial count.
		refreshDoneButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reported on every resume, so each return to this screen is counted again.
		AppAnalytics.INSTANCE.onScreen(AppAnalytics.Screen.INSTALL);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	@Instrumented
	public boolean onOptionsItemSelected(MenuItem item) {
		VdsAgent.onOptionsItemSelected(this, item);
		// Stays true for the home and search cases; only the default branch asks the superclass.
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_search:
				{
					AppListFragment currentFragment = (AppListFragment) pagerAdapter.getItem(mPager.getCurrentItem());
					// Each early return still reports a handled click to the agent before leaving,
					// matching the report at the end.
					if(currentFragment == null) {
						VdsAgent.handleClickResult(new Boolean(true));
						return true;
					}
					AppInstallerAdapter adapter = (AppInstallerAdapter)currentFragment.getAdapter();
					if(adapter == null) {
						VdsAgent.handleClickResult(new Boolean(true));
						return true;
					}
					// With an empty app list the search box is not opened, and a toast is shown
					// instead.
					if(adapter.getApps().size() == 0) {
						ToastUtils.showToast(this, getResources().getString(R.string.cannot_find_app_init));
						VdsAgent.handleClickResult(new Boolean(true));
						return true;
					} else {
						// Old search entries are cleared before the box is revealed from the menu
						// item's position.
						mSearchBox.clearSearchable();
						mSearchBox.revealFromMenuItem(item.getItemId(), this);
						// This break leaves the switch, so the search case never falls through
						// into default.
						break;
					}
				}
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		VdsAgent.handleClickResult(new Boolean(result));
		return result;
	}

	@Override
	public void onAppClicked(AppInfo appInfo) {
		Logger.debug(TAG, "onAppClick() app=" + appInfo);
		refreshDoneButton();

		// Sends the package name and whether the search box was open at the moment of the click.
		AppAnalytics.INSTANCE.onInstallAppClicked(appInfo.applicationInfo.packageName, mSearchBox.getSearchOpen());
	}

	@OnClick(R.id.fab)
	void chooseApkFile() {
		if(apkFileChooser == null) {
			apkFileChooser = new ApkFileChooser(this);
		}
		// Asks for files of the APK MIME type under a localized chooser title.
		apkFileChooser.choose("application/vnd.android.package-archive", getString(R.string.title_choose_apk_file));
	}

	@OnClick(R.id.done)
	void onDoneClick() {
		// The selection is read from position 0, the only page the adapter reports.
		final List<AppInfo> selectedApps = ((AppInstallerFragment) pagerAdapter.getItem(0)).getSelectedApps();
		// The task gets a new ArrayList copy of the selection and runs on AsyncTask's thread pool,
		// so it does not queue behind tasks on the serial executor.
		new ApkInstallTask(getApplicationContext(), new InstallationCallback.Stub() {
			@Override
			public void onProgress(String packageName, int percent) throws RemoteException {
			}

			@Override
			public void onFinished(String packageName) throws RemoteException {
				// Both finish and error refresh the first page, so its list shows the package's
				// new state either way.
				Logger.debug(TAG, "onFinished (%s)", packageName);
				((AppInstallerFragment) pagerAdapter.getItem(0)).onPackageChanged();
			}

			@Override
			public void onError(String packageName, int result) throws RemoteException {
				Logger.debug(TAG, "onFailed (%s): %d", packageName, result);
				((AppInstallerFragment) pagerAdapter.getItem(0)).onPackageChanged();
			}
		},new ApkInstallTask.InstallResultCallback() {
			@Override
			public void onResult(List<AppInfo> installedApps, List<AppInfo> dependentApps) {
				// The toast appears only when the task reports dependent apps; a null or empty
				// list does nothing.
				if (dependentApps != null && !dependentApps.isEmpty()) {
					showDependentApps(installedApps,dependentApps);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(selectedApps));

		// The screen closes right after the task starts; results arrive later through the
		// callbacks above.
		onBackPressed();
	}

	private void showDependentApps(final List<AppInfo> installedApps, final List<AppInfo> dependentApps) {
		StringBuilder dependentLabels = new StringBuilder();
		StringBuilder installedLabels = new StringBuilder();

		// Labels are joined with commas and no trailing comma: labels A, B, C give "A,B,C", and an
		// empty list gives an empty string.
		for (int i = 0;i < dependentApps.size();i++) {
			AppInfo appInfo = dependentApps.get(i);
			if (i == dependentApps.size() - 1) {
				dependentLabels.append(appInfo.label);
			} else {
				dependentLabels.append(appInfo.label).append(",");
			}
		}

		for (int i = 0;i < installedApps.size();i++) {
			AppInfo appInfo = installedApps.get(i);
			if (i == installedApps.size() - 1) {
				installedLabels.append(appInfo.label);
			} else {
				installedLabels.append(appInfo.label).append(",");
			}
		}

		// The format string receives the dependent labels first and the installed labels second.
		ToastUtils.showToast(this,
				String.format(getString(R.string.message_dependent_app_installed), dependentLabels,installedLabels));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The keyboard is dismissed whenever the activity stops.
		hideSoftInput();
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only while the search box is shown, the one field here that takes typing. Hiding, unlike a
		// toggle, never opens a keyboard that is already closed.
		if(mSearchBox.isShown()) {
			imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void showDoneButton() {
		// Does nothing if the view has not been bound yet.
		if (mDoneRl != null) {
			mDoneRl.setVisibility(View.VISIBLE);
		}
	}

	private void refreshDoneButton() {
		List<AppInfo> selectedApps = ((AppInstallerFragment) pagerAdapter.getItem(0)).getSelectedApps();
		// Enabled only when at least one app is selected; the label shows the count, so 3 selected
		// apps format the string with 3.
		mDone.setEnabled(selectedApps.size() > 0);
		mDone.setText(String.format(getString(R.string.add_to_clone_master), selectedApps.size()));
	}
}
