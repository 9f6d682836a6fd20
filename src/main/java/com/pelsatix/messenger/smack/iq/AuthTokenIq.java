/*
 * Asks for an authentication token with a get-type query that carries a device id and a terminal
 * id, and reads the token from the reply. create fills both ids, and getIQChildElementBuilder
 * writes them as child elements. AuthTokenProvider, once registered by register, builds a reply
 * object that holds only the token.
 */
package com.pelsatix.messenger.smack.iq;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.support.IqProviderRegistry;

public final class AuthTokenIq extends IQ {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/auth";

    private String token;

    private String deviceId;

    private String terminalId;

    protected AuthTokenIq(String element, String namespace) {
        super(element, namespace);
    }

    public static void register() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new AuthTokenProvider());
    }

    public String getToken() {
        return token;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.element("deviceId", deviceId);
        xml.element("terminalId", terminalId);
        return xml;
    }

    public static AuthTokenIq create(String deviceId, String terminalId) {

        AuthTokenIq iq = new AuthTokenIq("query", NAMESPACE);

        iq.setType(Type.get);
        iq.deviceId = deviceId;
        iq.terminalId = terminalId;

        return iq;
    }

    private static final class AuthTokenProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            // Moves from the query start tag to its first child; require then throws
            // XmlPullParserException unless that child is authToken.
            parser.nextTag();

            parser.require(XmlPullParser.START_TAG, null, "authToken");

            AuthTokenIq iq = new AuthTokenIq("query", NAMESPACE);

            // The token is set only when the first event inside authToken is text; an empty
            // authToken element leaves getToken returning null.
            if (parser.next() == XmlPullParser.TEXT) {
                iq.token = parser.getText();
            }
            return iq;
        }
    }
}
