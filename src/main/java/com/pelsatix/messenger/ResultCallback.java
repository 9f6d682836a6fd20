/*
 * Reports an operation's outcome: cancel, failure, network error, progress, success or warning.
 */
package com.pelsatix.messenger;

public interface ResultCallback {

    void onCancel();

    void onFailure(Exception e);

    void onNetworkError();

    void onProgress(int requestCode);

    void onSuccess2();

    void onWarning(Exception e);
}
