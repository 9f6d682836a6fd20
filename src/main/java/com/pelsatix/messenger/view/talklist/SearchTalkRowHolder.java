/*
 * Caches a search-result row's icon, name and whole-row views in the row view's tag, so a recycled
 * row is bound again without repeating findViewById.
 */
package com.pelsatix.messenger.view.talklist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatix.messenger.R;

final class SearchTalkRowHolder {

    ImageView iconImage;

    TextView nameText;

    View rowView;

    /**
     * Returns the holder stored in the tag, creating and tagging one on first use; a tag of any
     * other type fails the cast.
     */
    static SearchTalkRowHolder fromView(View v) {
        Object tag = v.getTag();
        SearchTalkRowHolder holder;

        if (tag == null) {
            holder = createAndTag(v);
        } else {
            holder = (SearchTalkRowHolder) tag;
        }

        return holder;
    }

    static private SearchTalkRowHolder createAndTag(View v) {
        SearchTalkRowHolder holder = new SearchTalkRowHolder();
        holder.rowView = v.findViewById(R.id.whole);
        holder.iconImage = (ImageView) v.findViewById(R.id.talkIcon);
        holder.nameText = (TextView) v.findViewById(R.id.talkName);

        v.setTag(holder);

        return holder;
    }
}
