/*
 * Displays a finished translation in the message row, but only if the holder still shows the
 * message that was tapped. The text is rendered either as plain text or with emoticons applied,
 * according to the message's type.
 */
package com.pelsatix.messenger.view.fragment.muc;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.rest.json.Response.Translation;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.view.helper.EmoticonHelper;

import java.util.UUID;

class TranslateSuccessCallback implements ResultListener<Translation> {

    final TranslateClick click;

    // The holder's bind when the translation was asked for: a recycled holder shows another
    // message, which keeps its own row, and this message shows the stored text when bound again.
    final UUID bindId;

    TranslateSuccessCallback(TranslateClick click) {
        this.click = click;
        this.bindId = click.holder.messageUuid;
    }

    @Override
    public void onResult(Translation result) {
        // The translation is saved on the Conversation before the bind check, so it is kept even
        // when the holder now shows another message.
        click.any.setUrl(result.getTranslatedMessage());
        if (click.holder.messageUuid != bindId) {
            return;
        }
        click.holder.translationProgressBar.setVisibility(View.GONE);
        click.holder.rowTranslationIndent.setVisibility(View.VISIBLE);

        Spannable spannable;
        // A message whose getColor() equals the TEXT_PLAIN MIME value is shown verbatim. Any other
        // value goes through EmoticonHelper at the "medium" size.
        if (MimeTypeUtils.MimeType.TEXT_PLAIN.getValue().equals(click.any.getColor())) {
            spannable = new SpannableStringBuilder().append(result.getTranslatedMessage());
        } else {
            spannable = EmoticonHelper.applyEmoticons(click.adapter.fragment.getActivity(),
                    result.getTranslatedMessage(), "medium");
        }

        click.holder.rowTranslationText.setText(spannable);
        click.holder.rowTranslationText.setVisibility(View.VISIBLE);
        // The translate button is hidden once the text is shown, so the same bind cannot ask for
        // it again.
        click.holder.rowTranslationButton.setVisibility(View.GONE);
    }
}
