/*
 * Pairs a Group with a checked flag, and that flag picks the row icon: a checkmark when checked,
 * the group icon otherwise.
 */
package com.pelsatix.messenger.view.group;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Group;

public final class GroupListItem {

    public Group contact;

    public boolean checked;

    public int getIconRes() {
        return checked ? R.drawable.ic_row_checkmark : R.drawable.ic_row_group;
    }
}
