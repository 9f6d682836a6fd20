/*
 * Builds debug strings of the form "Name:key=value key=value " ending in a newline. create starts
 * the text, the append methods add to one shared buffer in call order, and build closes it off.
 */
package com.pelsatix.messenger.rest.support;

import com.pelsatix.messenger.util.CollectionChecks;

import java.util.List;

public final class DebugStringBuilder {

    private static final String NEWLINE = "\n";

    private StringBuilder buffer;

    private DebugStringBuilder(String identifier) {
        buffer = new StringBuilder();
        buffer.append(identifier + ":");
    }

    public static DebugStringBuilder create(String identifier) {
        return new DebugStringBuilder(identifier);
    }

    public void appendField(String key, Object value) {
        // The value is concatenated, so null prints as null and objects use their toString; each
        // pair ends in a space.
        buffer.append(key + "="+ value +" ");
    }

    /**
     * This adds nothing when CollectionChecks reports the list empty, and the items get no label
     * or separator between them.
     */
    public <E> void appendList(List<E> list) {
        if (CollectionChecks.isEmpty(list)) {
            return;
        }
        appendItems(list);
    }

    public void appendObject(Object obj) {
        if (obj == null) {
            return;
        }
        buffer.append(obj.toString());
    }

    /**
     * Each call appends another newline, so calling build twice leaves two newlines at the end.
     */
    public String build() {
        buffer.append(NEWLINE);
        return buffer.toString();
    }

    private <E> void appendItems(List<E> list) {
        // A newline comes first only for two or more items, so a single item stays on the header
        // line. A null element makes e.toString() throw NullPointerException.
        if (list.size() > 1) {
            buffer.append(NEWLINE);
        }
        for (E e : list) {
            buffer.append(e.toString());
        }
    }
}
