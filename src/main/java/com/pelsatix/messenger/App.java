/*
 * Application class that sets the night-mode default at class load. In onCreate it installs
 * MultiDex, initializes ApiClient, keeps one ApiClient instance returned by getComponent(),
 * creates notification channels and enlarges the cursor window.
 */
package com.pelsatix.messenger;

import androidx.multidex.MultiDexApplication;

import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.TalkHost;

import java.lang.reflect.Field;

public final class App extends MultiDexApplication {

    private static final TaggedLogger LOG = TaggedLogger.forClass(App.class);

    static {
        // -1 is AppCompatDelegate's follow-system mode.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(-1);
    }

    private ApiClient component;

    public TalkHost getComponent() {
        return component;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        androidx.multidex.MultiDex.install(this);

        ApiClient.initialize(this);

        component = new ApiClient(this);

        com.pelsatix.messenger.view.helper.NotificationHelper.createChannels(this);

        setCursorWindowSize(5);
    }

    /**
     * Changes the cursor window size by reflection.
     *
     * @param megabytes The cursor window size in megabytes.
     */
    private static void setCursorWindowSize(int megabytes) {
        try {
            Field field = Class.forName("android.database.CursorWindow").getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            // Example: 5 MB becomes 5 * 1024 * 1024 = 5242880 bytes, written to the static field
            // through a null receiver.
            field.setInt(null, megabytes * 1024 * 1024);

            int bytes = field.getInt(null);

            LOG.debug("The cursor window size is changed to " + bytes + " bytes.");
        } catch (Exception e) {
            // Any failure, such as the field being absent, is logged and startup continues.
            LOG.error("The cursor window size could not changed.", e);
        }
    }
}
