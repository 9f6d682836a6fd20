/*
 * Writes small XML fragments into Smack builders for IQ payloads. The two generic append helpers
 * emit a self-closing element when the value is null or empty, and otherwise a start tag, the
 * value and an end tag. appendRoom finishes the caller's half-open child element, then writes a
 * versioned room element containing one contact element per member, built with appendContact. The
 * IQ-builder methods return the same builder for chaining.
 */
package com.pelsatix.messenger.smack.support;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.util.CollectionChecks.isNotEmpty;
import static com.pelsatix.messenger.util.StringUtils.isEmpty;

import com.pelsatix.messenger.smack.model.Member;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Provides {@link IQ} XML building operation.
 */
public final class StanzaXmlWriter {

    private StanzaXmlWriter() {
    }

    /**
     * Appends an element.
     *
     * @param builder the XML builder.
     * @param name    the element name.
     * @param value   the element value.
     */
    public static void appendElement(XmlStringBuilder builder, String name, String value) {
        checkNotNull(builder, "builder");
        checkNotNull(name, "name");

        // Example: name "id" with a null or empty value gives <id/>, and with value "42" gives
        // <id>42</id>.
        if (isEmpty(value)) {
            builder.append('<').append(name).append("/>");
        } else {
            builder.append('<').append(name).append('>');
            builder.append(value);
            builder.append("</").append(name).append('>');
        }
    }

    /**
     * Appends a namespaced element.
     *
     * @param builder the XML builder.
     * @param xmlns   the namespace.
     * @param name    the element name.
     * @param value   the element value.
     */
    public static void appendNamespacedElement(XmlStringBuilder builder, String xmlns, String name, String value) {
        checkNotNull(builder, "builder");
        checkNotNull(xmlns, "xmlns");
        checkNotNull(name, "name");

        // Same shape with the namespace in single quotes, e.g. <item xmlns='ns'/> when the value
        // is empty.
        if (isEmpty(value)) {
            builder.append('<').append(name).append(" xmlns='").append(xmlns).append("'/>");
        } else {
            builder.append('<').append(name).append(" xmlns='").append(xmlns).append("'>");
            builder.append(value);
            builder.append("</").append(name).append('>');
        }
    }

    public static IQ.IQChildElementXmlStringBuilder appendContact(IQ.IQChildElementXmlStringBuilder builder, String contact) {
        // Writes <contact jid='...'/> with no child content.
        builder.halfOpenElement("contact")
                .attribute("jid", contact)
                .closeEmptyElement();
        return builder;
    }

    public static IQ.IQChildElementXmlStringBuilder appendRoom(IQ.IQChildElementXmlStringBuilder builder, List<Member> members, int version) {
        // Closes the start tag the caller left half-open, so this must be the first thing written
        // into the IQ child element.
        builder.rightAngleBracket();
        builder.halfOpenElement("room")
                .attribute("version", version)
                .rightAngleBracket();
        // A null or empty member list still yields <room version='n'></room> with nothing inside.
        if (isNotEmpty(members)) {
            for (Member member : members) {
                appendContact(builder, member.getJid());
            }
        }
        builder.closeElement("room");
        return builder;
    }

    public static boolean isVersionOne(int version) {
        // True only for exactly 1; 0, 2 and negative versions are all false.
        return version == 1;
    }
}
