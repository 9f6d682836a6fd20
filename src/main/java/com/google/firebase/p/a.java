/*
 * Single-method callback interface with a no-argument, no-result a().
 */
package com.google.firebase.p;

public interface a {
    void a();
}
