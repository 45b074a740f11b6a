/*
 * Collects the entries of three download folders into one list on a new background thread, then
 * posts that list to the main looper so the callback runs on the main thread. Each call starts its
 * own thread, and calls share no state.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.os.Handler;

import com.hikvision.automobile.constant.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the files downloaded from the camera (the normal, event and image folders) off the main
 * thread and hands the list back on the main thread.
 */
public class ImageScanner {
    private final Context context;

    public interface ScanMediaCompleteCallBack {
        void scanComplete(List<File> files);
    }

    public ImageScanner(Context context) {
        this.context = context;
    }

    public void scanMedia(final ScanMediaCompleteCallBack callBack) {
        // The handler is made on the calling thread from the context's main looper, before the
        // worker starts, so the worker only posts to it.
        final Handler handler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<File> files = new ArrayList<>();
                for (String dir : new String[]{Config.NORMAL_DOWNLOAD_PATH, Config.EVENT_DOWNLOAD_PATH,
                        Config.IMG_DOWNLOAD_PATH}) {
                    // listFiles returns null for a missing or unreadable folder, and such a folder
                    // is skipped. The list holds the normal, then event, then image folder's
                    // entries, each folder's in the order listFiles gives them.
                    File[] found = new File(dir).listFiles();
                    if (found != null) {
                        Collections.addAll(files, found);
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.scanComplete(files);
                    }
                });
            }
        }).start();
    }
}
