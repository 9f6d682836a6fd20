/*
 * Wraps a key-value store: reads go straight to the store, while every write and clear is wrapped
 * in a Runnable and passed to the service locator's post.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.dao.Metric;
import com.pelsatix.messenger.repository.MessageListStore;
import com.pelsatix.messenger.util.ArgumentValidator;

public final class KeyValueService extends ServiceBase {

    private MessageListStore getKeyValueStore() {
        return getManager(MessageListStore.class);
    }

    /**
     * Clears through deleteSubject, while clearAllData uses deleteTalk; both are posted rather
     * than run inline.
     */
    public void clearKeys() {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getKeyValueStore().deleteSubject();
            }
        });
    }

    public void clearAllData() {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getKeyValueStore().deleteTalk();
            }
        });
    }

    public Metric getValue(final String metricId) {
        return getKeyValueStore().findByKey(metricId);
    }

    public void putValue(final String metricId, final String value) {
        // The key is checked here, before posting, so a null key fails at the call instead of
        // later inside the Runnable.
        ArgumentValidator.checkNotNull(metricId, "key");
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getKeyValueStore().saveValue(metricId, value);
            }
        });
    }

    /**
     * Stores both ints under one key in a single saveValues call, with the same null-key check as
     * putValue.
     */
    public void putIntPair(final String metricId, final int value1, final int value2) {
        ArgumentValidator.checkNotNull(metricId, "key");
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getKeyValueStore().saveValues(metricId, value1, value2);
            }
        });
    }
}
