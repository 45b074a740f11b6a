/*
 * Makes sure the local folders the app writes to exist, then hands off to MainActivity and removes
 * itself from the screen stack.
 */
package com.hikvision.automobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.utils.FileUtil;

/**
 * The launcher: makes the app's folders under external storage, opens MainActivity and closes.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mkdirs returns false when a folder already exists and these results are not checked, so
        // a repeated launch goes on normally.
        FileUtil.createDir(Config.NORMAL_DOWNLOAD_PATH);
        FileUtil.createDir(Config.EVENT_DOWNLOAD_PATH);
        FileUtil.createDir(Config.IMG_DOWNLOAD_PATH);
        FileUtil.createDir(Config.CACHE_PATH);
        FileUtil.createDir(Config.FIRMWARE_PATH);
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the splash from the back stack, so Back from MainActivity does not return
        // here.
        finish();
    }
}
