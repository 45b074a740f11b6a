package com.hikvision.automobile.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.hikvision.automobile.model.GetOptionsJson;
import com.hikvision.automobile.model.SendParamsJson;

/**
 * 交互数据解析工具类
 *
 *
 */
public class AnalysicResult {
    /**
     * 解析rval
     *
     * @param out
     * @return -1 error
     */
    public static int getRval(String out) {
        // Stays -1 when the text is empty or not valid JSON; only JSONException is caught, so any
        // other exception reaches the caller.
        int rval = -1;
        try {
            GetOptionsJson options = JSON.parseObject(out, GetOptionsJson.class);
            if (options != null) {
                rval = options.getRval();
            }
        } catch (JSONException e) {
            HikLog.d("出错了");
            e.printStackTrace();
        }
        return rval;
    }

    /**
     * 解析msgId
     *
     * @param out
     * @return -1 error
     */
    public static int getMsgId(String out) {
        // Stays -1 when parsing fails, so -1 must not be a real message id.
        int msg_id = -1;
        try {
            SendParamsJson sendParamsJson = JSON.parseObject(out, SendParamsJson.class);
            if (sendParamsJson != null) {
                msg_id = sendParamsJson.getMsg_id();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg_id;
    }

    /**
     * 解析type参数
     *
     * @param out
     * @return null error
     */
    public static String getType(String out) {
        // Null means either a parse error or no type field; callers can't tell which.
        String type = null;
        try {
            SendParamsJson sendParamsJson = JSON.parseObject(out, SendParamsJson.class);
            if (sendParamsJson != null) {
                type = sendParamsJson.getType();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * 解析param参数
     *
     * @param out
     * @return null error
     */
    public static String getParam(String out) {
        String params = null;
        try {
            SendParamsJson sendParamsJson = JSON.parseObject(out, SendParamsJson.class);
            if (sendParamsJson != null) {
                params = sendParamsJson.getParam();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /*
     * 判断是否正在录像
     * id 为通道号, 即以"_"分隔的参数中的下标
     * 返回false 代表没有录像 true 代表添加图标
     * */
    public static boolean isOnRecording(String param, int id) {
        // A param with no "_" counts as recording. Otherwise the part at index id must be an
        // integer, where 1 means recording; "0_1" with id 1 gives true. A bad index or a
        // non-number throws.
        String[] strs = param.split("_");
        if (strs.length < 2) {
            return true;
        } else {
            return 1 == Integer.parseInt(strs[id]);
        }
    }
}
