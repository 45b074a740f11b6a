/*
 * Stand-in for the Hik NP streaming client (org.hik.np), a native SDK: each opened client runs on
 * a thread of its own and hands the stream on through the data callback, on that thread.
 * - An http URL (a camera file: a 40-byte header, then the data) is read over HTTP: the header
 *   comes as DATA_HEAD, then the data in blocks as DATA_MULTI (from the given byte offset when
 *   opened with npcOpenEx), then the message callback gets STREAM_CLOSE. A failed request ends
 *   the stream the same way.
 * - An rtsp URL (the live view) needs no network: a 40-byte header comes as DATA_SDP, then a
 *   block of DATA_VIDEO every 100 ms (160000 bytes a second) until npcClose.
 * npcClose and npcDestroy stop the thread; nothing is handed on after them.
 */
package org.hik.np;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NPClient {
    private static final int STREAM_CLOSE = 1;
    private static final int DATA_SDP = 0;
    private static final int DATA_VIDEO = 1;
    private static final int DATA_MULTI = 3;
    private static final int DATA_HEAD = 4;
    private static final int HEADER_LENGTH = 40;
    private static final int BLOCK = 32 * 1024;
    private static final int LIVE_INTERVAL_MS = 100;
    private static final int LIVE_BLOCK = 160000 * LIVE_INTERVAL_MS / 1000;

    private static NPClient instance;

    private final Map<Integer, Client> clients = new HashMap<>();
    private int nextId = 0;

    public static synchronized NPClient getInstance() {
        if (instance == null) {
            instance = new NPClient();
        }
        return instance;
    }

    public static class NPCSignalProtocol {
        public static final int NPC_PRO_AUTO = 0;
    }

    public synchronized int npcCreate(String url, int protocol) {
        if (url == null) {
            return -1;
        }
        clients.put(nextId, new Client(url));
        return nextId++;
    }

    public synchronized int npcSetMsgCallBack(int clientId, NPClientCB.NPCMsgCB callBack, byte[] userParam) {
        Client client = clients.get(clientId);
        if (client == null) {
            return -1;
        }
        client.msgCallBack = callBack;
        client.msgUserParam = userParam;
        return 0;
    }

    public int npcOpen(int clientId, NPClientCB.NPCDataCB callBack, byte[] userParam) {
        return npcOpenEx(clientId, callBack, userParam, 0);
    }

    /**
     * offset is a byte offset in the file; the data starts there (or right after the header).
     */
    public synchronized int npcOpenEx(final int clientId, final NPClientCB.NPCDataCB callBack,
                                      final byte[] userParam, final int offset) {
        final Client client = clients.get(clientId);
        if (client == null || callBack == null) {
            return -1;
        }
        final int session = ++client.session;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Stream stream = new Stream(client, session, clientId, callBack, userParam);
                if (client.url.startsWith("rtsp")) {
                    stream.live();
                } else {
                    stream.fetch(Math.max(offset, HEADER_LENGTH));
                }
            }
        }, "NPClient-" + clientId).start();
        return 0;
    }

    public synchronized int npcClose(int clientId) {
        Client client = clients.get(clientId);
        if (client == null) {
            return -1;
        }
        client.session++;
        return 0;
    }

    public synchronized int npcDestroy(int clientId) {
        int result = npcClose(clientId);
        clients.remove(clientId);
        return result;
    }

    private static class Client {
        final String url;
        volatile NPClientCB.NPCMsgCB msgCallBack;
        volatile byte[] msgUserParam;
        /**
         * Counts opens and closes; a stream hands on data only while its session is current.
         */
        volatile int session;

        Client(String url) {
            this.url = url;
        }
    }

    private static class Stream {
        private final Client client;
        private final int session;
        private final int clientId;
        private final NPClientCB.NPCDataCB callBack;
        private final byte[] userParam;

        Stream(Client client, int session, int clientId, NPClientCB.NPCDataCB callBack, byte[] userParam) {
            this.client = client;
            this.session = session;
            this.clientId = clientId;
            this.callBack = callBack;
            this.userParam = userParam;
        }

        private boolean open() {
            return client.session == session;
        }

        private void hand(int dataType, byte[] data) {
            if (open()) {
                callBack.onNPCData(clientId, dataType, data, data.length, userParam);
            }
        }

        void live() {
            hand(DATA_SDP, new byte[HEADER_LENGTH]);
            try {
                while (open()) {
                    Thread.sleep(LIVE_INTERVAL_MS);
                    hand(DATA_VIDEO, new byte[LIVE_BLOCK]);
                }
            } catch (InterruptedException e) {
                // the stream ends
            }
        }

        void fetch(long offset) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(client.url).openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(10 * 1000);
                InputStream in = conn.getInputStream();
                byte[] header = new byte[HEADER_LENGTH];
                hand(DATA_HEAD, Arrays.copyOf(header, read(in, header)));
                for (long skip = offset - HEADER_LENGTH; skip > 0 && open(); ) {
                    long skipped = in.skip(skip);
                    if (skipped <= 0) {
                        break;
                    }
                    skip -= skipped;
                }
                byte[] block = new byte[BLOCK];
                int n;
                while (open() && (n = read(in, block)) > 0) {
                    hand(DATA_MULTI, Arrays.copyOf(block, n));
                }
                in.close();
            } catch (IOException e) {
                // the stream ends
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            NPClientCB.NPCMsgCB msgCallBack = client.msgCallBack;
            if (open() && msgCallBack != null) {
                msgCallBack.onNPCMsg(clientId, STREAM_CLOSE, null, 0, client.msgUserParam);
            }
        }

        /**
         * Fills buffer unless the stream ends first; returns the bytes read.
         */
        private static int read(InputStream in, byte[] buffer) throws IOException {
            int total = 0;
            int n;
            while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) != -1) {
                total += n;
            }
            return total;
        }
    }
}
