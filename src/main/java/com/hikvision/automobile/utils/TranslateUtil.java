/*
 * Maps the camera's raw setting keys and values to English labels through a fixed table that is
 * filled once, when the class loads. dip2px converts density-independent pixels to pixels.
 */
package com.hikvision.automobile.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Display text for the camera's setting names and values. Text it does not know, labels already
 * translated and null come back unchanged.
 */
public class TranslateUtil {
    private static final Map<String, String> LABELS = new HashMap<>();

    static {
        LABELS.put("locked", "Locked");
        LABELS.put("unlocked", "Unlocked");
        LABELS.put("video_resolution", "Video resolution");
        LABELS.put("video_aspectratio", "Aspect ratio");
        LABELS.put("video_encodemode", "Video encoding");
        LABELS.put("encode_mode", "Encoding mode");
        LABELS.put("video_quality", "Video quality");
        LABELS.put("video_standard", "Video standard");
        LABELS.put("video_log_duration", "Loop recording length");
        LABELS.put("g_sensor_sensitity", "G-sensor sensitivity");
        LABELS.put("language", "Language");
        LABELS.put("ev_bias_idx", "Exposure");
        LABELS.put("poweroff_delay", "Power-off delay");
        LABELS.put("lcd_autopoweroff", "Screen auto off");
        LABELS.put("intelligent_detec", "Intelligent detection");
        LABELS.put("frame_record_time", "Short video length");
    }

    public static String translate(String text) {
        String label = LABELS.get(text);
        // The lookup is exact and case-sensitive: "LOCKED" is not a key, so it is returned as it
        // is.
        return label == null ? text : label;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds a positive value to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
