package com.hikvision.automobile.constant;

import android.os.Environment;

import java.io.File;

public class Config {

    public static final boolean LOGGING = true;                        // 是否打开日志

    /**
     * Computed once at class load. Every path below except EXTERNAL_PATH ends with a separator, so
     * a file name can be appended directly.
     */
    public static final String EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator + "RenShi";                                                          // 根目录
    /**
     * Sits directly under external storage, not under EXTERNAL_PATH.
     */
    public static final String EXTERNAL_CRASH_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator + "crash" + File.separator;                                          // 异常日志存储目录
    public static final String NORMAL_DOWNLOAD_PATH = EXTERNAL_PATH + File.separator + "RenShiNormal" + File.separator;
    public static final String EVENT_DOWNLOAD_PATH = EXTERNAL_PATH + File.separator + "RenShiEvent" + File.separator;
    public static final String IMG_DOWNLOAD_PATH = EXTERNAL_PATH + File.separator + "RenShiImage" + File.separator;

    public static final String CACHE_PATH = EXTERNAL_PATH + File.separator + "cache" + File.separator;    // 缓存目录
    public static final String FIRMWARE_PATH = EXTERNAL_PATH + File.separator + "firmware" + File.separator;

    /**
     * The camera's address and the platform server's base URL, each read from a system property so a
     * test or a run can point the app at another host; the defaults are the real ones.
     */
    public static final String DEVICE_IP = System.getProperty("camera.address", "192.168.42.1");
    public static final String PLATFORM_URL = System.getProperty("platform.url", "https://203.0.113.10:8090");
    /**
     * The reverse geocoding host the route map asks for addresses (setting geocode.url).
     */
    public static final String GEOCODE_URL = System.getProperty("geocode.url", "http://maps.google.com");

    public static final String DEVICE_URL = "http://" + DEVICE_IP + "/SMCAR/UPGRADE";
    /**
     * Matched as a substring of the upper-cased SSID in BaseActivity, so it must stay upper case.
     */
    public static final String DEVICE_WIFI_NAME_WITH = "RS-DVR";
    public static final int DEVICE_TYPE = 1;

    public static final int PAGE_COUNT = 20;    // 列表分页 每页显示个数

    public static final boolean isMP4 = false;  //文件加载格式 MP4 or TS

    public static final boolean hasRedLine = false; //记录仪画面是否有红色分割线
}
