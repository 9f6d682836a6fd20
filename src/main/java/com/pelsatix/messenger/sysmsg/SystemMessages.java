/*
 * Holds the app's fixed system-message builders as shared constants and hands them to a parser.
 * Each builder pairs a key string with a string resource id. The class is final with a private
 * constructor, so it is used only through its statics.
 */
package com.pelsatix.messenger.sysmsg;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.message.FormattedMessageBuilder;
import com.pelsatix.messenger.message.MessageBuilder;
import com.pelsatix.messenger.message.SystemMessageParser;
import com.pelsatix.messenger.util.ArgumentValidator;

public final class SystemMessages {

    public static final MessageBuilder SHAKE_SEND     = new FormattedMessageBuilder("SYSMSG_SHAKE_SEND", R.string.sysmsg_suc_shake_send);
    public static final MessageBuilder CHATMAIL_SEND   = new FormattedMessageBuilder("SYSMSG_CHATMAIL_SEND", R.string.sysmsg_chatmail_send);
    public static final MessageBuilder CHATMAIL_NOT_SEND   = new FormattedMessageBuilder("SYSMSG_CHATMAIL_NOT_SEND", R.string.sysmsg_chatmail_not_send);

    private SystemMessages() {
    }

    /**
     * Passes the parser to ArgumentValidator.checkNotNull before anything is registered, then
     * registers the three builders in declaration order. Every call passes the same static
     * instances.
     */
    public static void register(SystemMessageParser parser) {
        ArgumentValidator.checkNotNull(parser, "parser");

        parser.register(SHAKE_SEND);
        parser.register(CHATMAIL_SEND);
        parser.register(CHATMAIL_NOT_SEND);

    }

}
