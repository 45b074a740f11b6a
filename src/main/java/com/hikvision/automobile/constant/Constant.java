/*
 * Holds app-wide constants and mutable static state: string keys for intent extras and broadcasts,
 * integer setting IDs, download states, and the platform host, port and base URL derived from
 * Config.PLATFORM_URL when the class loads. Non-final fields such as RESOLUTION, SD_STATUS,
 * HAS_SYNC_TIME and resv1 to resv16 are shared process-wide and any code can read or overwrite
 * them.
 */
package com.hikvision.automobile.constant;

public class Constant {

    public static final String EMPTY_STRING = "";
    /**
     * Non-final: these strings start as set here and may be reassigned by any code at run time.
     */
    public static String PROTOCOL_VERSION = "";
    public static String MP4_TIME_ERROR = "FFFFFFFF";

    public static final String HTTP_PROTOCOL = "http://";

    public static final String RTSP_PROTOCOL = "rtsp://";

    /**
     * 当前wifi名称
     */
    public static String WIFI_NAME = "DS-TCA216-W-";

    /**
     * 记录视频分辨率
     */
    public static String RESOLUTION = EMPTY_STRING;

    /**
     * 存储卡状态
     */
    public static String SD_STATUS = EMPTY_STRING;

    /**
     * SD卡存储状态
     */
    public static final String PARAM_SD_CARD_STATUS = "sd_card_status";

    /**
     * 视频分辨率
     */
    public static final String PARAM_VIDEO_RESOLUTION = "video_resolution";

    /**
     * 时间是否已同步
     */
    public static boolean HAS_SYNC_TIME = false;

    /**
     * Has no initializer, so it starts false.
     */
    public static boolean GET_SD_INFO_ON_START;

    /**
     * 视频下载状态
     */
    public static final int WAIT_DOWNLOADING = -1;
    /**
     * States are not ordered by progress: waiting is -1, downloading 1 and finished 0, so a check
     * such as state > 0 matches only downloading.
     */
    public static final int IS_DOWNLOADING = 1;
    public static final int IS_FINISHED = 0;

    /**
     * MediaActivity extra
     */
    public static final String MEDIA_IMAGE_PATHS = "imagePaths";
    public static final String MEDIA_VIDEO_PATHS = "videoPaths";
    public static final String MEDIA_EXTRA_PATH = "videoPath";
    public static final String MEDIA_LOCAL = "isLocal";

    /**
     * 广播
     */
    public static final String BROADCAST_MULTI_DOWNLOAD_FINISHED = "multi_download_finished";
    public static final String BROADCAST_MULTI_DOWNLOAD_FINISHED_COUNT = "multi_download_finished_count";
    public static final String BROADCAST_MULTI_DOWNLOAD_NO_SPACE = "multi_download_no_space";
    public static final String BROADCAST_MULTI_DOWNLOAD_CANCELED = "multi_download_canceled";
    public static final String BROADCAST_MULTI_DOWNLOAD_FAILED = "multi_download_failed";

    /**
     * Setting IDs are not in numeric order and have gaps, such as 6, 34 to 36 and 44 to 59;
     * SD_CARD_STATUS 9 sits apart at the end. Constant.DEVICE_TYPE is 25 while Config.DEVICE_TYPE
     * is 1, so the class name matters.
     */
    public static final int APP_STATUS = 0;
    public static final int VIDEO_RESOLUTION = 1;
    public static final int STREAM_OUT_TYPE = 3;
    public static final int VIDEO_STANDARD = 4;
    public static final int VIDEO_OSD = 5;
    public static final int VIDEO_QUALITY = 2;
    public static final int VIDEO_LOG_DURATION = 8;
    public static final int SAVE_LOW_RESOLUTION_CLIP = 7;
    public static final int GPS = 10;
    public static final int G_SENSOR = 11;
    public static final int SERIAL_NUM = 12;
    public static final int RAND_CODE = 13;
    public static final int INTELLIGENT_DETEC = 14;
    public static final int VOICE_REMINDER = 15;
    public static final int DIST_CORR = 16;
    public static final int GPS_CORR_TIME = 17;
    public static final int PHOTO_QUALITY = 18;
    public static final int PHOTO_OSD = 19;
    public static final int POWEROFF_DELAY = 20;
    public static final int LCD_AUTOPOWEROFF = 21;
    public static final int WIFI_MODE = 22;
    public static final int FIRMWARE_VERSION = 23;
    public static final int WIFI_VERSION = 24;
    public static final int DEVICE_TYPE = 25;
    public static final int SOUND_SWITCH = 26;
    public static final int FATIGUE_DRIVING_TIP = 27;
    public static final int TURN_ON_LIGHT_TIP = 28;
    public static final int MOBILE_DATA = 29;
    public static final int REC_CYCLECOVER = 30;
    public static final int MOTION_DETECT = 31;
    public static final int WDR_SWITCH = 32;
    public static final int LCD_AUTO_ROTATE = 33;
    public static final int PARK_MONITOR = 37;
    public static final int LINK_CAPTURE = 40;

    public static final int PRESS_VOICE = 42;
    public static final int SPEAKER_VOICE = 43;
    public static final int SPEED_LIMIT = 60;
    public static final int GREEN_LIGHT = 61;
    public static final int FRONT_START = 62;
    public static final int FRONT_CRASH = 63;
    public static final int LANE_DEPARTURE = 64;
    public static final int SMALL_VIDEO_CONTROL = 65;

    public static final int SD_CARD_STATUS = 9;

    /**
     * Never assigned here, so each starts null until some code sets it.
     */
    public static String resv1;
    public static String resv2;
    public static String resv3;
    public static String resv4;
    public static String resv5;
    public static String resv6;
    public static String resv7;
    public static String resv8;
    public static String resv9;
    public static String resv10;
    public static String resv11;
    public static String resv12;
    public static String resv13;
    public static String resv14;
    public static String resv15;
    public static String resv16;

    public static String PLAYER_TAG = "HikPlayer";
    public static String TAG = "RenShi";

    /**
     * Parsed when the class loads; a malformed PLATFORM_URL makes URI.create throw and class
     * initialization fail. getPort gives -1 when the URL names no port, so PLATFORM_PORT becomes
     * -1 as text; with :443 it is 443.
     */
    public static final String PLATFORM_IP = java.net.URI.create(Config.PLATFORM_URL).getHost();
    public static final String PLATFORM_PORT = String.valueOf(java.net.URI.create(Config.PLATFORM_URL).getPort());
    /**
     * Built at class load from Config.PLATFORM_URL and a trailing slash. FIRMWARE_URI has
     * no leading slash, so it appends directly.
     */
    public static final String PLATFORM_SERVER_URL = Config.PLATFORM_URL + "/";

    public static final String FIRMWARE_URI = "app/firmware/updateFirmware.go";
    public static final String HIDDEN_SUMMARY = "key_hidden_summary";

    /**
     * Negative, so they never equal any setting ID above, all of which are zero or more.
     */
    public static final int OPT_SHOW_BTN_ANIM = -100;
    public static final int OPT_STOP_RECORD_WITH_ANIM = -101;

}
