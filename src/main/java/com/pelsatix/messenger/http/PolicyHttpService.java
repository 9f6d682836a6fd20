/*
 * Fetches a policy document holding password, file and message rules, and maps its XML onto nested
 * classes for the Simple XML framework. fetchPolicy sends the policy id and version the caller
 * already holds, both optional, through the inherited client. A 200 body is parsed into XmlPolicy
 * and 304 yields null. 400 becomes BadRequestHttpException, and any other status becomes
 * UnexpectedResponseCodeHttpException. Callers must therefore treat a null result as the unchanged
 * case rather than as a failure.
 */
package com.pelsatix.messenger.http;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public final class PolicyHttpService extends BaseHttpService {

    /**
     * Sentinel version meaning the caller holds no version, so fetchPolicy omits the ver
     * parameter.
     */
    private static final int NO_VERSION = -1;

    @Root
    public static final class XmlPolicy {

        /**
         * Attributes and elements here are required by default, so a reply lacking any of them
         * fails to parse and readValue throws.
         */
        @Attribute(name = "policyid")
        private String id;

        @Attribute
        private int ver;

        @Element
        private XmlPasswordPolicy passwordPolicy;

        @Element
        private XmlFilePolicy filePolicy;

        @Element
        private XmlMessagePolicy messagePolicy;

        public XmlFilePolicy getFilePolicy() {
            return filePolicy;
        }

        public String getId() {
            return id;
        }

        public XmlMessagePolicy getMessagePolicy() {
            return messagePolicy;
        }

        public XmlPasswordPolicy getPasswordPolicy() {
            return passwordPolicy;
        }

        public int getVer() {
            return ver;
        }
    }

    public static class XmlFilePolicy {

        /**
         * All three file elements are required; maxnum and filesize are read as plain integers
         * with no unit conversion.
         */
        @Element
        private boolean available;

        @Element(name = "maxnum")
        private int limitCount;

        @Element(name = "filesize")
        private int limitSize;

        public int getLimitCount() {
            return limitCount;
        }

        public int getLimitSize() {
            return limitSize;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    public static class XmlMessagePolicy {

        @Element(name = "smiley")
        private boolean emoticonEnabled;

        /**
         * Optional inline list of words entries; when none are present it stays null, so
         * getForbiddenWords may return null.
         */
        @ElementList(inline = true, entry = "words", required = false)
        private List<String> forbiddenWords;

        @Element(name = "maxlength")
        private int maxLength;

        @Element(name = "muc")
        private boolean mucEnabled;

        @Element(name = "pubmsg")
        private boolean broadcastEnabled;

        public List<String> getForbiddenWords() {
            return forbiddenWords;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public boolean isBroadcastEnabled() {
            return broadcastEnabled;
        }

        public boolean isEmoticonEnabled() {
            return emoticonEnabled;
        }

        public boolean isMucEnabled() {
            return mucEnabled;
        }
    }

    public static class XmlPasswordPolicy {

        /**
         * Every password element is required; expireddate is read as a raw integer and kept as it
         * is.
         */
        @Element(name = "expireddate")
        private int duration;

        @Element(name = "length")
        private int minLength;

        @Element(name = "alphabet")
        private boolean alphabetRequired;

        @Element(name = "numeric")
        private boolean numericRequired;

        @Element(name = "mark")
        private boolean symbolRequired;

        @Element(name = "casesensitive")
        private boolean caseSensitivityRequired;

        @Element(name = "canchg")
        private boolean canChange;

        public int getDuration() {
            return duration;
        }

        public int getMinLength() {
            return minLength;
        }

        public boolean isAlphabetRequired() {
            return alphabetRequired;
        }

        public boolean isCanChange() {
            return canChange;
        }

        public boolean isCaseSensitivityRequired() {
            return caseSensitivityRequired;
        }

        public boolean isNumericRequired() {
            return numericRequired;
        }

        public boolean isSymbolRequired() {
            return symbolRequired;
        }
    }

    /**
     * A null policyId or a version equal to NO_VERSION drops that parameter; for example, (null,
     * 3) sends only ver=3, and (null, -1) sends an empty form.
     */
    public XmlPolicy fetchPolicy(String policyId, int version) {
        Map<String, String> params = new HashMap<>();

        if (policyId != null) {
            params.put("pid", policyId);
        }

        if (version != NO_VERSION) {
            params.put("ver", Integer.toString(version));
        }

        HttpRequest request = createRequest("policy/", params);

        // Statuses are checked in the order 200, 304, 400; anything else, including 404 or 500, is
        // reported with its code.
        if (request.ok()) {
            // 200
            return readValue(XmlPolicy.class, request);
        } else if (request.notModified()) {
            // 304 (not updated)
            return null;
        } else if (request.badRequest()) {
            // 400
            throw new BadRequestHttpException();
        } else {
            throw new UnexpectedResponseCodeHttpException(request.code());
        }
    }
}
