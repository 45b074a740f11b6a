package com.hikvision.automobile.listener;

/**
 * Hands the text read from the camera connection to its owner. msgID is 0 for data read from the
 * camera.
 */
public interface CallBack {
    void getMessage(String msg, int msgID);
}
