/*
 * Receives Firebase data messages and turns them into local notifications and launcher badge
 * counts. onMessageReceived passes each non-empty data map to dispatchMessage, which routes it by
 * its "loc-key" value to one handler per push type. Each handler may skip the push, then calls
 * buildNotification and posts the result through NotificationUtil.notify2 with a key built from
 * the type name, often followed by the talk JID. buildNotification chooses the title and text from
 * the push type, whether a body is present and the session's signed-in state, and it also
 * refreshes the badge. The session, its services and the signed-in check all come from the App
 * component through getSession.
 */
package com.pelsatix.messenger.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelsatix.messenger.App;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.LmIntent;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.service.ProfileService;
import com.pelsatix.messenger.service.TalkService;
import com.pelsatix.messenger.util.NotificationUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.NotificationSounds;
import com.pelsatix.messenger.view.TalkHost;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;

import java.util.Map;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

public class LmFirebaseMessagingService extends FirebaseMessagingService {

    private static final TaggedLogger LOG = TaggedLogger.forClass(LmFirebaseMessagingService.class);
    /**
     * This value is placed in the notification extra of the launch intent for every notification
     * built here.
     */
    private static final String NOTIFICATION_TAG = "lmNotification";

    /**
     * Only the data payload is read. When the data map is empty, it is logged but nothing is
     * dispatched.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        LOG.debug(data.toString());
        if (!data.isEmpty()) {
            dispatchMessage(data);
        }
    }

    /**
     * The token argument itself is not stored. Instead, the current token is fetched
     * asynchronously and written to AppPreferences and committed only when the task succeeds. If
     * the task fails, the error is logged and the stored ID is left unchanged.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        final AppPreferences preferences = new AppPreferences(this);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    LOG.error("Failed to refresh FirebaseInstanceId.", task.getException());
                    return;
                }
                preferences.setGcmRegistrationId(task.getResult());
                preferences.commit();
                LOG.info("Refreshing FirebaseInstanceId is success: " + task.getResult());
            }
        });
    }

    /**
     * This only logs after the base call. No local state is resynced when Firebase reports dropped
     * messages.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        LOG.debug("This message has been deleted");
    }

    /**
     * Returns without notifying when the session token equals the talk JID. Otherwise the key is
     * the type name followed by the JID, so "abc@muc" gives "PUSH_STAMPabc@muc" and each talk has
     * its own key.
     */
    private void handleStamp(Map<String, String> data) {
        String talkJid = data.get(PushDataKeys.TALK_JID);
        String body = data.get(PushDataKeys.ALERT_BODY);

        boolean hasBody = StringUtils.isNotEmpty(body);
        String userId = getSession().getToken();
        if (userId != null) {
            if (userId.equals(talkJid)) {
                return;
            }
        }

        final Notification notification = buildNotification(data, hasBody);

        NotificationUtil.notify2(this, notification, FcmMessage.PUSH_STAMP.getMessage() + talkJid);
    }

    /**
     * A null loc-key is not guarded here. Both keyword wire names go to the same handler. A
     * badge-only push updates the count without posting anything, and an unmatched type is only
     * logged.
     */
    private void dispatchMessage(Map<String, String> data) {
        String value = data.get(PushDataKeys.LOC_KEY);

        if (value.equals(FcmMessage.PUSH_NEW_ARRIVAL.getMessage())) {
            handleNewArrival(data);
        } else if (value.equals(FcmMessage.PUSH_INVITATION.getMessage())) {
            handleInvitation(data);
        } else if (value.equals(FcmMessage.PUSH_REPLAY_REQUEST.getMessage())) {
            handleReplyRequest(data);
        } else if (value.equals(FcmMessage.PUSH_SAFETY_CONFIRMATION.getMessage())) {
            handleSafetyConfirmation(data);
        } else if (value.equals(FcmMessage.PUSH_QUESTIONNAIRE.getMessage())) {
            handleQuestionnaire(data, false);
        } else if (value.equals(FcmMessage.PUSH_REMIND_QUESTIONNAIRE.getMessage())) {
            handleQuestionnaire(data, true);
        } else if (value.equals(FcmMessage.PUSH_BADGE_ONLY.getMessage())) {
            handleBadge(data);
        } else if (value.equals(FcmMessage.PUSH_KEYWORD_ARRIVAL.getMessage()) ||
                value.equals(FcmMessage.PUSH_KEYWORD_NEW_ARRIVAL_BACKWARD.getMessage())) {
            handleKeywordArrival(data);
        } else if (value.equals(FcmMessage.PUSH_MENTION.getMessage())) {
            handleMention(data);
        } else if (value.equals(FcmMessage.PUSH_REPLY.getMessage())) {
            handleReply(data);
        } else if (value.equals(FcmMessage.PUSH_STAMP.getMessage())) {
            handleStamp(data);
        } else {
            LOG.error("Unknown type message arrive. : " + data.toString());
        }
    }

