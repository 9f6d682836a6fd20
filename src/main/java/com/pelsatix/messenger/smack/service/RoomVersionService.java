/*
 * Queries the server for a room version and its contact list, or pushes a local version and member
 * list, using a ContactListIq. Both public methods handle the reply the same way. On success the
 * VersionResult holds the server's version and contacts. On an error reply, handleError returns a
 * result marked failed instead of throwing. Only a cancel-type error with the not-allowed
 * condition also sets notAllowed; every other error is logged.
 */
package com.pelsatix.messenger.smack.service;

import static com.pelsatix.messenger.smack.support.StanzaErrorChecks.isCancelError;
import static com.pelsatix.messenger.smack.support.StanzaErrorChecks.isNotAllowedError;

import com.pelsatix.messenger.smack.model.Account;
import com.pelsatix.messenger.smack.iq.ContactListIq;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.List;

import org.jivesoftware.smack.packet.StanzaError;

/**
 * Provides room version management service.
 */
public final class RoomVersionService extends BaseService {

    private static final TaggedLogger logger = TaggedLogger.forClass(RoomVersionService.class);

    /**
     * Queries an room version in the server.
     *
     * @param version the local room version.
     *
     * @return the version result.
     */
    public VersionResult queryRoomVersion(int version) {
        ContactListIq result = getConnection().sendIq(ContactListIq.create(version));
        if (result.getError() != null) {
            return handleError(result);
        }

        VersionResult versionResult = new VersionResult();
        versionResult.version = result.getVersion();
        versionResult.members = result.getContacts();
        return versionResult;
    }

    /**
     * Updates an room version in the server.
     *
     * @param version the local room version.
     * @param member     the contact list.
     *
     * @return the version result.
     */
    public VersionResult updateRoomVersion(int version, List<Account> member) {
        // Unlike queryRoomVersion, the request also carries the given accounts.
        ContactListIq result = getConnection().sendIq(ContactListIq.createWithContacts(version, member));
        if (result.getError() != null) {
            return handleError(result);
        }

        VersionResult versionResult = new VersionResult();
        versionResult.version = result.getVersion();
        versionResult.members = result.getContacts();
        return versionResult;
    }

    /**
     * Never returns null; on this path version stays 0 and members stays null.
     */
    private VersionResult handleError(ContactListIq result) {
        StanzaError error = result.getError();

        VersionResult versionResult = new VersionResult();
        versionResult.failed = true;

        // Example: a cancel/not-allowed error gives failed=true and notAllowed=true. A cancel
        // error with another condition, or any error of another type, gives failed=true only, plus
        // an error log.
        if (isCancelError(error)) {
            if (isNotAllowedError(error)) {
                versionResult.notAllowed = true;
            } else {
                logger.error("Unexpected error condition: " + error.getCondition());
            }
        } else {
            logger.error("Unexpected error type: " + error.getType().name());
        }

        return versionResult;
    }

    /**
     * The room service version result holder.
     */
    public static final class VersionResult {

        private int version;

        private List<Account> members;

        /**
         * Set only by handleError; callers should check it before trusting version or members.
         */
        private boolean failed;

        private boolean notAllowed;

        public boolean isFailed() {
            return failed;
        }

        public boolean isNotAllowed() {
            return notAllowed;
        }

        public int getVersion() {
            return version;
        }

        public List<Account> getMembers() {
            return members;
        }
    }
}
