/*
 * Plays videos onto a SurfaceHolder through a decoding Player port, with a network NPClient
 * session for paths that are not local files. startPlay picks local playback (openFile) when the
 * path exists on disk, and online playback otherwise. In online playback the NPClient data
 * callback onNPCData pushes multiplexed data into the player's stream buffer. The fields player,
 * port, playMode, isPause, clientID and szUrl are shared by every method. Teardown must go through
 * stopPlayer with the mode that started playback, which playNext, playPrevious and the end
 * callback pass via playMode. Total duration comes from the player, from the file name, or from a
 * thumbnail header fetched over HTTP.
 */
package com.hikvision.automobile.utils;

import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;
import org.hik.np.NPClient;
import org.hik.np.NPClientCB;

/**
 * Player工具类
 */
public class HikPlayUtil implements NPClientCB.NPCMsgCB, NPClientCB.NPCDataCB {

    /**
     * Set to PLAY_MODE_LOCAL by playLocal and PLAY_MODE_WEB by playOnLine; read by playNext,
     * playPrevious and the play-end callback to choose the stopPlayer teardown branch.
     */
    public int playMode;
    private static final String TAG = HikPlayUtil.class.getSimpleName();
    public Player player = null; // 播放对象
    /**
     * Slot returned by player.getPort(); only values 0 to 15 are kept for playback, and it is set
     * to -1 once the port is freed.
     */
    private int port; // 播放端口
    private SurfaceHolder svHolder;

    /**
     * -1 means no NPClient session; a value of 0 or more came from npcCreate and is closed and
     * destroyed by stopPlayer(PLAY_MODE_WEB).
     */
    private int clientID = -1; // 在线播放ID
    private NPClient npclient = null; // 在线对象
    private NPClient.NPCSignalProtocol NPCProtocol = null; // 在线协议对象
    /**
     * Bytes of currentPath plus a trailing zero byte, kept after playOnLine so a seek can reopen
     * the same stream with npcOpenEx.
     */
    private byte[] szUrl = null; // 在线url
    // 录像截取数据流
    private DataThread dataThread;

    /**
     * Saved when the surface is destroyed; while it stays 0, playOnSurfaceCreated does a full
     * startPlay instead of reattaching the existing port.
     */
    private int playedTime = 0; // 已播放时间
    /**
     * These values are the case labels of stopPlayer's switch, so playMode must hold one of them.
     */
    public final int PLAY_MODE_LOCAL = 0;//本地播放
    public final int PLAY_MODE_STREAM = 1;//stream播放（即通过文件流）
    public final int PLAY_MODE_WEB = 2;//在线播放

    /**
     * Compared with the message type in onNPCMsg, while the NPC_DATA_* values are compared with
     * the data type in onNPCData, so equal numbers in the two groups do not clash.
     */
    private static final int NPC_STREAM_CLOSE = 1; //数据流关闭
    private static final int NPC_DATA_SDP = 0; //SDP（Session Description Protocol）信息
    private static final int NPC_DATA_VIDEO = 1;//视频数据
    private static final int NPC_DATA_AUDIO = 2; //音频
    private static final int NPC_DATA_MULTI = 3; //音视频复合数据
    private static final int NPC_DATA_HEAD = 4; //解码需要的文件头
    /**
     * Read before play is started (setHardDecode must precede play) and again on surface changes
     * to choose between re-calling play and swapping the video window.
     */
    public boolean isHardDecode = true; // 是否启用硬解码
    public boolean isPause = false; // 是否处于暂停播放
    /**
     * 视频路径列表
     */
    public List<String> videoPathArray = new ArrayList<>();
    /**
     * 当前视频路径
     */
    public String currentPath = "";

    /**
     * Only read and written through its getter and setter in this class.
     */
    public int currentTime = 0;

    /**
     * 视频总秒数
     */
    public long totalSeconds = 0;
    public final String EMPTY_STRING = "";

    /**
     * Collects the first online chunks until more than 512 KiB have arrived; they are then fed in
     * one inputData call and the array is dropped. Because the size check follows the copy, the 2
     * MiB array must hold up to 512 KiB plus one more chunk. playOnLine allocates it again for
     * each start.
     */
    private byte[] headBuffer = new byte[2 * 1024 * 1024];
    private int headByteLength = 0;
    private boolean isHeadData = true;

