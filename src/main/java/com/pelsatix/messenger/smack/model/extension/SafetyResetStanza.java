package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension of the headline that ends a safety confirmation. The element carries no data,
 * so one instance serves.
 */
public final class SafetyResetStanza extends SimpleExtension {

    static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/safety";

    private static final String ELEMENT_NAME = "reset";

    public static final SafetyResetStanza INSTANCE = new SafetyResetStanza();

    private SafetyResetStanza() {
        super(ELEMENT_NAME, NAMESPACE, null);
    }

    public static boolean isSafetyReset(Stanza stanza) {
        return has(stanza, ELEMENT_NAME, NAMESPACE);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new FlagProvider(INSTANCE));
    }
}
