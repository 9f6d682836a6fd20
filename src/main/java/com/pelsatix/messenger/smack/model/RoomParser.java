/*
 * Turns a room element from an XML pull parser into a Room2 with its Member list. parseRoom first
 * reads the room's own attributes while the parser sits on the start tag. It then walks the child
 * elements, passing each contact to parseMember and skipping unknown ones. parseMember only reads
 * attributes and never moves the parser, so the caller must step past the contact element itself.
 */
package com.pelsatix.messenger.smack.model;

import static com.pelsatix.messenger.smack.support.StanzaXmlWriter.isVersionOne;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.readFlagAttribute;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.readIntAttribute;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.readStringAttribute;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.readText;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.skip;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RoomParser {

    private RoomParser() {
    }

    /**
     * Expects the parser on a contact start tag. id, jid, status, affiliation, role, unread and
     * isBot go through readStringAttribute and readIntAttribute, while name, kana, organizationId
     * and title use getAttributeValue directly and are null when absent.
     */
    public static Member parseMember(XmlPullParser parser) throws IOException {
        // jid
        String jid = readStringAttribute(parser, null, "jid");

        // status
        int status = readIntAttribute(parser, null, "status");

        // affiliation
        int affiliation = readIntAttribute(parser, null, "affiliation");

        // role
        int role = readIntAttribute(parser, null, "role");

        // id
        String id = readStringAttribute(parser, null, "id");

        // name
        String name = parser.getAttributeValue(null, "name");

        // kana
        String kana = parser.getAttributeValue(null, "kana");

        // organizationId
        String organizationId = parser.getAttributeValue(null, "organizationId");

        // title
        String title = parser.getAttributeValue(null, "title");

        int unread = readIntAttribute(parser, null, "unread");

        int isBot = readIntAttribute(parser, null, "isBot");

        Member member = new Member();
        member.setJid(jid);
        member.setStatus(status);
        member.setAffiliation(affiliation);
        member.setRole(role);
        member.setId(id);
        member.setName(name);
        member.setKana(kana);
        member.setOrganizationId(organizationId);
        member.setTitle(title);
        member.setUnread(unread);
        member.setBot(isVersionOne(isBot));
        return member;
    }

    public static Room2 parseRoom(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The attributes must be read before the loop below calls nextTag, because they belong to
        // the room start tag and can no longer be reached once the parser moves on.
        parser.require(START_TAG, null, "room");

        // owner
        String owner = readStringAttribute(parser, null, "owner");

        // isPublic
        int isPublic = readFlagAttribute(parser, null, "isPublic");

        // isSearchable
        int isSearchable = readFlagAttribute(parser, null, "isSearchable");

        // id
        String id = parser.getAttributeValue(null, "id");

        // date
        String date = readStringAttribute(parser, null, "date");

        // version
        int version = readIntAttribute(parser, null, "version");

        Room2 room = new Room2();
        room.setOwner(owner);
        // Any nonzero flag value counts as true; only zero maps to false.
        room.setPublic(isPublic != 0);
        room.setSearchable(isSearchable != 0);
        room.setId(id);
        room.setDate(date);
        room.setVersion(version);

        List<Member> members = null;

        // Each pass starts on a child start tag; the loop stops at the room end tag, which is
        // where the parser is left on return.
        while (parser.nextTag() != END_TAG) {
            switch (parser.getName()) {
                case "name":
                    room.setName(readText(parser));
                    parser.require(END_TAG, null, "name");
                    break;
                case "contact":
                    Member member = parseMember(parser);
                    // The list is created only when the first contact appears, so a room without
                    // contacts never allocates one.
                    if (members == null) {
                        members = new ArrayList<>();
                    }
                    members.add(member);
                    // A contact must have no child elements: nextTag has to land on its own end
                    // tag, or require throws XmlPullParserException.
                    parser.nextTag();
                    parser.require(END_TAG, null, "contact");
                    break;
                default:
                    skip(parser);
                    break;
            }
        }

        // Callers get a read-only list, empty instead of null; two contact children give two
        // members in document order.
        room.setMembers(members != null ? Collections.unmodifiableList(members) : Collections.emptyList());
        return room;
    }
}
