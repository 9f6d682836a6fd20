/*
 * Final, memberless class; its private constructor prevents instantiation.
 */
package com.google.firebase.t;

public final class a {

    private a() {
    }
}
