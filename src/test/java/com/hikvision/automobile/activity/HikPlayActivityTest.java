/*
 * Exercises the playback screen with Robolectric against a Camera that is started before each
 * test. A test reaches the player in one of two ways. openFromAlbum launches away from the
 * camera's network, opens the album's local list and taps its first video. openFromHistory
 * launches, switches to the camera's Wi-Fi, opens the history list and taps its n-th video. Both
 * hand the recorded intent to open, which builds the player and keeps it in play for the text,
 * visibility, click, wait and seek helpers. Teardown resets the locale, destroys the screens,
 * stops the camera and removes downloads and queue entries, so that no test sees another test's
 * state.
 */
package com.hikvision.automobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.utils.DownloadQueue;
import com.hikvision.automobile.utils.FileUtil;

import org.hik.np.NPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.Camera;

/**
 * The player as the album, the history list and their downloads open it, against the stand-in
 * camera. Clips: CH1_..._0001 lasts 4 s; the history list starts with the newest, _0022 (4 s),
 * then _0021 (6 s).
 */
@RunWith(RobolectricTestRunner.class)
public class HikPlayActivityTest {
    private Camera camera;
    private ActivityController<MainActivity> app;
    /**
     * Kept across calls, so a second openFromHistory in the same test reuses the list instead of
     * launching again.
     */
    private ActivityController<HistoryActivity> history;
    /**
     * Replaced each time open builds a player; teardown destroys the latest one.
     */
    private ActivityController<HikPlayActivity> play;

    @Before
    public void startCamera() throws Exception {
        camera = Camera.start();
    }

    @After
    public void stopAll() {
        // One test switches to the China locale to get the Baidu map, so the US locale is restored
        // first, before anything here can throw.
        Locale.setDefault(Locale.US);
        try {
            // Destroys the screens in the reverse of the order they were opened; screens a test
            // never opened are null and skipped.
            for (ActivityController<?> c : Arrays.asList(play, history, app)) {
                if (c != null) {
                    c.pause().stop().destroy();
                }
            }
            AppHost.idle(300);
        } finally {
            // Runs in finally, so the camera is stopped and the files removed even if destroying a
            // screen fails.
            camera.stop();
            FileUtil.deleteFolderFile(Config.EXTERNAL_PATH);
            // isDownloading is a static map shared by all tests, so a name left marked here would
            // carry over into the next test.
            DownloadQueue.isDownloading.clear();
        }
    }

    /** Copies a camera clip with its .thm and .gps into the normal download folder, as a download leaves it. */
    private void copyToDownloads(String name) throws Exception {
        new File(Config.NORMAL_DOWNLOAD_PATH).mkdirs();
        // Each companion name comes from replacing ".mp4", so CH1_20240314_090000_0001.mp4 also
        // brings CH1_20240314_090000_0001.thm and CH1_20240314_090000_0001.gps from the camera's
        // NORMAL folder.
        for (String type : new String[]{".mp4", ".thm", ".gps"}) {
            File from = camera.file(Camera.NORMAL + "/" + name.replace(".mp4", type));
            Files.copy(from.toPath(), new File(Config.NORMAL_DOWNLOAD_PATH, from.getName()).toPath());
        }
    }

    private ActivityController<HikPlayActivity> open(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(HikPlayActivity.class.getName(), intent.getComponent().getClassName());
        // Stored in play so that the helpers and teardown act on this player.
        play = Robolectric.buildActivity(HikPlayActivity.class, intent).setup();
        return play;
    }

    /** The positions of a grid's files (header rows hold no item). */
    private static List<Integer> files(GridView grid) {
        List<Integer> files = new ArrayList<>();
        for (int pos = 0; pos < grid.getCount(); pos++) {
            // Header rows give a null item, so a grid with a header at 0 and files at 1 and 2
            // yields [1, 2].
            if (grid.getItemAtPosition(pos) != null) {
                files.add(pos);
            }
        }
        return files;
    }

    private static String name(GridView grid, int pos) {
        return FileUtil.getFileNameWithType(((GridItemModel) grid.getItemAtPosition(pos)).getPath());
    }

