/*
 * A TextWatcher base that passes onTextChanged to subclasses only when the text differs from the
 * last value passed on. The before and after callbacks do nothing.
 */
package com.pelsatix.messenger.view.helper;

import android.text.Editable;
import android.text.TextWatcher;

import com.pelsatix.messenger.util.StringUtils;

public abstract class SafeTextWatcher implements TextWatcher {

    private String lastText;

    protected SafeTextWatcher() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public synchronized void onTextChanged(CharSequence s, int start, int before, int count) {
        // While the stored text is null or empty, every change passes, repeats included. For
        // example, after "ab" a second "ab" is dropped, but two empty texts in a row both pass.
        if (StringUtils.isEmpty(lastText) || !s.toString().equals(lastText)) {
            lastText = s.toString();
            onTextChangedDistinct(s, start, before, count);
        }
    }

    protected abstract void onTextChangedDistinct(CharSequence s, int start, int before, int count);

    @Override
    public void afterTextChanged(Editable s) {

    }
}
