/*
 * Gives typed access to Android system services and to files in the app's internal files
 * directory. Each service getter rejects a null context, then passes a service name to one generic
 * lookup. That lookup's unchecked cast takes its target type from the caller's return type.
 */
package com.pelsatix.messenger.view.helper;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;

import java.io.File;
import java.net.URI;

/**
 * A utility class to get an instance of system services.
 */
public final class SystemServices {

    private SystemServices() {

    }

    public static ClipboardManager getClipboardManager(Context context) {
        checkNotNull(context, "context");

        return getSystemService(context, Context.CLIPBOARD_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        checkNotNull(context, "context");

        return getSystemService(context, Context.CONNECTIVITY_SERVICE);
    }

    public static InputMethodManager getInputMethodManager(Context context) {
        checkNotNull(context, "context");

        return getSystemService(context, Context.INPUT_METHOD_SERVICE);
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        checkNotNull(context, "context");

        return getSystemService(context, Context.LAYOUT_INFLATER_SERVICE);
    }

    public static NotificationManager getNotificationManager(Context context) {
        checkNotNull(context, "context");

        return getSystemService(context, Context.NOTIFICATION_SERVICE);
    }

    /**
     * Looks up this app's own package with no flags. Unlike the other getters, it does not check
     * the context for null.
     */
    public static PackageInfo getPackageInfo2(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * The cast is unchecked, so a name that does not match the expected type shows up as
     * ClassCastException where the result is assigned. An unknown name yields null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getSystemService(Context context, String name) {
        return (T) context.getSystemService(name);
    }

    /**
     * Only builds a path under getFilesDir; the file is neither created nor checked.
     */
    public static File getFilesDirFile(Context context, String name) {
        checkNotNull(context, "context");
        checkNotNull(name, "name");

        File dir = context.getFilesDir();

        return new File(dir, name);
    }

    /**
     * Returns a java.net file URI for that path, not an android.net.Uri.
     */
    public static URI getFileUri(Context context, String name) {
        return getFilesDirFile(context, name).toURI();
    }
}
