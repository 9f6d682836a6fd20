/*
 * Listener with two callbacks, one for completion and one for error.
 */
package com.pelsatix.messenger.rest;

public interface RestCallback {

    void onComplete();

    void onError();
}
