package com.google.firebase.u;

import androidx.annotation.l0;

/**
 * @param <T> is the event payload type
 */
public interface a<T> {

    void a(@l0 a_2<T> handler);

    /**
     * Handler callback; each call receives one b_2 of the payload type T.
     */
    interface a_2<T> {
        @com.google.firebase.o.a
        void a(b_2<T> value);
    }
}
