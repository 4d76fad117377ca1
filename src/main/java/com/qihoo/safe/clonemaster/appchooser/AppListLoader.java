package com.qihoo.safe.clonemaster.appchooser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads a repo's apps off the main thread, and loads them again whenever the repo reports a change
 * while the loader is started.
 */
public class AppListLoader extends AsyncTaskLoader<List<AppInfo>> implements AppRepo.Listener {
    private final AppRepo repo;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<AppInfo> apps;

    public AppListLoader(Context context, AppRepo repo) {
        super(context);
        this.repo = repo;
    }

    @Override
    public List<AppInfo> loadInBackground() {
        return repo.getApps();
    }

    @Override
    public void deliverResult(List<AppInfo> data) {
        apps = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        repo.addListener(this);
        if (apps != null) {
            deliverResult(apps);
        }
        if (takeContentChanged() || apps == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        repo.removeListener(this);
        apps = null;
    }

    /** Repos may call this from any thread. */
    @Override
    public void onChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onContentChanged();
            }
        });
    }
}
