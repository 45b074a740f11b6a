package com.hikvision.automobile;

import android.app.Application;
import android.content.Context;

/**
 * The application: gives the app context to classes that have none, and keeps the connected
 * camera's firmware name, version and language.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private static Context appContext;

    private String firmName = "";
    private String firmVersion = "";
    private String firmLanguage = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public void setFirmInfo(String firmName, String firmVersion, String firmLanguage) {
        this.firmName = firmName;
        this.firmVersion = firmVersion;
        this.firmLanguage = firmLanguage;
    }

    public String getFirmName() {
        return firmName;
    }

    public String getFirmVersion() {
        return firmVersion;
    }

    public String getFirmLanguage() {
        return firmLanguage;
    }

    /**
     * The camera's video channel, used in the live stream address and the recording status.
     */
    public int getChannel() {
        return 1;
    }
}
