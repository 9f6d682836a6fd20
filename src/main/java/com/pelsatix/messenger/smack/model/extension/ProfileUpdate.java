package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for the notice that a user's profile changed; the element text is the user's
 * JID, and an empty one means this account.
 */
public final class ProfileUpdate extends SimpleExtension {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/profile";

    private static final String ELEMENT_NAME = "update";

    public ProfileUpdate(String jid) {
        super(ELEMENT_NAME, NAMESPACE, jid);
    }

    public String getJid() {
        return getText();
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, NAMESPACE, new TextProvider() {
            @Override
            SimpleExtension create(String text) {
                return new ProfileUpdate(text);
            }
        });
    }
}
