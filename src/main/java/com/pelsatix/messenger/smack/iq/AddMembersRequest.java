package com.pelsatix.messenger.smack.iq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.support.IqProviderRegistry;
import com.pelsatix.messenger.smack.support.StanzaXmlWriter;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.xml.XmlParsers;

/**
 * IQ that adds users to a broadcast subject, one contact element per user.
 */
public final class AddMembersRequest extends IQ {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/broadcast#add";

    private String subjectId;

    private List<String> userJids;

    protected AddMembersRequest(String element, String namespace) {
        super(element, namespace);
    }

    public static void register() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new MembersProvider());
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
        for (String userJid : userJids) {
            StanzaXmlWriter.appendContact(xml, userJid);
        }
        return xml;
    }

    public static AddMembersRequest create(String subjectId, List<String> userJids) {
        ArgumentValidator.checkNotNull(subjectId, "subjectId");
        ArgumentValidator.checkNotNull(userJids, "userJids");

        AddMembersRequest iq = new AddMembersRequest("query", NAMESPACE);
        iq.setType(Type.set);
        iq.subjectId = subjectId;
        iq.userJids = userJids;
        return iq;
    }

    private static final class MembersProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            AddMembersRequest iq = new AddMembersRequest("query", NAMESPACE);
            iq.subjectId = XmlParsers.readString(parser, null, "subjectId");
            iq.userJids = new ArrayList<>();

            while (parser.nextTag() != XmlPullParser.END_TAG) {
                if ("contact".equals(parser.getName())) {
                    iq.userJids.add(XmlParsers.readString(parser, null, "jid"));
                }
                // A contact has no children: one nextTag reaches its end tag.
                parser.nextTag();
            }
            return iq;
        }
    }
}
