/*
 * Undoes the pending translation UI when a translation fails and tells the user why.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.util.concurrent.CancellationException;

import org.springframework.http.HttpStatus;

class TranslateFailureCallback implements FailureListener {

    final TranslateClick click;

    TranslateFailureCallback(TranslateClick click) {
        this.click = click;
    }

    @Override
    public void onFailure(Throwable e) {
        // Both views are hidden for every failure, including cancellation, so the row never stays
        // stuck in its loading state.
        click.holder.translationProgressBar.setVisibility(View.GONE);
        click.holder.rowTranslationParent.setVisibility(View.GONE);

        // Cancellation only hides the views: no log entry and no message to the user.
        if (!(e instanceof CancellationException)) {
            if (e instanceof RestErrorException) {
                RestErrorException restErrorException = (RestErrorException) e;
                HttpStatus httpStatus = restErrorException.getHttpStatus();
                String bodyString = restErrorException.getErrorResponseString();
                // Each handled status logs the same message. A 403 FORBIDDEN, for example, shows
                // the forbidden toast and then stops at break.
                switch (httpStatus) {

                    case FORBIDDEN:
                        MucFragment.LOG3.error("Failed to Translate Message", e);
                        ToastUtils.show(click.adapter.fragment.getContext(), R.string.toast_error_message_translate_forbidden);
                        break;
                    case BAD_REQUEST:
                        MucFragment.LOG3.error("Failed to Translate Message", e);
                        ToastUtils.show(click.adapter.fragment.getContext(), R.string.toast_error_message_translate_bad_request);
                        break;
                    // LOCKED and DESTINATION_LOCKED are the only cases that pass the server's
                    // error body to showTranslateError instead of a fixed toast string.
                    case LOCKED:
                        MucFragment.LOG3.error("Failed to Translate Message", e);
                        click.adapter.fragment.showTranslateError(bodyString);
                        break;
                    case DESTINATION_LOCKED:
                        MucFragment.LOG3.error("Failed to Translate Message", e);
                        click.adapter.fragment.showTranslateError(bodyString);
                        break;
                    case INTERNAL_SERVER_ERROR:
                        MucFragment.LOG3.error("Failed to Translate Message", e);
                        ToastUtils.show(click.adapter.fragment.getContext(), R.string.toast_error_message_translate_internal_server_error);
                        break;
                    // Any other HTTP status falls through to the generic unknown-error toast.
                    default:
                        MucFragment.LOG3.error("Failed to Translate Message", e);
                        ToastUtils.show(click.adapter.fragment.getContext(), R.string.toast_error_message_translate_failed_unknown_error);
                }

            } else {
                // A failure that is not a RestErrorException, such as a parse or I/O exception,
                // gets the same unknown-error toast as an unexpected status.
                MucFragment.LOG3.error("Failed to Translate Message", e);
                ToastUtils.show(click.adapter.fragment.getContext(), R.string.toast_error_message_translate_failed_unknown_error);
            }
        }
    }
}
