/*
 * Empty IQ result that carries the raw XML of an error reply Smack failed to parse;
 * ParsingConnection builds it and sendIq reads it back.
 */
package com.pelsatix.messenger.smack;

import org.jivesoftware.smack.packet.EmptyResultIQ;

public class ErrorResultIQ extends EmptyResultIQ implements ErrorContentProvider {

    private String content;

    public ErrorResultIQ(String content) {
        super();
        this.content = content;
    }

    @Override
    public String getContent() {
        return this.content;
    }
}
