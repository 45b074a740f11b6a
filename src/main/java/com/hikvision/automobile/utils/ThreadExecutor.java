package com.hikvision.automobile.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread from any other thread.
 */
public class ThreadExecutor {
    private static final ThreadExecutor INSTANCE = new ThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ThreadExecutor getIns() {
        return INSTANCE;
    }

    public void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
