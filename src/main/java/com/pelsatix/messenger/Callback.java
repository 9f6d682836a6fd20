/*
 * A single no-argument action, run through execute() with no result.
 */
package com.pelsatix.messenger;

public interface Callback {
    void execute();
}
