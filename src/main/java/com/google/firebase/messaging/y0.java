/*
 * Deduplicates concurrent requests by key: while a Task for a key is in the map, later callers of
 * a() get that same Task instead of calling start() again. The map is guarded by this instance's
 * lock, which is taken both by a() and by the continuation running on the given executor, so a key
 * whose Task has completed starts a fresh request on its next call.
 */
package com.google.firebase.messaging;

import android.util.Log;

import androidx.annotation.GuardedBy;

import com.google.android.gms.tasks.Task;

import androidx.collection.ArrayMap;

import java.util.Map;
import java.util.concurrent.Executor;

class y0 {
    @GuardedBy("this")
    private final Map<String, Task<String>> b = new ArrayMap<>();
    private final Executor a;

    y0(Executor executor) {
        this.a = executor;
    }

    synchronized Task<String> a(final String key, a requestStarter) {
        Task<String> existingTask = b.get(key);
        if (existingTask != null) {
            if (Log.isLoggable("FirebaseMessaging", 3)) {
                StringBuilder sb = new StringBuilder();
                sb.append("Joining ongoing request for: ");
                sb.append(key);
                Log.d("FirebaseMessaging", sb.toString());
            }
            return existingTask;
        }
        if (Log.isLoggable("FirebaseMessaging", 3)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Making new request for: ");
            sb.append(key);
            Log.d("FirebaseMessaging", sb.toString());
        }
        // Drop the entry once the started request has finished.
        Task task = requestStarter.start().continueWithTask(a, result -> {
            synchronized (this) {
                b.remove(key);
                // Returns the completed Task itself, so callers see the original result or
                // failure.
                return result;
            }
        });
        b.put(key, task);
        return task;
    }

    interface a {
        Task<String> start();
    }
}
