/*
 * Immutable pair of a name and an integer version, returned by a() and b() respectively.
 */
package com.google.firebase.q;

import androidx.annotation.NonNull;

public final class a {
    private final String a;
    private final int b;

    public a(@NonNull String name, int version) {
        this.a = name;
        this.b = version;
    }

    public String a() {
        return this.a;
    }

    public int b() {
        return this.b;
    }
}
