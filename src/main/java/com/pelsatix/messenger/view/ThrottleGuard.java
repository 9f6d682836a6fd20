/*
 * Applies per-action throttling for one throttle type, backed by the host's ThrottleService.
 * Durations are configured per action with setDuration, which must happen before tryAcquire is
 * called for that action.
 */
package com.pelsatix.messenger.view;

import com.pelsatix.messenger.service.ThrottleService;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.HashMap;
import java.util.Map;

public final class ThrottleGuard {
    private final ThrottleService store;
    private final String type;
    private final Map<String, Long> durations = new HashMap<>();

    public ThrottleGuard(TalkHost context, String type) {
        ArgumentValidator.checkNotNull(context, "context");
        ArgumentValidator.checkNotNull(type, "type");
        store = context.getService(ThrottleService.class);
        this.type = type;
    }

    public void setDuration(String action, int seconds) {
        ArgumentValidator.checkNotNull(action, "name");
        // Stored in milliseconds, so 30 seconds becomes 30000.
        durations.put(action, (long) (seconds * 1000));
    }

    public void clear(String action) {
        ArgumentValidator.checkNotNull(action, "name");
        store.recordThrottle(type, action);
    }

    public boolean tryAcquire(String action) {
        ArgumentValidator.checkNotNull(action, "name");
        // If setDuration never ran for this action, the lookup returns null and unboxing it throws
        // NullPointerException.
        long duration = durations.get(action);
        return store.isThrottled(type, action, duration);
    }
}
