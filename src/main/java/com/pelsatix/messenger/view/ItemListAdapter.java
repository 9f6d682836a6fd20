/*
 * Base list adapter that shows a caller-supplied list and hands each row to a subclass to build. A
 * null list counts as empty.
 */
package com.pelsatix.messenger.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ItemListAdapter<T> extends BaseAdapter {

    /**
     * Kept by reference, not copied, so changes the caller makes to the list show up only after
     * notifyDataSetChanged.
     */
    private List<T> items;

    protected ItemListAdapter() {
    }

    public final void setItems(List<T> items) {
        this.items = items;
        // Notifies the attached views so they redraw from the new list, null included.
        notifyDataSetChanged();
    }

    public final List<T> getItems() {
        return items;
    }

    @Override
    public final int getCount() {
        // A null list reports zero rows instead of failing.
        if (items == null) {
            return 0;
        }

        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids shift whenever items are inserted or removed before a
        // row.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Passes the typed item along with the recycled view so subclasses do not have to cast.
        return createItemView(position, items.get(position), convertView, parent);
    }

    protected abstract View createItemView(int position, T item, View convertView, ViewGroup parent);

    /**
     * Empties the list object passed to setItems, which the caller also sees, and then drops the
     * reference; it does nothing and sends no notification when the list is already null.
     */
    public final void clear() {
        if (items != null) {
            items.clear();
            items = null;
            notifyDataSetChanged();
        }
    }
}
