/*
 * Mention completion like MentionAutoCompleteTextView, but built on TalkFragment.MentionAdapter
 * and its getSelectedUsers(). StringUtils.canFilterMention gates filtering, gaining focus with an
 * adapter set runs the filter, and a picked suggestion replaces the range the MentionFilter last
 * matched. Both a paste and a backspace over an emoticon code rebuild the text and re-highlight
 * selected users; the paste path does so only when the adapter and the rendered text are non-null.
 * Its input connection wraps the parent's DelimiterInputConnection.
 */
package com.pelsatix.messenger.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.chat.TalkFragment;
import com.pelsatix.messenger.view.helper.EmoticonHelper;

/**
 * An auto-complete text view for mention.
 * <p>
 * In addition, Input/paste the contents of the filter.
 */
public class SucMentionAutoCompleteTextView extends CustomEditText {

    /**
     * Same values as the parent's private constants.
     */
    private static final String STYLE_SMALL3 = "small";
    private static final int TAG_LENGTH3 = 5;
    private static final int NO_MATCH3 = 0;

    /**
     * May be null at construction; each use below fetches it from getAdapter() again while it is
     * null. The adapter must be a TalkFragment.MentionAdapter, or the casts throw.
     */
    private TalkFragment.MentionAdapter mentionAdapter = (TalkFragment.MentionAdapter) getAdapter();

    /**
     * Shorter constructors chain to the three-argument one with the app's
     * autoCompleteTextViewStyle attribute.
     */
    public SucMentionAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public SucMentionAutoCompleteTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.autoCompleteTextViewStyle);
    }

    public SucMentionAutoCompleteTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public boolean enoughToFilter() {

        // The full text decides through canFilterMention, replacing the usual character threshold.
        return StringUtils.canFilterMention(getText());
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Wraps the DelimiterInputConnection returned by super, so deletions pass through here
        // first.
        return new SucMentionInputConnection(connection, true);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused && getAdapter() != null) {
            // Filters immediately on focus; 0 is the key-code argument, as no key caused this
            // filtering.
            performFiltering(getText(), NO_MATCH3);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {

        // CustomEditText's paste handling runs first, so the text read below has already been
        // sanitised and rendered once.
        boolean consumed = super.onTextContextMenuItem(id);

        switch (id) {
            case android.R.id.paste: {
                String beforeText = getText().toString();
                String afterText = StringUtils.sanitizeText(beforeText);

                Spannable spannable = EmoticonHelper.applyEmoticons(getContext(), afterText, STYLE_SMALL3);

                if (mentionAdapter == null) {
                    mentionAdapter = (TalkFragment.MentionAdapter) getAdapter();
                }

                // Without an adapter or rendered text, the emoticon result is set as it is, with
                // no mention highlighting.
                Spannable mentionSpannable = (mentionAdapter != null && spannable != null)
                        ? StringUtils.highlightMentions(getContext(), spannable, mentionAdapter.getSelectedUsers())
                        : spannable;

                setText(mentionSpannable);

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

    @Override
    protected void replaceText(CharSequence text) {

        // Picking a suggestion replaces only matchStart to matchEnd from the last filter run, so
        // an adapter must be set by now; mentions are enabled first.
        clearComposingText();

        if (mentionAdapter == null) {
            mentionAdapter = (TalkFragment.MentionAdapter) getAdapter();
        }
        mentionAdapter.setMentionEnabled(true);
        TalkFragment.MentionAdapter.MentionFilter filter = (TalkFragment.MentionAdapter.MentionFilter) (mentionAdapter.getFilter());

        getText().replace(filter.matchStart, filter.matchEnd, text);
    }

    private class SucMentionInputConnection extends InputConnectionWrapper {

        public SucMentionInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {

            // Only a single-character backspace with nothing after it is examined; the others go
            // to the wrapped connection.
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

                // Example: a cursor at 8 after a code starting at 3 checks substring(3, 8) against
                // Emoticons; a cursor fewer than five characters from the start falls through.
                if (selEnd - TAG_LENGTH3 >= NO_MATCH3) {
                    int emojiCodeString = selEnd - TAG_LENGTH3;

                    if (Emoticons.getResourceId(editText.substring(emojiCodeString, selEnd)) != NO_MATCH3) {
                        String beforeText = editText.substring(0, emojiCodeString);
                        String afterText = editText.substring(selEnd);
                        String text = beforeText + afterText;

                        Spannable spannable = EmoticonHelper.applyEmoticons(getContext(), text, STYLE_SMALL3);

                        if (mentionAdapter == null) {
                            mentionAdapter = (TalkFragment.MentionAdapter) getAdapter();
                        }

                        // Selected users are highlighted again because the rebuild from a plain
                        // String drops all spans.
                        Spannable mentionSpannable = StringUtils.highlightMentions(getContext(), spannable, mentionAdapter.getSelectedUsers());

                        setText(mentionSpannable);
                        // The cursor lands at the start of the removed code, 3 in the example.
                        setSelection(selStart - TAG_LENGTH3, selStart - TAG_LENGTH3);

                        // Returning here keeps the wrapped connections from deleting another
                        // character.
                        return false;
                    }
                }
            }

            // Falls to DelimiterInputConnection, whose identical checks pass it on to the base
            // connection.
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
