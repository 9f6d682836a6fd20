/*
 * Holds the two argument-free screen-sharing builders and registers both with a MessageParser.
 * Once registered, "/normal NRMMSG_SCREEN_SHARING_START" and the matching stop message resolve to
 * their string resources.
 */
package com.pelsatix.messenger.message;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.util.ArgumentValidator;

public class ScreenSharingMessages {

    public static final MessageBuilder SCREEN_SHARING_START = new PlainMessageBuilder(
            "NRMMSG_SCREEN_SHARING_START",
            R.string.nrmmsg_screen_sharing_start);

    public static final MessageBuilder SCREEN_SHARING_STOP = new PlainMessageBuilder(
            "NRMMSG_SCREEN_SHARING_STOP",
            R.string.nrmmsg_screen_sharing_stop);

    private ScreenSharingMessages() {
    }

    /**
     * Must run before parsing; until then, both ids are logged as not found and their messages are
     * left as raw text.
     */
    public static void register(MessageParser parser) {
        ArgumentValidator.checkNotNull(parser, "parser");
        parser.register(SCREEN_SHARING_START);
        parser.register(SCREEN_SHARING_STOP);
    }
}
