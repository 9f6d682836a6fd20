/*
 * Binds one key to the host's KeyValueService so a view can read its stored setting and write
 * either a string or a pair of ints under that key. TALK_TYPE and SUBJECT_TYPE are public
 * constants for callers; this class does not use them itself.
 */
package com.pelsatix.messenger.view;

import com.pelsatix.messenger.dao.Metric;
import com.pelsatix.messenger.service.KeyValueService;
import com.pelsatix.messenger.util.ArgumentValidator;

public final class ViewPreference {
    public static final String TALK_TYPE = "talk";
    public static final String SUBJECT_TYPE = "subject";

    private final KeyValueService store;
    private final String key;

    public ViewPreference(TalkHost context, String key) {
        ArgumentValidator.checkNotNull(context, "context");
        ArgumentValidator.checkNotNull(key, "key");
        store = context.getService(KeyValueService.class);
        this.key = key;
    }

    public Metric getSetting() {
        return store.getValue(key);
    }

    public void setString(String value) {
        store.putValue(key, value);
    }

    public void setIntPair(int first, int second) {
        store.putIntPair(key, first, second);
    }
}
