/*
 * Caches a list row's text view and check box in the row's tag, so repeated binds skip
 * findViewById; getHolder builds and stores the holder on first use and returns the cached one
 * afterwards.
 */
package com.pelsatix.messenger.view.fragment.setting.keyword;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelsatix.messenger.R;

public class KeywordItemHolder {

    View rowView;

    TextView textView;

    CheckBox checkBox;

    static KeywordItemHolder getHolder(View row) {

        // The row's tag must be null or a KeywordItemHolder, otherwise the cast below fails.
        Object holder = row.getTag();

        if (holder == null) {
            holder = createHolder(row);
        }

        return (KeywordItemHolder) holder;
    }

    private static KeywordItemHolder createHolder(View row) {
        KeywordItemHolder holder = new KeywordItemHolder();
        holder.rowView = row.findViewById(R.id.rowFilteringItem);
        holder.textView = (TextView) row.findViewById(R.id.rowFilteringItemText);
        holder.checkBox = (CheckBox) row.findViewById(R.id.filteringItemCheckBox);
        // The background is set once per row, when its holder is first created.
        row.setBackgroundResource(R.drawable.selector_list);
        row.setTag(holder);
        return holder;
    }
}
