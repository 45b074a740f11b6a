/*
 * Plays an RTSP stream by feeding data from an NPClient into a PlayM4 Player that renders on a
 * SurfaceHolder. startPlay and stopPlay only post a PlayRunnable or StopRunnable to a private
 * HandlerThread after removing any pending one, so setup and teardown run one at a time in posting
 * order; mIsPlaying keeps a repeated play or stop from doing work twice. PlayRunnable gets a
 * player port, then creates and opens a client with this object as callback. onNPCData opens the
 * stream from the first SDP block, starts rendering and arms a ten-second timer that stops
 * playback unless video data arrives first.
 */
package com.hikvision.automobile.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.MediaPlayer.PlayM4.Player;
import org.hik.np.NPClient;
import org.hik.np.NPClientCB;

public class HikMediaPlayer implements NPClientCB.NPCMsgCB, NPClientCB.NPCDataCB {
    /**
     * Data types passed to onNPCData: 0 is the SDP session description, 1 is video data.
     */
    private static final int NPC_DATA_SDP = 0;
    private static final int NPC_DATA_VIDEO = 1;

    /**
     * Codes passed to PlayCallback.onError, one for each failure point in PlayRunnable.
     */
    public static final int NULL_OBJECT_ERROR = 0x01;
    public static final int INVALID_PORT_ERROR = 0x02;
    public static final int INVALID_CLIENT_ERROR = 0x03;
    public static final int MESSAGE_CALLBACK_ERROR = 0x04;
    public static final int OPEN_FAIL = 0x05;

    /**
     * 2097152 bytes is 2 MiB (2 × 1024 × 1024), the buffer size passed to openStreamAdvanced.
     */
    private static final int BUFF_SIZE = 2097152;

    private NPClient mNPClient;
    private NPClient.NPCSignalProtocol mNPCProtocol;

    /**
     * Makes only the first SDP block of a session open the stream; StopRunnable resets it for the
     * next session.
     */
    private boolean mHasGetHead = false;
    private Player mPlayer;
    private int mPortID;
    private int mClientID;
    private SurfaceHolder shPlay;

    private final String mRTSPAddress;

    private PlayRunnable mPlayRunnable;
    private StopRunnable mStopRunnable;
    private final HandlerThread mPlayStopThread;
    private final Handler mHandler;

    private boolean mIsPlaying;
    /**
     * Volatile because release polls it from its own thread while StopRunnable sets it on the
     * play-stop thread.
     */
    private volatile boolean mIsStoping;

    private PlayCallback mCallback;

    /**
     * No-data watchdog armed after rendering starts, cancelled by the first video block or by
     * stopPlay.
     */
    private Timer mTimer;

    /**
     * The thread starts at once, so each instance holds a live thread until release.
     */
    public HikMediaPlayer(String address) {
        mRTSPAddress = address;
        mPlayStopThread = new HandlerThread("play-stop");
        mPlayStopThread.start();
        mHandler = new Handler(mPlayStopThread.getLooper());
    }

    public HikMediaPlayer() {
        this("rtsp://" + Config.DEVICE_IP + "/ch1/sub/av_stream");
    }

    public void setCallback(PlayCallback callback) {
        mCallback = callback;
    }

    /**
     * onStart fires on the caller's thread before any setup. Removing a pending stop matters:
     * stopPlay then startPlay before the stop runs cancels the stop, and PlayRunnable returns
     * early because mIsPlaying is still true, so playback simply continues.
     */
    public void startPlay(SurfaceHolder shPlay) {
        if (mCallback != null) {
            mCallback.onStart();
        }
        this.shPlay = shPlay;
        if (mPlayRunnable == null) {
            mPlayRunnable = new PlayRunnable(this);
        }
        mHandler.removeCallbacks(mPlayRunnable);
        mHandler.removeCallbacks(mStopRunnable);
        mHandler.post(mPlayRunnable);
    }

