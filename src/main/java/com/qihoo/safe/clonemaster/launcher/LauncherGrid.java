/*
 * Builds a four-column grid on the given RecyclerView around a LauncherGridAdapter and attaches an
 * ItemTouchHelper that uses this object as its callback. The adapter calls back through
 * onDragStart, which starts a drag only in edit mode and only on an installed item. onMove then
 * lets the adapter reorder items, while swipes and long-press drags stay off.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.qihoo.safe.clonemaster.customize.CustomizeManager;

/**
 * The launcher's grid of clones: four columns (the ad row spans them all), and in edit mode an
 * installed icon is dragged to another installed icon's place.
 */
public class LauncherGrid extends ItemTouchHelper.Callback implements LauncherGridAdapter.DragStartListener {
    private static final int SPAN_COUNT = 4;
    private final LauncherGridAdapter adapter;
    private final ItemTouchHelper touchHelper;
    private boolean editMode;

    public LauncherGrid(RecyclerView view, CustomizeManager customizeManager, LauncherGridAdapter.AddAppListener listener) {
        adapter = new LauncherGridAdapter(view.getContext(), customizeManager, this);
        adapter.setAppListListener(listener);
        GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), SPAN_COUNT);
        // Each position takes as many of the SPAN_COUNT columns as the adapter returns for it.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getSpanSize(position, SPAN_COUNT);
            }
        });
        view.setLayoutManager(layoutManager);
        view.setAdapter(adapter);
        // The helper is created with this callback, so getMovementFlags and onMove below decide
        // what a drag may do.
        touchHelper = new ItemTouchHelper(this);
        touchHelper.attachToRecyclerView(view);
    }

    public LauncherGridAdapter getAdapter() {
        return adapter;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        adapter.setEditMode(editMode);
    }

    @Override
    public boolean onDragStart(LauncherGridAdapter.BaseGridViewHolder viewHolder) {
        // Returns false when no drag starts, so the adapter's caller can treat the touch in
        // another way.
        if (editMode && adapter.isInstalled(viewHolder.getAdapterPosition())) {
            touchHelper.startDrag(viewHolder);
            return true;
        }
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // Outside edit mode no drag direction is allowed, and the swipe flags are always 0.
        return makeMovementFlags(editMode ? dragFlags : 0, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        // Dropping onto a non-installed item is refused and the dragged item keeps its place; only
        // installed items trade places.
        if (!adapter.isInstalled(to.getAdapterPosition())) {
            return false;
        }
        adapter.moveItem(from.getAdapterPosition(), to.getAdapterPosition());
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long press never starts a drag; drags begin only through onDragStart.
        return false;
    }

    /**
     * Never called, since getMovementFlags allows no swipe direction.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
