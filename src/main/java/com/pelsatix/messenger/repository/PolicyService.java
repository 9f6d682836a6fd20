/*
 * Stores the server's policy bundle as a set of single-row greenDAO tables and reads each one
 * back. savePolicies records the bundle version and replaces the root policy row. It then passes
 * that row's generated id to one save method per section, and each clears its tables before
 * inserting rows mapped field by field from the JSON. The getters return the stored row, or null
 * when the table is empty, while forbidden words come back as the whole list. Entity setter names
 * do not match the JSON fields, so each save method is the reference for which column holds what.
 */
package com.pelsatix.messenger.repository;

import static com.pelsatix.messenger.util.CollectionChecks.isEmpty;
import static com.pelsatix.messenger.util.CollectionChecks.isNotEmpty;

import com.pelsatix.messenger.dao.FilePolicyDao;
import com.pelsatix.messenger.dao.ForbiddenWordDao;
import com.pelsatix.messenger.dao.InHouseWebViewPolicyDao;
import com.pelsatix.messenger.dao.InlineMediaPolicyDao;
import com.pelsatix.messenger.dao.PelsatixJointPolicyDao;
import com.pelsatix.messenger.dao.Label;
import com.pelsatix.messenger.dao.MessagePolicy2;
import com.pelsatix.messenger.dao.MessagePolicyDao;
import com.pelsatix.messenger.dao.PasswordPolicyDao;
import com.pelsatix.messenger.dao.Preference;
import com.pelsatix.messenger.dao.PolicyDao;
import com.pelsatix.messenger.dao.ProfilePolicyDao;
import com.pelsatix.messenger.dao.ReadState;
import com.pelsatix.messenger.dao.RoomPolicyDao;
import com.pelsatix.messenger.dao.RoomPreference;
import com.pelsatix.messenger.dao.RoomState;
import com.pelsatix.messenger.dao.SmartDevicePolicyDao;
import com.pelsatix.messenger.dao.SyncState;
import com.pelsatix.messenger.dao.SyncState2;
import com.pelsatix.messenger.dao.ForbiddenWord;
import com.pelsatix.messenger.dao.Task;
import com.pelsatix.messenger.dao.UploadState;
import com.pelsatix.messenger.rest.json.Response.FilePolicy;
import com.pelsatix.messenger.rest.json.Response.InHouseWebViewPolicy;
import com.pelsatix.messenger.rest.json.Response.InlineMediaPolicy;
import com.pelsatix.messenger.rest.json.Response.PelsatixJointPolicy;
import com.pelsatix.messenger.rest.json.Response.MessagePolicy;
import com.pelsatix.messenger.rest.json.Response.PasswordPolicy;
import com.pelsatix.messenger.rest.json.Response.Policies;
import com.pelsatix.messenger.rest.json.Response.ProfilePolicy;
import com.pelsatix.messenger.rest.json.Response.RoomPolicy;
import com.pelsatix.messenger.rest.json.Response.SmartDevicePolicy;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;

@SuppressWarnings("unchecked")
public final class PolicyService extends VersionedService {

    /**
     * This service's version is stored under the key Policy.
     */
    public PolicyService() {
        super("Policy");
    }

    private FilePolicyDao getFilePolicyDao() {

        return getSession().getFilePolicyDao();
    }

    private ForbiddenWordDao getForbiddenWordDao() {

        return getSession().getForbiddenWordDao();
    }

    private InHouseWebViewPolicyDao getInHouseWebViewPolicyDao() {

        return getSession().getInHouseWebViewPolicyDao();
    }

    private InlineMediaPolicyDao getInlineMediaPolicyDao() {

        return getSession().getInlineMediaPolicyDao();
    }

    private PelsatixJointPolicyDao getPelsatixJointPolicyDao() {

        return getSession().getPelsatixJointPolicyDao();
    }

    private MessagePolicyDao getMessagePolicyDao() {

        return getSession().getMessagePolicyDao();
    }

    private PasswordPolicyDao getPasswordPolicyDao() {

        return getSession().getPasswordPolicyDao();
    }

    private PolicyDao getPolicyDao() {

        return getSession().getPolicyDao();
    }

