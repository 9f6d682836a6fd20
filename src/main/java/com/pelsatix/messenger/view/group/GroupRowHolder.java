/*
 * Stores a group row's child views in the row's tag, so GroupAdapter looks them up once per
 * inflated view and reuses them when the view is recycled.
 */
package com.pelsatix.messenger.view.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatix.messenger.R;

final class GroupRowHolder {

    View rowView;

    View imageContainer;

    ImageView image;

    TextView name;

    /**
     * Returns the holder already in the tag, or has create build one and store it in the tag.
     */
    static GroupRowHolder from(View view) {
        GroupRowHolder holder = (GroupRowHolder) view.getTag();

        if (holder == null) {
            holder = create(view);
        }

        return holder;
    }

    private static GroupRowHolder create(View view) {
        GroupRowHolder holder = new GroupRowHolder();

        holder.rowView = view.findViewById(R.id.rowGroup);
        holder.imageContainer = view.findViewById(R.id.rowGroupImageGroup);
        holder.image = (ImageView) view.findViewById(R.id.rowGroupImage);
        holder.name = (TextView) view.findViewById(R.id.rowGroupName);

        view.setTag(holder);

        return holder;
    }
}
