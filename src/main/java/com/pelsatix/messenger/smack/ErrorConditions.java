/*
 * Holds the condition strings that error replies from the server may contain, and tests raw reply
 * text for them by plain substring search. ParsingConnection uses isKnownError to decide whether
 * an IQ it cannot parse becomes an ErrorResultIQ. XmppConnectionManager matches the same constants
 * to choose which exception to throw.
 */
package com.pelsatix.messenger.smack;

public class ErrorConditions {

    public static final String alreadyWithdrawn = "already-withdrawaled";

    public static final String alreadyCanceled = "already-canceled";

    public static final String alreadyDeclined = "already-declined";

    public static final String alreadyParticipated = "already-participated";

    public static final String oldVersion = "old-version";

    public static final String notAuthorized = "not-authorized";

    public static final String sendingDenied = "sending-denied";

    public static final String itemNotFound = "item-not-found";

    /**
     * isKnownError does not test this one; it only refines an item-not-found match when an
     * exception is chosen.
     */
    public static final String broadcast = "broadcast";

    /**
     * Returns true when the text contains any of the eight condition strings checked below, for
     * example a reply holding item-not-found; null gives false. Each test is a substring match, so
     * a longer word that contains one of them also counts.
     */
    public static boolean isKnownError(String content) {
        if (content == null) {
            return false;
        }
        if (content.contains(alreadyWithdrawn)) {
            return true;
        }
        if (content.contains(alreadyCanceled)) {
            return true;
        }
        if (content.contains(alreadyDeclined)) {
            return true;
        }
        if (content.contains(oldVersion)) {
            return true;
        }
        if (content.contains(alreadyParticipated)) {
            return true;
        }
        if (content.contains(notAuthorized)) {
            return true;
        }
        if (content.contains(sendingDenied)) {
            return true;
        }
        if (content.contains(itemNotFound)) {
            return true;
        }
        return false;
    }
}
