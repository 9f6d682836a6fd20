/*
 * Receives start, stop and resume notifications, one method for each.
 */
package com.pelsatix.messenger;

public interface StateListener {

    void onStart2();

    void onStop2();

    void onResume2();
}
