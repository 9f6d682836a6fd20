/*
 * Every show method builds its toast with Toast.makeText and shows it at once, but only after the
 * null check. showLong is the only long toast. The error helpers pass through show, so an error
 * looks the same as any other short message.
 */
package com.pelsatix.messenger.view.helper;

import android.content.Context;
import android.widget.Toast;

import com.pelsatix.messenger.R;

/**
 * Short toasts for messages and errors. A null context (a fragment already detached) shows
 * nothing.
 */
public final class ToastUtils {

    private ToastUtils() {

    }

    /**
     * Returns the toast unshown and skips the null check that the show methods make. The caller
     * must pass a real context and call show itself.
     */
    public static Toast createToast(Context context, int textResource) {
        return Toast.makeText(context, textResource, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int textResource) {
        if (context != null) {
            createToast(context, textResource).show();
        }
    }

    public static void show(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLong(Context context, int textResource) {
        if (context != null) {
            Toast.makeText(context, textResource, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both showError overloads go straight to show, so a null context shows nothing here either.
     */
    public static void showError(Context context, int textResource) {
        show(context, textResource);
    }

    public static void showError(Context context, CharSequence text) {
        show(context, text);
    }

    /**
     * An error that has no message of its own.
     */
    public static void showError(Context context) {
        show(context, R.string.toast_error_unknown);
    }

    /**
     * Each of these fixed messages goes through show(Context, int), so each is a short toast and
     * is skipped for a null context.
     */
    public static void showNetworkDisconnected(Context context) {
        show(context, R.string.toast_error_network_disconnected);
    }

    public static void showServerDisconnected(Context context) {
        show(context, R.string.toast_error_server_disconnected);
    }

    public static void showOperationRepetition(Context context) {
        show(context, R.string.toast_error_operation_repetition);
    }
}
