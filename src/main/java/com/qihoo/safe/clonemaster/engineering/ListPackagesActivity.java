/*
 * Lists installed packages through a loader. onCreate sets up the RecyclerView with
 * PackageListAdapter and starts loader 0, and onCreateLoader builds an AppListLoader over an
 * InstalledAppRepo. Results reach the adapter through onLoadFinished and showPackages, and
 * onLoaderReset empties the adapter. Each row shows the app label with its version name, and the
 * package name beneath it.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;
import com.qihoo.safe.clonemaster.appchooser.AppListLoader;
import com.qihoo.safe.clonemaster.appchooser.installed.InstalledAppRepo;

import java.util.List;

public class ListPackagesActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<AppInfo>> {

    @BindView(R.id.list)
    RecyclerView mList;

    PackageListAdapter adapter;

    @Override
    public void onLoadFinished(Loader<List<AppInfo>> loader, List<AppInfo> data) {
        showPackages(loader,data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_packages);

        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new PackageListAdapter();
        mList.setAdapter(adapter);
        mList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // With id 0 and this activity as callbacks, initLoader reuses an existing loader after a
        // configuration change and delivers its last result instead of loading again.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    @Instrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        VdsAgent.onOptionsItemSelected(this, item);
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                ret = true;
                VdsAgent.handleClickResult(new Boolean(true));
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                VdsAgent.handleClickResult(new Boolean(ret));
        }
        return ret;
    }

    @Override
    public Loader<List<AppInfo>> onCreateLoader(int id, Bundle args) {
        return new AppListLoader(this, new InstalledAppRepo(this, true));
    }

    public void showPackages(Loader<List<AppInfo>> loader, List<AppInfo> data) {
        adapter.setApps(loader.getContext(), data);
    }


    @Override
    public void onLoaderReset(Loader<List<AppInfo>> loader) {
        // Called when the loader's data is no longer valid; clearing here keeps the list from
        // showing released results.
        adapter.clearApps();
    }

    /**
     * Reuses AppListAdapter's list handling but binds every row as an InfoViewHolder. The casts in
     * both bind methods hold because createItemViewHolder returns only that type.
     */
    class PackageListAdapter extends AppListAdapter {

        @Override
        protected ViewHolder onCreateItemViewHolder(
                View itemView, int type) {
            return createItemViewHolder(itemView, type);
        }

        @Override
        public void onBindItemViewHolder(ViewHolder holder,
                                   int position) {
            bindItemViewHolder((InfoViewHolder) holder, position);
        }

        /**
         * Overriding the RecyclerView entry point as well means every position is bound through
         * bindItemViewHolder, whichever method the list calls.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((InfoViewHolder) holder, position);
        }


        @Override
        protected int getItemLayoutRes(int type) {
            // Every row uses this one layout, which must contain a TextView with id info for
            // InfoViewHolder.
            return R.layout.package_list_item;
        }


        protected InfoViewHolder createItemViewHolder(View view, int type) {
            return new InfoViewHolder(view);
        }

        public void bindItemViewHolder(InfoViewHolder holder, int index) {
            // Calls AppListAdapter's onBindItemViewHolder, not the override above, so there is no
            // recursion. The label it sets is replaced on the next lines.
            super.onBindItemViewHolder(holder, index);
            AppInfo item = getAppItem(index);
            // Example: label Maps with versionName 2.1 shows as "Maps (2.1)". A null versionName
            // prints as "null" through string concatenation.
            holder.label.setText(item.label + " (" + item.packageInfo.versionName + ")");
            holder.infoView.setText(item.packageInfo.packageName);
        }

        class InfoViewHolder extends ViewHolder {
            /**
             * Holds the package name line, looked up once per holder so binding avoids repeated
             * findViewById calls.
             */
            TextView infoView;

            public InfoViewHolder(View itemView) {
                super(itemView);
                infoView = (TextView) itemView.findViewById(R.id.info);
            }
        }
    }
}
