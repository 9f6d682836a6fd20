/*
 * Keeps the data collection default flag for one persistence key and reports changes to it. The
 * value comes from a stored boolean in SharedPreferences if present, else from the application's
 * meta-data entry, else true. The cached field d is read and changed under this instance's lock.
 * The a() that takes a Boolean persists or clears the stored value and then updates d, and any
 * real change is published as a DataCollectionDefaultChange event.
 */
package com.google.firebase.v;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.events.Publisher;

/**
 * Data collection state storage.
 */
public class a {
    private static final String e = "com.google.firebase.common.prefs:";
    @VisibleForTesting
    public static final String f = "firebase_data_collection_default_enabled";
    private final Context a;
    private final SharedPreferences b;
    private final Publisher c;
    private boolean d;

    public a(Context context, String persistenceKey, Publisher publisher) {
        // On API 24 and later the preferences live in device-protected storage, which can be read
        // before the user unlocks the device.
        this.a = a(context);
        this.b = this.a.getSharedPreferences("com.google.firebase.common.prefs:" + persistenceKey, 0);
        this.c = publisher;
        this.d = b();
    }

    private static Context a(Context context) {
        return Build.VERSION.SDK_INT >= 24 ? ContextCompat.createDeviceProtectedStorageContext(context) : context;
    }

    private boolean b() {
        return this.b.contains("firebase_data_collection_default_enabled") ? this.b.getBoolean("firebase_data_collection_default_enabled", true) : this.c();
    }

    private boolean c() {
        try {
            PackageManager pm = this.a.getPackageManager();
            if (pm != null) {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(this.a.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null && applicationInfo.metaData.containsKey("firebase_data_collection_default_enabled")) {
                    return applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
                }
            }

        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
        }
        // Reached when there is no PackageManager, the package lookup fails or the entry is
        // absent, so the flag defaults to enabled.
        return true;
    }

    public synchronized boolean a() {
        return this.d;
    }

    private synchronized void a(boolean newValue) {
        // Publishing only on a real change keeps repeated writes of the same value silent.
        if (this.d != newValue) {
            this.d = newValue;
            this.c.publish(new com.google.firebase.events.Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(newValue)));
        }
    }

    public synchronized void a(Boolean newValue) {
        if (newValue == null) {
            this.b.edit().remove("firebase_data_collection_default_enabled").apply();
            this.a(this.c());
        } else {
            boolean newFlag = Boolean.TRUE.equals(newValue);
            this.b.edit().putBoolean("firebase_data_collection_default_enabled", newFlag).apply();
            this.a(newFlag);
        }

    }
}
