/*
 * Maps the type names carried in a push payload's "loc-key" to string resources used as
 * notification text. Matching is always done on the wire string in each entry's first argument,
 * never on the Java constant name.
 */
package com.pelsatix.messenger.fcm;

import com.pelsatix.messenger.R;

public enum FcmMessage {
    PUSH_NEW_ARRIVAL("PUSH_NEW_ARRIVAL", R.string.push_new_arrival),
    /**
     * A resource id of 0 means this type has no display text of its own.
     */
    PUSH_BADGE_ONLY("PUSH_BADGE_ONLY", 0),
    PUSH_INVITATION("PUSH_INVITATION", R.string.push_invitation),
    /**
     * The wire string is "PUSH_REPLY_REQUEST", which is not the same spelling as the constant.
     * Lookups and dispatch compare against this string.
     */
    PUSH_REPLAY_REQUEST("PUSH_REPLY_REQUEST", R.string.push_reply_request),
    PUSH_SAFETY_CONFIRMATION("PUSH_SAFETY_CONFIRMATION", R.string.push_safety_confirmation),
    PUSH_KEYWORD_ARRIVAL("PUSH_KEYWORD_NEW_ARRIVAL", R.string.push_keyword_arrival),
    PUSH_QUESTIONNAIRE("PUSH_QUESTIONNAIRE", R.string.push_questionnaire),
    PUSH_REMIND_QUESTIONNAIRE("PUSH_REMIND_QUESTIONNAIRE", R.string.push_questionnaire_remind),
    PUSH_MENTION("PUSH_MENTION", R.string.push_mention_background),
    /**
     * Mention and reply both map to the same background string resource.
     */
    PUSH_REPLY("PUSH_REPLY", R.string.push_mention_background),
    PUSH_STAMP("PUSH_STAMP", R.string.push_stamp),
    PUSH_KEYWORD_NEW_ARRIVAL_BACKWARD("PUSH_KEYWORD_NEW_ARRIVAL_BACKWARD", R.string.push_keyword_arrival),
    UNKNOWN("UNKNOWN", R.string.unknown),
    ;
    private String message;
    private int messageResource;

    FcmMessage(String message, int messageResource) {
        this.message = message;
        this.messageResource = messageResource;
    }

    /**
     * Scans values() in declaration order and returns the resource of the first entry whose wire
     * string equals the argument. An unmatched name or null falls through to UNKNOWN's resource.
     * For example, "PUSH_KEYWORD_NEW_ARRIVAL" returns push_keyword_arrival.
     */
    public static int toMessageResource(String messageName) {
        for (FcmMessage message : values()) {
            if (message.message.equals(messageName)) {
                return message.getMessageResource();
            }
        }
        return UNKNOWN.messageResource;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageResource() {
        return messageResource;
    }
}
