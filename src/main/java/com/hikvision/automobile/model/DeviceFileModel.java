package com.hikvision.automobile.model;

import java.util.List;

/**
 * One page of a camera file list: the total count, the page's offset and its files.
 */
public class DeviceFileModel {
    private int total;
    private int currIndex;
    private List<GridItemModel> fileList;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCurrIndex() {
        return currIndex;
    }

    public void setCurrIndex(int currIndex) {
        this.currIndex = currIndex;
    }

    public List<GridItemModel> getFileList() {
        return fileList;
    }

    public void setFileList(List<GridItemModel> fileList) {
        this.fileList = fileList;
    }
}
