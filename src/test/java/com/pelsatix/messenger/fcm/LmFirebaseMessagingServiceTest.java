/*
 * Drives LmFirebaseMessagingService under Robolectric with hand-built push bundles. After each
 * message the test counts the notifications held by the shadowed NotificationManager.
 */
package com.pelsatix.messenger.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pelsatix.messenger.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LmFirebaseMessagingServiceTest {

    /**
     * Builds a new-arrival push for talkJid with a fixed talk name and body. Only the jid changes
     * between calls.
     */
    private static RemoteMessage newArrival(String talkJid) {
        Bundle data = new Bundle();
        data.putString(PushDataKeys.LOC_KEY, FcmMessage.PUSH_NEW_ARRIVAL.getMessage());
        data.putString(PushDataKeys.TALK_JID, talkJid);
        data.putString(PushDataKeys.TALK_NAME, "Bob");
        data.putString(PushDataKeys.ALERT_BODY, "Hello");
        return new RemoteMessage(data);
    }

    @Test
    public void aNewMessageIsNotifiedUnlessItsTalkIsOnScreen() {
        App app = (App) RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LmFirebaseMessagingService service = Robolectric.setupService(LmFirebaseMessagingService.class);

        // No talk is on screen yet, so bob's push gives the first notification.
        service.onMessageReceived(newArrival("bob@example.com"));
        assertEquals(1, shadowOf(manager).size());

        // Marking carol's talk as the one on screen means her push adds nothing. The count stays
        // at the one notification from bob.
        app.getComponent().setActiveTalk("carol@example.com");
        service.onMessageReceived(newArrival("carol@example.com"));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void aSafetyConfirmationPushWithoutATalkNameIsNotified() {
        App app = (App) RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LmFirebaseMessagingService service = Robolectric.setupService(LmFirebaseMessagingService.class);

        // The bundle carries only the push kind and the alert body, with no talk jid or talk name,
        // and one notification is still expected.
        Bundle data = new Bundle();
        data.putString(PushDataKeys.LOC_KEY, FcmMessage.PUSH_SAFETY_CONFIRMATION.getMessage());
        data.putString(PushDataKeys.ALERT_BODY, "Please confirm that you are safe");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, shadowOf(manager).size());
    }
}
