/*
 * Reports whether a permission is granted; checkCallingOrSelfPermission counts it as held if
 * either this app or an IPC caller it serves has it.
 */
package com.pelsatix.messenger.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtil {

    private PermissionUtil() {
    }

    public static boolean hasPermission(Context context, String permission) {
        int result = context.checkCallingOrSelfPermission(permission);
        if (result == PackageManager.PERMISSION_GRANTED) return true;

        return false;
    }

}
