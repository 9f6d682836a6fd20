package com.pelsatix.messenger.xml;

import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;
import static org.xmlpull.v1.XmlPullParser.TEXT;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides {@link XmlPullParser} reading operation.
 */
public final class XmlPullParserUtils {

    private XmlPullParserUtils() {
    }

    /**
     * The parser must sit on a start tag. Returns its text ("" when it has none) and leaves the
     * parser on the matching end tag.
     */
    public static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = "";
        if (parser.next() == TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * The parser must sit on a start tag. Skips the element with all its children and leaves the
     * parser on the matching end tag.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(START_TAG, null, null);
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case END_TAG:
                    depth--;
                    break;
                case START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Returns the attribute value, or null when the attribute is missing.
     */
    public static String readStringAttribute(XmlPullParser parser, String namespace, String name) {
        return parser.getAttributeValue(namespace, name);
    }

    /**
     * Returns the attribute as a number, or 0 when the attribute is missing or empty.
     */
    public static int readIntAttribute(XmlPullParser parser, String namespace, String name) throws IOException {
        String value = parser.getAttributeValue(namespace, name);
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IOException("Attribute " + name + " is not a number: " + value, e);
        }
    }

    /**
     * Returns 1 for "true" or "1", 0 for a missing attribute, "false" or "0".
     */
    public static int readFlagAttribute(XmlPullParser parser, String namespace, String name) throws IOException {
        String value = parser.getAttributeValue(namespace, name);
        if ("true".equalsIgnoreCase(value)) {
            return 1;
        }
        if ("false".equalsIgnoreCase(value)) {
            return 0;
        }
        return readIntAttribute(parser, namespace, name);
    }
}
