/*
 * Handles a failed translation by first hiding the translation area and progress bar, then
 * choosing feedback by the kind of failure. A cancellation gets no log and no message. A
 * RestErrorException is sorted by HTTP status: most statuses get a specific toast, while LOCKED
 * and DESTINATION_LOCKED get the fragment's translate-error display with the server's error text.
 * Any other status, and any other exception, is logged and gets the unknown-error toast.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.util.concurrent.CancellationException;

import org.springframework.http.HttpStatus;

class TranslateErrorCallback implements FailureListener {
        final TranslateClickListener listener;
        TranslateErrorCallback(TranslateClickListener listener){ this.listener = listener; }
        @Override
        public void onFailure(Throwable err) {
            // Hidden before any branch, so the row leaves its loading state even on cancellation.
            listener.holder.translationParent.setVisibility(View.GONE);
            listener.holder.translationProgressBar.setVisibility(View.GONE);

            if (err instanceof CancellationException) {
                // The translation was cancelled
            } else if (err instanceof RestErrorException) {
                RestErrorException rex = (RestErrorException)err;
                HttpStatus status = rex.getHttpStatus();
                // The error body is read for every status, but only the two locked cases use it.
                String translationError = rex.getErrorResponseString();

                // Every case logs the same message; the statuses differ only in the feedback
                // shown.
                switch (status) {
                    case FORBIDDEN:
                        TalkFragment.LOG10.error("Failed to Translate Message", err);
                        ToastUtils.showError(listener.adapter.fragment.getContext(), R.string.toast_error_message_translate_forbidden);
                        break;
                    case BAD_REQUEST:
                        TalkFragment.LOG10.error("Failed to Translate Message", err);
                        ToastUtils.showError(listener.adapter.fragment.getContext(), R.string.toast_error_message_translate_bad_request);
                        break;
                    case LOCKED:
                        TalkFragment.LOG10.error("Failed to Translate Message", err);
                        listener.adapter.fragment.showTranslateError(translationError);
                        break;
                    // Same handling as LOCKED: the server's own error text is shown through
                    // showTranslateError rather than a fixed string.
                    case DESTINATION_LOCKED:
                        TalkFragment.LOG10.error("Failed to Translate Message", err);
                        listener.adapter.fragment.showTranslateError(translationError);
                        break;
                    case INTERNAL_SERVER_ERROR:
                        TalkFragment.LOG10.error("Failed to Translate Message", err);
                        ToastUtils.showError(listener.adapter.fragment.getContext(), R.string.toast_error_message_translate_internal_server_error);
                        break;
                    // Any other status, such as NOT_FOUND or SERVICE_UNAVAILABLE, falls here.
                    default:
                        TalkFragment.LOG10.error("Failed to Translate Message", err);
                        ToastUtils.showError(listener.adapter.fragment.getContext(), R.string.toast_error_message_translate_failed_unknown_error);
                        break;
                }
            } else {
                TalkFragment.LOG10.error("Failed to Translate Message", err);
                ToastUtils.showError(listener.adapter.fragment.getContext(), R.string.toast_error_message_translate_failed_unknown_error);
            }
        }
    }
