/*
 * Uses the same tag-cached holder pattern as the invite rows, for search result rows.
 */
package com.pelsatix.messenger.view.invite;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatix.messenger.R;

final class SearchUserViewHolder {

    View rowView;
    ImageView userImage;
    TextView nameText, organizationText;

    static SearchUserViewHolder fromView(View rowView) {
        SearchUserViewHolder holder = (SearchUserViewHolder) rowView.getTag();
        return holder == null ? createHolder(rowView) : holder;
    }

    private static SearchUserViewHolder createHolder(View rowView) {
        SearchUserViewHolder holder = new SearchUserViewHolder();

        // rowView holds the child with id rowSearchUser found inside the passed view, not the
        // passed view itself.
        holder.rowView = rowView.findViewById(R.id.rowSearchUser);
        holder.userImage = (ImageView) rowView.findViewById(R.id.rowSearchUserImage);
        holder.nameText = (TextView) rowView.findViewById(R.id.rowSearchUserName);
        holder.organizationText = (TextView) rowView.findViewById(R.id.rowSearchUserOrganization);

        // Stored so fromView returns this holder on later binds of the same view.
        rowView.setTag(holder);

        return holder;
    }
}
