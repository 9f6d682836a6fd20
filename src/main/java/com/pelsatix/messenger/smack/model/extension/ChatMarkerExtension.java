package com.pelsatix.messenger.smack.model.extension;

/**
 * PacketExtension for the read marker sent to a room. It carries no data, so one instance serves.
 * The server relays the same element to the room with the reader and time, which
 * MessageStanzaParser parses.
 */
public final class ChatMarkerExtension extends SimpleExtension {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/mucread";

    private static final String ELEMENT_NAME = "read";

    public static final ChatMarkerExtension INSTANCE = new ChatMarkerExtension();

    private ChatMarkerExtension() {
        super(ELEMENT_NAME, NAMESPACE, null);
    }
}