    /** Taps the n-th file cell of a grid; returns that file's path. */
    private static String tap(GridView grid, int n) {
        int pos = files(grid).get(n);
        // getChildAt counts only the children that are laid out, so the adapter position is
        // shifted by the first visible position.
        View cell = grid.getChildAt(pos - grid.getFirstVisiblePosition());
        // performClick returns false when the cell has no click listener of its own; the grid's
        // item click then reaches its OnItemClickListener instead.
        if (!cell.performClick()) {
            grid.performItemClick(cell, pos, grid.getItemIdAtPosition(pos));
        }
        return ((GridItemModel) grid.getItemAtPosition(pos)).getPath();
    }

    /** Opens the player on the first video of the album's local tab. */
    private HikPlayActivity openFromAlbum() {
        // Uses a network other than the camera's, so the album shows local files.
        AppHost.setWifi("HomeNet", false);
        app = AppHost.launch();
        ((TabLayout) app.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Lets the tab switch run before the local list is chosen.
        AppHost.idle(50);
        ((RadioButton) app.get().findViewById(R.id.rb_local)).setChecked(true);
        // Waits for the album grid to exist and to hold more than one child before the first file
        // is tapped.
        AppHost.idleUntil(() -> app.get().findViewById(R.id.gv_album) != null
                && ((GridView) app.get().findViewById(R.id.gv_album)).getChildCount() > 1, 5000);
        tap(app.get().findViewById(R.id.gv_album), 0);
        // Stops the main screen as the new player would cover it; the player is then built from
        // the intent the tap recorded.
        app.pause().stop();
        return open(app.get()).get();
    }

    /** Opens the player on the n-th video of the history list; returns that video's camera path. */
    private String openFromHistory(int n) {
        if (history == null) {
            // the app is open when the phone joins the camera's Wi-Fi
            AppHost.setWifi("HomeNet", false);
            app = AppHost.launch();
            // The switch happens after launch, so the running app sees the phone join the camera's
            // network.
            AppHost.setWifi(AppHost.CAMERA_SSID, true);
            final View video = app.get().findViewById(R.id.tv_video_info);
            // Ready once the video info is visible and the camera has received a request with
            // msg_id 3.
            AppHost.idleUntil(() -> video.getVisibility() == View.VISIBLE
                    && camera.requests.toString().contains("\"msg_id\":3,"), 20000);
            app.get().findViewById(R.id.btn_enter_history).performClick();
            app.pause().stop();
            history = Robolectric.buildActivity(HistoryActivity.class, shadowOf(app.get()).getNextStartedActivity()).setup();
        } else {
            // On later calls the old player is destroyed and the history list is brought back, as
            // after returning from the player.
            play.pause().stop().destroy();
            history.restart().resume();
        }
        final GridView grid = history.get().findViewById(R.id.history_grid);
        // Needs more than n + 1 children, so n = 1 waits for at least three.
        AppHost.idleUntil(() -> grid.getChildCount() > n + 1, 5000);
        String path = tap(grid, n);
        // Stopped as the player covers it, which matches how the list is later restarted.
        history.pause().stop();
        open(history.get());
        return path;
    }

    private String text(int id) {
        return ((TextView) play.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return play.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        play.get().findViewById(id).performClick();
    }

    private void waitForTime(final String time) {
        // Allows 4 s for the clock label to reach the given time.
        AppHost.idleUntil(() -> text(R.id.tv_current_time).equals(time), 4000);
    }

    /** The end of the file is reported: the big play button is back and the time is reset. */
    private void waitForEnd() {
        // Waits up to 8 s, longer than the 4 s and 6 s clips.
        AppHost.idleUntil(() -> shown(R.id.btn_play_playback), 8000);
        assertEquals("00:00:00", text(R.id.tv_current_time));
        assertEquals(0, ((SeekBar) play.get().findViewById(R.id.progress_bar)).getProgress());
    }

    /** The user drags a seek bar to the given second and lets go. */
    private void seek(int seconds) {
        SeekBar bar = play.get().findViewById(R.id.progress_bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Sends the start and stop calls that a finger drag produces around the change. Progress
        // counts seconds: at 00:00:02 the bar reads 2.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(seconds);
        listener.onStopTrackingTouch(bar);
    }

    private GoogleMap googleMap() {
        // getMapAsync hands the map to a callback, and the one-element array lets the lambda store
        // it; the 20 ms idle lets the callback run, otherwise null is returned.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) play.get().getSupportFragmentManager().findFragmentById(R.id.fragment_google_map))
                .getMapAsync(m -> map[0] = m);
        AppHost.idle(20);
        return map[0];
    }

    @Test
    public void downloadedFilePlaysFromTheAlbumToItsEnd() throws Exception {
        copyToDownloads("CH1_20240314_090000_0001.mp4");
        openFromAlbum();
        assertEquals("CH1_20240314_090000_0001.mp4", text(R.id.top_center_title));

        click(R.id.btn_play_playback);
        assertTrue(shown(R.id.ib_delete));
        assertFalse(shown(R.id.btn_play_playback));
        // CH1_..._0001 lasts 4 s.
        assertEquals("00:00:04", text(R.id.tv_total_time));
        waitForTime("00:00:02");
        assertEquals(2, ((SeekBar) play.get().findViewById(R.id.progress_bar)).getProgress());
        waitForEnd();
    }

    @Test
    public void cameraFileStreamsFromTheHistoryList() {
        String path = openFromHistory(0);
        assertEquals(FileUtil.getFileNameWithType(path), text(R.id.top_center_title));
        // A file streamed from the camera offers no delete button.
        assertFalse(shown(R.id.ib_delete));

        click(R.id.btn_play_playback);
        // A streamed file offers a download.
        assertTrue(shown(R.id.btn_download));
        waitForTime("00:00:02");
        assertEquals("00:00:04", text(R.id.tv_total_time));
        waitForEnd();
        // the stream's NP client is closed with it
        int next = NPClient.getInstance().npcCreate("rtsp://x", 0);
        NPClient.getInstance().npcDestroy(next);
        assertEquals(-1, NPClient.getInstance().npcClose(next - 1));
    }

    @Test
    public void pauseResumeAndSeekStreamedAndLocal() throws Exception {
        // Only the newest clip gets a local copy. Index 1 in the list is _0021 (6 s), which is
        // still streamed.
        copyToDownloads("CH1_20240315_111500_0022.mp4");
        openFromHistory(1);
        click(R.id.btn_pause);
        waitForTime("00:00:01");
        // The second click pauses; the clock must then stay at 00:00:01 through the 1.2 s idle.
        click(R.id.btn_pause);
        assertTrue(shown(R.id.btn_play_playback));
        AppHost.idle(1200);
        assertEquals("00:00:01", text(R.id.tv_current_time));
        click(R.id.btn_play_playback);
        assertFalse(shown(R.id.btn_play_playback));
        // Jumping to 4 s of the 6 s clip shows 00:00:04 at once and then keeps counting to 5.
        seek(4);
        AppHost.idle(300);
        assertEquals("00:00:04", text(R.id.tv_current_time));
        waitForTime("00:00:05");
        assertEquals("00:00:06", text(R.id.tv_total_time));
        waitForEnd();

        // the newest clip has a downloaded copy, which plays from the phone
        openFromHistory(0);
        click(R.id.btn_play_playback);
        assertFalse(shown(R.id.btn_download));
        seek(3);
        AppHost.idle(300);
        assertEquals("00:00:03", text(R.id.tv_current_time));
        waitForEnd();
    }

    @Test
    public void previousAndNextWalkTheListWithPreviews() {
        openFromHistory(0);
        GridView grid = history.get().findViewById(R.id.history_grid);
        List<Integer> files = files(grid);
        // The title expected after one next is the name at the list's second file position.
        String second = name(grid, files.get(1));
        ImageView preview = play.get().findViewById(R.id.image_preview);
        click(R.id.btn_play_playback);
        waitForTime("00:00:01");
        // The preview image is hidden once playback runs.
        assertEquals(View.GONE, preview.getVisibility());

        click(R.id.btn_next);
        // the stopped stream's reader thread ends
        AppHost.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("ReadFileBytesThread")), 2000);
        assertEquals(second, text(R.id.top_center_title));
        assertEquals(second, text(R.id.tv_title_landscape));
        assertTrue(shown(R.id.btn_play_playback));
        // The new file is not yet playing, so its preview is shown again.
        assertEquals(View.VISIBLE, preview.getVisibility());
        // the thumbnail fades in over the placeholder
        AppHost.idleUntil(() -> preview.getDrawable() instanceof TransitionDrawable, 3000);
        // Two previous steps, one per orientation's button: from the second file back to the
        // first, then a wrap to the last.
        click(R.id.btn_previous);
        click(R.id.btn_previous_land);
        // from the first file, previous wraps to the last of the list
        assertEquals(name(grid, files.get(files.size() - 1)), text(R.id.top_center_title));
        // Two next steps from the last file: a wrap to the first, then the second, which is _0021,
        // so the total time becomes 00:00:06.
        click(R.id.btn_next_land);
        click(R.id.btn_next);
        click(R.id.btn_play_playback);
        AppHost.idleUntil(() -> text(R.id.tv_total_time).equals("00:00:06"), 3000);
    }

    @Test
    public void fullScreenAndBack() throws Exception {
        copyToDownloads("CH1_20240314_090000_0001.mp4");
        openFromAlbum();
        click(R.id.btn_play_playback);
        assertTrue(shown(R.id.fl_google_map));

        click(R.id.btn_zoom_out);
        // Robolectric records the requested orientation but does not rotate, so the test applies a
        // landscape configuration itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.get().getRequestedOrientation());
        Configuration land = new Configuration(play.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        play.configurationChange(land);
        assertFalse(shown(R.id.hik_top_bar));
        assertFalse(shown(R.id.ll_controller_bar));
        assertTrue(shown(R.id.ll_controller_bar_landscape));
        assertTrue(shown(R.id.rl_top_bar_landscape));
        // a tap on the video hides and shows the landscape bars
        click(R.id.sv);
        assertFalse(shown(R.id.ll_controller_bar_landscape));
        assertFalse(shown(R.id.rl_top_bar_landscape));
        click(R.id.sv);
        assertTrue(shown(R.id.ll_controller_bar_landscape));

        click(R.id.btn_zoom_in);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play.get().getRequestedOrientation());
        Configuration portrait = new Configuration(land);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        play.configurationChange(portrait);
        // In portrait the video view is disabled, so taps no longer toggle the bars.
        assertFalse(play.get().findViewById(R.id.sv).isEnabled());
        assertTrue(shown(R.id.hik_top_bar));
        assertTrue(shown(R.id.ll_controller_bar));
        assertFalse(shown(R.id.ll_controller_bar_landscape));
        assertFalse(shown(R.id.rl_top_bar_landscape));
        // the map in use comes back, and only that one
        assertTrue(shown(R.id.fl_google_map));
        assertFalse(shown(R.id.mapview));
    }

    @Test
    public void downloadSavesTheClipWithItsThumbnailAndGpsFile() throws Exception {
        String path = openFromHistory(0);
        String name = FileUtil.getFileNameWithType(path);
        click(R.id.btn_play_playback);
        click(R.id.btn_download);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the clip downloads, a dialog showing the video_downloading text is open; it must
        // close within 5 s.
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(play.get().getString(R.string.video_downloading)));
        AppHost.idleUntil(() -> !dialog.isShowing(), 5000);

        // The toast starts with the clip's trailing number, 0022.
        assertEquals("0022" + play.get().getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
        // Each of the three local files must grow to its camera file's length, e.g. the .thm copy
        // must match the camera's .thm.
        for (String type : new String[]{".mp4", ".thm", ".gps"}) {
            final File file = new File(Config.NORMAL_DOWNLOAD_PATH + name.replace(".mp4", type));
            final long length = camera.file(path.replace(".mp4", type)).length();
            AppHost.idleUntil(() -> file.length() == length, 3000);
        }
        // A finished download must remove its name from the static queue map.
        assertFalse(DownloadQueue.isDownloading.containsKey(name));
        // played again, it is the downloaded copy
        click(R.id.btn_play_playback);
        assertFalse(shown(R.id.btn_download));
    }

    @Test
    public void downloadFailureClosesTheDialogAndOffersTheDownloadAgain() {
        String path = openFromHistory(0);
        click(R.id.btn_play_playback);
        // The camera file is deleted after playback starts, so the download request fails.
        assertTrue(camera.file(path).delete());
        click(R.id.btn_download);
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> !dialog.isShowing(), 5000);
        assertEquals("0022" + play.get().getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
        // After the failure the download button stays, and the name is no longer marked as
        // downloading.
        assertTrue(shown(R.id.btn_download));
        assertFalse(DownloadQueue.isDownloading.containsKey(FileUtil.getFileNameWithType(path)));
    }

    @Test
    public void deletingTheLocalCopyAfterConfirming() throws Exception {
        copyToDownloads("CH1_20240314_090000_0001.mp4");
        openFromAlbum();
        click(R.id.btn_play_playback);
        click(R.id.ib_delete);
        // The delete button stops playback before the confirm dialog is answered.
        assertTrue(shown(R.id.btn_play_playback));
        View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm);
        confirm.performClick();
        assertFalse(new File(Config.NORMAL_DOWNLOAD_PATH + "CH1_20240314_090000_0001.mp4").exists());
        assertEquals(play.get().getString(R.string.delete_file_success), ShadowToast.getTextOfLatestToast());
        // After deleting its file the player finishes itself.
        assertTrue(play.get().isFinishing());
    }

