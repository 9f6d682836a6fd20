/*
 * Builds and parses set IQs that carry a subject id attribute and a list of user JIDs as child
 * contact elements. Subclasses pass their own namespace to the constructor. A subclass creates an
 * empty instance and hands it to fill for an outgoing request or to parse for an incoming one.
 * Both write the two fields directly, so the getters return the list the caller supplied or the
 * one the parser built. getIQChildElementBuilder reads both fields, so one of those two paths must
 * run before the IQ is serialized.
 */
package com.pelsatix.messenger.smack.iq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.support.StanzaXmlWriter;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.xml.XmlParsers;

/**
 * A set IQ on a broadcast subject with one contact element per user; AddMembersRequest and
 * RemoveMembersRequest differ only in their namespace.
 */
abstract class MembersRequest extends IQ {

    /**
     * Null until fill or parse runs; optAttribute leaves the attribute out while it is null.
     */
    private String subjectId;

    private List<String> userJids;

    MembersRequest(String namespace) {
        super("query", namespace);
    }

    public String getSubjectId() {
        return subjectId;
    }

    public List<String> getUserJids() {
        return userJids;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.optAttribute("subjectId", subjectId);
        xml.rightAngleBracket();
        // An empty list gives a query with only the subjectId attribute and no contact children.
        for (String userJid : userJids) {
            StanzaXmlWriter.appendContact(xml, userJid);
        }
        return xml;
    }

    static <T extends MembersRequest> T fill(T iq, String subjectId, List<String> userJids) {
        ArgumentValidator.checkNotNull(subjectId, "subjectId");
        ArgumentValidator.checkNotNull(userJids, "userJids");
        // Going through a MembersRequest variable lets this generic method write the private
        // fields, which a type variable T cannot reach directly.
        MembersRequest target = iq;
        target.setType(Type.set);
        target.subjectId = subjectId;
        // The list is stored as passed, so later changes by the caller show up when the request is
        // serialized.
        target.userJids = userJids;
        return iq;
    }

    static <T extends MembersRequest> T parse(T iq, XmlPullParser parser) throws XmlPullParserException, IOException {
        MembersRequest target = iq;
        target.subjectId = XmlParsers.readString(parser, null, "subjectId");
        target.userJids = new ArrayList<>();
        // Each pass starts on a child start tag; reaching the query's end tag stops the loop, so a
        // query with no children yields an empty list.
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            if ("contact".equals(parser.getName())) {
                target.userJids.add(XmlParsers.readString(parser, null, "jid"));
            }
            // A contact has no children: one nextTag reaches its end tag.
            parser.nextTag();
        }
        return iq;
    }
}