    private ProfilePolicyDao getProfilePolicyDao() {

        return getSession().getProfilePolicyDao();
    }

    private RoomPolicyDao getRoomPolicyDao() {

        return getSession().getRoomPolicyDao();
    }

    private SmartDevicePolicyDao getSmartDevicePolicyDao() {

        return getSession().getSmartDevicePolicyDao();
    }

    public void savePolicies(Policies policies) {
        // The version is recorded first, and saveFilePolicy may overwrite it with 0 later in this
        // same call.
        setVersion(policies.getVersion());

        String policyId = policies.getId();

        getPolicyDao().deleteAll();

        Label policy = new Label();
        policy.setName(policyId);
        // Inserting the row before the section saves gives it its generated id, which each of them
        // receives as policyId.
        getPolicyDao().insert(policy);

        savePasswordPolicy(policy.getId(), policies.getPasswordPolicy());

        saveFilePolicy(policy.getId(), policies.getFilePolicy());

        saveMessagePolicy(policy.getId(), policies.getMessagePolicy());

        saveRoomPolicy(policy.getId(), policies.getRoomPolicy());

        saveSmartDevicePolicy(policy.getId(), policies.getSmartDevicePolicy());

        saveProfilePolicy(policy.getId(), policies.getProfilePolicy());

        // The inline media policy has no call of its own here because saveMessagePolicy writes it.
        savePelsatixJointPolicy(policy.getId(), policies.getPelsatixJointPolicy());

        saveInHouseWebViewPolicy(policy.getId(), policies.getInHouseWebViewPolicy());
    }

    public SyncState2 getFilePolicy() {

        // Each getter returns row zero; since the save methods keep one row per table, that row is
        // the latest save.
        List<SyncState2> filePolicies = getFilePolicyDao().loadAll();
        if (isEmpty(filePolicies)) {
            return null;
        }
        return filePolicies.get(0);
    }

    /**
     * Returns all the words rather than only the first row, and returns null instead of an empty
     * list.
     */
    public List<ForbiddenWord> getForbiddenWords() {

        List<ForbiddenWord> forbiddenWords = getForbiddenWordDao().loadAll();
        if (isEmpty(forbiddenWords)) {
            return null;
        }
        return forbiddenWords;
    }

    public RoomPreference getInlineMediaPolicy() {

        List<RoomPreference> inlineMediaPolicies = getInlineMediaPolicyDao().loadAll();
        if (isEmpty(inlineMediaPolicies)) {
            return null;
        }
        return inlineMediaPolicies.get(0);
    }

    public SyncState getPelsatixJointPolicy() {

        List<SyncState> pelsatixJointPolicies = getPelsatixJointPolicyDao().loadAll();
        if (isEmpty(pelsatixJointPolicies)) {
            return null;
        }
        return pelsatixJointPolicies.get(0);
    }

    public MessagePolicy2 getMessagePolicy() {

        List<MessagePolicy2> messagePolicies = getMessagePolicyDao().loadAll();
        if (isEmpty(messagePolicies)) {
            return null;
        }
        return messagePolicies.get(0);
    }

    public Preference getPasswordPolicy() {

        List<Preference> passwordPolicies = getPasswordPolicyDao().loadAll();
        if (isEmpty(passwordPolicies)) {
            return null;
        }
        return passwordPolicies.get(0);
    }

    public Label getPolicy() {

        List<Label> policies = getPolicyDao().loadAll();
        if (isEmpty(policies)) {
            return null;
        }
        return policies.get(0);
    }

    public ReadState getProfilePolicy() {

        List<ReadState> profilePolicies = getProfilePolicyDao().loadAll();
        if (isEmpty(profilePolicies)) {
            return null;
        }
        return profilePolicies.get(0);
    }

    public UploadState getRoomPolicy() {

        List<UploadState> roomPolicies = getRoomPolicyDao().loadAll();
        if (isEmpty(roomPolicies)) {
            return null;
        }
        return roomPolicies.get(0);
    }

    public RoomState getSmartDevicePolicy() {

        List<RoomState> smartDevicePolicies = getSmartDevicePolicyDao().loadAll();
        if (isEmpty(smartDevicePolicies)) {
            return null;
        }
        return smartDevicePolicies.get(0);
    }

