/*
 * Applies a finished translation to a message row. It always stores the translated text on the
 * message through setUrl. It then updates the row only if the holder still has the bind id
 * recorded when the callback was built. In that case the progress bar and translate button are
 * hidden and the indent and translated text are shown. Plain-text messages get the text as is;
 * others go through EmoticonHelper at medium size.
 */
package com.pelsatix.messenger.view.chat;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.rest.json.Response.Translation;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.view.helper.EmoticonHelper;

import java.util.UUID;

class TranslateSuccessCallback implements ResultListener<Translation> {
        final TranslateClickListener listener;
        // The holder's bind when the translation was asked for: a recycled holder shows another
        // message, which keeps its own row, and this message shows the stored text when bound again.
        final UUID bindId;
        TranslateSuccessCallback(TranslateClickListener listener){ this.listener = listener; this.bindId = listener.holder.messageUuid; }
        @Override
        public void onResult(Translation translation) {
            listener.message.setUrl(translation.getTranslatedMessage());
            if (listener.holder.messageUuid != bindId) {
                return;
            }
            listener.holder.translationProgressBar.setVisibility(View.GONE);
            listener.holder.translationIndent.setVisibility(View.VISIBLE);
            Spannable spannableText;
            // getColor is compared with the TEXT_PLAIN value; only an exact match skips emoticon
            // conversion.
            if (MimeTypeUtils.MimeType.TEXT_PLAIN.getValue().equals(listener.message.getColor()))
            {
                spannableText = new SpannableStringBuilder().append(translation.getTranslatedMessage());
            } else {
                spannableText = EmoticonHelper.applyEmoticons(listener.adapter.fragment.getActivity(), translation.getTranslatedMessage(), "medium");
            }
            listener.holder.translationText.setText(spannableText);
            listener.holder.translationText.setVisibility(View.VISIBLE);
            listener.holder.translationButton.setVisibility(View.GONE);
        }
    }