    /**
     * Keeps the list and holder as given; no playback starts until startPlay or a surface
     * callback.
     */
    public HikPlayUtil(String currentPath, List<String> videoPathArray, SurfaceHolder holder) {
        this.currentPath = currentPath;
        this.videoPathArray = videoPathArray;
        this.svHolder = holder;
    }

    /**
     * Leaves videoPathArray as the empty list, so playNext/playPrevious need setVideoPathArray
     * first.
     */
    public HikPlayUtil(SurfaceHolder holder) {
        currentPath = EMPTY_STRING;
        this.svHolder = holder;
    }

    /**
     * Returns 0 for a null or empty path, 1 on success, and -1 or an SDK error code on failure. It
     * does not stop an earlier player, so playNext and playPrevious call stopPlayer before it.
     */
    public int startPlay(String videoPath) {
        currentPath = videoPath;
        isPause = false;
        if (isEmpty(currentPath)) {
            return 0;
        }

        // Any path that is not an existing file, such as an http URL, goes to the online branch.
        if (this.fileExists(currentPath)) {
            return playLocal();
        } else {
            return playOnLine();//播放在线视频
        }
    }

    /**
     * 停止播放器，释放资源
     *
     * @param playMode 1:stream停止播放 2：网络视频停止播放
     */
    public void stopPlayer(int playMode) {
        // Each branch releases in the same order: detach the display callback, stop, turn hard
        // decoding off, close, free the port. It then nulls player so the next start fetches an
        // instance again. The two stream branches clear the source buffer first.
        switch (playMode) {
            case PLAY_MODE_LOCAL:
                if (player != null) {
                    player.setDisplayCB(port, null); // 设置播放回调
                    boolean stop = player.stop(port);
                    Log.d(TAG, "play end result:" + stop);
                    boolean hardDecode = player.setHardDecode(port, 0);
                    Log.d(TAG, "set hard decode result:" + hardDecode);
                    boolean close = player.closeFile(port); // 关闭播放文件
                    Log.d(TAG, "play close result:" + close);
                    boolean freePort = player.freePort(port);
                    Log.d(TAG, "free port result:" + freePort);
                    player = null;
                    port = -1;
                }
                break;
            case PLAY_MODE_STREAM:
                if (player != null) {
                    // Stops the feeding thread before the port it writes to is closed.
                    if (dataThread != null) {
                        dataThread.stopData();
                    }
                    boolean resetResult = player.resetBuffer(port,1);
                    Log.d(TAG, "reset buffer result is " + resetResult);
                    player.setDisplayCB(port, null); // 设置播放回调
                    boolean stop = player.stop(port);
                    Log.d(TAG, "play end result:" + stop);
                    boolean hardDecode = player.setHardDecode(port, 0);
                    Log.d(TAG, "set hard decode result:" + hardDecode);
                    boolean close = player.closeStream(port); // 关闭播放文件
                    Log.d(TAG, "play close result:" + close);
                    boolean freePort = player.freePort(port);
                    Log.d(TAG, "free port result:" + freePort);
                    player = null;
                    port = -1;
                }
                break;
            case PLAY_MODE_WEB:
                if (player != null) {
                    boolean resetResult = player.resetBuffer(port,1);
                    Log.d(TAG, "reset buffer result is " + resetResult);
                    player.setDisplayCB(port, null); // 设置播放回调
                    boolean stop = player.stop(port);
                    Log.d(TAG, "play end result:" + stop);
                    boolean hardDecode = player.setHardDecode(port, 0);
                    Log.d(TAG, "set hard decode result:" + hardDecode);
                    boolean close = player.closeStream(port); // 关闭播放文件
                    Log.d(TAG, "play close result:" + close);
                    boolean freePort = player.freePort(port);
                    Log.d(TAG, "free port result:" + freePort);
                    player = null;
                    port = -1;
                }
                // Closes the session before destroying it and resets clientID so later calls see
                // no session.
                if (npclient != null) {
                    npclient.npcClose(clientID);
                    npclient.npcDestroy(clientID);
                    clientID = -1;
                }
                break;
        }
    }

