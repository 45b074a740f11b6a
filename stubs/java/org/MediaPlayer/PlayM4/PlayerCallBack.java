/*
 * Stand-in for the PlayM4 player's callback types.
 */
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {

    public interface PlayerPlayEndCB {
        void onPlayEnd(int port);
    }

    public interface PlayerFileRefCB {
        void onFileRefDone(int port);
    }

    public interface PlayerDisplayCB {
        void onDisplay(int port, byte[] buffer, int size, int width, int height, int stamp, int type, int reserved);
    }
}
