/*
 * Holds integer codes and string keys grouped by kind: negative result codes, message type IDs
 * written mostly in hex, event names, setting and file keys, and request paths. There is no
 * behaviour here, and every member is final except AMBA_CHANNEL.
 */
package com.hikvision.automobile.constant;

public class AmbaConstant {

    /**
     * Result codes are negative and not contiguous: -2, -6, -11, -12, -15 and others in the range
     * have no name here, and -56 is listed after -66.
     */
    public static final int UNKNOWN_ERROR = -1;
    public static final int SESSION_START_FAIL = -3;
    public static final int INVALID_TOKEN = -4;
    public static final int REACH_MAX_CLNT = -5;
    public static final int JSON_PACKAGE_ERROR = -7;
    public static final int JSON_PACKAGE_TIMEOUT = -8;
    public static final int JSON_SYNTAX_ERROR = -9;
    public static final int AMBA_CONNECT_FAILED = -9;
    public static final int AMBA_SEND_FAILED = -10;
    public static final int INVALID_OPTION_VALUE = -13;
    public static final int INVALID_OPERATION = -14;

    public static final int HDMI_INSERTED = -16;
    public static final int NO_MORE_SPACE = -17;
    public static final int CARD_PROTECTED = -18;
    public static final int NO_MORE_MEMORY = -19;
    public static final int PIV_NOT_ALLOWED = -20;
    public static final int SYSTEM_BUSY = -21;
    public static final int APP_NOT_READY = -22;
    public static final int OPERATION_UNSUPPORTED = -23;
    public static final int INVALID_TYPE = -24;
    public static final int INVALID_PARAM = -25;
    public static final int INVALID_PATH = -26;
    public static final int SD_STS_NOT_READY = -40;
    public static final int SD_FORMAT_ERR = -41;
    public static final int SD_FULL = -42;
    public static final int EMERGENCY_RECORDING_STOP_ERR = -66;
    public static final int DEVICE_NOT_AT_PREVIEW = -56;

    /**
     * Upgrade results mix types: success is the string success and AMBA_UPGRADE_FAIL below is
     * fail, while -1, -3, -4 and -5 among the int codes share values with the general codes above,
     * so the number alone does not say which list it comes from.
     */
    public static final String AMBA_UPGRADE_SUCCESS = "success";
    public static final int AMBA_UPGRADE_SYST_ERR = -1;
    public static final int AMBA_UPGRADE_FILE_ERR = -2;
    public static final int AMBA_UPGRADE_LANG_ERR = -3;
    public static final int AMBA_UPGRADE_TYPE_ERR = -4;
    public static final int AMBA_UPGRADE_OEMC_ERR = -5;

    /**
     * Message type IDs: session 0x0101 and 0x0102, recording 0x0201 and 0x0202, photo 0x0301, file
     * paths and lists in 0x05xx, Wi-Fi in 0x06xx, others below 0x0100. GET_SD_INFO,
     * AMBA_SET_SETTING_RESV and AMBA_GET_SINGLE_SETTING_OPTIONS are written in decimal; 100 equals
     * 0x64.
     */
    public static final int AMBA_START_SESSION = 0x0101;
    public static final int AMBA_STOP_SESSION = 0x0102;
    public static final int AMBA_GET_SD_STATUS = 0x0065;
    public static final int AMBA_GET_SD_PASSWD = 0x0067;
    public static final int AMBA_SET_SD_STATUS = 0x0066;
    public static final int AMBA_SET_SD_PASSWD = 0x0068;
    public static final int AMBA_GET_SETTING = 0x0001;
    public static final int AMBA_SET_SETTING = 0x0002;
    public static final int AMBA_GET_ALL_CURRENT_SETTINGS = 0x0003;
    public static final int AMBA_SET_SETTING_RESV = 2;
    public static final int AMBA_NOTIFICATION = 0x0007;
    public static final int AMBA_TAKE_PHOTO = 0x0301;
    public static final int AMBA_RECORD_START = 0x0201;
    public static final int AMBA_RECORD_STOP = 0x0202;
    public static final int AMBA_FORMAT = 0x0004;
    public static final int AMBA_BOSS_REBOOT_SYSTEN = 0x0020;
    public static final int AMBA_BOSS_RESET_DEFAULT = 0x000C;
    public static final int AMBA_GET_MEDIA_FILE_PATH = 0x0500;
    public static final int AMBA_LS = 0x0502;
    public static final int AMBA_GET_DEVICE_INFO = 0x000B;
    public static final int SET_STA_PARAM = 0x0610;
    public static final int SET_AP_PARAM = 0x0612;
    public static final int GET_SD_INFO = 100;
    public static final int GET_AP_PARAM = 0x613;
    public static final int AMBA_GET_SINGLE_SETTING_OPTIONS = 9;

