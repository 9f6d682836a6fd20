/*
 * Replaces emoticon tokens in text with inline drawable spans, and tests strings for such tokens.
 * A token is an opening brace, three digits and a closing brace, five characters in all. A token
 * becomes an image only when Emoticons maps it to a drawable resource ID.
 */
package com.pelsatix.messenger.view.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.util.CenteredImageSpan;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.Emoticons;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmoticonHelper {

    // Emoticon length, including {}
    public static final int EMOTICON_LENGTH = 5;
    private static final int XSMALL_INDEX = 0;
    private static final String SIZE_XSMALL_NAME = "xsmall";
    private static final String SIZE_SMALL_NAME = "small";
    private static final String SIZE_MEDIUM_NAME = "medium";
    /**
     * One buffer is shared by all calls. applyEmoticons clears it, refills it and returns it, so
     * each call replaces what an earlier caller received, and calls must not overlap across
     * threads.
     */
    private static SpannableStringBuilder spannableBuffer = new SpannableStringBuilder();
    private static String EMOTICON_REGEX = "\\{[0-9][0-9][0-9]\\}";
    private static Pattern EMOTICON_PATTERN = Pattern.compile(EMOTICON_REGEX);

    private EmoticonHelper() {

    }

    /**
     * Returns null for null or empty text. The size name picks one of three dimension resources,
     * and an unknown name falls back to the small size. A null size throws NullPointerException
     * from the string switch.
     */
    public static Spannable applyEmoticons(Context context, CharSequence text, String size) {

        int imageSize;
        switch (size) {
            case SIZE_XSMALL_NAME:
                // getDimension returns pixels as a float, and the int cast drops the fraction.
                imageSize = (int) context.getResources().getDimension(R.dimen.emoticon_size_xsmall);
                break;
            case SIZE_SMALL_NAME:
                imageSize = (int) context.getResources().getDimension(R.dimen.emoticon_size_small);
                break;
            case SIZE_MEDIUM_NAME:
                imageSize = (int) context.getResources().getDimension(R.dimen.emoticon_size_medium);
                break;
            default:
                imageSize = (int) context.getResources().getDimension(R.dimen.emoticon_size_small);
                break;
        }

        if (StringUtils.isEmpty(text)) {
            return null;
        } else {
            String sourceString = text.toString();

            spannableBuffer.clear();
            spannableBuffer.append(sourceString);

            Matcher matcher = EMOTICON_PATTERN.matcher(sourceString);
            while (matcher.find()) {
                int drawableId = Emoticons.getResourceId(matcher.group());
                if (drawableId > 0) {
                    Drawable drawable = context.getDrawable(drawableId);
                    // The bounds are a square of the chosen size, so every emoticon is drawn at
                    // that size whatever the drawable's own proportions.
                    drawable.setBounds(0, 0, imageSize, imageSize);

                    // The span covers exactly the token, so the underlying text stays intact
                    // beneath the image. For example, in "hi {001}" it spans positions 3 to 8.
                    spannableBuffer.setSpan(new CenteredImageSpan(drawable), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return spannableBuffer;
        }
    }

    public static boolean isSingleEmoticon(String text) {
        Matcher matcher = EMOTICON_PATTERN.matcher(text);
        // When text does not contain an emoticon.
        if (!matcher.find()) {
            return false;
        }
        // if text has more characters than one emoticon has.
        if (EMOTICON_LENGTH != text.length()) {
            return false;
        }

        String token = matcher.group();
        int resId = Emoticons.getResourceId(token);

        // A well-formed token with no mapped drawable still returns false.
        return resId != 0;
    }

    public static boolean containsEmoticon(String text) {
        Matcher matcher = EMOTICON_PATTERN.matcher(text);
        return matcher.find();
    }

}
