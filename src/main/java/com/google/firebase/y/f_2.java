package com.google.firebase.y;

import androidx.annotation.n0;

import kotlin.m;

public final class f_2 {

    private f_2() {
    }

    /**
     * Returns the runtime Kotlin version string, or {@code null} if the class is missing.
     */
    @n0
    public static String a() {
        try {
            return m.Y2.toString();
        } catch (NoClassDefFoundError ncdfe) {
            return null;
        }
    }
}
