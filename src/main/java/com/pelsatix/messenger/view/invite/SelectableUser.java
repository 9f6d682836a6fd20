/*
 * Wraps a user with the flags that mark it as picked or fixed in a selection list.
 */
package com.pelsatix.messenger.view.invite;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.service.UserInfo;

public final class SelectableUser {

    public UserInfo user;
    public boolean locked, selected;

    /**
     * Selection wins over user type: a selected bot shows the checkmark, an unselected bot the bot
     * icon. user must be set when selected is false.
     */
    int getIconRes() {
        if (selected) {
            return R.drawable.ic_row_checkmark;
        } else if (!user.isBot()) {
            return R.drawable.ic_person;
        } else {
            return R.drawable.ic_bot;
        }
    }
}