    public Task getInHouseWebViewPolicy() {

        List<Task> inHouseWebViewPolicies = getInHouseWebViewPolicyDao().loadAll();
        if (isEmpty(inHouseWebViewPolicies)) {
            return null;
        }
        return inHouseWebViewPolicies.get(0);
    }

    private void savePasswordPolicy(long policyId, PasswordPolicy passwordPolicy) {

        getPasswordPolicyDao().deleteAll();

        Preference policy = new Preference();
        // Columns do not follow the JSON names. The policy id goes to updatedAt, the minimum
        // length to count, and the number, symbol, alphabet and case flags to enabled, visible,
        // locked and archived. The editable flag goes to pinned and the duration to level.
        policy.setUpdatedAt(policyId);
        policy.setCount(passwordPolicy.getMinLength());
        policy.setEnabled(passwordPolicy.isNumberRequired());
        policy.setVisible(passwordPolicy.isSymbolRequired());
        policy.setLocked(passwordPolicy.isAlphabetRequired());
        policy.setArchived(passwordPolicy.isCaseSensitivityRequired());
        policy.setPinned(passwordPolicy.isEditable());
        policy.setLevel(passwordPolicy.getDuration());

        getPasswordPolicyDao().insert(policy);
    }

    private void saveFilePolicy(long policyId, FilePolicy filePolicy) {

        // This is the same DAO as getFilePolicyDao but raw-typed, so the insert below is an
        // unchecked call covered by the class-level SuppressWarnings.
        AbstractDao abstractDao = getSession().getFilePolicyDao();

        abstractDao.deleteAll();

        SyncState2 policy = new SyncState2();
        // The policy id goes to timestamp, availability to dirty, the size limit to attempts and
        // the thumbnail flag to pinned.
        policy.setTimestamp(policyId);
        policy.setDirty(filePolicy.isAvailable());

        // A missing movie setting defaults to enabled and resets the stored policy version
        if (filePolicy.isMovieEnabled() == null) {
            policy.setSynced(true);
            // This runs after savePolicies has stored the server version, so the stored policy
            // version for the whole bundle ends as 0.
            setVersion(0);
        } else {
            policy.setSynced(filePolicy.isMovieEnabled());
        }
        policy.setAttempts(filePolicy.getLimitSize());
        policy.setPinned(filePolicy.isThumbnailEnabled());

        abstractDao.insert(policy);
    }

    private void saveMessagePolicy(long policyId, MessagePolicy messagePolicy) {
        getMessagePolicyDao().deleteAll();
        // Message Policy
        MessagePolicy2 policy = new MessagePolicy2();
        // The policy id goes to version and the maximum length to count. The broadcast, emoticon,
        // shake and forwarding flags go to enabled, visible, deleted and muted.
        policy.setVersion(policyId);
        policy.setCount(messagePolicy.getMaxLength());
        policy.setEnabled(messagePolicy.isBroadcastEnabled());
        policy.setVisible(messagePolicy.isEmoticonEnabled());
        policy.setDeleted(messagePolicy.isShakeEnabled());
        policy.setMuted(messagePolicy.isMessageForwardingEnabled());

        getMessagePolicyDao().insert(policy);

        // Forbidden Word
        getForbiddenWordDao().deleteAll();

        List<String> forbiddenWords = messagePolicy.getForbiddenWords();
        if (isNotEmpty(forbiddenWords)) {
            for (String forbiddenWordName : forbiddenWords) {
                ForbiddenWord forbiddenWord = new ForbiddenWord();
                // policy.getId() is only set by the insert above, so the message policy must be
                // stored before its words.
                forbiddenWord.setMessagePolicyId(policy.getId());
                forbiddenWord.setName(forbiddenWordName);

                // Added before the insert: the list's first read queries the stored words, and
                // would already hold this one.
                policy.getRules().add(forbiddenWord);

                getForbiddenWordDao().insert(forbiddenWord);
            }
        }

        // Inline media policy
        RoomPreference inlineMediaPolicy = new RoomPreference();

        InlineMediaPolicy inlineMediaPolicyInfo = messagePolicy.getInlineMediaPolicy();
        inlineMediaPolicy.setMuted(inlineMediaPolicyInfo.isEditable());
        inlineMediaPolicy.setPinned(inlineMediaPolicyInfo.isImagePreviewEnabled());
        inlineMediaPolicy.setHidden(inlineMediaPolicyInfo.isWebsitePreviewEnabled());

        // The table is cleared only after the entity is built, so if reading the JSON fails, the
        // old row stays.
        getInlineMediaPolicyDao().deleteAll();
        getInlineMediaPolicyDao().insert(inlineMediaPolicy);

        policy.setInlineMediaPolicy(inlineMediaPolicy);
    }

