package com.qihoo.safe.clonemaster.appchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.safe.clonemaster.R;

import java.util.List;

/**
 * A list of the apps of one repo (RepoFactory mode: the "repo" argument, or setMode), loaded by an
 * AppListLoader and shown through the subclass's adapter.
 */
public abstract class AppListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<AppInfo>> {
    private int mode = -1;
    private RecyclerView recyclerView;
    private AppListAdapter adapter;

    public void setMode(int mode) {
        this.mode = mode;
    }

    protected abstract AppListAdapter createAdapter(Context context);

    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mode < 0) {
            mode = getArguments() != null ? getArguments().getInt("repo") : 0;
        }
        Context context = inflater.getContext();
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_app_list, container, false);
        recyclerView.setLayoutManager(createLayoutManager(context));
        adapter = createAdapter(context);
        recyclerView.setAdapter(adapter);
        getLoaderManager().initLoader(0, null, this);
        return recyclerView;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public AppListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Loader<List<AppInfo>> onCreateLoader(int id, Bundle args) {
        return new AppListLoader(getContext(), RepoFactory.create(getContext(), mode));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader<List<AppInfo>> loader, List<AppInfo> data) {
        adapter.setApps(loader.getContext(), data);
    }

    @Override
    public void onLoaderReset(Loader<List<AppInfo>> loader) {
        adapter.clearApps();
    }
}
