/*
 * Caches a tag row's child views on the row itself through setTag, so recycled rows skip repeated
 * findViewById lookups.
 */
package com.pelsatix.messenger.view.tag.message;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatix.messenger.R;

final class TagRowHolder {

    View rowView;

    TextView tagName;

    ImageView tagImage;

    /**
     * Creates and attaches a holder only when the view has none yet; later binds reuse it.
     */
    static TagRowHolder getHolder(View view) {
        TagRowHolder holder = (TagRowHolder) view.getTag();
        if (holder == null) {
            holder = createHolder(view);
        }

        return holder;
    }

    private static TagRowHolder createHolder(View view) {
        TagRowHolder holder = new TagRowHolder();

        holder.rowView = view.findViewById(R.id.rowTag);

        holder.tagName = (TextView) view.findViewById(R.id.rowTagName);
        holder.tagImage = (ImageView) view.findViewById(R.id.rowTagImage);

        view.setTag(holder);

        return holder;
    }
}
