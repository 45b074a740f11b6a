package com.hikvision.automobile.listener;

/**
 * Receives the camera messages a screen subscribed to through AmbaUtil.registerAmbaListener.
 * Called on the connection's thread, not on the UI thread.
 */
public interface AmbaListener {
    void receiverMessage(int msgID, String msg);
}
