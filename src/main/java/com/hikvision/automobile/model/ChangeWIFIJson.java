package com.hikvision.automobile.model;

/**
 * The camera's Wi-Fi name and password: sent to change them (msg 1554), and read back with the
 * result code.
 */
public class ChangeWIFIJson extends SendParamsJson {
    private String ssid;
    private String passwd;
    private int rval;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public int getRval() {
        return rval;
    }

    public void setRval(int rval) {
        this.rval = rval;
    }
}
