/*
 * Maps an error code string to a message, pairing the http_code_list and http_reason_list resource
 * arrays by index and falling back to the not_response string.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.content.res.Resources;

import com.hikvision.automobile.R;

/**
 * 错误码获取错误原因工具类
 */
public class ErrorCodesUtil {

    /**
     * 获取错误原因，当获取不到时，给出“无响应”字样的原因
     *
     * @param errorCode
     * @param context
     * @return
     */
    public static String getErrorMsg(String errorCode, Context context) {
        String errorMsg = null;

        Resources res = context.getResources();
        final String unkonwn = res.getString(R.string.not_response);
        final String[] error_codes = res.getStringArray(R.array.http_code_list);
        final String[] messages = res.getStringArray(R.array.http_reason_list);

        int i = 0, len = error_codes.length;
        // The first match wins. A null or unknown errorCode matches nothing, so the fallback is
        // returned. messages must be at least as long as error_codes.
        for (i = 0; i < len; i++) {
            if (error_codes[i].equals(errorCode)) {
                errorMsg = messages[i];
                break;
            }
        }

        return (null != errorMsg ? errorMsg : unkonwn);
    }

}
