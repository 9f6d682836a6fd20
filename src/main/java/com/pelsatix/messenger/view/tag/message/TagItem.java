/*
 * Row model for the tag list: it pairs a tag with a checked flag, and that flag only chooses the
 * row icon, a checkmark when set and a tag icon otherwise.
 */
package com.pelsatix.messenger.view.tag.message;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Note2;

public class TagItem {

    public Note2 tag;

    public boolean checked;

    public int getIconResource() {
        if (checked) {
            return R.drawable.ic_row_checkmark;
        } else {
            return R.drawable.ic_row_tag;
        }
    }
}
