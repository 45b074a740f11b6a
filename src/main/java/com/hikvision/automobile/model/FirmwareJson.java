/*
 * Holds the platform's firmware offer: the camera model it is for, its version, the MD5 digest of
 * its file and the address to download it from.
 */
package com.hikvision.automobile.model;

/**
 * The newest firmware the platform offers for the camera.
 */
public class FirmwareJson {
    private String deviceModel;
    private String version;
    private String md5Code;
    private String resourceUrl;

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMd5Code() {
        return md5Code;
    }

    public void setMd5Code(String md5Code) {
        this.md5Code = md5Code;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }
}