    /**
     * 视频暂停、继续播放
     */
    public boolean pauseOrResume() {
        // With no player this restarts currentPath and returns false even if the start works;
        // otherwise it toggles pause and returns the SDK result.
        boolean isOk = false;
        if (player == null) {
            startPlay(currentPath);
        } else {
            if (isPause) {
                isOk = resumePlay();
            } else {
                isOk = pausePlay();
            }
        }
        return isOk;
    }

    /**
     * 下一首视频
     */
    public int playNext() {
        int index = videoPathArray.indexOf(currentPath);
        // Wraps from the last entry to the first; a path not in the list gives index -1 and also
        // picks entry 0. For example, a size of 3 and an index of 2 give 0, and an empty list
        // makes get(0) throw.
        int nextIndex = (index == videoPathArray.size() - 1) ? 0 : index + 1;
        currentPath = videoPathArray.get(nextIndex);
        // Runs before startPlay so it tears down with the mode of the video that was playing.
        stopPlayer(this.playMode);
        return this.startPlay(currentPath);
    }

    /**
     * 上一首视频
     */
    public int playPrevious() {
        int index = videoPathArray.indexOf(currentPath);
        // Wraps from the first entry to the last; a path not in the list also picks the last.
        int nextIndex = (index <= 0) ? videoPathArray.size() - 1 : index - 1;
        currentPath = videoPathArray.get(nextIndex);
        stopPlayer(this.playMode);
        return this.startPlay(currentPath);
    }

    /**
     * 获取播放时间
     */
    public int getPlayTime() {
        // Reports 0 when no player exists; otherwise passes through the SDK's played time for the
        // port.
        return player == null ? 0 : player.getPlayedTime(port);
    }

