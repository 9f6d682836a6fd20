/*
 * Caches the child views of one room user row and stores itself in the row's tag, so the
 * findViewById lookups happen only the first time a row view is bound and later binds reuse them.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatix.messenger.R;

final class RoomUserViewHolder {

    View wholeView;

    View itemView;

    View imageGroupView;

    ImageView userImage;

    ImageView presenceImage;

    TextView userName;

    TextView organizationName;

    TextView unreadCount;

    TextView roomInStatus;

    TextView dividerTitle;

    TextView noUserDividerTitle;

    /**
     * Identifier of the item currently bound to this row, set through setItemId.
     */
    String itemId;

    /**
     * Returns the holder cached in the view's tag, or builds one if the tag is empty. Any non-null
     * tag is assumed to be a RoomUserViewHolder.
     */
    static RoomUserViewHolder from(View view) {
        Object tag = view.getTag();

        return null == tag ? create(view) : (RoomUserViewHolder) tag;
    }

    private static RoomUserViewHolder create(View view) {
        RoomUserViewHolder holder = new RoomUserViewHolder();
        holder.wholeView = view.findViewById(R.id.whole);
        holder.itemView = view.findViewById(R.id.viewItem);
        holder.imageGroupView = view.findViewById(R.id.viewImageGroup);
        holder.userImage = (ImageView) view.findViewById(R.id.rowRoomUserImage);
        holder.presenceImage = (ImageView) view.findViewById(R.id.rowRoomUserPresenceImage);
        holder.userName = (TextView) view.findViewById(R.id.roomUserName);
        holder.organizationName = (TextView) view.findViewById(R.id.roomUserOrganizationName);
        holder.unreadCount = (TextView) view.findViewById(R.id.unreadCount);
        holder.roomInStatus = (TextView) view.findViewById(R.id.roomInStatus);
        holder.dividerTitle = (TextView) view.findViewById(R.id.dividerTitle);
        holder.noUserDividerTitle = (TextView) view.findViewById(R.id.noUserDividerTitle);

        // Storing the holder in the tag is what lets later from calls on the same view skip the
        // lookups.
        view.setTag(holder);

        return holder;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
