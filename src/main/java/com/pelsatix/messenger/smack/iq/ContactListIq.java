/*
 * Exchanges a versioned contact list. create builds a get query that carries only a version, and
 * createWithContacts builds a set query that also lists each contact with its groups.
 * getIQChildElementBuilder writes the version as the ver attribute and then the contacts through
 * appendContact. Once registered by register, ContactListProvider reads ver and turns each contact
 * element into an Account, with its groups and organization memberships. The result is an
 * unmodifiable list, or an empty list when the reply has no contacts.
 */
package com.pelsatix.messenger.smack.iq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.model.Account;
import com.pelsatix.messenger.smack.model.Organization;
import com.pelsatix.messenger.smack.support.IqProviderRegistry;
import com.pelsatix.messenger.smack.support.StanzaXmlWriter;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.xml.XmlParsers;

public final class ContactListIq extends IQ {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.1/contact";

    /**
     * Written as the ver attribute and parsed back from it; it stays 0 unless a factory or the
     * provider sets it.
     */
    private int version;

    private List<Account> contacts;

    protected ContactListIq(String element, String namespace) {
        super(element, namespace);
    }

    public static void register() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new ContactListProvider());
    }

    public List<Account> getContacts() {
        return contacts;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // ver is written for get and set queries alike, and it has to come before
        // rightAngleBracket because it is an attribute of the query tag.
        xml.attribute("ver", version);
        xml.rightAngleBracket();

        // For a get query contacts is null, so the query carries only the version.
        if (CollectionChecks.isNotEmpty(contacts)) {
            for (Account contact : contacts) {
                appendContact(xml, contact);
            }
        }
        return xml;
    }

    public int getVersion() {
        return version;
    }

    // Methods
    // -------------------------------------------------------------------------------------------------
    public static ContactListIq create(int version) {

        ContactListIq iq = new ContactListIq("query", NAMESPACE);

        iq.setType(Type.get);
        iq.version = version;

        return iq;
    }

    public static ContactListIq createWithContacts(int version, List<Account> contacts) {

        ContactListIq iq = new ContactListIq("query", NAMESPACE);

        iq.setType(Type.set);
        iq.version = version;
        iq.contacts = contacts;

        return iq;
    }

    private void appendContact(IQChildElementXmlStringBuilder xml, Account contact) {

        // Only the jid and the group names are written; the display name, email, enabled flag and
        // organizations that parsing fills in are not sent.
        xml.halfOpenElement("contact")
                .attribute("jid", contact.getAccountId())
                .rightAngleBracket();

        List<String> groupNames = contact.getGroupNames();
        if (CollectionChecks.isNotEmpty(groupNames)) {
            for (String groupName : groupNames) {
                xml.element("group", groupName);
            }
        }

        // Group elements sit inside the contact, so the contact is closed only after all of them
        // have been written.
        xml.closeElement("contact");
    }

    private static final class ContactListProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            ContactListIq iq = new ContactListIq("query", NAMESPACE);

            List<Account> contacts = null;

            // Integer.parseInt throws NumberFormatException when ver is missing, because the
            // attribute value is then null, or when it is not a decimal number, for example "3a".
            iq.version = Integer.parseInt(parser.getAttributeValue(null, "ver"));

            // Every child of the query is passed to parseContact, whose require throws for any
            // element that is not contact.
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                Account contact = parseContact(parser);
                if (contacts == null) {
                    contacts = new ArrayList<>();
                }
                contacts.add(contact);
            }

            if (contacts == null) {
                iq.contacts = Collections.emptyList();
            } else {
                iq.contacts = Collections.unmodifiableList(contacts);
            }

            return iq;
        }

        /**
         * Reads the contact's attributes while the parser is on its start tag, then consumes its
         * group and belongTo children. It returns with the parser on the contact end tag, so the
         * caller's nextTag moves on to the next contact.
         */
        private Account parseContact(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "contact");

            Account contact = new Account();

            String accountId = parser.getAttributeValue(null, "jid");
            String displayName = parser.getAttributeValue(null, "name");
            // The email field is filled from the kana attribute.
            String email = parser.getAttributeValue(null, "kana");
            // The isBot value, not a separate attribute, decides the enabled flag below.
            final int itRobot = XmlParsers.readInt(parser, null, "isBot");

            contact.setAccountId(accountId);
            contact.setDisplayName(displayName);
            contact.setEmail(email);
            contact.setEnabled(StanzaXmlWriter.isVersionOne(itRobot));

            List<String> groupNames = null;
            List<Organization> organizations = null;

            while (parser.nextTag() != XmlPullParser.END_TAG) {

                String name = parser.getName();

                switch (name) {

                    case "group": {
                        String groupName = XmlParsers.readText(parser);
                        if (groupNames == null) {
                            groupNames = new ArrayList<>();
                        }
                        groupNames.add(groupName);
                        parser.require(XmlPullParser.END_TAG, null, "group");
                        break;
                    }
                    case "belongTo": {

                        String organizationId = parser.getAttributeValue(null, "id");
                        String organizationName = parser.getAttributeValue(null, "title");
                        // Each flag is true only when the attribute is exactly "1"; a missing
                        // attribute, "0" or "true" all give false.
                        boolean isAdmin = "1".equals(parser.getAttributeValue(null, "isMain"));
                        boolean isSelected = "1".equals(parser.getAttributeValue(null, "isDisplay"));

                        Organization organization = new Organization();
                        organization.setId(organizationId);
                        organization.setName(organizationName);
                        organization.setAdmin(isAdmin);
                        organization.setSelected(isSelected);

                        if (organizations == null) {
                            organizations = new ArrayList<>();
                        }
                        organizations.add(organization);
                        // belongTo must have no children: nextTag has to land directly on its end
                        // tag, or require throws.
                        parser.nextTag();
                        parser.require(XmlPullParser.END_TAG, null, "belongTo");
                        break;
                    }
                }
            }

            // The contact never gets null lists. When groups or organizations are present, the
            // lists it gets are the same ArrayLists built here, unlike the unmodifiable contacts
            // list.
            if (groupNames == null) {
                contact.setGroupNames(Collections.emptyList());
            } else {
                contact.setGroupNames(groupNames);
            }

            if (organizations == null) {
                contact.setOrganizations(Collections.emptyList());
            } else {
                contact.setOrganizations(organizations);
            }

            return contact;
        }
    }
}
