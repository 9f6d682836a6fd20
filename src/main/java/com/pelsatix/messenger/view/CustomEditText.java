/*
 * Keeps five-character emoticon codes whole while editing. onSelectionChanged widens a selection
 * whose edge cuts a code that Emoticons.getResourceId accepts. The wrapped input connection turns
 * a backspace right after such a code into removal of the whole code, and a paste re-sanitises the
 * entire text. Each rewrite rebuilds the text from a plain String through
 * EmoticonHelper.applyEmoticons and then places the cursor itself.
 */
package com.pelsatix.messenger.view;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.helper.EmoticonHelper;

/**
 * An edit text that treats emoticon codes such as "{xxx}" as a single unit
 * when selecting or deleting.
 */
public class CustomEditText extends AppCompatMultiAutoCompleteTextView {

    /**
     * Style name handed to EmoticonHelper.applyEmoticons each time the text is rebuilt.
     */
    private static final String STYLE_SMALL = "small";

    private static final int NOT_FOUND = 0;
    /**
     * Length of a code including both braces, so a code starting at index i ends at i + 4.
     */
    private static final int TAG_LENGTH = 5;
    private static final int NO_MATCH = 0;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Every connection the keyboard gets is wrapped, so its backspaces pass through
     * DelimiterInputConnection first; true marks the wrapper as mutable.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        return new DelimiterInputConnection(connection, true);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // A collapsed cursor has nothing to extend; only real selections are adjusted.
        if (selStart == selEnd) {
            return;
        }

        String editText = getText().toString();

        // Extend the selection so that an emoticon code is never cut in half.
        if (isTagEnd(selStart, editText)) {
            // Example: in "hi {abc} x" a selection starting at 7 (the '}') gives start 3, and
            // substring(3, 8) is the whole code; isTagEnd has already made sure the start is not
            // negative.
            int emojiCodeString = selStart - TAG_LENGTH + 1;

            if (Emoticons.getResourceId(editText.substring(emojiCodeString, selStart + 1)) != NOT_FOUND) {
                setSelection(emojiCodeString, selEnd);
                // Keeping the widened start means the end check below does not undo it when it
                // calls setSelection.
                selStart = emojiCodeString;
            }
        }

        if (isTagStart(selEnd, editText)) {
            // Example: in "hi {abc} x" a selection ending at 4, just after the '{' at 3, gives end
            // 8, checked as substring(3, 8); isTagStart already ensured that 8 fits within the
            // text.
            int emojiCodeString = selEnd + TAG_LENGTH - 1;

            if (Emoticons.getResourceId(editText.substring(selEnd - 1, emojiCodeString)) != NOT_FOUND) {
                setSelection(selStart, emojiCodeString);
            }
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.paste: {
                // The whole text, not just the pasted part, is sanitised and re-rendered, and the
                // cursor moves to the end wherever the paste happened.
                String beforeText = getText().toString();
                String afterText = StringUtils.sanitizeText(beforeText);

                Spannable spannable = EmoticonHelper.applyEmoticons(getContext(), afterText, STYLE_SMALL);

                setText(spannable);

                if (spannable != null) {
                    setSelection(spannable.length());
                }
                break;
            }

            default:
                break;
        }
        return consumed;
    }

    /**
     * True when the character before selEnd is '{' and a full code starting there fits inside the
     * text, which keeps the substring in onSelectionChanged in range.
     */
    private boolean isTagStart(int selEnd, String editText) {
        if (selEnd == 0) {
            return false;
        }
        if (editText.charAt(selEnd - 1) != '{') {
            return false;
        }
        if ((selEnd - 1 + TAG_LENGTH) > editText.length()) {
            return false;
        }
        return true;
    }

    /**
     * True only when selStart is on a '}' with at least TAG_LENGTH - 1 characters before it.
     */
    private boolean isTagEnd(int selStart, String editText) {
        // Checked first so charAt is never called one past the end.
        if (selStart == editText.length()) {
            return false;
        }
        if (editText.charAt(selStart) != '}') {
            return false;
        }
        if ((selStart - TAG_LENGTH + 1) < NO_MATCH) {
            return false;
        }
        return true;
    }

    /**
     * Deletes a whole emoticon code when backspace is pressed right after it.
     */
    private class DelimiterInputConnection extends InputConnectionWrapper {

        public DelimiterInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Only a one-character backspace with nothing after the cursor is inspected; every
            // other deletion goes straight to the wrapped connection.
            if (beforeLength == 1 && afterLength == 0) {
                int selStart = getSelectionStart();
                int selEnd = getSelectionEnd();
                String editText = getText().toString();

                if (selStart != selEnd) {
                    return super.deleteSurroundingText(beforeLength, afterLength);
                }

                if (selEnd == 0) {
                    return super.deleteSurroundingText(beforeLength, afterLength);
                }

                if (editText.charAt(selEnd - 1) != '}') {
                    return super.deleteSurroundingText(beforeLength, afterLength);
                }

                // Example: a cursor at 8 in "hi {abc} x" gives code start 3 and checks
                // substring(3, 8); a cursor fewer than five characters from the start is left to
                // the default deletion.
                if (selEnd - TAG_LENGTH >= NO_MATCH) {
                    int emojiCodeString = selEnd - TAG_LENGTH;

                    if (Emoticons.getResourceId(editText.substring(emojiCodeString, selEnd)) != NOT_FOUND) {
                        String beforeText = editText.substring(0, emojiCodeString);
                        String afterText = editText.substring(selEnd);
                        String text = beforeText + afterText;

                        Spannable spannable = EmoticonHelper.applyEmoticons(getContext(), text, STYLE_SMALL);

                        setText(spannable);
                        // selStart equals selEnd here, so the cursor lands where the removed code
                        // began, 3 in the example above.
                        setSelection(selStart - TAG_LENGTH, selStart - TAG_LENGTH);
                        // The wrapped connection is not called, so no extra character is deleted
                        // after the code has been removed.
                        return false;
                    }
                }
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
