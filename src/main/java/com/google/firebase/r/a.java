package com.google.firebase.r;

import com.google.firebase.components.Preconditions;

/**
 * An event with a type and a payload.
 *
 * @param <T> The payload data type.
 */
public class a<T> {

    private final Class<T> a;
    private final T b;

    /**
     * Both arguments go through Preconditions.checkNotNull before they are stored, and the fields are final.
     */
    public a(Class<T> type, T payload) {
        this.a = Preconditions.checkNotNull(type);
        this.b = Preconditions.checkNotNull(payload);
    }

    /**
     * @return The payload that is being carried by this event.
     */
    public T a() {
        return b;
    }

    /**
     * @return The type of the event payload.
     */
    public Class<T> b() {
        return a;
    }

    @Override
    public String toString() {
        // Class.toString adds a "class " prefix, e.g. "Event{type: class com.google.firebase.h,
        // payload: ...}".
        return String.format("Event{type: %s, payload: %s}", this.a, this.b);
    }
}
