/*
 * Receives errors at three levels: plain, with detail lines, and fatal.
 */
package com.pelsatix.messenger;

import java.util.List;

public interface ErrorListener {

    void onError2(Exception exception);

    void onErrorWithDetails(Exception exception, List<String> details);

    void onFatalError(Exception exception);
}
