package com.hikvision.automobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.listener.AmbaListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private void listen(Integer... ids) {
        AmbaUtil.getInstance().registerAmbaListener("test", Arrays.asList(ids), new AmbaListener() {
            @Override
            public void receiverMessage(int msgID, String msg) {
                received.add(msgID + " " + msg);
            }
        });
    }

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
        util.setServerAddress(Config.DEVICE_IP);
        listen(257, 1, 3);
        try (ServerSocket camera = new ServerSocket(7878, 1, InetAddress.getByName(Config.DEVICE_IP))) {
            camera.setSoTimeout(10000);
            util.initClient(RuntimeEnvironment.getApplication());
            Socket link = camera.accept();
            link.setSoTimeout(10000);
            InputStream in = link.getInputStream();
            OutputStream out = link.getOutputStream();
            assertEquals("{\"msg_id\":257,\"token\":0}", readMessage(in));

            // two replies glued in one write
            out.write("{\"rval\":0,\"msg_id\":257,\"param\":5}{\"rval\":0,\"msg_id\":1,\"type\":\"date_time\"}"
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertEquals("257 {\"rval\":0,\"msg_id\":257,\"param\":5}", received.poll(5, TimeUnit.SECONDS));
            assertEquals("1 {\"rval\":0,\"msg_id\":1,\"type\":\"date_time\"}", received.poll(5, TimeUnit.SECONDS));

            // one reply split across two writes
            out.write("{\"rval\":0,\"msg_id\":3,\"param\":[{\"video_".getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(300);
            out.write("resolution\":\"1080P\"}]}".getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertEquals("3 {\"rval\":0,\"msg_id\":3,\"param\":[{\"video_resolution\":\"1080P\"}]}",
                    received.poll(5, TimeUnit.SECONDS));
            assertNull(received.poll(500, TimeUnit.MILLISECONDS));

            util.stopClient();
            assertEquals("{\"msg_id\":258,\"token\":0}", readMessage(in));
            assertEquals(-1, in.read());
        } finally {
            util.removeAmbaListener("test");
        }
    }

    @Test
    public void sendWhileNotConnectedReachesListenersOfThatId() {
        listen(1288);
        try {
            AmbaUtil.getInstance().sendRequest(1288, "0", null);
            assertEquals("1288 amba_send_failed", received.poll());
        } finally {
            AmbaUtil.getInstance().removeAmbaListener("test");
        }
    }

    @Test
    public void fileTimeComesFromDeviceFileName() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2024, Calendar.MARCH, 15, 10, 30);
        assertEquals(cal.getTimeInMillis(), AmbaUtil.getFileTime("CH1_20240315_103000_0001.mp4"));
        assertEquals(cal.getTimeInMillis(), AmbaUtil.getFileTime("L_CH1_20240315_103000_0001.mp4"));
        assertEquals(0, AmbaUtil.getFileTime("CH1_20240315.mp4"));
    }
}
