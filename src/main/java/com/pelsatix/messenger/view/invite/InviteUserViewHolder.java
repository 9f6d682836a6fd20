/*
 * Caches the child views of an invite row in the row view's tag, so a recycled row is bound again
 * without repeating findViewById.
 */
package com.pelsatix.messenger.view.invite;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.pelsatix.messenger.R;

final class InviteUserViewHolder {

    String userId;
    View imageGroup;
    ImageView userImage;
    TextView nameText, organizationText;
    SwipeLayout swipeLayout;
    LinearLayout rightSwipeArea, deleteButton;

    /**
     * Returns the holder already stored on the row view, or creates and stores one the first time
     * the view is seen.
     */
    static InviteUserViewHolder fromView(View rowView) {
        InviteUserViewHolder holder = (InviteUserViewHolder) rowView.getTag();
        return holder == null ? createHolder(rowView) : holder;
    }

    private static InviteUserViewHolder createHolder(View rowView) {
        InviteUserViewHolder holder = new InviteUserViewHolder();

        holder.imageGroup = rowView.findViewById(R.id.viewImageGroup);
        holder.userImage = (ImageView) rowView.findViewById(R.id.rowRoomUserImage);
        holder.nameText = (TextView) rowView.findViewById(R.id.roomUserName);
        holder.organizationText = (TextView) rowView.findViewById(R.id.roomUserOrganizationName);
        holder.swipeLayout = (SwipeLayout) rowView.findViewById(R.id.whole);
        holder.rightSwipeArea = (LinearLayout) rowView.findViewById(R.id.rightSwipeArea);
        holder.deleteButton = (LinearLayout) rowView.findViewById(R.id.deleteButton);

        // Storing the holder in the view's unkeyed tag is what lets fromView find it later; the
        // fragment's keyed tag on nameText does not clash with it.
        rowView.setTag(holder);

        return holder;
    }

    public void setUserId(String id) {
        userId = id;
    }
}
