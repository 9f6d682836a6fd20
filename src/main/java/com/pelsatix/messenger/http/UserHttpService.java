/*
 * Looks up users over HTTP by id, by a list of ids, by organization, or by name and kana text, and
 * maps the XML replies onto nested classes for the Simple XML framework. Each finder builds its
 * parameters, has the inherited client post them, then branches on the status. 200 is parsed into
 * XmlUserResult, 400 becomes BadRequestHttpException and other codes become
 * UnexpectedResponseCodeHttpException. 404 maps to UserNotFoundHttpException only in the id and
 * organization lookups. Parsed users carry their organization memberships and an optional sign-in
 * terminal, which the helper methods search.
 */
package com.pelsatix.messenger.http;

import com.github.kevinsawicki.http.HttpRequest;
import com.pelsatix.messenger.ArgumentNullException;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public final class UserHttpService extends BaseHttpService {

    @Root(name = "result")
    public static final class XmlUserResult {

        /**
         * Optional, so a reply with no user entries leaves this null; some finders return it as is
         * and others swap in an empty list.
         */
        @ElementList(entry = "user", inline = true, required = false)
        private List<XmlUser> users;

        public List<XmlUser> getUsers() {
            return users;
        }
    }

    @Root(name = "result")
    public static final class XmlIsPasswordExpiredResult {

        /**
         * Required attribute; a reply without isExpired fails to parse.
         */
        @Attribute(name = "isExpired")
        private boolean expired;

        public boolean isExpired() {
            return expired;
        }
    }

    public static final class XmlUser {

        /**
         * The user's jid is read from the id attribute.
         */
        @Attribute(name = "id")
        private String jid;

        @Attribute
        private String name;

        @Attribute
        private Boolean isBot;

        @Attribute
        private String kana;

        /**
         * Optional element; getTerminal returns null when the reply has no terminal.
         */
        @Element(required = false)
        private XmlTerminal terminal;

        @ElementList(inline = true, entry = "belongTo")
        private List<XmlBelongTo> belongTos;

        public boolean containsBelongToByOrganizationId(String organizationId) {
            return findBelongToByOrganizationId(organizationId) != null;
        }

        /**
         * Exact-match scan that returns the first membership with that organization id; a null
         * argument throws, while a null or empty list or no match gives null.
         */
        public XmlBelongTo findBelongToByOrganizationId(String organizationId) {
            if (organizationId == null) {
                throw new ArgumentNullException("organizationId");
            }

            if (CollectionChecks.isEmpty(belongTos)) {
                return null;
            }

            for (XmlBelongTo belongTo : belongTos) {
                if (organizationId.equals(belongTo.getOrganizationId())) {
                    return belongTo;
                }
            }

            return null;
        }

        public List<XmlBelongTo> getBelongTos() {
            return belongTos;
        }

        public Boolean getIsBot() {
            return isBot;
        }

        public String getJid() {
            return jid;
        }

        public String getKana() {
            return kana;
        }

        public String getName() {
            return name;
        }

        public XmlTerminal getTerminal() {
            return terminal;
        }
    }

    public static final class XmlBelongTo {

        @Attribute(name = "orgId")
        private String organizationId;

        @Attribute
        private String title;

        /**
         * Both organization names are optional and stay null when absent, unlike orgId, title and
         * isMain, which must be present.
         */
        @Attribute(name = "lname", required = false)
        private String organizationFullName;

        @Attribute(name = "name", required = false)
        private String organizationShortName;

        @Attribute(name = "isMain")
        private boolean main;

        /**
         * Returns the first membership flagged as main, or null for a null or empty list or when
         * none is flagged.
         */
        public static XmlBelongTo findMainBelongTo(List<XmlBelongTo> belongTos) {
            if (CollectionChecks.isEmpty(belongTos)) {
                return null;
            }

            for (XmlBelongTo belongTo : belongTos) {
                if (belongTo.isMain()) {
                    return belongTo;
                }
            }

            return null;
        }

        public String getOrganizationFullName() {
            return organizationFullName;
        }

        public String getOrganizationShortName() {
            return organizationShortName;
        }

        public String getOrganizationId() {
            return organizationId;
        }

        public String getTitle() {
            return title;
        }

        public boolean isMain() {
            return main;
        }
    }

    public static final class XmlTerminal {

        /**
         * Read from the signInFlag attribute, which must be present on a terminal element.
         */
        @Attribute(name = "signInFlag")
        private boolean signedIn;

        public boolean isSignedIn() {
            return signedIn;
        }
    }

    /**
     * Posts userId=jid to user/. A 200 with no users and a 404 both throw
     * UserNotFoundHttpException naming the jid, and when several users come back only the first is
     * returned.
     */
    public XmlUser findUserByJid(String jid) throws UserNotFoundHttpException {
        ArgumentValidator.checkNotNull(jid, "jid");

        Map<String, String> params = new HashMap<>();
        params.put("userId", jid);

        HttpRequest request = createRequest("user/", params);

        if (request.ok()) {
            XmlUserResult result = readValue(XmlUserResult.class, request);

            List<XmlUser> users = result.getUsers();
            if (CollectionChecks.isEmpty(users)) {
                throw new UserNotFoundHttpException(jid);
            }

            return users.get(0);
        } else if (request.notFound()) {
            throw new UserNotFoundHttpException(jid);
        } else if (request.badRequest()) {
            throw new BadRequestHttpException();
        } else {
            throw new UnexpectedResponseCodeHttpException(request.code());
        }
    }

    public List<XmlUser> findUsersByOrganizationId(String organizationId) {
        ArgumentValidator.checkNotNull(organizationId, "organizationId");

        // The id becomes part of the path rather than a form field, so org42 gives
        // user/findByOrgId/org42, and no parameters are sent.
        HttpRequest request = createRequest("user/findByOrgId/" + organizationId, null);

        // The list is returned without null replacement, so it reaches the caller as null when the
        // reply lists no users.
        if (request.ok()) {
            // 200 and response users.
            return readValue(XmlUserResult.class, request).getUsers();
        } else if (request.badRequest()) {
            // 400
            throw new BadRequestHttpException();
        } else if (request.notFound()) {
            // 404
            throw new UserNotFoundHttpException();
        } else {
            // other response code.
            throw new UnexpectedResponseCodeHttpException(request.code());
        }
    }

    public List<XmlUser> findUsersByName(String name) {
        Map<String, String> params = new HashMap<>();
        // Blank or null text sends an empty form; otherwise the text goes out as the kana value.
        if (StringUtils.hasText(name)) {
            params.put("orgName", null);
            params.put("name", null);
            params.put("kana", name);
        }

        HttpRequest request = createRequest("user/findByName", params);

        // There is no 404 branch here, so a 404 surfaces as UnexpectedResponseCodeHttpException
        // with code 404.
        if (request.ok()) {
            // 200 and response users.
            XmlUserResult result = readValue(XmlUserResult.class, request);
            return CollectionChecks.nullToEmptyList(result.getUsers());
        } else if (request.badRequest()) {
            // 400
            throw new BadRequestHttpException();
        } else {
            // other response code.
            throw new UnexpectedResponseCodeHttpException(request.code());
        }
    }

    /**
     * Takes a non-null list; each jid is added as its own userId form entry, in list order, and an
     * empty list adds none.
     */
    public List<XmlUser> findUsersByJids(List<String> jids) {
        ArgumentValidator.checkNotNull(jids, "jids");

        HttpRequest request = createRequest("user/", null);

        for (String jid : jids) {
            request.form((Object) "userId", (Object) jid);
        }

        if (request.ok()) {
            // 200
            XmlUserResult result = readValue(XmlUserResult.class, request);
            // Returned as parsed, so it may be null when no users come back.
            return result.getUsers();
        } else if (request.badRequest()) {
            // 400
            throw new BadRequestHttpException();
        } else {
            // other
            throw new UnexpectedResponseCodeHttpException(request.code());
        }
    }

    /**
     * name and kana are each sent only when they have text; when both are blank the request
     * carries no filter parameters.
     */
    public List<XmlUser> searchUsers(String name, String kana) {
        Map<String, String> params = new HashMap<>();
        if (StringUtils.hasText(name)) {
            params.put("name", name);
        }
        if (StringUtils.hasText(kana)) {
            params.put("kana", kana);
        }

        HttpRequest request = createRequest("user/searchUsers", params);

        if (request.ok()) {
            // 200 and response users.
            XmlUserResult result = readValue(XmlUserResult.class, request);
            return CollectionChecks.nullToEmptyList(result.getUsers());
        } else if (request.badRequest()) {
            // 400
            throw new BadRequestHttpException();
        } else {
            // other response code.
            throw new UnexpectedResponseCodeHttpException(request.code());
        }
    }
}
