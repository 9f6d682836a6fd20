/*
 * Abstract name and version value whose factory a() always returns a c_2 built from the two
 * strings.
 */
package com.google.firebase.y;

import com.google.auto.value.AutoValue;

import javax.annotation.Nonnull;

@AutoValue
abstract class g_2 {
    static g_2 a(
            String libraryName, String version) {
        return new c_2(libraryName, version);
    }

    @Nonnull
    public abstract String a();

    @Nonnull
    public abstract String b();
}
