package com.hikvision.automobile.listener;

/**
 * Progress and result of NetworkUtil.uploadFileViaSocket, called on the uploading thread.
 */
public interface UploadFileCallBack {
    void onUploading(long current, long total);

    void onSuccess(String result);

    void onFailure(String result);
}
