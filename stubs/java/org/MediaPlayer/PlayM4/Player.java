/*
 * Stand-in for the PlayM4 decoder and renderer (org.MediaPlayer.PlayM4), a native SDK: it shows
 * nothing, but keeps each port's state and times playback from what it was given. A file is a
 * 40-byte header followed by data played at 160000 bytes a second.
 * - Ports 0..15 come from getPort and go back with freePort.
 * - openFile opens a local file: its time is (size - 40) / 160000 seconds. openStream and
 *   openStreamAdvanced open a stream fed by inputData with data only (no header); its time is
 *   known (else getFileTime gives 0xFFFFFFFF) once inputData(port, null, -1) has ended the input.
 *   inputData refuses data beyond the buffer size given at open (data given and not yet played).
 * - play / playEx start the clock (SystemClock.uptimeMillis), pause(port, 1 / 0) holds and
 *   resumes it, stop sets the played time back to 0. Played time never passes the data given.
 * - While playing, a frame is shown every 100 ms on the main looper: the display callback is
 *   called there while there is data, and the end callback once the played time reaches the data
 *   and the input has ended (a file's input is whole from the start). The file-ref callback follows
 *   openFile there.
 * - setPlayedTimeEx seeks a file. For a stream, getPlayTimeOffset gives a time's byte offset in
 *   the file; the next resetBuffer drops the data given and goes on from that time (or from the
 *   played time when none was asked).
 * All methods may be called from any thread.
 */
package org.MediaPlayer.PlayM4;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.File;

public class Player {
    private static final int PORTS = 16;
    private static final int HEADER_LENGTH = 40;
    private static final int BYTES_PER_SECOND = 160000;
    private static final long UNKNOWN_TIME = 0xFFFFFFFFL;
    private static final int FRAME_MS = 100;
    private static final int ERROR_PORT = 1;
    private static final int ERROR_ORDER = 2;
    private static final int ERROR_OPEN_FILE = 3;
    private static final int ERROR_BUFFER_FULL = 4;

    private static Player instance;

    private final Port[] ports = new Port[PORTS];
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    public static class SESSION_INFO {
        public int nInfoLen;
        public int nInfoType;
    }

    public synchronized int getPort() {
        for (int i = 0; i < PORTS; i++) {
            if (ports[i] == null) {
                ports[i] = new Port(i);
                return i;
            }
        }
        return -1;
    }

    public synchronized boolean freePort(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.halt();
        ports[port] = null;
        return true;
    }

    public synchronized int getLastError(int port) {
        Port p = port(port);
        return p == null ? ERROR_PORT : p.error;
    }

    public synchronized boolean setFileEndCB(int port, PlayerCallBack.PlayerPlayEndCB callBack) {
        Port p = port(port);
        if (p != null) {
            p.endCallBack = callBack;
        }
        return p != null;
    }

    public synchronized boolean setFileRefCB(int port, PlayerCallBack.PlayerFileRefCB callBack) {
        Port p = port(port);
        if (p != null) {
            p.fileRefCallBack = callBack;
        }
        return p != null;
    }

    public synchronized boolean setDisplayCB(int port, PlayerCallBack.PlayerDisplayCB callBack) {
        Port p = port(port);
        if (p != null) {
            p.displayCallBack = callBack;
        }
        return p != null;
    }

