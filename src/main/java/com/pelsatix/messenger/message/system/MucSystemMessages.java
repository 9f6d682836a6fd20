/*
 * Defines the system-message builders for group-chat events and registers all seven with a
 * SystemMessageParser under their SYSMSG_MUC_* ids. Each id is paired with a builder that matches
 * how its arguments are displayed. FormattedMessageBuilder passes the arguments straight through,
 * RestListMessageBuilder and FirstArgAndRestMessageBuilder keep the first and join the rest, and
 * ListMessageBuilder joins them all.
 */
package com.pelsatix.messenger.message.system;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.message.FormattedMessageBuilder;
import com.pelsatix.messenger.message.MessageBuilder;
import com.pelsatix.messenger.message.SystemMessageParser;
import com.pelsatix.messenger.util.ArgumentValidator;

public final class MucSystemMessages {

    public static final MessageBuilder MUC_PARTICIPATE = new FormattedMessageBuilder("SYSMSG_MUC_PARTICIPATE",
            R.string.sysmsg_muc_participate);
    /**
     * "/system SYSMSG_MUC_INVITE a b c" is formatted with "a" and "b, c".
     */
    public static final MessageBuilder MUC_INVITE = new RestListMessageBuilder("SYSMSG_MUC_INVITE", R.string
            .sysmsg_muc_invite);
    public static final MessageBuilder MUC_DECLINE = new FormattedMessageBuilder("SYSMSG_MUC_DECLINE", R.string
            .sysmsg_muc_decline);
    public static final MessageBuilder MUC_CANCEL = new FirstArgAndRestMessageBuilder("SYSMSG_MUC_CANCEL", R.string
            .sysmsg_muc_cancel);
    public static final MessageBuilder MUC_WITHDRAWAL = new FormattedMessageBuilder("SYSMSG_MUC_WITHDRAWAL", R.string
            .sysmsg_muc_withdrawal);
    public static final MessageBuilder MUC_RENAME = new FormattedMessageBuilder("SYSMSG_MUC_RENAME", R.string
            .sysmsg_muc_rename);
    /**
     * Every argument after the id is joined into one ", "-separated value.
     */
    public static final MessageBuilder MUC_REJECT = new ListMessageBuilder("SYSMSG_MUC_REJECT", R.string
            .sysmsg_muc_reject);


    private MucSystemMessages() {
    }

    /**
     * Must be called before parsing; otherwise each SYSMSG_MUC_* message is logged as not found
     * and returned as raw text.
     */
    public static void register(SystemMessageParser parser) {
        ArgumentValidator.checkNotNull(parser, "parser");

        parser.register(MUC_PARTICIPATE);
        parser.register(MUC_INVITE);
        parser.register(MUC_DECLINE);
        parser.register(MUC_CANCEL);
        parser.register(MUC_WITHDRAWAL);
        parser.register(MUC_RENAME);
        parser.register(MUC_REJECT);

    }
}
