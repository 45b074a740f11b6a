package com.hikvision.automobile.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

/**
 * Keeps the camera's Wi-Fi name and password fields to what the camera takes: visible ASCII
 * characters (letters, digits, punctuation), no spaces or other characters.
 */
public class ProhibitForInput {

    private static final InputFilter VISIBLE_ASCII = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (c > ' ' && c < 127) {
                    kept.append(c);
                }
            }
            return kept.length() == end - start ? null : kept;
        }
    };

    public static void prohibitForSSID(EditText editText) {
        editText.setFilters(new InputFilter[]{VISIBLE_ASCII});
    }

    public static void prohibitForWIFIPasswords(EditText editText) {
        editText.setFilters(new InputFilter[]{VISIBLE_ASCII});
    }
}
