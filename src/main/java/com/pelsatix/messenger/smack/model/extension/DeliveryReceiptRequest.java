package com.pelsatix.messenger.smack.model.extension;

/**
 * The XEP-0184 receipt request (urn:xmpp:receipts), whose provider Smack registers itself. The
 * element carries no data, so one instance serves.
 */
public final class DeliveryReceiptRequest extends org.jivesoftware.smackx.receipts.DeliveryReceiptRequest {

    public static final DeliveryReceiptRequest INSTANCE = new DeliveryReceiptRequest();

    private DeliveryReceiptRequest() {
    }
}
