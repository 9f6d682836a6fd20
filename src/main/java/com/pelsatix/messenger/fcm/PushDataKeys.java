/*
 * Key names read from a push's data map, plus a shared request code. The private constructor means
 * the class holds constants only.
 */
package com.pelsatix.messenger.fcm;

public final class PushDataKeys {

    private PushDataKeys() {
    }

    public static final String LOC_KEY = "loc-key";
    public static final String SOUND = "sound";
    public static final String BADGE = "badge";
    public static final String ALERT_BODY = "alertBody";
    public static final String TALK_JID = "talkJid";
    public static final String TALK_NAME = "talkName";
    public static final String IS_KEYWORD = "isKeyword";
    public static final String FROM_ID = "fromId";
    public static final String FROM_NAME = "fromName";

    /**
     * Used as the PendingIntent request code for every notification built by the messaging
     * service.
     */
    public static final int DEFAULT_VALUE = 0;

}
