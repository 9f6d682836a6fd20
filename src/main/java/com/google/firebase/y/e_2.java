package com.google.firebase.y;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class e_2 {

    /**
     * volatile makes a thread that sees a non-null value also see a fully constructed instance,
     * which double-checked locking needs.
     */
    private static volatile e_2 b;
    private final Set<g_2> a = new HashSet<>();

    e_2() {}

    public static e_2 b() {
        e_2 result = b;
        if (result == null) {
            synchronized (e_2.class) {
                result = b;
                if (result == null) {
                    b = result = new e_2();
                }
            }
        }
        return result;
    }

    /**
     * Duplicate name and version pairs collapse through g_2 equality.
     */
    public void a(String libraryName, String version) {
        synchronized (a) {
            a.add(g_2.a(libraryName, version));
        }
    }

    Set<g_2> a() {
        synchronized (a) {
            // The view wraps a copy of the set, so entries added later do not show through it.
            return Collections.unmodifiableSet(new HashSet<>(a));
        }
    }
}
