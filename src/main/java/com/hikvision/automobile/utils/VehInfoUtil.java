/*
 * Reads fixed 4-byte little-endian fields from a vehicle info record: a validity flag at offsets
 * 212 to 215, longitude at 216 to 219 and latitude at 220 to 223. getRealPosition scales the raw
 * coordinates to degrees. The coordinate readers need at least 224 bytes, or indexing throws.
 */
package com.hikvision.automobile.utils;

/**
 * 车辆信息辅助类，判断GPS是否有效、获取经纬度等信息
 */
public class VehInfoUtil {

    public static final String TAG = VehInfoUtil.class.getSimpleName();

    /**
     * 判断是否有效GPS
     */
    public static int getIsValid(byte[] info) {
        byte[] valueBytes = new byte[]{info[212], info[213], info[214],
                info[215]};
        return byte2int(valueBytes);
    }

    /**
     * 获取经度，单位：度
     */
    public static double getRealLongitude(byte[] info) {
        byte[] valueBytes = new byte[]{info[216], info[217], info[218],
                info[219]};
        HikLog.debugLog(TAG, "" + byte2int(valueBytes));
        HikLog.debugLog(TAG, "" + getRealPosition(byte2int(valueBytes)));
        return getRealPosition(byte2int(valueBytes));
    }

    /**
     * 获取纬度，单位：度
     */
    public static double getRealLatitude(byte[] info) {
        byte[] valueBytes = new byte[]{info[220], info[221], info[222],
                info[223]};
        HikLog.debugLog(TAG, "" + byte2int(valueBytes));
        HikLog.debugLog(TAG, "" + getRealPosition(byte2int(valueBytes)));
        return getRealPosition(byte2int(valueBytes));
    }

    /**
     * Builds a little-endian signed int from res[0..3], with res[3] giving the sign. For example,
     * {0x10, 0x27, 0, 0} gives 0x2710 = 10000, and four 0xFF bytes give -1.
     */
    public static int byte2int(byte[] res) {
        // 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
        int targets = (res[0] & 0xff) | // 最低位
                ((res[1] << 8) & 0xff00) // 次低位
                | ((res[2] << 24) >>> 8) | (res[3] << 24); // 最高位,无符号右移。
        return targets;
    }


    /**
     * Divides the raw value by 360000.0, so 4140000 gives 11.5 and a negative raw value gives a
     * negative result.
     */
    public static double getRealPosition(int info) {
        return info / 360000.0;
    }
}