    /**
     * The three list IDs are consecutive, 0x0508 to 0x050a, for normal, event and image files.
     */
    public static final int AMBA_GET_MEDIA_FILE_LIST_NORMAL = 0x0508;
    public static final int AMBA_GET_MEDIA_FILE_LIST_EVENT = 0x0509;
    public static final int AMBA_GET_MEDIA_FILE_LIST_IMG = 0x050a;

    public static final int AMBA_WIFI_RESTART = 0x0601;

    /**
     * Event names keep their mixed case, such as SD_full and RES_CHG, and String.equals against
     * them is case-sensitive.
     */
    public static final String AMBA_PUSH_FILE_DEL = "file_del";
    public static final String AMBA_PUSH_FILE_NEW = "file_new";
    public static final String AMBA_PUSH_FILE_DEL_AUTO = "auto_file_delete";
    public static final String AMBA_PUSH_SD_FULL = "SD_full";

    /**
     * These two hold the same text as the PUSH pair below, start_record and stop_record, so equals
     * cannot tell them apart.
     */
    public static final String AMBA_START_RECORD = "start_record";
    public static final String AMBA_STOP_RECORD = "stop_record";
    public static final String AMBA_PUSH_START_RECORD = "start_record";
    public static final String AMBA_PUSH_STOP_RECORD = "stop_record";

    public static final String AMBA_PUSH_APP_UPGRADE = "app_upgrade";
    public static final String AMBA_PUSH_DISCONNECT_SHUTDOWN = "disconnect_shutdown";
    public static final String AMBA_PUSH_WIFI_SHUTDOWN = "wifi_shutdown";
    public static final String AMBA_PUSH_UPGRADE_STATUS = "upgrade_status";
    public static final String AMBA_PUSH_PHOTO_TAKEN = "photo_taken";
    public static final String AMBA_PUSH_SD_ERR = "SD_err";
    public static final String AMBA_PUSH_SYSTEM_REBOOT = "system_reboot";
    public static final String AMBA_PUSH_SD_INSERT = "SD_insert";
    public static final String AMBA_PUSH_SD_ABNORMAL = "SD_abnormal";
    public static final String AMBA_PUSH_SD_RM = "SD_rm";
    public static final String AMBA_PUSH_LOW_BATTERY_WARNING = "low_battery_warning";
    public static final String AMBA_PUSH_START_VF = "start_vf";
    public static final String AMBA_PUSH_STOP_VF = "stop_vf";
    public static final String AMBA_PUSH_RES_CHG = "RES_CHG";

    /**
     * AMBA_CONNECT_FAIL here is a string, while AMBA_CONNECT_FAILED above is the int -9; the two
     * are not interchangeable.
     */
    public static final String AMBA_CONNECT_FAIL = "amba_connect_failed";
    public static final String AMBA_SEND_FAIL = "amba_send_failed";
    public static final String AMBA_FORMAT_SUCCESS = "format_success";
    public static final String AMBA_FORMAT_ERROR = "format_error";
    public static final String FIRM_LANGUAGE = "firmLanguage";
    public static final String FIRM_NAME = "firmName";
    public static final String FIRM_VERSION = "firmVersion";
    public static final String SMALL_VIDEO_DURATION = "frame_record_time";
    public static final String SMALL_VIDEO_SPEED = "frame_record_play_speed";
    public static final String SMALL_VIDEO_CLIP = "frame_record_interval";
    public static final String AMBA_SYSTEM = "system";

    public static final String AMBA_REBOOT = "reboot";
    public static final String AMBA_UPGRADE_FILE = "upgrade_file";
    public static final String AMBA_UPGRADE_FILENAME = "digicap.dav";
    public static final String AMBA_UPGRADE_FAIL = "fail";

    public static final String AMBA_PERMISSION_READONLY = "readonly:";
    public static final String AMBA_LANGUAGE_EN = "EN";
    public static final String AMBA_LANGUAGE_CN = "CN";

    /**
     * Not final, so any code can reassign it at run time; it starts as 1 and every reader sees the
     * latest value.
     */
    public static String AMBA_CHANNEL = "1";
    public static final String AMBA_DEVICE_TYPE = "5";
    public static final String AMBA_START_ENCODE = "start_encode";
    public static final String AMBA_STOP_ENCODE = "stop_encode";
    public static final String HIDDEN_LINE = "horizonline";

    /**
     * Each path starts with a slash, so joining it after a host string that ends in a slash gives
     * a double slash.
     */
    public static final String REQUEST_LIVE = "/live";
    public static final String REQUEST_DOWNLOAD = "/SMCAR/DOWNLOAD";
    public static final String SP_DEVICES = "deviceInfo";

}
