/*
 * Owns one socket to the camera. run() binds to the given local address, connects within 5 s,
 * marks the link connected and starts the writer, then reads until the stream ends or fails, and
 * closes the link in every case. Senders only queue bytes through addSendData. closeRtsp and run
 * agree through the closed flag under this object's lock, so a close that comes while connecting
 * keeps the writer from starting.
 */
package com.hikvision.automobile.utils;

import com.hikvision.automobile.listener.CallBack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The TCP link to the camera's command port. start() connects on this thread, which then reads;
 * a second thread writes the queued messages in order. The text of each read goes as it is to
 * the callback (messages may arrive glued or split; the callback joins and splits them).
 */
public class RTSPClient extends Thread {
    private static final String TAG = "RTSPClient";
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * closeRtsp waits at most this long for queued data to go out before it closes the socket.
     */
    private static final int CLOSE_TIMEOUT = 1000;
    // Queued by closeRtsp after the data still to be sent; ends the writer.
    private static final byte[] END = new byte[0];

    private final InetSocketAddress remote;
    private final InetSocketAddress local;
    /**
     * Unbounded, so addSendData never blocks. Data queued after END is never written.
     */
    private final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
    /**
     * A Socket connects only once and a Thread starts only once, so each instance serves one
     * connection, and reconnecting needs a new RTSPClient.
     */
    private final Socket socket = new Socket();
    private final Thread writer = new Thread(new Runnable() {
        @Override
        public void run() {
            write();
        }
    }, "RTSPClient-writer");
    /**
     * Volatile because run, the writer and callers on other threads all read these flags.
     */
    private volatile boolean connected;
    private volatile boolean closed;
    private CallBack callBack;

    public RTSPClient(InetSocketAddress remote, InetSocketAddress local) {
        super("RTSPClient");
        this.remote = remote;
        this.local = local;
    }

    public void setCallBackListener(CallBack callBack) {
        this.callBack = callBack;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addSendData(byte[] data) {
        sendQueue.offer(data);
    }

    public void clearQueue() {
        sendQueue.clear();
    }

    /**
     * Sends what is queued, waiting a short while, then closes the link.
     */
    public void closeRtsp() {
        // The lock puts this step and run's connect step in one order: either run sees closed and
        // returns without starting the writer, or this method sees connected and waits for the
        // writer.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // END goes behind whatever is already queued, so the writer sends that data first and then
        // returns.
        sendQueue.offer(END);
        try {
            if (connected) {
                writer.join(CLOSE_TIMEOUT);
            }
        } catch (InterruptedException e) {
            HikLog.debugLog(TAG, "close interrupted");
        }
        // After the wait, close() interrupts a writer that is still blocked and closes the socket,
        // which also ends run's blocking read with an exception.
        close();
    }

    private void close() {
        // close() can run several times: from run's finally, from the writer's error path and from
        // closeRtsp. Each of its steps tolerates being repeated.
        connected = false;
        writer.interrupt();
        try {
            socket.close();
        } catch (IOException e) {
            HikLog.debugLog(TAG, e.getMessage());
        }
    }

    @Override
    public void run() {
        try {
            // setReuseAddress takes effect only before bind. It lets the fixed local address be
            // bound again while an earlier connection from it lingers in TIME_WAIT.
            socket.setReuseAddress(true);
            socket.bind(local);
            socket.connect(remote, CONNECT_TIMEOUT);
            synchronized (this) {
                // closeRtsp may have run during the connect. In that case the link is never used,
                // and finally closes it.
                if (closed) {
                    return;
                }
                connected = true;
                writer.start();
            }
            HikLog.infoLog(TAG, "connected to " + remote);
            read(socket.getInputStream());
        } catch (IOException e) {
            HikLog.infoLog(TAG, "link to " + remote + " ended: " + e.getMessage());
        } finally {
            close();
        }
    }

    /**
     * Decodes the bytes as UTF-8, keeping a character cut between two reads for the next one.
     */
    private void read(InputStream in) throws IOException {
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer bytes = ByteBuffer.allocate(8192);
        CharBuffer chars = CharBuffer.allocate(8192);
        int n;
        // Each read appends after the undecoded bytes that compact() left at the front. For
        // example, a 3-byte "€" arriving as 2 bytes and then 1: the first decode leaves the 2
        // bytes, compact moves them to the start, and the next read lands right after them.
        while ((n = in.read(bytes.array(), bytes.position(), bytes.remaining())) != -1) {
            bytes.position(bytes.position() + n);
            bytes.flip();
            // endOfInput is false, so trailing bytes that may start a character stay in the buffer
            // instead of being replaced. chars cannot overflow, because 8192 bytes decode to at
            // most 8192 chars.
            decoder.decode(bytes, chars, false);
            bytes.compact();
            chars.flip();
            String text = chars.toString();
            chars.clear();
            if (text.length() > 0) {
                try {
                    // The second argument is always 0 here. A RuntimeException from the callback
                    // is logged, so one failing message does not end the read loop.
                    callBack.getMessage(text, 0);
                } catch (RuntimeException e) {
                    HikLog.errorLog(TAG, "message handling failed: " + e);
                }
            }
        }
    }

    private void write() {
        try {
            OutputStream out = socket.getOutputStream();
            byte[] data;
            // The loop ends by identity with END, so an empty array queued by a caller is a
            // different object and is written as zero bytes.
            while ((data = sendQueue.take()) != END) {
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            HikLog.errorLog(TAG, "send failed: " + e.getMessage());
            // A failed write closes the socket, which also stops run's read.
            close();
        } catch (InterruptedException e) {
            // Reached when close() interrupts the writer while it waits in take().
            HikLog.debugLog(TAG, "writer stopped");
        }
    }
}
