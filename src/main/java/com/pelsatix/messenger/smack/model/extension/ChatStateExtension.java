package com.pelsatix.messenger.smack.model.extension;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatStateManager;

/**
 * Checks for an XEP-0085 chat state (active, composing, paused, inactive or gone), whose elements
 * Smack parses with its own provider.
 */
public final class ChatStateExtension {

    private ChatStateExtension() {
    }

    public static boolean hasChatState(Stanza stanza) {
        checkNotNull(stanza, "stanza");
        return stanza.getExtension(ChatStateManager.NAMESPACE) != null;
    }
}
