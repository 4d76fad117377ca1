/*
 * Lists apps for customization and opens the edit dialog when one is tapped. On attach it gets the
 * shared CustomizeManager and registers for change callbacks, then removes itself on detach. The
 * adapter keeps the store reference it receives in createAdapter, so onAttach must have run first.
 * When a package's customization changes, the adapter is told to refresh just that package.
 */
package com.qihoo.safe.clonemaster.customize;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.AppListAdapter;
import com.qihoo.safe.clonemaster.appchooser.AppListFragment;

public class CustomizeFragment
    extends AppListFragment
    implements AppListAdapter.AppListListener, CustomizeManager.CustomizeListener {

  private CustomizeManager store;

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setMode(2);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    store = CustomizeManager.getInstance(context);
    store.addListener(this);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Unregistering before dropping the reference stops change callbacks from reaching a detached
    // fragment.
    store.removeListener(this);
    store = null;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    getRecyclerView().addItemDecoration(new DividerItemDecoration(inflater.getContext(),
        DividerItemDecoration.VERTICAL));
    return view;
  }

  @Override
  protected AppListAdapter createAdapter(Context context) {
    // The store passed here is the one set in onAttach; the adapter reads labels and icons from it
    // on every bind.
    AppListAdapter<CustomizeAdapter.CustomizeViewHolder> adapter = new CustomizeAdapter(store);
    adapter.setAppListListener(this);
    return adapter;
  }

  @Override
  protected RecyclerView.LayoutManager createLayoutManager(Context context) {
    return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
  }

  @Override
  public void onAppClicked(final AppInfo appInfo) {
    showEditDialog(appInfo);
  }

  private void showEditDialog(AppInfo row) {
    EditCustomizeDialogFragment.show(getChildFragmentManager(), row);
  }

  @Override
  public void onCustomizeChanged(String packageId) {
    // Refreshes only the rows of the changed package instead of the whole list.
    getAdapter().notifyPackageChanged(packageId);
  }
}
