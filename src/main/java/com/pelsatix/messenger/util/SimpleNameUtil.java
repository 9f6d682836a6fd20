package com.pelsatix.messenger.util;

public final class SimpleNameUtil {

    private SimpleNameUtil() {
    }

    /**
     * Returns the text after the last dot, e.g. "a.b.Name" gives "Name"; empty input, no dot or a
     * trailing dot give "".
     */
    public static String getLastSegment(String srcString) {
        if (StringUtils.isEmpty(srcString)) {
            return "";
        }

        int firstIndex = srcString.lastIndexOf(".");

        // if index is less than zero, return empty string
        if (firstIndex < 0) {
            return "";
        }
        firstIndex++;

        // if char count is less than or equals first index, return empty string
        if (srcString.length() <= firstIndex) {
            return "";
        }
        return srcString.substring(firstIndex);
    }
}
