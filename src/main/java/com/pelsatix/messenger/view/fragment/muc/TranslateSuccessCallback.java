package com.pelsatix.messenger.view.fragment.muc;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.rest.json.Response.Translation;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.view.helper.EmoticonHelper;

/**
 * Success leg of the translate chain. It fills the row that TranslateClick already made visible.
 */
class TranslateSuccessCallback implements ResultListener<Translation> {

    final TranslateClick click;

    TranslateSuccessCallback(TranslateClick click) {
        this.click = click;
    }

    @Override
    public void onResult(Translation result) {
        click.holder.translationProgressBar.setVisibility(View.GONE);
        click.holder.rowTranslationIndent.setVisibility(View.VISIBLE);

        Spannable spannable;
        // When any.getColor() equals the text/plain MIME value, the translation is shown verbatim.
        // Otherwise emoticons are applied at "medium" size.
        if (MimeTypeUtils.MimeType.TEXT_PLAIN.getValue().equals(click.any.getColor())) {
            spannable = new SpannableStringBuilder().append(result.getTranslatedMessage());
        } else {
            spannable = EmoticonHelper.applyEmoticons(click.adapter.fragment.getActivity(),
                    result.getTranslatedMessage(), "medium");
        }

        click.holder.rowTranslationText.setText(spannable);
        click.holder.rowTranslationText.setVisibility(View.VISIBLE);
        // The translate button is hidden once a translation is shown.
        click.holder.rowTranslationButton.setVisibility(View.GONE);
    }
}
