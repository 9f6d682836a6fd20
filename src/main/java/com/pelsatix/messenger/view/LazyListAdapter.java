package com.pelsatix.messenger.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.greenrobot.greendao.query.LazyList;

/**
 * An adapter for swapping a {@link LazyList} in/out. In order to use this adapter, one has to implement
 * {@link #getItemView(int, Object, View, android.view.ViewGroup)}.
 * <p/>
 * The contract is similar to the CursorAdapter, which one can swap Cursor in/out and the CursorAdapter will take care
 * the rest.
 */
public abstract class LazyListAdapter<T> extends BaseAdapter {

    /**
     * The adapter owns this list: it closes the list on swap and on clear.
     */
    private LazyList<T> results;

    protected LazyListAdapter() {
    }

    /**
     * Get the view associated with the list result at the given position.
     *
     * @param position  The position that indicates which view to return
     * @param result    The result associated with the specified view
     * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an
     *                    appropriate type before using. If it is not possible to convert this view to display correctly,
     *                    this method should create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View that holds the list item at the specified position
     */
    protected abstract View getItemView(int position, T result, View convertView, ViewGroup parent);

    /**
     * The old list is closed before the new one is taken, so passing the list currently held
     * closes it.
     */
    public final void swapResults(LazyList<T> results) {
        if (this.results != null) {
            this.results.close();
        }
        this.results = results;
        notifyDataSetChanged();
    }

    public final LazyList<T> getResults() {
        return results;
    }

    @Override
    public final int getCount() {
        // A null list counts as empty. getItem and getView assume a list is present for any
        // position counted.
        return results == null ? 0 : results.size();
    }

    @Override
    public final Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so they do not follow items across swaps.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, results.get(position), convertView, parent);
    }

    /**
     * Observers are not notified, so a list still showing rows must be refreshed by the caller.
     */
    public final void clearResults() {
        if (results != null) {
            results.close();
            results = null;
        }
    }
}
