package com.hikvision.automobile.model;

import com.alibaba.fastjson.JSONArray;

/**
 * A camera reply's result code (0 = success; absent reads as 0), and the msg 9 reply: a setting's
 * name, its options and its permission ("readonly:" while it can't be changed).
 */
public class GetOptionsJson {
    private int rval;
    private String param;
    private JSONArray options;
    private String permission;

    public int getRval() {
        return rval;
    }

    public void setRval(int rval) {
        this.rval = rval;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public JSONArray getOptions() {
        return options;
    }

    public void setOptions(JSONArray options) {
        this.options = options;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
