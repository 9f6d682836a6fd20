/*
 * Caches the child views of a room user row in the row's tag, so each inflated row looks up its
 * views only once.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.pelsatix.messenger.R;

final class ViewHolder {

    View imageGroup;

    ImageView userImage;

    TextView userName;

    TextView organizationName;

    SwipeLayout swipeLayout;

    LinearLayout rightSwipeArea;

    LinearLayout deleteButton;

    String key;

    /**
     * Returns the holder already stored in the view tag; if there is none, create builds and
     * stores one, so later calls on the same view return the same instance.
     */
    static ViewHolder from(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = create(view);
        }
        return holder;
    }

    private static ViewHolder create(View view) {
        ViewHolder holder = new ViewHolder();
        holder.imageGroup = view.findViewById(R.id.viewImageGroup);
        holder.userImage = (ImageView) view.findViewById(R.id.rowRoomUserImage);
        holder.userName = (TextView) view.findViewById(R.id.roomUserName);
        holder.organizationName = (TextView) view.findViewById(R.id.roomUserOrganizationName);
        holder.swipeLayout = (SwipeLayout) view.findViewById(R.id.whole);
        holder.rightSwipeArea = (LinearLayout) view.findViewById(R.id.rightSwipeArea);
        holder.deleteButton = (LinearLayout) view.findViewById(R.id.deleteButton);
        // Storing the holder in the tag is what lets from reuse it; a tag of any other type would
        // make the cast in from throw ClassCastException.
        view.setTag(holder);
        return holder;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
