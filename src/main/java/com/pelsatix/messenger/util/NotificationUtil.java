/*
 * Posts and cancels app notifications keyed by a tag, always with id 0. notify2 posts under a tag
 * the caller supplies. The cancel methods rebuild tags from FcmMessage strings, so both the tag
 * text and id 0 must match what was posted for a cancel to take effect.
 */
package com.pelsatix.messenger.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.fcm.FcmMessage;
import com.pelsatix.messenger.view.helper.SystemServices;

public final class NotificationUtil {

    private NotificationUtil() {
    }

    public static void cancelNotificationsFor(Context context, String userId) {
        NotificationManager notificationManager = SystemServices.getNotificationManager(context);
        // A per-user tag is the FcmMessage string followed by the user id. Keyword arrivals join
        // the new-arrival and keyword-arrival strings before the id.
        notificationManager.cancel(FcmMessage.PUSH_NEW_ARRIVAL.getMessage() +
                        FcmMessage.PUSH_KEYWORD_ARRIVAL.getMessage() + userId,
                0);
        notificationManager.cancel(FcmMessage.PUSH_NEW_ARRIVAL.getMessage() +
                userId, 0);
        notificationManager.cancel(FcmMessage.PUSH_INVITATION.getMessage() +
                userId, 0);
        notificationManager.cancel(FcmMessage.PUSH_REPLAY_REQUEST.getMessage() +
                userId, 0);
    }

    public static void cancelMessageNotifications(Context context) {
        NotificationManager notificationManager = SystemServices.getNotificationManager(context);
        // Cancels the same tags without a user suffix, plus PUSH_MENTION, which has no per-user
        // form here.
        notificationManager.cancel(FcmMessage.PUSH_NEW_ARRIVAL.getMessage(), 0);
        notificationManager.cancel(FcmMessage.PUSH_NEW_ARRIVAL.getMessage() +
                FcmMessage.PUSH_KEYWORD_ARRIVAL.getMessage(), 0);
        notificationManager.cancel(FcmMessage.PUSH_INVITATION.getMessage(), 0);
        notificationManager.cancel(FcmMessage.PUSH_REPLAY_REQUEST.getMessage(), 0);
        notificationManager.cancel(FcmMessage.PUSH_MENTION.getMessage(), 0);
    }

    public static void cancelQuestionnaireNotifications(Context context) {
        NotificationManager notificationManager = SystemServices.getNotificationManager(context);
        notificationManager.cancel(FcmMessage.PUSH_QUESTIONNAIRE.getMessage(), 0);
        notificationManager.cancel(FcmMessage.PUSH_REMIND_QUESTIONNAIRE.getMessage(), 0);
    }

    public static void notify2(Context context, Notification notification, String tag) {
        NotificationManager notificationManager = SystemServices.getNotificationManager(context);
        notificationManager.notify(tag, 0, notification);
    }

    public static NotificationCompat.Builder createBuilder(Context context) {
        // Notifications built here go to the channel whose id is the channel_id string resource,
        // with the app's small icon and a fixed color.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.channel_id));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(context.getColor(R.color.light_blue_500));

        return builder;
    }
}
