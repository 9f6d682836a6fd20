/*
 * Holds the views of a subject member row and fills in a member's name and organization text. from
 * reuses the holder kept in the view's tag and creates one only on first use, so each view's
 * findViewById lookups happen once.
 */
package com.pelsatix.messenger.view.broadcast;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.SubjectMember;
import com.pelsatix.messenger.util.StringUtils;

final class SubjectRowHolder2 {
    View container;

    View userRow;
    View userImageGroup;
    ImageView userImage;

    View userTextGroup;
    TextView userNameView;
    TextView organizationView;

    /**
     * A null tag means the view has not been bound yet. Any non-null tag is cast to this holder
     * type.
     */
    static SubjectRowHolder2 from(View view) {
        SubjectRowHolder2 holder;

        Object tag = view.getTag();
        if (tag == null) {
            holder = create(view);
        } else {
            holder = (SubjectRowHolder2) tag;
        }
        return holder;
    }

    private static SubjectRowHolder2 create(View view2) {
        SubjectRowHolder2 holder = new SubjectRowHolder2();
        holder.container = view2.findViewById(R.id.whole);
        holder.userRow = view2.findViewById(R.id.rowSubjectUser);
        holder.userImageGroup = view2.findViewById(R.id.rowSubjectUserImageGroup);
        holder.userImage = view2.findViewById(R.id.rowSubjectUserImage);
        holder.userTextGroup = view2.findViewById(R.id.rowSubjectUserTextGroup);
        holder.userNameView = view2.findViewById(R.id.rowSubjectUserName);
        holder.organizationView = view2.findViewById(R.id.rowSubjectUserOrganization);
        // Storing the holder in the tag is what lets later calls to from skip the lookups.
        view2.setTag(holder);
        return holder;
    }

    /**
     * When imageUri is false, a fixed not-public message replaces the organization text. Otherwise
     * the composite text is shown, which can be null when both parts are empty.
     */
    void bind(SubjectUserFragment.SelectableUser user) {
        userNameView.setText(user.member.getName());
        String organization = buildOrganizationText(user.member);
        if (!user.imageUri) {
            organizationView.setText(R.string.organization_not_public);
        } else {
            organizationView.setText(organization);
        }
    }

    // Builds "organization(department)"; null when both are empty.
    private static String buildOrganizationText(SubjectMember user) {
        String compositeText = null;
        String organization = user.getOrganization();
        String department = user.getDepartment();
        // Example: organization "Sales" with department "East" gives "Sales(East)"; a department
        // alone gives "(East)".
        if (!(StringUtils.isEmpty(organization) && StringUtils.isEmpty(department))) {
            StringBuilder sb = new StringBuilder();
            if (StringUtils.isNotEmpty(organization)) {
                sb.append(organization);
            }
            if (StringUtils.isNotEmpty(department)) {
                sb.append('(').append(department).append(')');
            }
            compositeText = sb.toString();
        }
        return compositeText;
    }
}
