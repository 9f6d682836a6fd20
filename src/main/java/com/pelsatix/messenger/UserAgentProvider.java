/*
 * Builds the User-Agent text from the installed app's version name, the device model and the
 * Android release.
 */
package com.pelsatix.messenger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelsatix.messenger.util.ArgumentValidator;

public final class UserAgentProvider {

    private UserAgentProvider() {
    }

    public static String getUserAgent(final Context context) {
        ArgumentValidator.checkNotNull(context, "context");

        String versionName;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the package is rethrown unchecked, so callers need no catch
            // block.
            throw new RuntimeException(e);
        }

        // Produces, for example, lm-android|<versionName>|<model>/Android/<release>, with '|'
        // separating the three fields.
        return "lm-android" + '|' + versionName + '|' + android.os.Build.MODEL + "/Android/" + android.os.Build.VERSION.RELEASE;
    }
}
