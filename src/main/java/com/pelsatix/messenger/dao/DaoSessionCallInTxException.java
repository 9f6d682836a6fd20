package com.pelsatix.messenger.dao;

/**
 * Carries an exception thrown inside DaoSession.callInTx out of a transaction; getCause is the
 * original exception, which callers unwrap.
 */
public class DaoSessionCallInTxException extends RuntimeException {

    public DaoSessionCallInTxException(Throwable cause) {
        super(cause);
    }
}
