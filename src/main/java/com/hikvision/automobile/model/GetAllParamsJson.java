package com.hikvision.automobile.model;

import com.alibaba.fastjson.JSONArray;

/**
 * All current settings (msg 3): an array of one-key objects such as {"video_resolution":"1080P"}.
 */
public class GetAllParamsJson {
    private JSONArray param;

    public JSONArray getParam() {
        return param;
    }

    public void setParam(JSONArray param) {
        this.param = param;
    }
}
