/*
 * Drives HikPlayUtil through its public fields and calls. It covers playing a clip copied from
 * Camera into Config.NORMAL_DOWNLOAD_PATH, and streaming Camera's normal clips over HTTP with
 * pause, resume, next and previous. It also covers a duration read from a file name, and startPlay
 * failing when no player port is free. After each test the player is stopped in its current mode,
 * Camera is stopped and Config.EXTERNAL_PATH is deleted, so copied files don't carry over.
 */
package com.hikvision.automobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.constant.Config;

import org.MediaPlayer.PlayM4.Player;
import org.hik.np.NPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Camera;

/**
 * The player wrapper's public calls, on a downloaded file and on camera files streamed from the
 * stand-in camera (CH1_..._0001 lasts 4 s, _0002 5 s, _0003 6 s).
 */
@RunWith(RobolectricTestRunner.class)
public class HikPlayUtilTest {
    private Camera camera;
    private HikPlayUtil util;

    @Before
    public void startCamera() throws Exception {
        camera = Camera.start();
    }

    @After
    public void stopAll() {
        if (util != null) {
            // util is still null if a test failed before creating it.
            util.stopPlayer(util.playMode);
        }
        camera.stop();
        FileUtil.deleteFolderFile(Config.EXTERNAL_PATH);
    }

    private static String url(String name) {
        return AmbaUtil.getHTTPUrl(Camera.NORMAL + "/" + name);
    }

    /** Whether the NP client last created is still open. */
    private static boolean lastClientOpen() {
        // Creates and destroys a throwaway client and takes handle minus one as the client made
        // just before it. npcClose returning 0 is read as that client still being open, which
        // assumes handles are handed out one after another.
        int next = NPClient.getInstance().npcCreate("rtsp://x", 0);
        NPClient.getInstance().npcDestroy(next);
        return NPClient.getInstance().npcClose(next - 1) == 0;
    }

    @Test
    public void downloadedFilePlaysToItsEnd() throws Exception {
        new File(Config.NORMAL_DOWNLOAD_PATH).mkdirs();
        File local = new File(Config.NORMAL_DOWNLOAD_PATH, "CH1_20240314_090000_0001.mp4");
        Files.copy(camera.file(Camera.NORMAL + "/" + local.getName()).toPath(), local.toPath());
        util = new HikPlayUtil(null);
        // 1 means started. Camera's makeMedia gives normal clip i a length of 4 + i % 3 seconds,
        // so _0001 (i = 0) lasts 4 s.
        assertEquals(1, util.startPlay(local.getPath()));
        assertEquals(util.PLAY_MODE_LOCAL, util.playMode);
        assertEquals(4, util.totalSeconds);
        // 1.1 s of idling moves the play time to 1 s.
        AppHost.idle(1100);
        assertEquals(1, util.getPlayTime());
        // the end of the file stops the player; play starts it again from the start
        AppHost.idleUntil(() -> util.player == null, 5000);
        assertEquals(0, util.getPlayTime());
        // With no player, pauseOrResume starts play again and returns false.
        assertEquals(false, util.pauseOrResume());
        assertNotNull(util.player);
        AppHost.idle(1100);
        assertEquals(1, util.getPlayTime());
    }

    @Test
    public void streamsPausesStepsThroughTheListAndStops() {
        final List<String> urls = Arrays.asList(url("CH1_20240314_090000_0001.mp4"),
                url("CH1_20240314_101500_0002.mp4"), url("CH1_20240314_113000_0003.mp4"));
        // Starting at index 1 of three lets next and previous wrap around both ends.
        util = new HikPlayUtil(urls.get(1), urls, null);
        assertEquals(1, util.startPlay(urls.get(1)));
        assertEquals(util.PLAY_MODE_WEB, util.playMode);
        AppHost.idleUntil(() -> util.getPlayTime() == 1, 3000);
        // True both for pausing and, further on, for resuming.
        assertTrue(util.pauseOrResume());
        assertTrue(util.isPause);
        AppHost.idle(1200);
        // Play time stays at 1 while paused.
        assertEquals(1, util.getPlayTime());
        assertTrue(util.pauseOrResume());
        AppHost.idleUntil(() -> util.getPlayTime() == 2, 3000);

        // Next from index 1 goes to 2, next again wraps to 0, and previous from 0 wraps to 2.
        assertEquals(1, util.playNext());
        assertEquals(urls.get(2), util.currentPath);
        assertEquals(1, util.playNext());
        assertEquals(urls.get(0), util.currentPath);
        assertEquals(1, util.playPrevious());
        assertEquals(urls.get(2), util.currentPath);
        // from a file outside the list, previous goes to the last one
        util.stopPlayer(util.playMode);
        // _0022 is Camera's last normal clip (i = 21: 09:00 plus 21 × 75 min is 11:15 the next
        // day), present on the server but absent from the list.
        assertEquals(1, util.startPlay(url("CH1_20240315_111500_0022.mp4")));
        assertEquals(1, util.playPrevious());
        assertEquals(urls.get(2), util.currentPath);

        // the end of the stream closes the player and its NP client
        AppHost.idleUntil(() -> util.player == null, 9000);
        assertTrue(!lastClientOpen());
        // Restarting through pauseOrResume opens a new client, and stopPlayer closes it again and
        // clears player.
        util.pauseOrResume();
        assertTrue(lastClientOpen());
        util.stopPlayer(util.playMode);
        assertNull(util.player);
        assertTrue(!lastClientOpen());
    }

    @Test
    public void durationFromANameWithoutTypeOrDigitsAndNoClientLeftWithoutAPort() {
        util = new HikPlayUtil(null);
        // Without an extension the last underscore part, 045, is read as 45 seconds; a part that
        // is not digits gives 0.
        assertEquals(45, util.getVideoSeconds(url("CH1_20240314_090000_045")));
        assertEquals(0, util.getVideoSeconds(url("CH1_20240314_090000_abc.mp4")));

        List<Integer> taken = new ArrayList<>();
        try {
            // Takes free player ports until getPort returns a negative value, so startPlay finds
            // none.
            for (int port = Player.getInstance().getPort(); port >= 0; port = Player.getInstance().getPort()) {
                taken.add(port);
            }
            assertEquals(-1, util.startPlay(url("CH1_20240314_090000_0001.mp4")));
            // The failed start must leave no NP client open.
            assertTrue(!lastClientOpen());
        } finally {
            // Freed even when an assertion fails, so later tests can still get a port.
            for (int port : taken) {
                Player.getInstance().freePort(port);
            }
        }
    }
}
