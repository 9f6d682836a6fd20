/*
 * Holds the child views of a group-member row in the row's tag, so later binds reuse them instead
 * of searching again. It fills the name and organization text from a
 * GroupUserFragment.SelectableUser.
 */
package com.pelsatix.messenger.view.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.util.StringUtils;

final class ContactRowHolder {

    View wholeView;

    View userImageContainer;

    ImageView userImage;

    ImageView presenceImage;

    View textContainer;

    TextView nameText;

    TextView organizationText;

    /**
     * Reuses the holder stored in the view's tag; a view without one gets a new holder from
     * create, which also sets the tag.
     */
    static ContactRowHolder from(View view) {
        ContactRowHolder holder = (ContactRowHolder) view.getTag();

        if (holder == null) {
            holder = create(view);
        }

        return holder;
    }

    private static ContactRowHolder create(View view) {
        ContactRowHolder holder = new ContactRowHolder();

        holder.wholeView = view.findViewById(R.id.whole);
        holder.userImageContainer = view.findViewById(R.id.rowGroupUserImageGroup);
        holder.userImage = (ImageView) view.findViewById(R.id.rowGroupUserImage);
        holder.presenceImage = (ImageView) view.findViewById(R.id.rowGroupUserPresenceImage);
        holder.textContainer = view.findViewById(R.id.rowGroupUserTextGroup);
        holder.nameText = (TextView) view.findViewById(R.id.rowGroupUserName);
        holder.organizationText = (TextView) view.findViewById(R.id.rowGroupUserOrganization);

        // Setting the tag is what lets later from calls skip every findViewById.
        view.setTag(holder);

        return holder;
    }

    void bind(GroupUserFragment.SelectableUser data) {
        String organizationString = formatOrganization(data.contact);

        // For a non-public profile the fixed string is shown and the formatted organization is
        // ignored, even though it has already been computed.
        if (!data.publicProfile) {
            organizationText.setText(R.string.organization_not_public);
        } else {
            organizationText.setText(organizationString);
        }

        nameText.setText(data.contact.getSubject());
    }

    /**
     * Joins status and a parenthesised label with no space between them. For example, status
     * "Busy" with label "Sales" gives "Busy(Sales)", label alone gives "(Sales)", and both empty
     * give null.
     */
    private static String formatOrganization(Message2 contact) {
        String status = contact.getStatus();
        String label = contact.getLabel();

        if (StringUtils.isEmpty(status) && StringUtils.isEmpty(label)) {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        if (StringUtils.isNotEmpty(status)) {
            builder.append(status);
        }

        if (StringUtils.isNotEmpty(label)) {
            builder.append('(');
            builder.append(label);
            builder.append(')');
        }

        return builder.toString();
    }
}