    public synchronized boolean openFile(int port, String path) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || file.length() < HEADER_LENGTH || p.isOpen()) {
            p.error = ERROR_OPEN_FILE;
            return false;
        }
        p.file = true;
        p.base = file.length() - HEADER_LENGTH;
        p.ended = true;
        final PlayerCallBack.PlayerFileRefCB callBack = p.fileRefCallBack;
        if (callBack != null) {
            final int refPort = port;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onFileRefDone(refPort);
                }
            });
        }
        return true;
    }

    public synchronized boolean closeFile(int port) {
        Port p = port(port);
        if (p == null || !p.file) {
            return false;
        }
        p.close();
        return true;
    }

    public synchronized boolean setStreamOpenMode(int port, int mode) {
        return port(port) != null;
    }

    public synchronized boolean openStream(int port, byte[] head, int headLength, int bufferSize) {
        Port p = port(port);
        if (p == null || p.isOpen()) {
            return refuse(p);
        }
        p.stream = true;
        p.bufferSize = bufferSize;
        return true;
    }

    public boolean openStreamAdvanced(int port, int protocol, SESSION_INFO info, byte[] head, int bufferSize) {
        return openStream(port, head, info == null ? 0 : info.nInfoLen, bufferSize);
    }

    public synchronized boolean closeStream(int port) {
        Port p = port(port);
        if (p == null || !p.stream) {
            return false;
        }
        p.close();
        return true;
    }

    /**
     * A null buffer or a length of 0 or less ends the input.
     */
    public synchronized boolean inputData(int port, byte[] data, int length) {
        Port p = port(port);
        if (p == null || !p.stream) {
            return refuse(p);
        }
        if (data == null || length <= 0) {
            p.ended = true;
            return true;
        }
        if (p.remain() + length > p.bufferSize) {
            p.error = ERROR_BUFFER_FULL;
            return false;
        }
        p.given += length;
        return true;
    }

    public synchronized int getSourceBufferRemain(int port) {
        Port p = port(port);
        return p == null || !p.stream ? 0 : (int) p.remain();
    }

    public synchronized boolean resetBuffer(int port, int bufferType) {
        Port p = port(port);
        if (p == null || !p.stream) {
            return false;
        }
        p.update();
        p.base = p.seekMs >= 0 ? p.seekMs * BYTES_PER_SECOND / 1000 : p.playedMs * BYTES_PER_SECOND / 1000;
        p.playedMs = p.base * 1000 / BYTES_PER_SECOND;
        p.given = 0;
        p.seekMs = -1;
        p.ended = false;
        return true;
    }

    public synchronized boolean setHardDecode(int port, int enable) {
        return port(port) != null;
    }

    public synchronized boolean playSound(int port) {
        return port(port) != null;
    }

    public boolean play(int port, SurfaceHolder holder) {
        return start(port);
    }

    public boolean playEx(int port, SurfaceTexture surfaceTexture) {
        return start(port);
    }

    public synchronized boolean setVideoWindow(int port, int region, SurfaceHolder holder) {
        return port(port) != null;
    }

    public synchronized boolean setVideoWindowEx(int port, int region, SurfaceTexture surfaceTexture) {
        return port(port) != null;
    }

    /**
     * pause 1 holds the clock, 0 lets it run again.
     */
    public synchronized boolean pause(int port, int pause) {
        Port p = port(port);
        if (p == null || !p.playing) {
            return refuse(p);
        }
        p.update();
        if (pause == 1) {
            p.paused = true;
            mainHandler.removeCallbacks(p.frame);
        } else if (p.paused) {
            p.paused = false;
            mainHandler.postDelayed(p.frame, FRAME_MS);
        }
        return true;
    }

    public synchronized boolean stop(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.halt();
        p.playedMs = 0;
        return true;
    }

    /**
     * In seconds.
     */
    public synchronized long getFileTime(int port) {
        Port p = port(port);
        if (p == null || !p.ended) {
            return UNKNOWN_TIME;
        }
        return p.data() / BYTES_PER_SECOND;
    }

    /**
     * In seconds; -1 for a port not in use.
     */
    public synchronized int getPlayedTime(int port) {
        Port p = port(port);
        if (p == null) {
            return -1;
        }
        p.update();
        return (int) (p.playedMs / 1000);
    }

    public synchronized boolean setPlayedTimeEx(int port, int timeMs) {
        Port p = port(port);
        if (p == null || !p.file) {
            return refuse(p);
        }
        p.update();
        p.playedMs = Math.max(0, Math.min(timeMs, p.dataMs()));
        return true;
    }

    public synchronized int getPlayTimeOffset(int port, int timeMs) {
        Port p = port(port);
        if (p == null) {
            return -1;
        }
        p.seekMs = Math.max(0, timeMs);
        return (int) (HEADER_LENGTH + p.seekMs * BYTES_PER_SECOND / 1000);
    }

    private synchronized boolean start(int port) {
        Port p = port(port);
        if (p == null || !p.isOpen()) {
            return refuse(p);
        }
        if (!p.playing || p.paused) {
            p.update();
            p.playing = true;
            p.paused = false;
            mainHandler.removeCallbacks(p.frame);
            mainHandler.postDelayed(p.frame, FRAME_MS);
        }
        return true;
    }

    /**
     * A call the port's state does not allow.
     */
    private boolean refuse(Port p) {
        if (p != null) {
            p.error = ERROR_ORDER;
        }
        return false;
    }

    private Port port(int port) {
        return port >= 0 && port < PORTS ? ports[port] : null;
    }

    /**
     * Called on the main looper every FRAME_MS while the port plays.
     */
    private void showFrame(Port p) {
        PlayerCallBack.PlayerDisplayCB display = null;
        PlayerCallBack.PlayerPlayEndCB end = null;
        long stamp;
        synchronized (this) {
            if (ports[p.number] != p || !p.playing || p.paused) {
                return;
            }
            p.update();
            stamp = p.playedMs;
            if (p.ended && p.playedMs >= p.dataMs()) {
                p.halt();
                end = p.endCallBack;
            } else {
                display = p.data() > 0 ? p.displayCallBack : null;
                mainHandler.postDelayed(p.frame, FRAME_MS);
            }
        }
        if (display != null) {
            display.onDisplay(p.number, new byte[0], 0, 0, 0, (int) stamp, 0, 0);
        }
        if (end != null) {
            end.onPlayEnd(p.number);
        }
    }

    private class Port {
        final int number;
        final Runnable frame = new Runnable() {
            @Override
            public void run() {
                showFrame(Port.this);
            }
        };
        boolean file;
        boolean stream;
        int bufferSize;
        /**
         * Data bytes before those given since the last reset (the whole data of a file).
         */
        long base;
        long given;
        boolean ended;
        boolean playing;
        boolean paused;
        long playedMs;
        long lastUpdate;
        long seekMs = -1;
        int error;
        PlayerCallBack.PlayerPlayEndCB endCallBack;
        PlayerCallBack.PlayerFileRefCB fileRefCallBack;
        PlayerCallBack.PlayerDisplayCB displayCallBack;

        Port(int number) {
            this.number = number;
        }

        boolean isOpen() {
            return file || stream;
        }

        long data() {
            return base + given;
        }

        long dataMs() {
            return data() * 1000 / BYTES_PER_SECOND;
        }

        long remain() {
            update();
            return playedMs >= dataMs() ? 0 : data() - playedMs * BYTES_PER_SECOND / 1000;
        }

        /**
         * Moves the played time on by the clock while playing, up to the end of the data.
         */
        void update() {
            long now = SystemClock.uptimeMillis();
            if (playing && !paused) {
                playedMs = Math.min(playedMs + now - lastUpdate, Math.max(playedMs, dataMs()));
            }
            lastUpdate = now;
        }

        void halt() {
            update();
            playing = false;
            paused = false;
            mainHandler.removeCallbacks(frame);
        }

        void close() {
            halt();
            file = false;
            stream = false;
            base = 0;
            given = 0;
            ended = false;
            playedMs = 0;
            seekMs = -1;
        }
    }
}
