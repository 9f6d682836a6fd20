/*
 * Adds mention completion to the emoticon-aware edit text. StringUtils.canFilterMention decides
 * when filtering starts, gaining focus with an adapter set runs the filter at once, and a picked
 * suggestion replaces only the range that the adapter's MentionFilter last matched. A backspace
 * after an emoticon code is handled by MentionInputConnection, which wraps the parent's
 * DelimiterInputConnection and, unlike it, re-highlights selected mentions after rebuilding the
 * text. The adapter set on this view must be a MucFragment.MentionAdapter, or the casts throw
 * ClassCastException.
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
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.fragment.muc.MucFragment;
import com.pelsatix.messenger.view.helper.EmoticonHelper;

/**
 * An auto-complete text view for mention.
 * <p>
 * In addition, Input/paste the contents of the filter.
 */
public class MentionAutoCompleteTextView extends CustomEditText {

    private static final TaggedLogger LOGGER = TaggedLogger.forClass(MentionAutoCompleteTextView.class);

    /**
     * Same values as CustomEditText's private constants, which this subclass cannot read.
     */
    private static final String STYLE_SMALL2 = "small";
    private static final int TAG_LENGTH2 = 5;
    private static final int NO_MATCH2 = 0;

    /**
     * Read while the view is being constructed; if it is null then, replaceText and the delete
     * handler fetch it again from getAdapter() before use.
     */
    private MucFragment.MentionAdapter mentionAdapter = (MucFragment.MentionAdapter) getAdapter();

    /**
     * Both shorter constructors end in the three-argument one, using the app's
     * autoCompleteTextViewStyle attribute as the default style.
     */
    public MentionAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public MentionAutoCompleteTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.autoCompleteTextViewStyle);
    }

    public MentionAutoCompleteTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public boolean enoughToFilter() {
        // Filtering starts whenever canFilterMention accepts the full text, instead of the usual
        // character-count threshold.
        return StringUtils.canFilterMention(getText());
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // super already returns a DelimiterInputConnection, so keyboard deletions pass through
        // this wrapper first and then through that one.
        return new MentionInputConnection(connection, true);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused && getAdapter() != null) {
            // The second argument is the key code; 0 is passed because no key triggered this
            // filtering.
            performFiltering(getText(), NO_MATCH2);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // super runs CustomEditText's paste handling first, so the steps below work on text that
        // has already been sanitised and rendered once.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.paste: {
                String beforeText = getText().toString();
                String afterText = StringUtils.sanitizeText(beforeText);

                Spannable spannable = EmoticonHelper.applyEmoticons(getContext(), afterText, STYLE_SMALL2);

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

    @Override
    protected void replaceText(CharSequence text) {
        // Called when a suggestion is picked: the adapter is looked up if it is still missing and
        // must exist by now, mentions are enabled, and only the span from matchStart to matchEnd
        // is replaced.
        clearComposingText();

        if (mentionAdapter == null) {
            mentionAdapter = (MucFragment.MentionAdapter) getAdapter();
        }
        mentionAdapter.setMentionEnabled(true);

        MucFragment.MentionAdapter.MentionFilter filter = (MucFragment.MentionAdapter.MentionFilter) (mentionAdapter.getFilter());
        getText().replace(filter.matchStart, filter.matchEnd, text);
    }

    private class MentionInputConnection extends InputConnectionWrapper {

        public MentionInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            if (beforeLength == 1 && afterLength == 0) {
                // Single character deleted.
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

                // Example: a cursor at 8 after "{abc}" starting at 3 checks substring(3, 8); fewer
                // than five characters before the cursor skips to the default deletion.
                if (selEnd - TAG_LENGTH2 >= NO_MATCH2) {
                    int emojiCodeString = selEnd - TAG_LENGTH2;

                    if (Emoticons.getResourceId(editText.substring(emojiCodeString, selEnd)) != NO_MATCH2) {
                        String beforeText = editText.substring(0, emojiCodeString);
                        String afterText = editText.substring(selEnd);
                        String text = beforeText + afterText;

                        Spannable spannable = EmoticonHelper.applyEmoticons(getContext(), text, STYLE_SMALL2);

                        if (mentionAdapter == null) {
                            mentionAdapter = (MucFragment.MentionAdapter) getAdapter();
                        }

                        // Re-highlighting the adapter's selected candidates restores mention
                        // styling, which the rebuild from a plain String drops.
                        Spannable mentionSpannable = StringUtils.highlightMentions(getContext(), spannable, mentionAdapter.getSelectedCandidates());

                        setText(mentionSpannable);
                        // The cursor lands where the removed code began.
                        setSelection(selStart - TAG_LENGTH2, selStart - TAG_LENGTH2);

                        return false;
                    }
                }
            }

            // Unhandled deletions reach DelimiterInputConnection, whose checks match these, so it
            // forwards them to the base connection.
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
