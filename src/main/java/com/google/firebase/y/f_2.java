package com.google.firebase.y;

import androidx.annotation.Nullable;

import kotlin.KotlinVersion;

public final class f_2 {

    private f_2() {
    }

    /**
     * Returns the runtime Kotlin version string, or {@code null} if the class is missing.
     */
    @Nullable
    public static String a() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ncdfe) {
            return null;
        }
    }
}
