/*
 * Exercises AmbaUtil's socket link and its parsing helpers. Tests register a listener under the
 * key "test" for chosen message ids, and it pushes "id message" strings into a queue the test
 * polls. Because AmbaUtil is a singleton shared by every test, each test removes its listener in
 * finally. One test plays the camera with a bare ServerSocket to control how bytes arrive, and
 * another runs the full Camera server for login, listing and re-login. The remaining tests need no
 * server.
 */
package com.hikvision.automobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.DeviceFileModel;
import com.hikvision.automobile.model.GridItemModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Camera;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The camera link: a ServerSocket on the camera address plays the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class AmbaUtilTest {
    /**
     * The listener may be called from AmbaUtil's reader thread, so a blocking queue lets the test
     * wait for a reply with a timeout.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private void listen(Integer... ids) {
        AmbaUtil.getInstance().registerAmbaListener("test", Arrays.asList(ids), new AmbaListener() {
            @Override
            public void receiverMessage(int msgID, String msg) {
                // Id, one space, then the raw message, so one assertion checks both.
                received.add(msgID + " " + msg);
            }
        });
    }

    /**
     * Reads up to the first closing brace. That is enough only for the flat requests the app sends
     * here, since a nested object would end early. If the stream ends first, it returns what was
     * read, possibly an empty string.
     */
    private static String readMessage(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
            if (c == '}') {
                break;
            }
        }
        return sb.toString();
    }

    @Test
    public void repliesReachListenersWholeAndStopSendsDisconnect() throws Exception {
        AmbaUtil util = AmbaUtil.getInstance();
        listen(257, 1, 3, 1288);
        // Port 7878 on Config.DEVICE_IP is where initClient connects; the 10 s accept timeout
        // fails the test instead of hanging if the app never connects.
        try (ServerSocket camera = new ServerSocket(7878, 1, InetAddress.getByName(Config.DEVICE_IP))) {
            camera.setSoTimeout(10000);
            util.initClient(RuntimeEnvironment.getApplication());
            Socket link = camera.accept();
            link.setSoTimeout(10000);
            InputStream in = link.getInputStream();
            OutputStream out = link.getOutputStream();
            // Before any session exists, the app's first message is the login, msg 257 with token
            // 0.
            assertEquals("{\"msg_id\":257,\"token\":0}", readMessage(in));

            // two replies glued in one write
            out.write("{\"rval\":0,\"msg_id\":257,\"param\":5}{\"rval\":0,\"msg_id\":1,\"type\":\"date_time\"}"
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Each reply must reach the listener as its own callback and in order, so the reader
            // has to split on object boundaries rather than on socket reads.
            assertEquals("257 {\"rval\":0,\"msg_id\":257,\"param\":5}", received.poll(5, TimeUnit.SECONDS));
            assertEquals("1 {\"rval\":0,\"msg_id\":1,\"type\":\"date_time\"}", received.poll(5, TimeUnit.SECONDS));

            // one reply split across two writes
            out.write("{\"rval\":0,\"msg_id\":3,\"param\":[{\"video_".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The pause lets the first half arrive as a separate read before the rest is written.
            Thread.sleep(300);
            out.write("resolution\":\"1080P\"}]}".getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertEquals("3 {\"rval\":0,\"msg_id\":3,\"param\":[{\"video_resolution\":\"1080P\"}]}",
                    received.poll(5, TimeUnit.SECONDS));
            // The split reply was delivered once, not once per piece, and nothing else follows.
            assertNull(received.poll(500, TimeUnit.MILLISECONDS));

            // the link ends in the middle of a reply: a send failure is still reported, and the
            // next link's replies are not glued to the piece
            out.write("{\"rval\":0,\"msg_id\":3".getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(300);
            // With a half reply pending, stopClient still sends msg 258 with token 0 (no token was
            // set in this test) and then closes the socket, which the -1 from read confirms.
            util.stopClient();
            assertEquals("{\"msg_id\":258,\"token\":0}", readMessage(in));
            assertEquals(-1, in.read());
            // With the link down, the listener for 1288 gets amba_send_failed instead of a reply.
            util.sendRequest(1288, "0", null);
            assertEquals("1288 amba_send_failed", received.poll(5, TimeUnit.SECONDS));
            util.restartInitThread(RuntimeEnvironment.getApplication());
            link = camera.accept();
            // The new login request is read but not checked.
            readMessage(link.getInputStream());
            link.getOutputStream().write("{\"rval\":0,\"msg_id\":257,\"param\":6}".getBytes(StandardCharsets.UTF_8));
            // The reply arrives whole and exactly as sent. It would start with the old fragment if
            // that piece had been kept from the earlier link.
            assertEquals("257 {\"rval\":0,\"msg_id\":257,\"param\":6}", received.poll(5, TimeUnit.SECONDS));
            util.stopClient();
        } finally {
            util.removeAmbaListener("test");
        }
    }

    /**
     * Waits up to 15 s for the next entry and fails, showing the entry, if it is missing or has
     * another id. It returns the text after the first space.
     */
    private String reply(int msgId) throws InterruptedException {
        String r = received.poll(15, TimeUnit.SECONDS);
        assertTrue(r, r != null && r.startsWith(msgId + " "));
        return r.substring(r.indexOf(' ') + 1);
    }

    @Test
    public void logsInListsFilesAndLogsInAgainWithTheCamera() throws Exception {
        Camera camera = Camera.start();
        AmbaUtil util = AmbaUtil.getInstance();
        listen(257, 1280, 1288);
        try {
            util.initClient(RuntimeEnvironment.getApplication());
            // Camera's 257 reply puts a fresh token in param, counted from 1, so it is never 0.
            // AmbaUtil must hold it because Camera answers -4 to any other request whose token
            // differs from the session.
            int token = JSON.parseObject(reply(257)).getIntValue("param");
            assertTrue(token != 0);
            util.setTokenNumber(token);

            util.sendRequest(1280, null, null);
            // Camera's 1280 reply lists normal, event and photo in that order, so index 0 is the
            // normal folder.
            JSONObject normal = JSON.parseObject(reply(1280)).getJSONArray("listing").getJSONObject(0);
            util.setNormalPath(normal.getString("path"));
            util.setNormalType(normal.getString("type"));
            util.sendRequest(1288, "0", null);
            // The 1288 request used offset 0, so this parses the first page of the normal folder
            // with the folder's type.
            DeviceFileModel page = util.getDeviceFileList(reply(1288), util.getNormalType());
            GridItemModel first = page.getFileList().get(0);
            // Camera holds 22 normal clips and pages 20 at a time, so the page is full and the
            // total larger; this needs Config.PAGE_COUNT to equal Camera's page size.
            assertEquals(Config.PAGE_COUNT, page.getFileList().size());
            assertTrue(page.getTotal() > Config.PAGE_COUNT);
            assertTrue(first.getPath(), first.getPath().startsWith(Camera.NORMAL + "/"));
            assertEquals(AmbaUtil.getThumbPath(first.getPath()), first.getThumbPath());
            assertEquals(3, first.getFileType());
            // The time is parsed from the bare name, after the folder path and its slash.
            assertEquals(AmbaUtil.getFileTime(first.getPath().substring(Camera.NORMAL.length() + 1)), first.getTime());

            // a session stop (258), then a new login on the next connect
            util.stopClient();
            // Gives Camera time to handle 258 and end the session before the next login.
            Thread.sleep(500);
            util.restartInitThread(RuntimeEnvironment.getApplication());
            // Each login takes the next token from Camera's counter, so the new token differs from
            // the first.
            assertTrue(JSON.parseObject(reply(257)).getIntValue("param") != token);
        } finally {
            util.removeAmbaListener("test");
            util.stopClient();
            camera.stop();
        }
    }

    @Test
    public void sendWhileNotConnectedReachesListenersOfThatId() {
        listen(1288);
        try {
            AmbaUtil.getInstance().sendRequest(1288, "0", null);
            // The link is not open here, so the failure is already queued when sendRequest
            // returns, and poll without a timeout finds it.
            assertEquals("1288 amba_send_failed", received.poll());
        } finally {
            AmbaUtil.getInstance().removeAmbaListener("test");
        }
    }

    @Test
    public void listenersMayLeaveInTheirCallback() {
        for (final String key : new String[]{"a", "b"}) {
            // Each listener removes itself inside its own callback, yet both must be called by the
            // one failed send.
            AmbaUtil.getInstance().registerAmbaListener(key, Arrays.asList(1288), (msgID, msg) -> {
                AmbaUtil.getInstance().removeAmbaListener(key);
                received.add(key);
            });
        }
        AmbaUtil.getInstance().sendRequest(1288, "0", null);
        // Exactly two entries: each key was called once and not again after leaving.
        assertEquals(2, received.size());
    }

    @Test
    public void anEmptyReplyHasNoResultNorId() {
        // An empty reply gives -1 for result and id and null for param; a null reply gives a null
        // type.
        assertEquals(-1, AnalysicResult.getRval(""));
        assertEquals(-1, AnalysicResult.getMsgId(""));
        assertNull(AnalysicResult.getType(null));
        assertNull(AnalysicResult.getParam(""));
    }

    @Test
    public void fileTimeComesFromDeviceFileName() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2024, Calendar.MARCH, 15, 10, 30);
        // Calendar.clear zeroes seconds and milliseconds, so 10:30:00 from the name must match
        // exactly; the L_ prefix is skipped and gives the same time.
        assertEquals(cal.getTimeInMillis(), AmbaUtil.getFileTime("CH1_20240315_103000_0001.mp4"));
        assertEquals(cal.getTimeInMillis(), AmbaUtil.getFileTime("L_CH1_20240315_103000_0001.mp4"));
        // A name without the time-of-day part yields 0.
        assertEquals(0, AmbaUtil.getFileTime("CH1_20240315.mp4"));
    }
}
