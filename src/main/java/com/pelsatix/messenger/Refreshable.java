/*
 * A single refresh() hook for objects that can be told to update.
 */
package com.pelsatix.messenger;

public interface Refreshable {

    void refresh();
}
