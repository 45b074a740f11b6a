package com.hikvision.automobile.model;

/**
 * A camera notification (msg 7): what happened and its detail.
 */
public class NotificationJson {
    private String type;
    private String param;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
