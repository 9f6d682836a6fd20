/*
 * Immutable pairing of a non-null message id with an integer resource id; the constructor rejects
 * a null id.
 */
package com.pelsatix.messenger.message;

import com.pelsatix.messenger.util.ArgumentValidator;

public final class MessageId {

    private final String id;
    private final int resId;

    public MessageId(String id, int resId) {
        ArgumentValidator.checkNotNull(id, "id");

        this.id = id;
        this.resId = resId;
    }

    public String getId() {
        return id;
    }

    public int getResId() {
        return resId;
    }
}
