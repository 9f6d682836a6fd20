/*
 * Removes users from a broadcast subject by reusing MembersRequest with its own namespace in both
 * directions. create checks the arguments and fills an outgoing set request. register installs a
 * provider that parses incoming queries in this namespace into a fresh instance through
 * MembersRequest.parse.
 */
package com.pelsatix.messenger.smack.iq;

import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.support.IqProviderRegistry;

/**
 * IQ that removes users from a broadcast subject, one contact element per user.
 */
public final class RemoveMembersRequest extends MembersRequest {

    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/broadcast#remove";

    /**
     * Private, so instances come only from create or from the registered provider.
     */
    private RemoveMembersRequest() {
        super(NAMESPACE);
    }

    public static void register() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new IQProvider<IQ>() {
            @Override
            public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
                return MembersRequest.parse(new RemoveMembersRequest(), parser);
            }
        });
    }

    public static RemoveMembersRequest create(String subjectId, List<String> userJids) {
        return fill(new RemoveMembersRequest(), subjectId, userJids);
    }
}
