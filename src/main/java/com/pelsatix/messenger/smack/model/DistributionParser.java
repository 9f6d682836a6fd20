package com.pelsatix.messenger.smack.model;

import static com.pelsatix.messenger.xml.XmlPullParserUtils.readText;
import static com.pelsatix.messenger.xml.XmlPullParserUtils.skip;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DistributionParser {

    private DistributionParser() {
    }

    /**
     * The parser must sit on the distribution start tag. Parsing returns once that element's end
     * tag is reached, and the parser is left on it.
     */
    public static Distribution parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(START_TAG, null, "distribution");

        Distribution distribution = new Distribution();
        while (parser.nextTag() != END_TAG) {
            switch (parser.getName()) {
                case "method":
                    // Skip.
                    skip(parser);
                    // The loop expects skip to stop on the method end tag, and require fails if it
                    // does not.
                    parser.require(END_TAG, null, "method");
                    break;
                case "url":
                    distribution.setUrl(readText(parser));
                    parser.require(END_TAG, null, "url");
                    break;
            }
        }
        return distribution;
    }
}
