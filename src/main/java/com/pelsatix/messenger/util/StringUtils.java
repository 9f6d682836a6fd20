package com.pelsatix.messenger.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.constants.CustomUrlScheme;
import com.pelsatix.messenger.view.invite.UserItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    private StringUtils() {
    }

    public static final String EMPTY = "";
    public static final String CRLF = "\r\n";
    public static final String LF = "\n";
    public static final String VERTICAL_TAB = "\u000B";
    public static final String PIPE = "|";
    public static final String EQUALS = "=";
    public static final String QUESTION_MARK = "?";
    public static final String AMPERSAND = "&";
    public static final String SEMICOLON = ";";

    private static Pattern CONTROL_CHARS_PATTERN;

    static {
        // Allow CR and LF, but remove other control chars.
        CONTROL_CHARS_PATTERN = Pattern.compile("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F]");
    }

    private static final String URL_PATTERN_TEXT = "((https?)://[^\\s　\\(\\)\\{\\}\\[\\]]+)";
    private static final String PHONE_PATTERN_TEXT = "(?<![0-9])(?=(0[0-9]{1,4}[0-9]{1,4}[0-9]{3,5}|0[0-9]{1,4}[-‐―－—ー 　][0-9]{1,4}[-‐―－—ー 　][0-9]{3,5}))[[0-9]-‐―－—ー 　]{10,13}(?![0-9])";
    private static final String MAIL_PATTERN_TEXT = "([-_.0-9A-Za-z]{1,64}@[-_0-9A-Za-z]+[-_.0-9A-Za-z]+)";
    private static final int GROUP_URL = 1;
    private static final int GROUP_URL_SCHEME = 3;

    private static final int GROUP_MENTION = 4;
    private static final int GROUP_MENTION_NAME = 5;
    private static final int GROUP_MENTION_ID = 6;

    private static final int GROUP_HASHTAG = 7;
    private static final int GROUP_HASHTAG_NAME = 8;

    private static final int GROUP_PHONE = 9;
    private static final int GROUP_MAIL = 11;
    private static final int GROUP_PHONE_ALT = 12;

    private static final Pattern LINK_PATTERN = Pattern.compile(CustomUrlScheme.talkPattern
            + "|" + CustomUrlScheme.lomPattern
            + "|" + CustomUrlScheme.lomPrefixPattern
            + "|" + URL_PATTERN_TEXT
            + "|" + PHONE_PATTERN_TEXT
            + "|" + MAIL_PATTERN_TEXT
    );

    public static final Pattern MENTION_PATTERN
            = Pattern.compile("[@＠].{0,100}");

    public static final Pattern MENTION_TAIL_PATTERN
            = Pattern.compile("@.{1,100}");

    public static final Pattern AT_SIGN_PATTERN
            = Pattern.compile("@");

    public static final Pattern MENTION_START_PATTERN
            = Pattern.compile("((^)|(\\s))[@＠]");

    private static SpannableStringBuilder LINK_BUFFER = new SpannableStringBuilder();
    private static SpannableStringBuilder HIGHLIGHT_BUFFER = new SpannableStringBuilder();
    private static SpannableStringBuilder MENTION_BUFFER = new SpannableStringBuilder();

    public static String findFirstUrl(CharSequence text) {
        Matcher matcher = LINK_PATTERN.matcher(text);
        if (matcher.find()) {
            return matcher.group(GROUP_URL_SCHEME);
        }

        return StringUtils.EMPTY;
    }

    public static String findFirstMention(CharSequence text) {
        Matcher matcher = LINK_PATTERN.matcher(text);
        if (matcher.find()) {
            return matcher.group(GROUP_MENTION_ID);
        }
        return StringUtils.EMPTY;
    }

    public static boolean isBlank(CharSequence s) {
        return isEmpty(s) || trimWideSpaces(s.toString()).length() <= 0;
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * True when the text holds a mention trigger: an at sign at the start or after white space.
     */
    public static boolean canFilterMention(CharSequence text) {
        return text != null && MENTION_START_PATTERN.matcher(text).find();
    }

    public static boolean hasMention(CharSequence s) {
        Matcher matcher = LINK_PATTERN.matcher(s);
        while (matcher.find()) {
            if (matcher.group(GROUP_MENTION) != null && matcher.group(GROUP_MENTION_NAME) != null && matcher.group(GROUP_MENTION_ID) != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasHashtag(CharSequence text) {
        Matcher matcher = LINK_PATTERN.matcher(text);
        while (matcher.find()) {
            if (matcher.group(GROUP_HASHTAG) != null && matcher.group(GROUP_HASHTAG_NAME) != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasMail(CharSequence text) {
        Matcher matcher = LINK_PATTERN.matcher(text);
        while (matcher.find()) {
            if (matcher.group(GROUP_PHONE_ALT) != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() > 0;
    }

    /**
     * Same as isNotBlank: null, empty and space-only (wide spaces included) text has none.
     */
    public static boolean hasText(CharSequence text) {
        return isNotBlank(text);
    }

    /**
     * trimWideSpaces that passes null through.
     */
    public static String trim(String s) {
        return s == null ? null : trimWideSpaces(s);
    }

    private static boolean matchesWhole(String pattern, CharSequence text) {
        return text != null && Pattern.compile(pattern).matcher(text).matches();
    }

    private static String findGroup(String pattern, CharSequence text, int group) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        return matcher.find() && matcher.group(group) != null ? matcher.group(group) : EMPTY;
    }

    /** A talk link (lm://talks/{user}, cm:// too). */
    public static boolean isInternalLink(String text) {
        return matchesWhole(CustomUrlScheme.talkPattern, text);
    }

    /** The user part of the first talk link in the text, or EMPTY. */
    public static String extractInternalLink(CharSequence text) {
        return findGroup(CustomUrlScheme.talkPattern, text, 3);
    }

    /** A service link (lm://lom/{path}, cm:// too). */
    public static boolean isServiceLink(String text) {
        return matchesWhole(CustomUrlScheme.lomPattern, text);
    }

    /** The bare service link (lm://lom/) with no path. */
    public static boolean isAlternateServiceLink(String text) {
        return matchesWhole(CustomUrlScheme.lomPrefixPattern, text);
    }

    /** The path after lom/ of the first service link in the text, or EMPTY for the bare one. */
    public static String extractServiceLink(CharSequence text) {
        return findGroup(CustomUrlScheme.lomPattern, text, 3);
    }

    public static boolean isUrl(String text) {
        return matchesWhole(URL_PATTERN_TEXT, text);
    }

    public static boolean isPhoneNumber(String text) {
        return matchesWhole(PHONE_PATTERN_TEXT, text);
    }

    public static boolean isEmailAddress(String text) {
        return matchesWhole(MAIL_PATTERN_TEXT, text);
    }

    public static boolean hasSchemeLink(CharSequence text) {
        Matcher matcher = LINK_PATTERN.matcher(text);
        while (matcher.find()) {
            if (matcher.group(GROUP_MAIL) != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasUrl(CharSequence text) {
        Matcher matcher = LINK_PATTERN.matcher(text);
        while (matcher.find()) {
            if (matcher.group(GROUP_URL) != null && matcher.group(GROUP_URL_SCHEME) != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPhone(CharSequence text) {
        Matcher matcher = LINK_PATTERN.matcher(text);
        while (matcher.find()) {
            if (matcher.group(GROUP_PHONE) != null) {
                return true;
            }
        }
        return false;
    }

    public static String sanitizeText(String text) {
        text = text.replace(VERTICAL_TAB, CRLF);
        return CONTROL_CHARS_PATTERN.matcher(text).replaceAll(EMPTY);
    }

    public static String trimWideSpaces(String s) {
        char[] c = s.toCharArray();

        for (int i = 0; i < c.length && (c[i] == ' ' || c[i] == '　'); ++i) {
            c[i] = ' ';
        }

        for (int i = c.length - 1; i >= 0 && (c[i] == ' ' || c[i] == '　'); --i) {
            c[i] = ' ';
        }

        return new String(c).trim();
    }

    public static String[] splitByDot(String etag) {
        return etag.split("\\.", 0);
    }

    public static String escapeQuotes(String path) {
        return path.replace("\"", "\\\"");
    }

    public static String join(String delimiter, Iterable<String> strings) {
        StringBuilder string = new StringBuilder();
        for (String str : strings) {
            if (string.length() > 0) {
                string.append(delimiter);
            }
            string.append(str);
        }

        return string.toString();
    }

    public static String formatTimeZoneOffset(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("Z", Locale.getDefault());
        String offset = format.format(date);

        return offset.substring(0, 3) + ":" + offset.substring(3);
    }

    public static List<String> extractUrls(Spannable text) {
        Pattern urlPattern = Pattern.compile("((https?)://[^\\s　\\(\\)\\{\\}\\[\\]]+)");
        Matcher matcher = urlPattern.matcher(text);
        List<String> urls = new ArrayList<>();

        while (matcher.find()) {
            urls.add(matcher.group());
        }

        return urls;
    }

    public static Spannable linkify(Context context, Spannable text, TextView textView) {
        if (isEmpty(text)) {
            return null;
        }

        LINK_BUFFER.clear();
        LINK_BUFFER.append(text);
        Matcher matcher = LINK_PATTERN.matcher(text);
        boolean textViewIsSet = false;

        while (matcher.find()) {
            if (matcher.group(GROUP_URL) != null && matcher.group(GROUP_URL_SCHEME) != null) {
                LINK_BUFFER.setSpan(new PinStateChecker(context, matcher.group(3)), matcher.start(GROUP_URL), matcher.end(GROUP_URL), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (matcher.group(GROUP_MENTION) != null && matcher.group(GROUP_MENTION_NAME) != null && matcher.group(GROUP_MENTION_ID) != null) {
                LINK_BUFFER.setSpan(new CallbackLinkSpan(context, matcher.group(GROUP_MENTION_ID)), matcher.start(GROUP_MENTION), matcher.end(GROUP_MENTION), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (matcher.group(GROUP_HASHTAG) != null && matcher.group(GROUP_HASHTAG_NAME) != null) {
                LINK_BUFFER.setSpan(new CallbackLinkSpan(context, null), matcher.start(GROUP_HASHTAG), matcher.end(GROUP_HASHTAG), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (matcher.group(GROUP_PHONE) != null) {
                LINK_BUFFER.setSpan(new URLSpan(matcher.group(GROUP_PHONE)), matcher.start(GROUP_PHONE), matcher.end(GROUP_PHONE), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (matcher.group(GROUP_MAIL) != null) {
                LINK_BUFFER.setSpan(new PhoneLinkSpan(context, matcher.group(GROUP_MAIL)), matcher.start(GROUP_MAIL), matcher.end(GROUP_MAIL), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (matcher.group(GROUP_PHONE_ALT) != null) {
                LINK_BUFFER.setSpan(new EmailLinkSpan(context, matcher.group(GROUP_PHONE_ALT)), matcher.start(GROUP_PHONE_ALT), matcher.end(GROUP_PHONE_ALT), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (!textViewIsSet) {
                textView.setMovementMethod(new LinkTouchMovementMethod());
                textViewIsSet = true;
            }
        }
        return LINK_BUFFER;
    }

    public static Spannable highlightPattern(Spannable text, Pattern pattern) {

        if (isEmpty(text)) {
            return null;
        }

        HIGHLIGHT_BUFFER.clear();
        HIGHLIGHT_BUFFER.append(text);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            BackgroundColorSpan mentionSpan = new BackgroundColorSpan(Color.parseColor("#d4ff05"));
            HIGHLIGHT_BUFFER.setSpan(mentionSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return HIGHLIGHT_BUFFER;
    }

    public static Spannable highlightMentions(Context context, Spannable text, HashSet<UserItem> items) {

        if (isEmpty(text)) {
            return null;
        }

        MENTION_BUFFER.clear();
        MENTION_BUFFER.append(text);

        final Matcher tailMatcher = MENTION_TAIL_PATTERN.matcher(text);
        final Matcher atMatcher = AT_SIGN_PATTERN.matcher(text);

        while (atMatcher.find()) {
            if (!tailMatcher.find(atMatcher.end() - 1)) continue;

            // @ 記号を含めて強調
            int spanStartPos = tailMatcher.start();
            String text2 = text.subSequence(spanStartPos + 1, tailMatcher.end()).toString();

            for (UserItem item: items) {
                if (text2.startsWith(item.getName())) {
                    MentionSpan mentionSpan = new MentionSpan(context, R.style.MentionInputStyle);
                    MENTION_BUFFER.setSpan(mentionSpan,
                            spanStartPos, item.getName().length() + spanStartPos + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
            }

        }

        return MENTION_BUFFER;
    }

    public static String readTextFile(File file) throws IOException {
        InputStream in = null;
        byte[] buffer;
        int resultSize;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            buffer = new byte[in.available()];
            resultSize = in.read(buffer);
            in.close();
        } catch (IOException e) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            throw e;
        }

        String charsetNames[] = {"UTF-8", "Shift_JIS"};
        int i;
        ByteBuffer bufferBytes = ByteBuffer.wrap(buffer);
        CharBuffer bufferChars = null;
        for (i = 0; i < charsetNames.length; i++) {
            if (Charset.isSupported(charsetNames[i])) {
                Charset charset = Charset.forName(charsetNames[i]);
                CharsetDecoder decoder = charset.newDecoder();
                bufferChars = CharBuffer.allocate(resultSize);
                bufferChars.position(0);
                CoderResult result = decoder.decode(bufferBytes, bufferChars, true);
                if (!result.isError()) {
                    // Decoded without errors with this charset
                    break;
                } else {
                    bufferBytes.rewind();
                }
            }
        }

        if (i < charsetNames.length) {
            bufferChars.flip();

            String text = bufferChars.toString();

            StringBuilder result = new StringBuilder();

            for (int j = 0; j < text.length(); j++) {
                char ch = text.charAt(j);

                // utf-8 の bom がないようにチェック
                if (j == 0 && ch == '\uFEFF') continue;
                // 途中にnull文字が合った場合そこまででやめる
                if (ch == '\0') break;

                result.append(ch);
            }

            return result.toString();
        } else {
            return "";
        }
    }

    public static String getStackTraceText(Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        return result.toString();
    }

    public static String formatDateTime(Context context, Long timeMillis) {
        return DateUtils.formatDateTime(context, timeMillis,
                DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_ABBREV_ALL);
    }

    public static String formatDate(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(date);
    }

    public static String formatDateIso(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(date);
    }

    private static class LinkTouchMovementMethod extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            Log.d("action", String.valueOf(action));

            if (action == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (event.getEventTime() - event.getDownTime() <= 900) {

                        link[0].onClick(widget);
                        return true;
                    }

                } else {
                    Selection.removeSelection(buffer);
                }

            }

            return false;
        }

    }

}
