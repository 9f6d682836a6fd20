/*
 * Deletes every app database whose name contains a run of 64 ASCII letters or digits.
 */
package com.pelsatix.messenger.util;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseCleaner {


    private static String keyPatternSource = "([0-9A-Za-z]{64})";

    private static Pattern keyPattern = Pattern.compile(keyPatternSource);

    public static void deleteKeyDatabases(Context context) {
        String[] databases = context.databaseList();
        for (String name : databases) {
            Matcher k = keyPattern.matcher(name);
            // find() matches a substring, so a name that only contains such a run, for example
            // with a prefix or suffix, is deleted too.
            if (k.find()) {
                context.deleteDatabase(name);
            }
        }
    }
}
