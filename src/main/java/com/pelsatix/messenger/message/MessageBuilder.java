/*
 * Base class for message builders: each one carries a non-null id that the parsers use as their
 * lookup key, and each turns a Context plus arguments into display text, which may throw.
 */
package com.pelsatix.messenger.message;

import android.content.Context;

import com.pelsatix.messenger.util.ArgumentValidator;

public abstract class MessageBuilder {

    private final String id;

    protected MessageBuilder(String id) {
        ArgumentValidator.checkNotNull(id, "id");

        this.id = id;
    }

    public final String getId() {
        return id;
    }

    public abstract String build(Context context, Object... args) throws Exception;
}