    /**
     * Runs for badge-only pushes and also from every buildNotification call. The local unread
     * count from TalkService is preferred. The payload number is parsed only when the service
     * lookup or the count throws. An empty badge field leaves the launcher count unchanged.
     */
    private void handleBadge(Map<String, String> data) {
        String badge = data.get(PushDataKeys.BADGE);
        if (StringUtils.isEmpty(badge)) {
            return;
        }
        // TalkService 経由でバッジ数を取得し、それをセット
        int badgeSize;
        try {
            TalkService badgeService = getBadgeService();
            badgeSize = badgeService.getUnreadCount();
        }catch(Exception e){
            badgeSize = Integer.parseInt(badge);
        }

        ShortcutBadger.applyCount(getApplicationContext(), badgeSize);


    }
    /**
     * Uses the same self-talk filter as handleStamp. When there is no body, every such push shares
     * the plain key "PUSH_NEW_ARRIVAL". When there is a body, the talk JID is appended, which
     * gives one key per talk.
     */
    private void handleNewArrival(Map<String, String> data) {
        String talkJid = data.get(PushDataKeys.TALK_JID);
        String body = data.get(PushDataKeys.ALERT_BODY);

        boolean hasBody = StringUtils.isNotEmpty(body);
        String userId = getSession().getToken();
        if (userId != null) {
            if (userId.equals(talkJid)) {
                return;
            }
        }

        final Notification notification = buildNotification(data, hasBody);

        if (StringUtils.isEmpty(body)) {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_NEW_ARRIVAL.getMessage());
        } else {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_NEW_ARRIVAL.getMessage() + talkJid);
        }
    }

    /**
     * Nothing is posted while isAppForeground is true. This notification is always built as if it
     * had no body.
     */
    private void handleSafetyConfirmation(Map<String, String> data) {
        if (isAppForeground()) {
            return;
        }
        final Notification notification = buildNotification(data, false);
        NotificationUtil.notify2(this, notification, FcmMessage.PUSH_SAFETY_CONFIRMATION.getMessage());
    }

    /**
     * Always built with hasBody false. The first questionnaire push and its reminder use different
     * keys.
     */
    private void handleQuestionnaire(Map<String, String> data, boolean isRemind) {
        final Notification notification = buildNotification(data, false);
        if (isRemind) {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_REMIND_QUESTIONNAIRE.getMessage());
        } else {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_QUESTIONNAIRE.getMessage());
        }
    }

    /**
     * True only when a session exists and reports signed in. No activity or window state is
     * checked.
     */
    private boolean isAppForeground() {
        return getSession() != null ? getSession().isSignedIn() : false;
    }

    /**
     * Whether a talk JID is present is passed as hasBody. So an invitation that names a group gets
     * the big-text style and the large icon, and a key of its own.
     */
    private void handleInvitation(Map<String, String> data) {
        String groupJid = data.get(PushDataKeys.TALK_JID);
        boolean hasGroupJid = StringUtils.isNotEmpty(groupJid);
        final Notification notification = buildNotification(data, hasGroupJid);
        if (hasGroupJid) {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_INVITATION.getMessage() + groupJid);
        } else {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_INVITATION.getMessage());
        }
    }

    /**
     * Follows the same rules as handleInvitation, keyed on the reply-request wire string.
     */
    private void handleReplyRequest(Map<String, String> data) {
        String groupJid = data.get(PushDataKeys.TALK_JID);
        boolean hasGroupJid = StringUtils.isNotEmpty(groupJid);

        final Notification notification = buildNotification(data, hasGroupJid);

        if (hasGroupJid) {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_REPLAY_REQUEST.getMessage() + groupJid);
        } else {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_REPLAY_REQUEST.getMessage());
        }
    }

    /**
     * The key always uses the PUSH_KEYWORD_NEW_ARRIVAL wire string, even when the push arrived
     * under the backward name.
     */
    private void handleKeywordArrival(Map<String, String> data) {
        String talkJid = data.get(PushDataKeys.TALK_JID);
        String body = data.get(PushDataKeys.ALERT_BODY);

        boolean hasBody = StringUtils.isNotEmpty(body);
        String userId = getSession().getToken();
        if (userId != null) {
            if (userId.equals(talkJid)) {
                return;
            }
        }

        final Notification notification = buildNotification(data, hasBody);

        if (StringUtils.isEmpty(body)) {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_KEYWORD_ARRIVAL.getMessage());
        } else {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_KEYWORD_ARRIVAL.getMessage() + talkJid);
        }
    }

    /**
     * Works like handleNewArrival, with keys built from "PUSH_REPLY".
     */
    private void handleReply(Map<String, String> data) {
        String talkJid = data.get(PushDataKeys.TALK_JID);
        String body = data.get(PushDataKeys.ALERT_BODY);

        boolean hasBody = StringUtils.isNotEmpty(body);
        String userId = getSession().getToken();
        if (userId != null) {
            if (userId.equals(talkJid)) {
                return;
            }
        }

        final Notification notification = buildNotification(data, hasBody);

        if (StringUtils.isEmpty(body)) {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_REPLY.getMessage());
        } else {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_REPLY.getMessage() + talkJid);
        }
    }

    /**
     * Works like handleNewArrival, with keys built from "PUSH_MENTION".
     */
    private void handleMention(Map<String, String> data) {
        String talkJid = data.get(PushDataKeys.TALK_JID);
        String body = data.get(PushDataKeys.ALERT_BODY);

        boolean hasBody = StringUtils.isNotEmpty(body);
        String userId = getSession().getToken();
        if (userId != null) {
            if (userId.equals(talkJid)) {
                return;
            }
        }

        final Notification notification = buildNotification(data, hasBody);

        if (StringUtils.isEmpty(body)) {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_MENTION.getMessage());
        } else {
            NotificationUtil.notify2(this, notification, FcmMessage.PUSH_MENTION.getMessage() + talkJid);
        }
    }

    /**
     * Reads every payload field it needs up front and sets the sound, lights and vibration. It
     * then picks the title and text by type, body and signed-in state, updates the badge and tries
     * to add a large icon. It returns a built but unposted Notification.
     */
    private Notification buildNotification(Map<String, String> pushData, boolean hasBody) {

        String locKey = pushData.get(PushDataKeys.LOC_KEY);
        String sound = pushData.get(PushDataKeys.SOUND);
        String badge = pushData.get(PushDataKeys.BADGE);
        String talkJid = pushData.get(PushDataKeys.TALK_JID);
        String talkName = pushData.get(PushDataKeys.TALK_NAME);
        String body = pushData.get(PushDataKeys.ALERT_BODY);
        String isKeyword = pushData.get(PushDataKeys.IS_KEYWORD);
        String fromId = pushData.get(PushDataKeys.FROM_ID);
        String fromName = pushData.get(PushDataKeys.FROM_NAME);
        // Only stamp pushes count as multi. A talk is treated as a group when its JID contains
        // "@muc". A null JID counts as one-to-one.
        boolean isMulti = locKey.equals(FcmMessage.PUSH_STAMP.getMessage());
        boolean isMuc = talkJid != null ? talkJid.contains("@muc") : false;

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(LmIntent.EXTRA_NOTIFICATION.getValue(), NOTIFICATION_TAG);

        PendingIntent pendingIntent;
        // Every notification uses request code 0 and an equivalent intent, so they all share one
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras. From API 31 onward a
        // mutability flag must be given explicitly.
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent = PendingIntent.getActivity(this, PushDataKeys.DEFAULT_VALUE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, PushDataKeys.DEFAULT_VALUE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        final NotificationCompat.Builder builder = NotificationUtil.createBuilder(this);
        builder.setSound(NotificationSounds.getSoundUri(getBaseContext(), sound));

        // On Android O and later, only safety-confirmation pushes get the safety channel. Other
        // types keep whatever channel createBuilder set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (locKey.equals(FcmMessage.PUSH_SAFETY_CONFIRMATION.getMessage())) {
                builder.setChannelId(getBaseContext().getString(R.string.channel_safety_id));
            }
        }

        // Only the exact "PUSH_KEYWORD_NEW_ARRIVAL" wire string gets the yellow light and the long
        // pattern, so the backward keyword type takes the blue branch. The lights stay on for 1000
        // ms and off for 1000 ms.
        if (locKey.equals(FcmMessage.PUSH_KEYWORD_ARRIVAL.getMessage())) {
            builder.setLights(getColor(R.color.yellow), 1000, 1000);
            builder.setVibrate(new long[]{
                    0, 100, 100, 100,
                    100, 100, 200, 100,
                    100, 100, 100, 100
            });
        } else {
            builder.setLights(getColor(R.color.blue), 1000, 1000);
            // The vibration pattern alternates wait and vibrate times in milliseconds: start at
            // once, vibrate 100, pause 300, vibrate 1000.
            builder.setVibrate(new long[]{
                    0, 100, 300, 1000
            });
        }

        String simpleBody;
        // With no body, the text comes from the type's resource. Otherwise the first "talkName:"
        // found anywhere in the body is removed. Pattern.quote makes characters such as "." in the
        // name match literally, so "Team.A:hi" becomes "hi".
        if (StringUtils.isEmpty(body)) {
            int messageResId = FcmMessage.toMessageResource(locKey);
            simpleBody = getResources().getString(messageResId);
        } else {
            // TALK:通信　→　通信
            simpleBody = talkName != null ? body.replaceFirst(Pattern.quote(talkName) + ":", "") : body;
        }
        // Stamp notifications always use the app name as the title and put the stamp line in the
        // text. In a group, the talk name and a full-width colon come before that line.
        if (isMulti) {
            final String title;
            if (isMuc) {
                // Talk Name : ○○さんからスタンプが送られました
                title = talkName + "：" + getResources().getString(R.string.push_stamp, fromName);
            } else {
                // ○○さんからスタンプが送られました
                title = getResources().getString(R.string.push_stamp, fromName);
            }
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(title);

        } else {
            // The first branch is for a signed-out session with no body. Everything else, meaning
            // signed in or carrying a body, goes to the second branch.
            if (!isAppForeground() && !hasBody) {
                // BackGround
                if (locKey.equals(FcmMessage.PUSH_MENTION.getMessage())) {
                    if (isMuc) {
                        // Talk Name
                        builder.setContentTitle(talkName);
                    } else {
                        builder.setContentTitle(getString(R.string.app_name));
                    }
                    builder.setContentText(getResources().getString(R.string.push_mention, fromName));
                } else if (locKey.equals(FcmMessage.PUSH_REPLY.getMessage())) {
                    if (isMuc) {
                        // Talk Name
                        builder.setContentTitle(talkName);
                    } else {
                        builder.setContentTitle(getString(R.string.app_name));
                    }
                    builder.setContentText(getResources().getString(R.string.push_reply, fromName));
                } else if (locKey.equals(FcmMessage.PUSH_KEYWORD_ARRIVAL.getMessage())) {
                    // キーワード新着
                    int messageResId = FcmMessage.toMessageResource(FcmMessage.PUSH_KEYWORD_ARRIVAL.getMessage());
                    // A background keyword notification gets only a title and no content text.
                    builder.setContentTitle(getResources().getString(messageResId));
                } else {
                    builder.setContentTitle(getString(R.string.app_name));
                    builder.setContentText(simpleBody);
                }
            } else {
                // アプリを開いている or 展開状態
                if (locKey.equals(FcmMessage.PUSH_MENTION.getMessage()) && talkName != null) {
                    if (!hasBody) {
                        // ForeGround
                        if (isMuc) {
                            // Talk Name
                            builder.setContentTitle(talkName);
                        } else {
                            builder.setContentTitle(getString(R.string.app_name));
                        }
                        builder.setContentText(getResources().getString(R.string.push_mention, fromName));
                    } else {
                        final String title;
                        if (isMuc) {
                            // Talk Name : ○○さんからメンションが送られました
                            title = talkName + "：" + getResources().getString(R.string.push_mention, fromName);
                        } else {
                            // ○○さんからメンションが送られました
                            title = getResources().getString(R.string.push_mention, fromName);
                        }
                        builder.setContentText(simpleBody);
                        builder.setContentTitle(title);
                    }
                } else if (locKey.equals(FcmMessage.PUSH_REPLY.getMessage()) && talkName != null) {
                    if (!hasBody) {
                        if (isMuc) {
                            // Talk Name
                            builder.setContentTitle(talkName);
                        } else {
                            builder.setContentTitle(getString(R.string.app_name));
                        }
                        builder.setContentText(getResources().getString(R.string.push_reply, fromName));
                    } else {
                        final String title;
                        if (isMuc) {
                            // Talk Name : ○○さんから返信があります
                            title = talkName + "：" + getResources().getString(R.string.push_reply, fromName);
                        } else {
                            // ○○さんから返信があります
                            title = getResources().getString(R.string.push_reply, fromName);
                        }
                        // A reply with a body sets only the title here. Its text reaches the
                        // notification only through the big-text style set below.
                        builder.setContentTitle(title);
                    }
                } else if (locKey.equals(FcmMessage.PUSH_KEYWORD_ARRIVAL.getMessage()) && talkName != null) {
                    int messageResId = FcmMessage.toMessageResource(FcmMessage.PUSH_KEYWORD_ARRIVAL.getMessage());
                    // This gives the keyword resource text, then " : ", then the talk name, for
                    // example "<keyword text> : Team".
                    builder.setContentTitle(getResources().getString(messageResId) + " : " + talkName);
                } else {
                    // This covers every other type, and also mention, reply or keyword pushes
                    // without a talk name. The title is the talk name when one is known, otherwise
                    // the app name.
                    if (talkName != null) {
                        builder.setContentTitle(talkName);
                    } else {
                        builder.setContentTitle(getString(R.string.app_name));
                    }
                    builder.setContentText(simpleBody);
                }
            }
        }

        // 展開時 かつ スタンプじゃない
        if (hasBody && !isMulti) {
            // Big text is applied only when the push carries a body and is not a stamp. Both ends
            // of its condition then pass the stripped body.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(simpleBody));
        }

        if (isAppForeground()) {
            // ForeGround 時はヘッドアップ通知をさせる
            builder.setTicker(simpleBody);
            // Priority 1 is the high priority, which allows a heads-up display. setTimeoutAfter
            // removes the notification after 1000 ms.
            builder.setPriority(1);
            builder.setTimeoutAfter(1000L);
        }
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);

        // The badge is refreshed every time a notification is built, not just for badge-only
        // pushes.
        handleBadge(pushData);
        // ForeGround OR 展開時 = アイコンを取得
        if (hasBody || isAppForeground()) {
            // A large icon is attempted only when a talk JID exists. The fallback drawable is a
            // room icon for "@muc" JIDs and a person icon otherwise.
            if (talkJid != null) {
                int drawableId;
                if (talkJid.contains("@muc")) {
                    drawableId = R.drawable.ic_row_room;
                } else {
                    drawableId = R.drawable.ic_person;
                }
                // Any failure while loading the bitmap is swallowed, so the notification is still
                // built without a large icon.
                try {
                    builder.setLargeIcon(getAccountService().loadBitmap(this, talkJid,
                            ProfileImage.Size.SMALL.getValue(), drawableId));
                } catch (Exception e) {
                }
            }
        }

        return builder.build();
    }

    private App getApp() {
        return (App) getApplicationContext();
    }

    private TalkService getBadgeService() {
        return getSession().getService(TalkService.class);
    }
    private ProfileService getAccountService() {
        return getSession().getService(ProfileService.class);
    }

    /**
     * Every service lookup and token check goes through the App's component. getApp casts the
     * application context to App to reach it.
     */
    private TalkHost getSession() {
        return getApp().getComponent();
    }
}