    /**
     * It is also called from the timer thread and from PlayRunnable on the play-stop thread.
     * Clearing shPlay at once keeps a late SDP block from starting to render.
     */
    public void stopPlay() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mCallback != null) {
            mCallback.onStop();
        }
        this.shPlay = null;
        if (mStopRunnable == null) {
            mStopRunnable = new StopRunnable(this);
        }
        mHandler.removeCallbacks(mPlayRunnable);
        mHandler.removeCallbacks(mStopRunnable);
        mHandler.post(mStopRunnable);
    }

    /**
     * Runs on its own thread so the caller is not blocked while the wait loop polls. The looper
     * quits safely, so a stop already posted still runs; later startPlay or stopPlay posts are never
     * run, so the instance cannot be reused.
     */
    public void release() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsStoping) {
                    //等待正在停止的操作完成后再销毁HandlerThread释放资源
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                mPlayStopThread.quitSafely();
            }
        }).start();
    }

    /**
     * Client messages are ignored; errors reach the caller only through PlayRunnable and the logs.
     */
    @Override
    public void onNPCMsg(int nClientId, int nMsgType, byte[] byMsg, int nMsgLen, byte[] arrUser) {

    }

    @Override
    public void onNPCData(int nClientId, int nDataType, byte[] byData, int nDataLen, byte[] arrUser) {
        switch (nDataType) {
            case NPC_DATA_SDP: {
                if (!mHasGetHead) {
                    mHasGetHead = true;
                    if (mPlayer != null) {
                        HikLog.infoLog(Constant.PLAYER_TAG, "NPC_DATA_SDP inputData 1 nDataLen=" + nDataLen);

                        // Failures of these player calls are only logged, and the steps after them
                        // still run.
                        boolean bRet = mPlayer.setStreamOpenMode(mPortID, 0);
                        if (!bRet) {
                            HikLog.errorLog(Constant.PLAYER_TAG, "onNPCData setStreamOpenMode fail: " + mPlayer.getLastError(mPortID));
                        }
                        Player.SESSION_INFO info = new Player.SESSION_INFO();
                        info.nInfoLen = nDataLen;
                        info.nInfoType = 1;
                        bRet = mPlayer.openStreamAdvanced(mPortID, 1, info, byData, BUFF_SIZE);
                        if (!bRet) {
                            HikLog.errorLog(Constant.PLAYER_TAG, "onNPCData openStreamAdvanced fail err="
                                    + mPlayer.getLastError(mPortID));
                        }

                        // If stopPlay has already cleared the surface, the stream is opened but
                        // nothing is rendered and no watchdog is armed.
                        if (shPlay != null) {
                            // 播放
                            if (!mPlayer.play(mPortID, shPlay)) {
                                HikLog.errorLog(Constant.PLAYER_TAG, "onNPCData play fail: " + mPlayer.getLastError(mPortID));
                            }

                            // 10 * 1000 ms = 10 seconds; stopPlay then runs on the Timer's thread.
                            if (mTimer == null) {
                                mTimer = new Timer();
                                mTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        stopPlay();
                                    }
                                }, 10 * 1000);
                            }
                        }
                    }
                }
            }
            break;
            case NPC_DATA_VIDEO:
                if (mPlayer != null) {
                    // Video has arrived, so the watchdog is no longer needed; later blocks find
                    // mTimer already null.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }

                    HikLog.infoLog("Hidden", "NPC_DATA_VIDEO inputData 1 nDataLen=" + nDataLen);
                    boolean result = mPlayer.inputData(mPortID, byData, nDataLen);
                    if (!result) {
                        HikLog.infoLog("Hidden", "inputData fail nDataLen=" + mPlayer.getLastError(mPortID));
                    }
                }
                break;
            default:
                HikLog.errorLog(Constant.PLAYER_TAG, "onNPCData nDataType=" + nDataType);
                break;
        }
    }

    public interface PlayCallback {
        void onStart();
        void onSuccess();
        void onStop();
        void onError(String error, int code);
    }

    /**
     * Static and holding only a weak reference, so a queued runnable does not keep the player
     * alive; if the player has been collected, run does nothing.
     */
    private static final class PlayRunnable implements Runnable {
        private WeakReference<HikMediaPlayer> mWeakReference;

        PlayRunnable(HikMediaPlayer player) {
            mWeakReference = new WeakReference<>(player);
        }

        @Override
        public void run() {
            HikMediaPlayer player = mWeakReference.get();
            if (player == null) {
                return;
            }

            if (player.mIsPlaying) {
                return;
            }

            if (player.mPlayer == null) {
                // These are created lazily, so a retry after a failure or a stop gets fresh
                // objects where StopRunnable or the else branch cleared them.
                player.mPlayer = Player.getInstance();
            }

            if (player.mNPClient == null) {
                player.mNPClient = NPClient.getInstance();
            }

            if (player.mNPCProtocol == null) {
                player.mNPCProtocol = new NPClient.NPCSignalProtocol();
            }
            if (player.mPlayer != null && player.mNPClient != null) {
                int port = player.mPlayer.getPort();
                // Valid ports are 0 to 15; nothing has been allocated yet, so only the error is
                // reported.
                if (port < 0 || port > 15) {
                    if (player.mCallback != null) {
                        player.mCallback.onError("invalid port, port < 0 || port > 15", INVALID_PORT_ERROR);
                    }
                    return;
                }
                player.mPortID = port;
                int iclientID = player.mNPClient.npcCreate(player.mRTSPAddress, 0);
                // A negative id means creation failed; the port taken above is freed so it is not
                // leaked.
                if (iclientID < 0) {
                    player.mPlayer.freePort(port);
                    if (player.mCallback != null) {
                        player.mCallback.onError("invalid clientID, clientID < 0", INVALID_CLIENT_ERROR);
                    }
                    return;
                } else {
                    player.mClientID = iclientID;
                    // the native side expects a zero-terminated URL
                    byte[] arrRealPlayURL = player.mRTSPAddress.getBytes();
                    // For example, an 8-byte address becomes a 9-byte array whose last byte is 0.
                    byte[] arrURL = new byte[arrRealPlayURL.length + 1];
                    System.arraycopy(arrRealPlayURL, 0, arrURL, 0, arrRealPlayURL.length);
                    arrURL[arrURL.length - 1] = 0;
                    int nRet = player.mNPClient.npcSetMsgCallBack(player.mClientID, player, arrURL);
                    // Undo in reverse order: destroy the client, then free the port.
                    if (nRet != 0) {
                        player.mNPClient.npcDestroy(player.mClientID);
                        player.mPlayer.freePort(port);
                        if (player.mCallback != null) {
                            player.mCallback.onError("set message callback fail, result != 0", MESSAGE_CALLBACK_ERROR);
                        }
                        return;
                    }

                    int nOpen = player.mNPClient.npcOpen(player.mClientID, player, arrURL);
                    // stopPlay only queues a StopRunnable; it runs after mIsPlaying is set true
                    // below, so its playing check passes and it tears down the half-opened client
                    // and port.
                    if (nOpen != 0) {
                        player.stopPlay();
                        if (player.mCallback != null) {
                            player.mCallback.onError("open fail, open result != 0", OPEN_FAIL);
                        }
                    }
                }

                player.mIsPlaying = true;
            } else {
                // Both are cleared so the next attempt calls getInstance again.
                player.mPlayer = null;
                player.mNPClient = null;
                if (player.mCallback != null) {
                    player.mCallback.onError("player == null || npclient == null", NULL_OBJECT_ERROR);
                }
            }
        }
    }

    private static final class StopRunnable implements Runnable {
        private WeakReference<HikMediaPlayer> mWeakReference;

        StopRunnable(HikMediaPlayer player) {
            mWeakReference = new WeakReference<>(player);
        }

        @Override
        public void run() {
            HikMediaPlayer player = mWeakReference.get();
            if (player == null) {
                return;
            }

            // A stop without a running session does nothing, so a second stopPlay is harmless.
            if (!player.mIsPlaying) {
                return;
            }

            // mIsStoping is raised before any teardown so release waits until the native objects
            // are freed.
            player.mIsStoping = true;
            player.mIsPlaying = false;

            NPClient client = player.mNPClient;
            if (client != null) {
                // The client is closed before it is destroyed. It is set to null so the next
                // PlayRunnable gets a new instance, while mPlayer is kept and reused.
                client.npcClose(player.mClientID);
                client.npcDestroy(player.mClientID);
                player.mClientID = -1;
                player.mNPClient = null;
            }

            Player p = player.mPlayer;
            if (p != null) {
                boolean resetBufferResult = p.resetBuffer(player.mPortID, 1);
                HikLog.debugLog("Hidden", "reset buffer result is " + resetBufferResult);
                p.stop(player.mPortID);
                p.closeStream(player.mPortID);
                p.freePort(player.mPortID);
                player.mPortID = -1;
                // Reset so the first SDP block of the next session opens the stream again.
                player.mHasGetHead = false;
            }

            player.mIsStoping = false;
        }
    }
}
