package com.hikvision.automobile.model;

/**
 * A new photo or video on the camera (param: its path), with the addresses the live view shows it
 * from and its file type (2 image, 3 video).
 */
public class TakePhotoJson {
    private String param;
    private String url;
    private String thumbnailUrl;
    private int fileType;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
