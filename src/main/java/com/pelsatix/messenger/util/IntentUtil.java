/*
 * Starts other apps for mail, web links and dialing, and routes a tapped piece of text to the
 * matching action. Every launcher builds an Intent and calls startActivity on the given Context.
 * If no app can handle it, the launcher logs a warning and shows a toast instead of throwing.
 * handleLink is the dispatcher: it classifies text with StringUtils, then either hands internal or
 * service links to MainActivity or calls viewUri, dialPhone or sendEmail.
 */
package com.pelsatix.messenger.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.util.List;

public class IntentUtil {
    private static final String MAILTO_SCHEME = "mailto:";
    private static final TaggedLogger LOG = TaggedLogger.forClass(IntentUtil.class);
    private static final String NEW_LINE = "\n";
    private static final String SEPARATOR = ",";

    private IntentUtil() {
    }

    public static void sendFeedbackMail(Context context, String deviceId, String userId, List<String> bcc) {
        // EXTRA_EMAIL takes a String array, so the list is copied into one, and the addresses go
        // into the To field.
        String[] emails = new String[bcc.size()];

        for (int i = 0; i < bcc.size(); i++) {
            emails[i] = bcc.get(i);
        }

        String clientMessage = context.getString(R.string.mail_message_client);
        String modelMessage = context.getString(R.string.mail_message_model, Build.MODEL);
        String deviceIdMessage = context.getString(R.string.mail_message_deviceId, deviceId);
        String userIdMessage = context.getString(R.string.mail_message_userId, userId);

        Intent message = new Intent();
        // A bare mailto: URI with ACTION_SENDTO limits the handlers to mail apps, and the
        // recipients come from EXTRA_EMAIL.
        message.setData(Uri.parse(MAILTO_SCHEME));
        message.setAction(Intent.ACTION_SENDTO);
        message.putExtra(Intent.EXTRA_EMAIL, emails);
        // The body lines come out in the order user id, client, device model, device id, each on
        // its own line.
        message.putExtra(Intent.EXTRA_TEXT, userIdMessage + NEW_LINE + clientMessage + NEW_LINE + modelMessage + NEW_LINE + deviceIdMessage);
        message.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.mail_message_subject));

        try {
            context.startActivity(message);
        } catch (final ActivityNotFoundException e) {
            LOG.warn("Mail application was not found", e);
            ToastUtils.show(context, R.string.toast_info_mail_app_not_found);
        }
    }

    public static void sendEmail(Context context, String email) {
        String[] emails = new String[1];
        emails[0] = email;

        Intent message = new Intent();
        message.setData(Uri.parse(MAILTO_SCHEME));
        message.setAction(Intent.ACTION_SENDTO);
        message.putExtra(Intent.EXTRA_EMAIL, emails);

        try {
            context.startActivity(message);
        } catch (final ActivityNotFoundException e) {
            LOG.warn("Phone application was not found", e);
            ToastUtils.show(context, R.string.toast_info_mail_app_not_found);
        }
    }

    public static void openLink(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets this start from a Context that is not an Activity; viewUri sets no flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            LOG.warn("Phone application was not found", e);
            ToastUtils.show(context, R.string.toast_info_invalid_url);
        }
    }

    public static void dialPhone(Context context, String phoneNumber) {
        final Uri uri = Uri.parse("tel:" + phoneNumber);
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        final Intent it = new Intent(Intent.ACTION_DIAL, uri);
        try {
            context.startActivity(it);
        } catch (final ActivityNotFoundException e) {
            LOG.warn("Phone application was not found", e);
            ToastUtils.show(context, R.string.toast_info_phone_app_not_found);
        }
    }

    public static void handleLink(Context context, String text) {
        // Order matters: internal and service links are checked before the general URL test, and
        // phone numbers before email. Text matching nothing is ignored. The first two branches
        // require context to be a MainActivity.
        if (StringUtils.isInternalLink(text)) {
            ((MainActivity) context).openInternalLink(StringUtils.extractInternalLink((CharSequence) text));

        } else if (StringUtils.isServiceLink(text) || StringUtils.isAlternateServiceLink(text)) {
            ((MainActivity) context).openServiceLink(StringUtils.extractServiceLink((CharSequence) text));

        } else if (StringUtils.isUrl(text)) {
            viewUri(context, text);

        } else if (StringUtils.isPhoneNumber(text)) {
            dialPhone(context, text);

        } else if (StringUtils.isEmailAddress(text)) {
            sendEmail(context, text);
        }
    }

    public static void viewUri(Context context, String uriString) {
        final Uri uri = Uri.parse(uriString);
        final Intent it = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(it);
        } catch (final ActivityNotFoundException e) {
            LOG.warn("Phone application was not found", e);
            ToastUtils.show(context, R.string.toast_info_invalid_url);
        }
    }
}
