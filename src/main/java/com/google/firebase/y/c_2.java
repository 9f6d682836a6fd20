/*
 * Value class holding a library name and version, both non-null because the constructor throws
 * NullPointerException otherwise. Equality accepts any g_2 with equal a() and b(), and the hash
 * mixes both strings with the multiplier 1000003, so equal values hash alike.
 */
package com.google.firebase.y;

import javax.annotation.Nonnull;

final class c_2 extends g_2 {

    private final String a;
    private final String b;

    c_2(
            String libraryName,
            String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.a = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.b = version;
    }

    @Override
    @Nonnull
    public String a() {
        return a;
    }

    @Override
    @Nonnull
    public String b() {
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares through g_2's accessors, so another g_2 subclass with equal fields is also
        // equal.
        if (o instanceof g_2) {
            g_2 that = (g_2) o;
            return (this.a.equals(that.a()))
                    && (this.b.equals(that.b()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= a.hashCode();
        h *= 1000003;
        h ^= b.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "LibraryVersion{"
                + "libraryName=" + a + ", "
                + "version=" + b
                + "}";
    }

}
