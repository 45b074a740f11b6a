/*
 * Drives the recordings history screen end to end under Robolectric. Each test starts a Camera,
 * launches MainActivity already connected to it, taps the camera tab's history button and builds
 * HistoryActivity from the intent that click recorded. The helpers wait for an exact number of
 * grid items, pull the grid at its top or bottom, and count the requests the camera logged by
 * prefix. Teardown runs in a fixed order: history first, then main, a short idle, then the camera
 * stops and the downloaded files are deleted.
 */
package com.hikvision.automobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.utils.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import standin.Camera;

/**
 * The history screen, opened from the camera tab against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private Camera camera;
    /**
     * Stays null until openHistory runs, so stopAll checks both controllers before tearing them
     * down.
     */
    private ActivityController<MainActivity> app;
    private ActivityController<HistoryActivity> history;

    /**
     * Each test gets a new camera, so the request counts taken by requests() cover this test only.
     */
    @Before
    public void startCamera() throws Exception {
        camera = Camera.start();
    }

    @After
    public void stopAll() {
        // The activity on top is closed before MainActivity, the reverse of the order they were
        // opened.
        if (history != null) {
            history.pause().stop().destroy();
        }
        if (app != null) {
            app.pause().stop().destroy();
        }
        // Idles for 500 ms with both activities destroyed, before the camera they talked to is
        // stopped.
        AppHost.idle(500);
        camera.stop();
        AppHost.deleteDownloads();
    }

    /** Launches on the camera's Wi-Fi, then taps the camera tab's history button. */
    private void openHistory() {
        app = AppHost.launchConnected(camera);
        app.get().findViewById(R.id.btn_enter_history).performClick();
        // Robolectric only records the intent that the click started, so the test pops it and
        // builds HistoryActivity from it.
        history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(app.get()).getNextStartedActivity()).setup();
    }

    private GridView grid() {
        return history.get().findViewById(R.id.history_grid);
    }

    /**
     * Polls for up to 10 s until the grid shows exactly count items, then returns them; a stale
     * list of a different size keeps it waiting.
     */
    private List<String> waitShown(int count) {
        AppHost.idleUntil(() -> AppHost.shown(grid()) != null && AppHost.shown(grid()).size() == count, 10000);
        return AppHost.shown(grid());
    }

    /**
     * Selects the first item for a pull down (refresh) or the last item for a pull up (load more),
     * then idles 200 ms so the selection is laid out before the gesture starts.
     */
    private void pull(boolean down) {
        grid().setSelection(down ? 0 : grid().getCount() - 1);
        AppHost.idle(200);
        AppHost.pull(history.get().findViewById(R.id.history_refresh), down);
    }

    /**
     * Matches on the start of each logged request, so the prefix must give the fields in the order
     * the app writes them.
     */
    private long requests(String start) {
        return camera.requests.stream().filter(r -> r.startsWith(start)).count();
    }

    @Test
    public void historyPagesPlaysAndFollowsNotifications() {
        openHistory();
        List<String> page = waitShown(20);
        // The first two texts in the grid are expected to be a day heading and that day's clip
        // count, both ahead of any clip.
        assertEquals(Arrays.asList("2024-03-15", "10 videos"), AppHost.texts(grid()).subList(0, 2));
        pull(false);
        // Loading more appends 2 clips to the 20 and leaves the first page in the same order.
        List<String> all = waitShown(22);
        assertEquals(page, all.subList(0, 20));
        // One request with param 20 after the load-more pull; after the refresh, two with param 0:
        // the first load plus the pull down.
        assertEquals(1, requests("{\"msg_id\":1288,\"param\":\"20\""));
        pull(true);
        waitShown(20);
        assertEquals(2, requests("{\"msg_id\":1288,\"param\":\"0\""));

        // There is no pull here, so the new clip has to reach the list on its own within the 10 s
        // wait.
        String added = camera.saveClip(false);
        assertTrue(waitShown(21).contains(added));
        // The file is deleted on the camera first and the file_del notification is pushed after
        // it, so the list drops it back to 20.
        camera.file(page.get(0)).delete();
        camera.push("file_del", page.get(0));
        assertFalse(waitShown(20).contains(page.get(0)));

        // The image in each cell is tagged "img_" plus the file name; its parent is the cell that
        // gets clicked.
        View cell = (View) grid().findViewWithTag("img_" + FileUtil.getFileNameWithType(page.get(1))).getParent();
        int position = grid().getPositionForView(cell);
        grid().performItemClick(cell, position, grid().getItemIdAtPosition(position));
        Intent play = shadowOf(history.get()).getNextStartedActivity();
        assertEquals(HikPlayActivity.class.getName(), play.getComponent().getClassName());
        String download = "http://" + Config.DEVICE_IP + "/SMCAR/DOWNLOAD";
        // videoPath is the camera's download base followed by the clip's path as the grid holds
        // it.
        assertEquals(download + page.get(1), play.getStringExtra("videoPath"));
        assertEquals(20, play.getStringExtra("videoPaths").split(",").length);
        // videoPaths holds all 20 clips, comma joined; the trailing comma in the match makes the
        // new clip appear as a whole entry.
        assertTrue(play.getStringExtra("videoPaths").contains(download + added + ","));

        // the player downloads the clip: its cell's ring follows, then it gets the downloaded mark
        ActivityController<HikPlayActivity> player = Robolectric.buildActivity(HikPlayActivity.class, play).setup();
        // The download starts in the player, but the progress is read from the history grid's
        // ring, tagged "rpb_" plus the file name.
        player.get().findViewById(R.id.btn_download).performClick();
        String name = FileUtil.getFileNameWithType(page.get(1));
        View ring = grid().findViewWithTag("rpb_" + name);
        // The ring's progress field is read by reflection until it reaches 100, and only then is
        // the "img2_" mark expected to become visible.
        AppHost.idleUntil(() -> (int) ReflectionHelpers.getField(ring, "progress") == 100, 10000);
        View mark = grid().findViewWithTag("img2_" + name);
        AppHost.idleUntil(() -> mark.getVisibility() == View.VISIBLE, 10000);
        // The player is closed here, since stopAll only knows about the history and main
        // controllers.
        player.pause().stop().destroy();
    }

    @Test
    public void emptyLaterPageClosesLoadMoreAndWifiLossShowsTheErrorUntilRetry() {
        openHistory();
        List<String> page = waitShown(20);
        // the two oldest clips go while the first page is shown: the next page comes back empty
        for (String name : camera.file(Camera.NORMAL).list((d, n) -> n.endsWith(".mp4"))) {
            if (!page.contains(Camera.NORMAL + "/" + name)) {
                camera.file(Camera.NORMAL + "/" + name).delete();
            }
        }
        pull(false);
        // An empty later page is expected to show this toast rather than add anything to the grid.
        AppHost.idleUntil(() -> "Could not load the data".equals(ShadowToast.getTextOfLatestToast()), 10000);
        AppHost.idle(300);
        // A translation of 0 means the load-more footer has closed and the grid is back at rest;
        // the 300 ms idle gives it time to settle.
        assertEquals(0f, grid().getTranslationY(), 0f);

        AppHost.setWifi(AppHost.CAMERA_SSID, false);
        AppHost.idle(500);
        // Losing the camera's Wi-Fi shows the status layout with the error text.
        assertEquals(View.VISIBLE, history.get().findViewById(R.id.status_layout).getVisibility());
        assertEquals("Could not load the recordings", ((TextView) history.get().findViewById(R.id.status_txt)).getText().toString());

        AppHost.setWifi(AppHost.CAMERA_SSID, true);
        // Waits for a second request beginning with msg_id 1280, one from the first connection and
        // one after Wi-Fi returns, before tapping retry.
        AppHost.idleUntil(() -> requests("{\"msg_id\":1280") == 2, 20000);
        history.get().findViewById(R.id.status_btn).performClick();
        waitShown(20);
        // A successful retry loads 20 items again and hides the status layout.
        assertEquals(View.GONE, history.get().findViewById(R.id.status_layout).getVisibility());
    }
}
