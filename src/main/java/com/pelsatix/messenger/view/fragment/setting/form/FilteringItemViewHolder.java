/*
 * Caches a row's three child views in the row's tag, so a recycled row skips repeated findViewById
 * lookups. from returns the tagged holder when there is one; otherwise createHolder finds the
 * views, applies the selector background and tags the row. Any non-null tag on a row passed here
 * must be a FilteringItemViewHolder, or the cast fails.
 */
package com.pelsatix.messenger.view.fragment.setting.form;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelsatix.messenger.R;

public class FilteringItemViewHolder {
    View rowView;

    TextView textView;

    CheckBox checkBox;

    static FilteringItemViewHolder from(View row) {
        Object tag = row.getTag();
        FilteringItemViewHolder holder;

        if (tag != null) {
            holder = (FilteringItemViewHolder) tag;
        } else {
            holder = createHolder(row);
        }

        return holder;
    }

    private static FilteringItemViewHolder createHolder(View row) {
        FilteringItemViewHolder holder = new FilteringItemViewHolder();

        holder.rowView = row.findViewById(R.id.rowFilteringItem);
        holder.textView = (TextView) row.findViewById(R.id.rowFilteringItemText);
        holder.checkBox = (CheckBox) row.findViewById(R.id.filteringItemCheckBox);

        row.setBackgroundResource(R.drawable.selector_list);

        row.setTag(holder);
        return holder;
    }
}
