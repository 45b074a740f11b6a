package com.hikvision.automobile.utils;

import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True for a whole decimal number such as "42" or "-3".
     */
    public static boolean isInteger(String str) {
        return str != null && str.matches("-?\\d+");
    }

    /**
     * The decimal value of str, or 0 when it is not a number.
     */
    public static int str2Int(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Seconds as "HH:mm:ss".
     */
    public static String formatLongToTimeStr(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Two hex digits per byte, in array order.
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
