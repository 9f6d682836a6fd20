/*
 * Builds a set-type query that reports the device platform and OS release, and parses the server's
 * reply into a version string and a list of distributions. create makes the outgoing request, and
 * getIQChildElementBuilder writes platform and osVersion as child elements of the query. After
 * registerProvider has run, QueryProvider turns each reply into a new instance whose distributions
 * list is empty rather than null when the reply has none.
 */
package com.pelsatix.messenger.smack.iq;

import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelsatix.messenger.smack.model.Distribution;
import com.pelsatix.messenger.smack.model.DistributionParser;
import com.pelsatix.messenger.smack.support.IqProviderRegistry;
import com.pelsatix.messenger.xml.XmlParsers;

public final class AppVersionIq extends IQ {

    /**
     * Used both for the outgoing query element and for provider registration, so replies in this
     * namespace come back through QueryProvider.
     */
    private static final String NAMESPACE = "http://xmpp.legendapl.com/protocol/3.2/mobile#available";

    private static final String PLATFORM = "android";

    private String version;

    private List<Distribution> distributions;

    private String osVersion;

    public List<Distribution> getDistributions() {
        return distributions;
    }

    public static void registerProvider() {
        IqProviderRegistry.registerIQProvider(NAMESPACE, new QueryProvider());
    }

    public static AppVersionIq create() {
        AppVersionIq iq = new AppVersionIq("query", NAMESPACE);
        iq.setType(Type.set);
        return iq;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening query tag so the elements that follow become its children rather than
        // landing inside the tag.
        xml.rightAngleBracket();
        xml.element("platform", PLATFORM);
        xml.element("osVersion", osVersion);
        return xml;
    }

    private AppVersionIq(String element, String namespace) {
        super(element, namespace);
        // Filled at construction, so parsed replies carry the local release too, though only
        // outgoing queries write it; String.valueOf turns a null release into the text "null".
        osVersion = String.valueOf(Build.VERSION.RELEASE);
    }

    public String getVersion() {
        return version;
    }

    private static final class QueryProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

            AppVersionIq iq = new AppVersionIq("query", NAMESPACE);
            List<Distribution> distributions = null;

            // Each case must leave the parser on the child's own end tag, so the next nextTag call
            // moves on to the following sibling, or to the query end tag, which stops the loop.
            while (parser.nextTag() != XmlPullParser.END_TAG) {

                String name = parser.getName();

                switch (name) {

                    case "distribution": {
                        Distribution d = DistributionParser.parse(parser);
                        // The list is created on the first distribution only, so a reply with none
                        // allocates nothing.
                        if (distributions == null) {
                            distributions = new ArrayList<>();
                        }
                        distributions.add(d);
                        break;
                    }

                    case "version": {
                        iq.version = XmlParsers.readText(parser);
                        parser.require(XmlPullParser.END_TAG, null, "version");
                        break;
                    }
                }
            }

            // With no distribution elements, getDistributions returns an empty list instead of
            // null; otherwise the list is wrapped so callers cannot add to or remove from it.
            if (distributions == null) {
                iq.distributions = Collections.emptyList();
            } else {
                iq.distributions = Collections.unmodifiableList(distributions);
            }

            return iq;
        }
    }
}
