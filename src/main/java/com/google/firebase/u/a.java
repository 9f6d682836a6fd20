package com.google.firebase.u;

import androidx.annotation.NonNull;

/**
 * @param <T> is the event payload type
 */
public interface a<T> {

    void a(@NonNull a_2<T> handler);

    /**
     * Handler callback; each call receives one Provider of the payload type T.
     */
    interface a_2<T> {
        @com.google.firebase.o.a
        void a(com.google.firebase.inject.Provider<T> value);
    }
}
