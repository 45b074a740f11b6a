/*
 * Reads and writes string and int values in one private SharedPreferences file. Every call fetches
 * that file again from the context, so the file is the only state callers share.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the app keeps between runs, in one preferences file.
 */
public class PreferencesUtils {
    private static final String PREFERENCE_NAME = "automobile";

    /**
     * Height of the horizon line in the live view (35 to 75).
     */
    public static final String KEY_HIDDEN_LINE_SET = "hidden_line_set";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key gives null.
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static boolean putString(Context context, String key, String value) {
        // commit() writes to disk synchronously and returns whether it succeeded, so putString and
        // putInt block the caller until the write ends.
        return getPreferences(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        // If the key holds a value of another type, SharedPreferences throws a ClassCastException
        // instead of returning the default.
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static boolean putInt(Context context, String key, int value) {
        return getPreferences(context).edit().putInt(key, value).commit();
    }
}