    private void saveRoomPolicy(long policyId, RoomPolicy roomPolicy) {

        getRoomPolicyDao().deleteAll();

        UploadState policy = new UploadState();
        // The policy id goes to offset, enabled to paused and the create flag to done. The edit
        // and delete controls go to totalChunks and sentChunks.
        policy.setOffset(policyId);
        policy.setPaused(roomPolicy.isEnabled());
        policy.setDone(roomPolicy.isCreateEnabled());
        policy.setTotalChunks(roomPolicy.getEditControl());
        policy.setSentChunks(roomPolicy.getDeleteControl());

        getRoomPolicyDao().insert(policy);
    }

    private void saveSmartDevicePolicy(long policyId, SmartDevicePolicy smartDevicePolicy) {

        getSmartDevicePolicyDao().deleteAll();

        RoomState policy = new RoomState();
        // The policy id goes to lastReadTime, the smart-device flag to starred, the
        // preview-editable flag to pinned and the preview-enabled flag to hidden.
        policy.setLastReadTime(policyId);
        policy.setStarred(smartDevicePolicy.isSmartDeviceEnabled());
        policy.setPinned(smartDevicePolicy.isPushNotificationMessagePreviewEditable());
        policy.setHidden(smartDevicePolicy.isPushNotificationMessagePreviewEnabled());

        getSmartDevicePolicyDao().insert(policy);
    }

    private void saveProfilePolicy(long policyId, ProfilePolicy profilePolicy) {

        getProfilePolicyDao().deleteAll();

        ReadState policy = new ReadState();
        // The policy id goes to lastReadId, editable to hidden, the image-allowed flag to dirty
        // and the text-icon-allowed flag to notified.
        policy.setLastReadId(policyId);
        policy.setHidden(profilePolicy.isEditable());
        policy.setDirty(profilePolicy.isAllowImage());
        policy.setNotified(profilePolicy.isAllowTextIcon());

        getProfilePolicyDao().insert(policy);
    }

    private void savePelsatixJointPolicy(long policyId, PelsatixJointPolicy pelsatixJointPolicy) {

        getPelsatixJointPolicyDao().deleteAll();

        SyncState policy = new SyncState();
        // The policy id goes to updatedAt and the single flag goes to enabled.
        policy.setUpdatedAt(policyId);
        policy.setEnabled(pelsatixJointPolicy.isLomEnabled());

        getPelsatixJointPolicyDao().insert(policy);
    }


    private void saveInHouseWebViewPolicy(long policyId,
                                          InHouseWebViewPolicy inHouseWebViewPolicy) {

        getInHouseWebViewPolicyDao().deleteAll();

        Task policy = new Task();

        // The policy id goes to lastUpdated, the web view flag to running and the collection id to
        // label. The tool display flag goes to cancelled and the external action flag to failed.
        policy.setLastUpdated(policyId);
        policy.setRunning(inHouseWebViewPolicy.isWebViewEnabled());
        policy.setLabel(inHouseWebViewPolicy.webViewCollectionId());
        policy.setCancelled(inHouseWebViewPolicy.isWebViewToolDisplayEnabled());
        policy.setFailed(inHouseWebViewPolicy.externalActionEnabled());
        // completed is always true on a freshly saved row.
        policy.setCompleted(true);

        getInHouseWebViewPolicyDao().insert(policy);
    }

    /**
     * update matches the row by key, so the entity passed in should come from
     * getInHouseWebViewPolicy rather than be built fresh.
     */
    public void updateInHouseWebViewPolicy(Task policy) {

        getInHouseWebViewPolicyDao().update(policy);
    }
}
