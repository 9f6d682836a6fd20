/*
 * Caches the child views of a user search row in the view's tag. of reuses that holder for
 * recycled rows, and create builds and stores it the first time a view is seen.
 */
package com.pelsatix.messenger.view.fragment.forward;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsatix.messenger.R;

final class UserRowHolder {
    View container;
    ImageView image;
    LinearLayout textGroup;
    TextView name;
    TextView organization;

    static UserRowHolder of(View convertView) {
        UserRowHolder h = (UserRowHolder) convertView.getTag();

        if (h == null) {
            h = create(convertView);
        }
        return h;
    }

    private static UserRowHolder create(View convertView) {
        UserRowHolder h = new UserRowHolder();
        h.container = convertView.findViewById(R.id.rowSearchUser);
        h.image = (ImageView) convertView.findViewById(R.id.rowSearchUserImage);
        h.textGroup = (LinearLayout) convertView.findViewById(R.id.rowSearchUserTextGroup);
        h.name = (TextView) convertView.findViewById(R.id.rowSearchUserName);
        h.organization = (TextView) convertView.findViewById(R.id.rowSearchUserOrganization);
        // Storing the holder in the tag is what lets the next of call for this view skip create.
        convertView.setTag(h);
        return h;
    }
}
