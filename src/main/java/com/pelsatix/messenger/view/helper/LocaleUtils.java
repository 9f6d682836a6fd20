/*
 * Reports whether the current default locale's language code is "ja"; the locale is read on each
 * call.
 */
package com.pelsatix.messenger.view.helper;

import java.util.Locale;

public class LocaleUtils {

    public static boolean isJapanese() {
        if (Locale.getDefault().getLanguage().equals("ja")) {
            return true;
        } else {
            return false;
        }
    }
}
