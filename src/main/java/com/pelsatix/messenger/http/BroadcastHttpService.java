/*
 * Fetches the users a broadcast for a given subject id goes to, and maps the XML reply onto nested
 * classes read by the Simple XML framework. fetchSubjectUsers posts the id through the inherited
 * client. It parses a 200 body into XmlSubjectUsers, turns 400 into BadRequestHttpException and
 * turns any other status into UnexpectedResponseCodeHttpException. Each parsed user carries its
 * organization memberships, which the lookup helpers search by organization id or by the main
 * flag.
 */
package com.pelsatix.messenger.http;

import com.github.kevinsawicki.http.HttpRequest;
import com.pelsatix.messenger.ArgumentNullException;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public final class BroadcastHttpService extends BaseHttpService {

    @Root(name = "result")
    public static final class XmlSubjectUsers {

        /**
         * Optional; stays 0 when the attribute is absent.
         */
        @Attribute(required = false)
        private int total;

        /**
         * Optional inline list of contact elements; when the reply has none the field stays null,
         * so getSubjectUsers can return null.
         */
        @ElementList(entry = "contact", inline = true, required = false)
        private List<XmlSubjectUser> subjectUsers;

        public List<XmlSubjectUser> getSubjectUsers() {
            return subjectUsers;
        }

        public int getTotal() {
            return total;
        }
    }

    public static final class XmlSubjectUser {

        @Attribute
        private String jid;

        @Attribute
        private String name;

        @Attribute
        private String kana;

        @Attribute
        private int isBot;

        @ElementList(inline = true, entry = "belongTo")
        private List<XmlBelongTo> belongTos;

        public boolean containsBelongToByOrganizationId(String organizationId) {
            return findBelongToByOrganizationId(organizationId) != null;
        }

        /**
         * Returns the first membership whose organization id equals the argument exactly; for
         * example, ids [A, B, A] searched for A yield the first entry. A null argument throws, and
         * a null or empty list or no match gives null.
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

        /**
         * Only the value 1 counts as a bot; 0 or any other number gives false.
         */
        public boolean getIsBot() {
            return isBot == 1;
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
    }

    public static final class XmlBelongTo {

        @Attribute(name = "orgId")
        private String organizationId;

        @Attribute
        private String title;

        @Attribute
        private int sortKey;

        @Attribute(name = "isMain")
        private boolean main;

        /**
         * Static so it can scan any membership list; returns the first entry flagged as main, or
         * null when the list is null, empty or has none flagged.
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

        public String getOrganizationId() {
            return organizationId;
        }

        public int getSortKey() {
            return sortKey;
        }

        public String getTitle() {
            return title;
        }

        public boolean isMain() {
            return main;
        }
    }

    public XmlSubjectUsers fetchSubjectUsers(String sid) {
        // The id is required; a null sid throws before any request is built.
        ArgumentValidator.checkNotNull(sid, "subjectId");

        Map<String, String> params = new HashMap<>();
        params.put("sid", sid);

        if (sid != null) {
            params.put("sid", sid);
        }

        HttpRequest request = createRequest("talks/brusers", params);

        if (request.ok()) {
            return readValue(XmlSubjectUsers.class, request);
        } else if (request.badRequest()) {
            throw new BadRequestHttpException();
        } else {
            throw new UnexpectedResponseCodeHttpException(request.code());
        }
    }
}
