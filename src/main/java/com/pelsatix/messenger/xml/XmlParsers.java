/*
 * The parsing itself lives in XmlPullParserUtils. readText leaves the parser on the end tag.
 * readString gives null for a missing attribute. The int readers give 0 when the attribute is
 * missing or empty.
 */
package com.pelsatix.messenger.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The short names the IQ providers use; each reads as its {@link XmlPullParserUtils} counterpart.
 */
public final class XmlParsers {

    private XmlParsers() {
    }

    public static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        return XmlPullParserUtils.readText(parser);
    }

    public static String readString(XmlPullParser parser, String namespace, String name) {
        return XmlPullParserUtils.readStringAttribute(parser, namespace, name);
    }

    public static int readInt(XmlPullParser parser, String namespace, String name) throws IOException {
        return XmlPullParserUtils.readIntAttribute(parser, namespace, name);
    }

    /**
     * Same call as readInt. Under either name, a value that is not a number fails with an
     * IOException that names the attribute.
     */
    public static int readIntValue(XmlPullParser parser, String namespace, String name) throws IOException {
        return XmlPullParserUtils.readIntAttribute(parser, namespace, name);
    }
}
