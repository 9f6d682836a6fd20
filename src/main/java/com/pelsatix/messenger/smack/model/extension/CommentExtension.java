package com.pelsatix.messenger.smack.model.extension;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * PacketExtension for marking a message as a comment. The element carries no data, so one instance serves.
 */
public final class CommentExtension extends SimpleExtension {

    private static final String ELEMENT_NAME = "comment";

    public static final CommentExtension INSTANCE = new CommentExtension();

    private CommentExtension() {
        super(ELEMENT_NAME, MESSAGE_NAMESPACE, null);
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT_NAME, MESSAGE_NAMESPACE, new FlagProvider(INSTANCE));
    }
}