    @Test
    public void gpsRouteWithTheMovingCarOnGoogleThenBaiduMap() throws Exception {
        copyToDownloads("CH1_20240314_090000_0001.mp4");
        openFromAlbum();
        // on the camera's Wi-Fi the map first asks to leave it
        AppHost.setWifi(AppHost.CAMERA_SSID, true);
        click(R.id.btn_play_playback);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertTrue(shown(R.id.fl_google_map));
        assertFalse(shown(R.id.mapview));
        assertTrue(shown(R.id.tv_location));
        GoogleMap map = googleMap();
        AppHost.idle(50);
        // With the US locale the Google map is used: one polyline with the four GPS points, a
        // start marker at point 0 and an end marker at point 3.
        assertEquals(1, map.polylines.size());
        final List<LatLng> route = map.polylines.get(0).getPoints();
        assertEquals(4, route.size());
        assertEquals(31.23, route.get(0).latitude, 0.01);
        assertEquals(121.47, route.get(0).longitude, 0.01);
        assertEquals(route.get(0), map.markers.get(0).getPosition());
        assertEquals(route.get(3), map.markers.get(1).getPosition());
        // The car marker added third must reach point 2 within 4 s; the second polyline then
        // covers points 0 to 2.
        AppHost.idleUntil(() -> map.markers.size() == 3 && map.markers.get(2).getPosition().equals(route.get(2)), 4000);
        Polyline passed = map.polylines.get(1);
        assertEquals(route.subList(0, 3), passed.getPoints());
        // leaving the screen stops the car where it is
        Marker car = map.markers.get(2);
        play.pause();
        // After the pause, 1.5 s pass with the car still at point 2.
        AppHost.idle(1500);
        assertEquals(route.get(2), car.getPosition());
        play.stop().destroy();

        // The China locale makes the rebuilt player use the Baidu mapview; teardown restores US.
        Locale.setDefault(Locale.CHINA);
        play = Robolectric.buildActivity(HikPlayActivity.class, play.getIntent()).setup();
        click(R.id.btn_play_playback);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertTrue(shown(R.id.mapview));
        assertFalse(shown(R.id.fl_google_map));
        final List<com.baidu.mapapi.map.Overlay> overlays =
                ((com.baidu.mapapi.map.MapView) play.get().findViewById(R.id.mapview)).getMap().overlays;
        // The Baidu overlays hold the route polyline at 0, the start marker at 1 and the end
        // marker at 2.
        assertEquals(4, ((com.baidu.mapapi.map.Polyline) overlays.get(0)).getPoints().size());
        final List<com.baidu.mapapi.model.LatLng> points = ((com.baidu.mapapi.map.Polyline) overlays.get(0)).getPoints();
        assertEquals(points.get(0), ((com.baidu.mapapi.map.Marker) overlays.get(1)).getPosition());
        assertEquals(points.get(3), ((com.baidu.mapapi.map.Marker) overlays.get(2)).getPosition());
        // Within 3 s there must be five overlays, and the fifth, a marker, must sit at point 1.
        AppHost.idleUntil(() -> overlays.size() == 5 && overlays.get(4) instanceof com.baidu.mapapi.map.Marker
                && ((com.baidu.mapapi.map.Marker) overlays.get(4)).getPosition().equals(points.get(1)), 3000);
        // The location label shows the unknown string.
        assertEquals(play.get().getString(R.string.unknown), text(R.id.tv_location));
    }

    @Test
    public void screenOffPausesAndUnlockResumes() throws Exception {
        copyToDownloads("CH1_20240314_090000_0001.mp4");
        openFromAlbum();
        click(R.id.btn_play_playback);
        waitForTime("00:00:01");
        // The screen-off broadcast must pause playback: the big play button returns, and the clock
        // stays at 00:00:01 through 1.2 s.
        play.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHost.idle(50);
        assertTrue(shown(R.id.btn_play_playback));
        AppHost.idle(1200);
        assertEquals("00:00:01", text(R.id.tv_current_time));
        // Unlocking must resume playback, so the clock goes on to 00:00:02.
        play.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppHost.idle(50);
        assertFalse(shown(R.id.btn_play_playback));
        waitForTime("00:00:02");
    }
}
