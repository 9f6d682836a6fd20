/*
 * Answers policy questions for the rest of the app by reading flags and limits from the
 * repository-side PolicyService. It enforces those policies by validating passwords and messages,
 * and its require methods throw a dedicated exception when a policy is off. Policy data reaches
 * the repository through refreshPolicies, which sends the stored policy name and version to the
 * REST service and hands any response to a posted save. Every getter reads the repository afresh,
 * so no policy state is cached here. Password and message checks run in a fixed order and stop at
 * the first rule that fails.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.dao.Label;
import com.pelsatix.messenger.dao.MessagePolicy2;
import com.pelsatix.messenger.dao.Preference;
import com.pelsatix.messenger.dao.ReadState;
import com.pelsatix.messenger.dao.ForbiddenWord;
import com.pelsatix.messenger.dao.Task;
import com.pelsatix.messenger.dao.UploadState;
import com.pelsatix.messenger.repository.OrganizationService;
import com.pelsatix.messenger.rest.SmartDeviceNotEnabledException;
import com.pelsatix.messenger.rest.json.Response.Policies;
import com.pelsatix.messenger.rest.service.PolicyRestService;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;

import java.text.Normalizer;
import java.util.List;
import java.util.regex.Pattern;

public final class PolicyService extends ServiceBase {

    /**
     * Each of these character-class patterns is used with find(), so an unanchored one passes when
     * a single matching character appears anywhere; for example, DIGITS_PATTERN accepts "abc1".
     */
    private static final Pattern DIGITS_PATTERN = Pattern.compile("[0-9]+");
    /**
     * Anchored with .* on both sides, so find() succeeds when the password holds at least one
     * character from the listed ASCII punctuation ranges.
     */
    private static final Pattern SYMBOL_PATTERN = Pattern.compile("^.*[!-/:-@\\[\\]-`\\{-~]+.*$");
    private static final Pattern ALPHA_PATTERN = Pattern.compile("[a-zA-Z]+");
    private static final Pattern LOWERCASE_PATTERN = Pattern.compile("[a-z]+");
    private static final Pattern UPPERCASE_PATTERN = Pattern.compile("[A-Z]+");
    /**
     * Anchored at both ends with +, so the whole password must consist of ASCII digits, ASCII
     * letters and the listed punctuation; an empty string, or one with a space or a non-ASCII
     * letter, fails.
     */
    private static final Pattern ALLOWED_CHARS_PATTERN = Pattern.compile("^[0-9a-zA-Z!-/:-@\\[\\]-`\\{-~]+$");
    /**
     * Matches an emoticon code: a left brace, exactly three digits and a right brace, such as
     * {123}.
     */
    private static final Pattern EMOTICON_PATTERN = Pattern.compile("[{][0-9]{3}[}]");

    private OrganizationService getOrganizationService() {
        return getManager(OrganizationService.class);
    }

    private com.pelsatix.messenger.repository.PolicyService getPolicyRepository() {
        return getManager(com.pelsatix.messenger.repository.PolicyService.class);
    }

    private PolicyRestService getPolicyRestService() {
        return getRestService(PolicyRestService.class);
    }

    /**
     * The profile policy supplies the password-change, reuse and length flags that the getters
     * below return.
     */
    private ReadState getPasswordStore() {
        return getPolicyRepository().getProfilePolicy();
    }

    /**
     * The in-house web view policy holds the auto-login, expiration, security-level and message
     * values read below, and setAutoLogin writes it back.
     */
    private Task getUserPreferences() {
        return getPolicyRepository().getInHouseWebViewPolicy();
    }

    private static void checkCaseRequirement(Preference policy, String password)
            throws PasswordPolicyException {
        // Only when the policy's archived flag is set must the password contain at least one ASCII
        // lowercase and one ASCII uppercase letter; "abc1" fails and "aBc1" passes.
        if (policy.isArchived()) {
            if (!LOWERCASE_PATTERN.matcher(password).find()
                    || !UPPERCASE_PATTERN.matcher(password).find()) {
                throw new PasswordPolicyException(PasswordPolicyException.Reason.CASE_SENSITIVITY_REQUIRED);
            }
        }
    }

    private static void checkForbiddenCharacters(String password)
            throws PasswordPolicyException {
        if (!ALLOWED_CHARS_PATTERN.matcher(password).find()) {
            throw new PasswordPolicyException(PasswordPolicyException.Reason.FORBIDDEN);
        }
    }

    private static void checkNumericRequirement(Preference policy, String password)
            throws PasswordPolicyException {
        // The digit rule applies only when the policy's enabled flag is set.
        if (policy.isEnabled() && !DIGITS_PATTERN.matcher(password).find()) {
            throw new PasswordPolicyException(PasswordPolicyException.Reason.NUMERIC_REQUIRED);
        }
    }

    private static void checkSymbolRequirement(Preference policy, String password)
            throws PasswordPolicyException {
        // The symbol rule is switched on by the policy's visible flag.
        if (policy.isVisible() && !SYMBOL_PATTERN.matcher(password).find()) {
            throw new PasswordPolicyException(PasswordPolicyException.Reason.SYMBOL_REQUIRED);
        }
    }

    public boolean isPasswordPolicyActive() {
        UploadState block = getPolicyRepository().getRoomPolicy();
        try {
            // A missing room policy makes this call throw NullPointerException, which is caught so
            // the answer becomes false instead of an error.
            return block.isPaused();
        } catch (NullPointerException e) {
            // NPE will be thrown if block is not assigned.
            return false;
        }
    }

    public boolean isPasswordChangeRequired() {
        return getPasswordStore().isHidden();
    }

    public boolean isSmartDeviceEnabled() {
        return getPolicyRepository().getSmartDevicePolicy().isEnabled();
    }

    public boolean isAutoLoginEnabled() {
        return getUserPreferences().isCompleted();
    }

    public boolean isPasswordExpirationEnabled() {
        return getUserPreferences().isRunning();
    }

    public boolean isMucAllowed() {
        return getPolicyRepository().getInlineMediaPolicy().isAllowed();
    }

    public boolean isHistoryEnabled() {
        return getPolicyRepository().getPelsatixJointPolicy().isEnabled();
    }

    public boolean isChatPolicyEnabled() {
        return getPolicyRepository().getMessagePolicy().isMuted();
    }

    public boolean isPresenceSyncEnabled() {
        return getPolicyRepository().getFilePolicy().isPresenceSyncEnabled();
    }

    public void requireMucCreateEnabled() throws MucCreateNotEnabledException {
        // The room policy's done flag gates room creation, while its paused flag gates room use in
        // requireMucEnabled and isPasswordPolicyActive.
        if (!getPolicyRepository().getRoomPolicy().isDone()) {
            throw new MucCreateNotEnabledException();
        }
    }

    public void requireMucEnabled() throws MucNotEnabledException {
        if (!getPolicyRepository().getRoomPolicy().isPaused()) {
            throw new MucNotEnabledException();
        }
    }

    public boolean isForbiddenWordCheckEnabled() {
        return getPolicyRepository().getMessagePolicy().isDeleted();
    }

    public void requireSmartDeviceEnabled() {
        if (!getPolicyRepository().getSmartDevicePolicy().isEnabled()) {
            throw new SmartDeviceNotEnabledException();
        }
    }

    public boolean isSecurityLevelHigh() {
        return getUserPreferences().isCancelled();
    }

    /**
     * Sends the stored policy name and version so the server can compare them; a null response
     * leaves the stored policies and the organization version untouched.
     */
    public void refreshPolicies() {
        com.pelsatix.messenger.repository.PolicyService policyRepository = getPolicyRepository();
        int version = policyRepository.getVersion();
        Label policy = policyRepository.getPolicy();
        // Without a stored policy, the request goes out with a null id.
        String policyId = policy != null ? policy.getName() : null;
        Policies response = getPolicyRestService().getPolicies(policyId, version);
        if (response != null) {
            storePolicies(response);
            getOrganizationService().resetVersion();
        }
    }

    public int getMucMaxMembers() {
        return getPolicyRepository().getRoomPolicy().getSentChunks();
    }

    public int getMucMaxRoomCount() {
        return getPolicyRepository().getRoomPolicy().getTotalChunks();
    }

    public int getMaxFileSizeBytes() {
        // Converts the stored kilobyte limit to bytes; for example, 512 becomes 524,288. Because
        // this is int arithmetic, limits above 2,097,151 KB overflow.
        return getPolicyRepository().getFilePolicy().getMaxSizeKb() * 1024;
    }

    public int getUserListLimit() {
        // Reads the password policy's count, the same field that checkMinLength treats as the
        // minimum password length.
        return getPolicyRepository().getPasswordPolicy().getCount();
    }

    public boolean isMessageHistoryEnabled() {
        return getPolicyRepository().getFilePolicy().isHistoryEnabled();
    }

    public String getPolicyMessage() {
        return getUserPreferences().getLabel();
    }

    public boolean isPasswordReuseBlocked() {
        return getPasswordStore().isNotified();
    }

    public boolean isPasswordLengthChecked() {
        return getPasswordStore().isDirty();
    }

    public boolean isSmartDeviceSyncEnabled() {
        return getPolicyRepository().getSmartDevicePolicy().isSyncEnabled();
    }

    public boolean isSmartDeviceAutoLock() {
        return getPolicyRepository().getSmartDevicePolicy().isAutoLock();
    }

    private static void checkAlphabetRequirement(Preference policy, String password)
            throws PasswordPolicyException {
        if (policy.isLocked() && !ALPHA_PATTERN.matcher(password).find()) {
            throw new PasswordPolicyException(PasswordPolicyException.Reason.ALPHABET_REQUIRED);
        }
    }

    private static void checkMinLength(Preference policy, String password)
            throws PasswordPolicyException {
        // A count of zero or below turns the rule off. With count 8, "abc12" (length 5) throws
        // MIN_LENGTH while "abcd1234" passes.
        int minLength = policy.getCount();
        if (minLength > 0 && password.length() < minLength) {
            throw new PasswordPolicyException(PasswordPolicyException.Reason.MIN_LENGTH);
        }
    }

    /**
     * Maps each hiragana character from ぁ to ん onto katakana by adding the fixed code-point
     * distance between the two blocks, so "てすと" becomes "テスト"; every other character is copied
     * unchanged.
     */
    private String toKatakana(String key) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if (ch >= 'ぁ' && ch <= 'ん') {
                ch += 'ァ' - 'ぁ';
                sb.append(ch);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public void requireFileSendingEnabled() throws FileSendingNotAvailableException {
        if (!getPolicyRepository().getFilePolicy().isSendingEnabled()) {
            throw new FileSendingNotAvailableException();
        }
    }

    public void validateMessage(String message) throws MessageMaxLengthException,
            MessageForbiddenWordException, EmoticonNotEnabledException {
        // A null message fails here, before any policy is read.
        ArgumentValidator.checkNotNull(message, "message");
        final MessagePolicy2 messagePolicy =
                getPolicyRepository().getMessagePolicy();
        // The message policy's count is the maximum length, and a message exactly that long
        // passes; with count 100, a 101-character message throws and the exception carries the
        // limit.
        if (messagePolicy.getCount() < message.length()) {
            throw new MessageMaxLengthException(messagePolicy.getCount());
        }
        // Words are tested in list order, and the exception carries the name of the first word
        // that matches.
        final List<ForbiddenWord> tags = getPolicyRepository().getForbiddenWords();
        if (!CollectionChecks.isEmpty(tags)) {
            for (ForbiddenWord tag : tags) {
                if (containsForbiddenWord(message, tag)) {
                    throw new MessageForbiddenWordException(tag.getName());
                }
            }
        }
        // Emoticon codes are rejected only when the policy's visible flag is off, and only after
        // the length and word checks have passed.
        if (!isEmoticonEnabled() && EMOTICON_PATTERN.matcher(message).find()) {
            throw new EmoticonNotEnabledException();
        }
    }

    public void validatePassword(String password) throws PasswordPolicyException {
        Preference policy =
                getPolicyRepository().getPasswordPolicy();
        // The policy is read once and shared by every check, and the order decides which reason is
        // reported when several rules fail: characters first, then length, digits, symbols,
        // letters and case.
        checkForbiddenCharacters(password);
        checkMinLength(policy, password);
        checkNumericRequirement(policy, password);
        checkSymbolRequirement(policy, password);
        checkAlphabetRequirement(policy, password);
        checkCaseRequirement(policy, password);
    }

    public void requirePasswordChangeable() throws PasswordCanNotChangedException {
        // The password policy's pinned flag decides whether the password may be changed at all.
        if (!getPolicyRepository().getPasswordPolicy().isPinned()) {
            throw new PasswordCanNotChangedException();
        }
    }

    public boolean isEmoticonEnabled() {
        return getPolicyRepository().getMessagePolicy().isVisible();
    }

    public void requireBroadcastEnabled() throws BroadcastDisabledException {
        if (!getPolicyRepository().getMessagePolicy().isEnabled()) {
            throw new BroadcastDisabledException();
        }
    }

    private boolean containsForbiddenWord(String message, ForbiddenWord word) {
        // Both sides get the same NFKC normalization and hiragana-to-katakana mapping, so width
        // and kana variants still match; for example, the word "テスト" is found in "てすと" or in
        // half-width "ﾃｽﾄ".
        message = Normalizer.normalize(message, Normalizer.Form.NFKC);
        message = toKatakana(message);
        String forbiddenWordName = Normalizer.normalize(word.getName(), Normalizer.Form.NFKC);
        forbiddenWordName = toKatakana(forbiddenWordName);
        // The message is normalized again for every word tested, and any plain substring
        // occurrence counts as a match.
        return (message.indexOf(forbiddenWordName) >= 0);
    }

    public void setAutoLogin(boolean enabled) {
        // Read-modify-write: the preferences object is changed in place and passed back to the
        // repository, so its other fields are saved exactly as they were read.
        Task preferences = getUserPreferences();
        preferences.setCompleted(enabled);
        getPolicyRepository().updateInHouseWebViewPolicy(preferences);
    }

    private void storePolicies(final Policies policies) {
        ArgumentValidator.checkNotNull(policies, "policies");
        // The save runs inside a Runnable handed to the service locator's post rather than on the
        // caller's stack, and policies must be non-null before it is posted.
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getPolicyRepository().savePolicies(policies);
            }
        });
    }
}