    /**
     * surface建立后执行播放
     */
    public void playOnSurfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "on surface created");
        // No saved time means nothing was interrupted, so a fresh start is done.
        if (playedTime == 0) {
            startPlay(currentPath);
        } else {
            // In hard decode the port is played again on the stored svHolder rather than the
            // holder argument. In soft decode the new holder is attached with setVideoWindow and a
            // paused port is resumed.
            if (isHardDecode) {
                if (player != null) {
                    player.play(port, svHolder);
                    isPause = false;
                }
            } else {
                if (player != null) {
                    boolean result = player.setVideoWindow(port, 0, holder);
                    if (!result) {
                        int errorcode = player.getLastError(port);
                        Log.d(TAG, "set video window error is : " + errorcode);
                    }
                    Log.d(TAG, "set video window result is : " + result);
                    if (isPause) {
                        resumePlay(); // 继续播放
                    }
                }
            }
        }
    }

    /**
     * surface销毁后停止播放
     */
    public void playOnSurfaceDestroy() {
        Log.d(TAG, "on surface destroyed");
        // Records the played time and pauses if needed. Soft decode also detaches the window first
        // by passing a null holder.
        if (isHardDecode) {
            if (player != null) {
                playedTime = player.getPlayedTime(port);
                Log.d(TAG, "playedtime : " + playedTime);
                if (!isPause) {
                    pausePlay();
                }
            }
        } else {
            if (player != null) {
                boolean result = player.setVideoWindow(port, 0, null);
                if (!result) {
                    int errorcode = player.getLastError(port);
                    Log.d(TAG, "set video window error is : " + errorcode);
                }
                Log.d(TAG, "set video window result is : " + result);
                playedTime = player.getPlayedTime(port);
                Log.d(TAG, "playedtime : " + playedTime);
                if (!isPause) {
                    pausePlay(); // 暂停播放
                }
            }
        }
    }

    /**
     * 视频播放时拖动进度条回调，一般的使用方法应该是先暂停播放（非回放时可以不做），SDK调用 setPlayedTimeEx设置位置，然后再恢复播放。
     */
    public void playOnProgressChangeFromUser(int progress) {
        Log.d(TAG, "onStopTrackingTouch");
        if (currentPath == null && isEmpty(currentPath)) {
            return;
        }
        // Local seek: progress is in seconds and is passed in milliseconds, so 75 becomes 75000.
        // The following pauseOrResume toggles state, pausing a playing video or resuming a paused
        // one.
        if (player != null && !currentPath.toLowerCase().startsWith("http://")) {
            Log.d(TAG, "setPlayedTimeEx: " + progress);
            boolean can = player.setPlayedTimeEx(port, progress * 1000); // 快进到指定位置
            Log.d(TAG, "setPlayedTimeEx:" + can);
            if (!can) {
                int errorcode = player.getLastError(port);
                Log.d(TAG, "setPlayedTimeEx " + errorcode);
            }
            pauseOrResume();
        } else if (player != null && npclient != null) {
            int offset = player.getPlayTimeOffset(port, progress * 1000);
            Log.d(TAG, "progress: " + progress + " offset: " + offset);
            npclient.npcClose(clientID);
            player.resetBuffer(port,1);
            int nopen = npclient.npcOpenEx(clientID, this, szUrl, offset);
            Log.d(TAG, "npcopen: " + nopen);
            if (nopen != 0) {
                Log.e(TAG, "startPlay npcOpen fail nopen=" + nopen);
            } else {
                pauseOrResume();
            }
        }
    }

    public List<String> getVideoPathArray() {
        return videoPathArray;
    }

    public void setVideoPathArray(List<String> videoPathArray) {
        this.videoPathArray = videoPathArray;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public long getTotalSeconds() {
        return totalSeconds;
    }

    public void setTotalSeconds(long totalSeconds) {
        this.totalSeconds = totalSeconds;
    }

    /**
     * Sets isPause only when the SDK accepts the pause; returns false when there is no player.
     */
    private boolean pausePlay() {
        boolean isOk = true;
        if (player == null) {
            return false;
        }

        isOk = player.pause(port, 1);
        if (!isOk) {
            int errorCode = player.getLastError(port);
            Log.d(TAG, "pause failed: error code is " + errorCode);
        } else {
            isPause = true;
        }
        return isOk;
    }

    /**
     * Mirror of pausePlay with pause flag 0; isPause is cleared only on success.
     */
    private boolean resumePlay() {
        boolean isOk = true;
        if (player == null) {
            return false;
        }

        isOk = player.pause(port, 0);
        if (!isOk) {
            int errorCode = player.getLastError(port);
            Log.d(TAG, "resume failed: error code is " + errorCode);
        } else {
            isPause = false;
        }

        return isOk;
    }

    /**
     * 播放失败，重置端口
     */
    private void resetPlayer() {
        if (player != null) {
            player.freePort(port); // 释放播放端口号
            port = -1;
            player = null;
        }
    }

    /**
     * 播放录像资源
     */
    private int playLocal() {
        // Only a bad port and a failed play end early. Failures of callbacks, openFile, hard
        // decode, display and sound are only logged. Returns 1 on success, -1 for a bad port, or
        // the play error code.
        playMode = PLAY_MODE_LOCAL;
        if (player == null) {
            player = Player.getInstance();
        }
        port = player.getPort(); // 获取播放端口
        // The player instance is kept, so a retry reuses it and asks for a new port.
        if (port < 0 || port > 15) {
            Log.e(TAG, "error port : " + port);
            return -1;
        }
        // set callback
        boolean setFeResult = player.setFileEndCB(port, playEndCB);
        Log.d(TAG, "set file end callback result is " + setFeResult);
        if (!setFeResult) {
            int errorCode = player.getLastError(port);
            Log.e(TAG, "set file end callback error code is " + errorCode);
        }

        boolean setFcResult = player.setFileRefCB(port, fileRefCB);
        Log.d(TAG, "set file ref callback result is " + setFcResult);
        if (!setFcResult) {
            int errorCode = player.getLastError(port);
            Log.e(TAG, "set file ref callback error code is " + errorCode);
        }

        // open
        boolean openResult = player.openFile(port, currentPath);
        Log.d(TAG, "open file result is " + openResult);
        if (!openResult) {
            int errorCode = player.getLastError(port);
            Log.e(TAG, "open file error code is " + errorCode);
        }

        if (isHardDecode) {
            // 硬解设置，需在播放之前设置
            if (player.setHardDecode(port, 1)) {

            } else {
                int errorCode = player.getLastError(port);
                Log.e(TAG, "setHardDecode error code is " + errorCode);
            }
        }

        // Read after the file is opened; the value is stored as the SDK returns it.
        totalSeconds = player.getFileTime(port);
        boolean displayResult = player.setDisplayCB(port, displayCB); // 设置播放回调
        Log.d(TAG, "set display callback result is " + displayResult);
        if (!displayResult) {
            int errorCode = player.getLastError(port);
            Log.e(TAG, "set display callback error code is " + errorCode);
        }

        boolean soundResult = player.playSound(port);
        Log.d(TAG, "play sound result is " + soundResult);
        if (!soundResult) {
            int errorCode = player.getLastError(port);
            Log.e(TAG, "play sound error code is " + errorCode);
        }

        boolean playResult = player.play(port, svHolder);
        Log.d(TAG, "play result is " + playResult);
        if (!playResult) {
            int errorCode = player.getLastError(port);
            Log.e(TAG, "play error code is " + errorCode);
            return errorCode;
        }
        return 1;
    }

    private int playOnLine() {
        // A new array and a reset head state are needed because onNPCData sets headBuffer to null
        // after its first flush.
        headBuffer = new byte[2 * 1024 * 1024];
        headByteLength = 0;
        isHeadData = true;
        int ret = -1;
        playMode = PLAY_MODE_WEB;
        if (player == null) {
            player = Player.getInstance();
        }
        if (this.npclient == null) {
            this.npclient = NPClient.getInstance();
        }
        if (NPCProtocol == null) {
            NPCProtocol = new NPClient.NPCSignalProtocol();
        }

        // Checked after the lazy creation above, so it fails only if an instance getter returned
        // null.
        if (player == null || this.npclient == null || NPCProtocol == null) {
            Log.e(TAG, "startPlay player == null  || npclient == null || NPCProtocol == null");
            return ret;
        }

        // The session is created from the path string with automatic protocol choice; a negative
        // id aborts before any port is taken.
        clientID = npclient.npcCreate(currentPath, NPClient.NPCSignalProtocol.NPC_PRO_AUTO);
        if (clientID < 0) {
            Log.e(TAG, "startPlay npcCreate fail clientID=" + clientID);
            return ret;
        }

        port = player.getPort(); // 获取播放端口
        // The session just created is destroyed so a bad port leaves no open client.
        if (port < 0 || port > 15) {
            Log.e(TAG, "error port : " + port);
            npclient.npcDestroy(clientID);
            clientID = -1;
            return ret;
        }

        boolean setFeResult = player.setFileEndCB(port, playEndCB);
        Log.d(TAG, "set file end callback result is " + setFeResult);
        if (!setFeResult) {
            int errorCode = player.getLastError(port);
            Log.e(TAG, "set file end callback error code is " + errorCode);
        }

        // Stream mode must be set before openStream; failures from here on free the port through
        // resetPlayer.
        boolean setStreamModeResult = player.setStreamOpenMode(port, 1); // 设置以流模式打开文件
        Log.d(TAG, "set stream mode result is " + setStreamModeResult);
        if (!setStreamModeResult) {
            ret = player.getLastError(port);
            Log.e(TAG, "setStreamModeResult error code is " + ret);
            resetPlayer();
            return ret;
        }

        // Opens the stream with no header, so the decoder learns the format from the data fed
        // later by onNPCData.
        boolean openStreamResult = player.openStream(port, null, 40, 20971520);// 设置播放缓冲区大小
        Log.d(TAG, "open stream result is " + openStreamResult);
        if (!openStreamResult) {
            ret = player.getLastError(port);
            Log.e(TAG, "openStreamResult error code is " + ret);
            resetPlayer();
            return ret;
        }

        // As in playLocal, a failed hard-decode request is only logged and playback continues.
        if (isHardDecode) {
            if (player.setHardDecode(port, 1)) {
            } else {
                int errorCode = player.getLastError(port);
                Log.e(TAG, "setHardDecode error code is " + errorCode);
            }
        }

        boolean displayResult = player.setDisplayCB(port, displayCB);// 设置显示回调函数(上层显示图像数据由于是线程异步的，需要自己处理)
        Log.d(TAG, "set display callback result is " + displayResult);
        if (!displayResult) {
            int errorCode = player.getLastError(port);
            Log.e(TAG, "set display callback error code is " + errorCode);
        }
        boolean soundResult = player.playSound(port);
        Log.d(TAG, "play sound result is " + soundResult);
        if (!soundResult) {
            int errorCode = player.getLastError(port);
            Log.e(TAG, "play sound error code is " + errorCode);
        }

        boolean playResult = player.play(port, svHolder); // 启动播放端口
        Log.i(TAG, "play result is " + playResult);
        if (!playResult) {
            ret = player.getLastError(port);
            Log.i(TAG, "play error code is " + ret);
            resetPlayer();
            return ret;
        }
        //我这里设置callback才开始open，这样就能收到NPC_STREAM_CLOSE消息了
        if (currentPath != null && !isEmpty(currentPath)) {
            // Copies the default-charset bytes and appends a zero byte, so "ab" becomes three
            // bytes ending in 0.
            byte[] szUrlOld = currentPath.getBytes(); // 设置播放连接串
            try {
                szUrl = new byte[szUrlOld.length + 1];
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            for (int i = 0; i < szUrlOld.length; i++) {
                szUrl[i] = szUrlOld[i];
                Log.i(TAG, "NPCCreate szUrl[" + i + "]=" + szUrl[i]);
            }
            szUrl[szUrl.length - 1] = 0;

            // On failure ret is still -1, and stopPlayer(PLAY_MODE_WEB) releases both the port and
            // the session.
            int nRet = this.npclient.npcSetMsgCallBack(clientID, this, szUrl); // 设置回调函数
            if (nRet != 0) {
                Log.e(TAG, "startPlay npcSetMsgCallBack fail nRet=" + nRet);
                stopPlayer(PLAY_MODE_WEB);
                return ret;
            }
            int nopen = this.npclient.npcOpen(clientID, this, szUrl); // 开始接收数据
            if (nopen != 0) {
                Log.e(TAG, "startPlay npcOpen fail nopen=" + nopen);
                stopPlayer(PLAY_MODE_WEB);
                return ret;
            }
            // Duration is first taken from the player. It is replaced by the file-name seconds
            // when those are non-zero; otherwise a background fetch may set totalSeconds later,
            // after this method has returned.
            totalSeconds = player.getFileTime(port);
            int seconds = getVideoSeconds(currentPath);
            if (seconds != 0) {
                totalSeconds = seconds;
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces every ".mp4" in the URL with ".thm" to address the thumbnail
                        // beside the video.
                        getThumbnailFromWeb(currentPath.replace(".mp4", ".thm"));
                    }
                }).start();
            }
        } else {
            return ret;
        }
        return 1;
    }

    /**
     * 从网络图片获取总时间
     */
    private boolean getThumbnailFromWeb(final String urlPath) {
        boolean flag = true;
        HttpURLConnection conn = null;
        try {
            Log.d(TAG, "get total time from web");
            URL url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            // Allows 10 s to connect and 6 s per read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(6000);  // 6s
            conn.setDoInput(true);
            int respCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == respCode) {
                try (InputStream inputStream = conn.getInputStream()) {
                    // A single read may fill fewer than 14 bytes; the unfilled entries stay 0, and
                    // the array length still passes getVideoTime's check.
                    byte[] bytes = new byte[14];
                    if (inputStream.read(bytes) > 0) {
                        // 获取总时长
                        getVideoTime(bytes);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            flag = false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return flag;
    }

    /**
     * 解析byte数组，获取音视频总时长
     */
    private void getVideoTime(byte[] data) {
        // Bytes 3 then 2 must match a fixed start code. Bytes 10 to 13 are read as a big-endian
        // millisecond count, e.g. 00 01 5F 90 gives 90000 ms, which is 90 s. A count above
        // 7FFFFFFF makes Integer.valueOf throw and lands in the catch.
        try {
            if (data.length < 14) {
                Log.e(TAG, "data length is not correct!");
                return;
            }
            byte[] start = {data[3], data[2]};
            int startValue = Integer.valueOf(bytes2HexString(start), 16);
            if (startValue != 0xE2FF) {
                Log.e(TAG, "start code is not correct!");
                return;
            }
            byte[] time = {data[10], data[11], data[12], data[13]};
            int msValue = Integer.valueOf(bytes2HexString(time), 16);
            Log.d(TAG, "video time is " + msValue);
            // Rounds half up, so 22500 ms gives 23 s.
            totalSeconds = Math.round(msValue / 1000.0);
        } catch (Exception e) {
            // 异常返回大约时间
            totalSeconds = Math.round(22.0);
            e.printStackTrace();
        }
    }

    /**
     * 数据回调
     */
    @Override
    public void onNPCData(int nClientId, int nDataType, byte[] byData, int nDataLen, byte[] byUserData) {
        // NPC_DATA_MULTI 为其数据
        switch (nDataType) {
            // Only NPC_DATA_MULTI carries data the player uses; the other types are only logged.
            case NPC_DATA_SDP: {
                Log.d(TAG, "NPC_DATA_SDP");
                break;
            }
            case NPC_DATA_VIDEO: {
                Log.d(TAG, "NPC_DATA_VIDEO");
                break;
            }
            case NPC_DATA_AUDIO: {
                Log.d(TAG, "NPC_DATA_AUDIO");
                break;
            }
            case NPC_DATA_MULTI: {
                if (player == null) {
                    break;
                }
                Log.i(TAG, "NPC_DATA_MULTI inputData 1 nDataLen=" + nDataLen);
                // Head phase: chunks are appended until the total passes 512 KiB, and the chunk
                // that crosses the limit is included. With 200 KiB chunks the flush happens after
                // the third, at 600 KiB. Data reaches the player only at that flush.
                if (isHeadData) {
                    System.arraycopy(byData, 0, headBuffer, 0 + headByteLength, nDataLen);
                    headByteLength += nDataLen;
                    Log.d(TAG, "byte length = " + headByteLength);
                    if (headByteLength > (512 * 1024)) {
                        boolean inputResult = player.inputData(port, headBuffer, headByteLength);
                        if (!inputResult) {
                            Log.i(TAG, "inputData fail nDataLen=" + nDataLen);
                        }
                        if (player != null) {
                            Log.i(TAG, "inputData 1 sourcebuf=" + player.getSourceBufferRemain(port));
                        }
                        isHeadData = false;
                        headBuffer = null;
                    }
                    break;
                }
                // 往sdk的输入缓冲区写入数据
                while (player != null && !player.inputData(port, byData, nDataLen)) {
                    Log.i(TAG, "inputData fail nDataLen=" + nDataLen);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (player != null) {
                    Log.i(TAG, "inputData 1 sourcebuf=" + player.getSourceBufferRemain(port));
                }
                break;
            }
            case NPC_DATA_HEAD: {
                Log.d(TAG, "NPC_DATA_HEAD");
                break;
            }
            default: {
                Log.e(TAG, "onNPCData nDataType=" + nDataType);
                break;
            }
        }
    }

    /**
     * 在线视频回调信息处理
     */
    @Override
    public void onNPCMsg(int nClientId, int nMsgType, byte[] byMsg, int nMsgLen, byte[] byUserData) {
        // Only the stream-close message is acted on; other types are ignored.
        switch (nMsgType) {
            case NPC_STREAM_CLOSE: {
                //硬解没推完也收到了这个有点问题哈，记得刷新以下状态，就是输入长度小于等于0，表示结束。
                Log.d(TAG, "NPC_STREAM_CLOSE");
                if (player != null) {
                    // A negative length tells the player that no more input follows.
                    player.inputData(port, null, -1);//在线视频需要这个
                }
                break;
            }
        }
    }

    /**
     * True for null or "".
     */
    private boolean isEmpty(String str) {
        return null == str || EMPTY_STRING.equals(str);
    }

    // 文件关闭回调
    private PlayerCallBack.PlayerPlayEndCB playEndCB = new PlayerCallBack.PlayerPlayEndCB() {

        @Override
        public void onPlayEnd(int nPort) {
            // Tears down with the current playMode when the SDK reports the end of playback.
            stopPlayer(playMode);
        }
    };

    // 文件刷新回调
    private PlayerCallBack.PlayerFileRefCB fileRefCB = new PlayerCallBack.PlayerFileRefCB() {

        @Override
        public void onFileRefDone(int nPort) {
            Log.d(TAG, "file ref done with port:" + nPort);
        }
    };

    // 显示回调
    private PlayerCallBack.PlayerDisplayCB displayCB = new PlayerCallBack.PlayerDisplayCB() {

        // Registered with the player during setup and detached in stopPlayer; it performs no work
        // on frames.
        @Override
        public void onDisplay(int nPort, byte[] pBuf, int nSize,
                              int nWidth, int nHeight, int nStamp,
                              int nType, int nReserved) {

        }
    };

    /**
     * Any exception from File is swallowed and treated as a missing file.
     */
    private boolean fileExists(String strFile) {
        boolean bRet = false;
        try {
            File f = new File(strFile);
            if (f.exists()) {
                bRet = true;
            }
        } catch (Exception ex) {
        }
        return bRet;
    }

    /**
     * 获取文件名称
     */
    public String getFileName(String filePath) {
        // With no "/" the name starts at index 0, so "a_b.mp4" gives "a_b"; with no "." after the
        // last "/" the name runs to the end.
        int begin = filePath.lastIndexOf("/") + 1;
        int end = filePath.lastIndexOf(".");
        return filePath.substring(begin, end < begin ? filePath.length() : end);
    }

    /**
     * 获取视频秒数
     *
     * @param filePath 视频文件路径
     */
    public int getVideoSeconds(String filePath) {
        // The name without folder or extension must split on "_" into exactly 4 parts whose last
        // is exactly 3 characters. For example "a_b_c_045.mp4" gives 45, while "a_b_c_45.mp4"
        // gives 0.
        String fileName = getFileName(filePath);
        String[] nameArray = fileName.split("_");
        if (nameArray.length != 4) {
            return 0;
        }

        if (nameArray[3].length() != 3) {
            return 0;
        }

        // Only the length is checked first, so "-12" parses as -12; a non-numeric part like "abc"
        // gives 0.
        try {
            return Integer.parseInt(nameArray[3]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Gives two upper-case hex digits per byte in array order, e.g. {0x5F, 0x0A} becomes "5F0A",
     * so getVideoTime controls the byte order.
     */
    private String bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }


    /**
     * Feeds a local file into the outer player's port in 256 KiB chunks and waits for the source
     * buffer to drain. It then stops playback through the local branch unless stopData cleared
     * runFlg first.
     */
    public class DataThread extends Thread {
        public static final int BUFFER_SIZE = 256 * 1024;
        private String path;
        private boolean runFlg = true;
        public int total = 0;

        public DataThread(String path) {
            super();
            this.path = path;
        }

        public void stopData() {
            this.runFlg = false;
        }

        @Override
        public void run() {
            ByteArrayOutputStream byteOut;
            try {
                File file = new File(path);
                FileInputStream in = new FileInputStream(file);

                byteOut = new ByteArrayOutputStream(BUFFER_SIZE);
                byte[] inbuffer = new byte[BUFFER_SIZE];
                int n = 0;
                byte[] buffer;
                // The read happens before runFlg is checked, so one more chunk may be read after
                // stopData, but it is not fed.
                while ((n = in.read(inbuffer)) != -1 && runFlg) {
                    total += n;
                    byteOut.write(inbuffer, 0, n);
                    // Copies the chunk into an array of exactly n bytes, so a short final read is
                    // passed with its real length; reset lets the stream be reused.
                    buffer = byteOut.toByteArray();
                    byteOut.reset();
                    // 往sdk的输入缓冲区写入数据
                    while (player != null && !player.inputData(port, buffer, buffer.length) && runFlg) {
                        // Retries every 10 ms while the player buffer is full, until accepted,
                        // stopped, or the player is gone.
                        sleep(10);
                    }
                }
                // 等待输入缓冲区数据写完
                int remain = player.getSourceBufferRemain(port);
                while (remain != 0 && runFlg) {
                    sleep(10);
                    remain = player.getSourceBufferRemain(port);
                }

                if (runFlg) {
                    // Mode 0 is PLAY_MODE_LOCAL, so this uses the file-close teardown; it is
                    // skipped when stopData already began a stop.
                    stopPlayer(0);
                }
                in.close();
                byteOut.close();
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
        }
    }
}
