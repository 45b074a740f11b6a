package com.hikvision.automobile.model;

/**
 * One file in an album or history grid. remoteType is the camera folder type, empty for a file on
 * the phone; fileType is 3 for a video, 2 for an image; time is in ms (0 unknown); section is the
 * grid header (day) the file is shown under.
 */
public class GridItemModel {
    private String path;
    private String thumbPath;
    private String remoteType;
    private int fileType;
    private long time;
    private int section;

    public GridItemModel() {
    }

    /**
     * A file on the phone; its type comes from its extension.
     */
    public GridItemModel(String path, long time) {
        this.path = path;
        this.time = time;
        String lower = path.toLowerCase();
        if (lower.endsWith(".mp4") || lower.endsWith(".ts")) {
            fileType = 3;
        } else if (lower.endsWith(".jpg")) {
            fileType = 2;
        }
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getRemoteType() {
        return remoteType;
    }

    public void setRemoteType(String remoteType) {
        this.remoteType = remoteType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
