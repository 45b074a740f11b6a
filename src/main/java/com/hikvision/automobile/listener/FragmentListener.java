package com.hikvision.automobile.listener;

/**
 * Wi-Fi and camera connection events that the main screen passes on to its fragments.
 */
public interface FragmentListener {
    void onWifiConnected();

    void onWifiDisconnected();

    void onWifiDisabled();

    void onDeviceDisconnected();
}
