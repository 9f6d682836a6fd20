/*
 * Records, per type and name pair, the time an action last happened in a TimestampStore and
 * reports whether more time than a given delay has passed since then. Recording and clearing are
 * posted through the service locator, so they land after the call returns, while isThrottled reads
 * the store directly on the caller's thread.
 */
package com.pelsatix.messenger.service;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pelsatix.messenger.repository.TimestampStore;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.Date;

public final class ThrottleService extends ServiceBase {

    @NonNull
    private TimestampStore getTimestampStore() {
        return getManager(TimestampStore.class);
    }

    @WorkerThread
    private void clearTimestamps() {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getTimestampStore().clear();
            }
        });
    }

    @WorkerThread
    private void saveThrottle(@NonNull final String type, @NonNull final String name) {
        ArgumentValidator.checkNotNull(type, "type");
        ArgumentValidator.checkNotNull(name, "name");

        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                // The timestamp is taken when the posted task runs, not when recordThrottle was
                // called.
                Date timestamp = new Date();
                getTimestampStore().saveTimestamp(type, name, timestamp);
            }
        });
    }

    public void refreshThrottle() {
        clearTimestamps();
    }

    @AnyThread
    public boolean isThrottled(@NonNull String type, @NonNull String name, long delay) {
        ArgumentValidator.checkNotNull(type, "type");
        ArgumentValidator.checkNotNull(name, "name");

        Date timestamp = getTimestampStore().getTimestamp(type, name);
        // No record for this pair gives true.
        if (timestamp == null) {
            return true;
        }

        // With delay 5000, a record 3000 ms old gives false, one exactly 5000 ms old also gives
        // false, and one 6000 ms old gives true.
        long elapsed = System.currentTimeMillis() - timestamp.getTime();
        if (delay >= elapsed) {
            return false;
        }

        return true;
    }

    @AnyThread
    public void recordThrottle(@NonNull String type, @NonNull String name) {
        ArgumentValidator.checkNotNull(type, "type");
        ArgumentValidator.checkNotNull(name, "name");

        // Because saving is posted, an isThrottled call made right after this may not see the new
        // timestamp yet.
        saveThrottle(type, name);
    }
}
