package com.hikvision.automobile.model;

/**
 * The reply to the session start (msg 257): the session token and the protocol version.
 */
public class GetTokenNumberJson {
    private int param;
    private String version;

    public int getParam() {
        return param;
    }

    public void setParam(int param) {
        this.param = param;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
