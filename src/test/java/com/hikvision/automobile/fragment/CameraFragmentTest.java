/*
 * Runs the live-view camera tab of MainActivity under Robolectric with the app already connected
 * to a Camera object, covering preview playback, recording, photos, the recent-files strip, full
 * screen, the horizon line and the connect and settings buttons. Setup starts the camera and
 * launches connected; teardown pauses and stops the activity with idles in between before the
 * camera stops, so the app's last calls still get answers. Tests act through click, selectTab and
 * rotate, inject camera notifications with camera.push and wait with AppHost.idleUntil. Playback
 * is read by reflection from the first fragment's mPortID and confirmed through the Player's
 * played time, while requests the app sent are counted in camera.requests.
 */
package com.hikvision.automobile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.HikPlayActivity;
import com.hikvision.automobile.activity.HistoryActivity;
import com.hikvision.automobile.activity.ImageViewActivity;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.SettingActivity;
import com.hikvision.automobile.activity.WifiListActivity;

import org.MediaPlayer.PlayM4.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Camera;

/**
 * The camera tab (live view), from the launcher on the stand-in camera's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {
    /**
     * Started fresh for each test; push sends notifications to the app, and requests holds what
     * the app sent.
     */
    private Camera camera;
    private ActivityController<MainActivity> app;

    @Before
    public void startConnected() throws Exception {
        camera = Camera.start();
        app = AppHost.launchConnected(camera);
        // Gives the tab's start-up work time to run before each test acts.
        AppHost.idle(300);
    }

    @After
    public void stopAll() {
        app.pause();
        // Lets work started by onPause run while the activity still exists.
        AppHost.idle(300);
        app.stop().destroy();
        AppHost.idle(300);
        camera.stop();
    }

    @Test
    public void previewPlaysOnTheCameraTabAndStopsOffIt() {
        click(R.id.camera_play);
        assertPlaying();
        assertEquals(View.GONE, view(R.id.camera_play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_zoom_preview).getVisibility());

        // Leaving the camera tab releases the player port; coming back starts the preview again.
        selectTab(1);
        assertStopped();
        selectTab(0);
        assertPlaying();

        // A stop_encode notification stops the preview and shows a toast.
        camera.push("stop_encode", "1");
        assertStopped();
        assertEquals(app.get().getString(R.string.device_stop_encode), ShadowToast.getTextOfLatestToast());
        camera.push("start_encode", "1");
        AppHost.idle(1500);
        // 1.5 s after start_encode no port is held yet; assertPlaying then waits up to 10 s for
        // the preview to restart.
        assertEquals(-1, port());
        assertPlaying();

        // Losing the camera's Wi-Fi stops the preview and shows the not-connected layout.
        AppHost.setWifi(AppHost.CAMERA_SSID, false);
        assertStopped();
        assertEquals(View.VISIBLE, view(R.id.dev_not_connect_layout).getVisibility());
        // back on the camera's Wi-Fi the layout shows the surface, which the platform then creates
        AppHost.setWifi(AppHost.CAMERA_SSID, true);
        AppHost.idleUntil(() -> view(R.id.player_surface).getVisibility() == View.VISIBLE, 20000);
        // Robolectric's fake holder calls no callbacks by itself, so they are run here before
        // checking playback.
        surfaceCreated();
        assertPlaying();
    }

    @Test
    public void resolutionAndSdIconFollowTheCamera() {
        final TextView info = (TextView) view(R.id.tv_video_info);
        // The label starts with the camera's video_resolution value.
        assertEquals(camera.get("video_resolution"), info.getText().toString());
        assertEquals(View.GONE, view(R.id.iv_sd_status).getVisibility());
        // A RES_CHG notification replaces the label with its text.
        camera.push("RES_CHG", "2560x1440 30P 16:9");
        AppHost.idleUntil(() -> info.getText().toString().equals("2560x1440 30P 16:9"), 5000);
        camera.push("SD_rm", "");
        // The SD icon shows while the card is out and hides once it is back.
        AppHost.idleUntil(() -> view(R.id.iv_sd_status).getVisibility() == View.VISIBLE, 5000);
        camera.push("SD_insert", "");
        AppHost.idleUntil(() -> view(R.id.iv_sd_status).getVisibility() == View.GONE, 5000);
    }

    @Test
    public void takePhotoFillsTheRecentStripNewestFirst() {
        for (int i = 1; i <= 3; i++) {
            // Each call waits until the photo request has been sent n times and the strip shows an
            // entry.
            capture(i);
            assertEquals(app.get().getString(R.string.take_photot_success), ShadowToast.getTextOfLatestToast());
            Dialog saving = ShadowDialog.getLatestDialog();
            assertTrue(AppHost.texts(saving.getWindow().getDecorView())
                    .contains(app.get().getString(R.string.take_photo_loading)));
            // The saving dialog showed the loading text and has closed by the time capture
            // returns.
            assertFalse(saving.isShowing());
        }
        // each photo comes with an event clip (linked recording): clip, photo, clip, photo
        int[] plays = {R.id.album_play_1, R.id.album_play_2, R.id.album_play_3, R.id.album_play_4};
        for (int i = 0; i < 4; i++) {
            // Slots 1 and 3 (i = 0 and 2) show a play icon, marking clips; slots 2 and 4 are
            // photos.
            assertEquals(i % 2 == 0 ? View.VISIBLE : View.GONE, view(plays[i]).getVisibility());
        }
        final int[] thumbnails = {R.id.album_item_1, R.id.album_item_2, R.id.album_item_3, R.id.album_item_4};
        // All four thumbnails end up as bitmaps loaded by Glide rather than placeholders.
        AppHost.idleUntil(() -> Arrays.stream(thumbnails).allMatch(id -> fromCamera((ImageView) view(id))), 10000);
    }

    @Test
    public void recordStartsAndStopsWithTheButtonState() {
        click(R.id.camera_play);
        assertPlaying();
        final View record = view(R.id.btnRecord);
        final View dot = view(R.id.iv_record);
        click(R.id.btnRecord);
        AppHost.idleUntil(() -> record.isSelected() && dot.getVisibility() == View.VISIBLE, 5000);
        // The camera's app_status follows the record button.
        assertEquals("record", camera.get("app_status"));
        assertEquals(app.get().getString(R.string.start_record), ShadowToast.getTextOfLatestToast());
        boolean lit = dot.isSelected();
        // The dot's selected state changes within 3 s while recording, so it blinks.
        AppHost.idleUntil(() -> dot.isSelected() != lit, 3000);

        click(R.id.btnRecord);
        AppHost.idleUntil(() -> !record.isSelected() && dot.getVisibility() == View.GONE, 5000);
        assertEquals("idle", camera.get("app_status"));
        assertEquals(app.get().getString(R.string.stop_record), ShadowToast.getTextOfLatestToast());
        // the new clip reaches the recent strip
        AppHost.idleUntil(() -> view(R.id.album_play_1).getVisibility() == View.VISIBLE, 5000);
    }

    @Test
    public void fullScreenAndBack() {
        click(R.id.camera_play);
        AppHost.idleUntil(() -> view(R.id.btn_zoom_preview).getVisibility() == View.VISIBLE, 5000);
        click(R.id.btn_zoom_preview);
        rotate("land");
        // The zoom state is a static field read straight from the class.
        assertTrue(CameraFragment.mIsZoomed);
        assertFullScreen(true);
        // a tap on the video hides and shows the back bar
        click(R.id.player_surface);
        assertEquals(View.GONE, view(R.id.rl_back).getVisibility());
        click(R.id.player_surface);
        assertEquals(View.VISIBLE, view(R.id.rl_back).getVisibility());

        // A back press in full screen leaves full screen without finishing the activity.
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        rotate("port");
        assertFalse(CameraFragment.mIsZoomed);
        assertFullScreen(false);
        assertFalse(app.get().isFinishing());

        click(R.id.btn_zoom_preview);
        rotate("land");
        // The on-screen back button leaves full screen as well.
        click(R.id.ib_back);
        rotate("port");
        assertFullScreen(false);
    }

    @Test
    public void recentFilesOpenThePlayerAndTheImageViewer() {
        List<String> clips = names(Camera.EVENT);
        List<String> photos = names(Camera.PHOTO);
        capture(1);
        List<String> newClips = names(Camera.EVENT);
        // The difference between folder listings before and after the capture gives the new clip
        // and photo names.
        newClips.removeAll(clips);
        List<String> newPhotos = names(Camera.PHOTO);
        newPhotos.removeAll(photos);

        Intent play = open(R.id.album_1, HikPlayActivity.class);
        // Slot 1 holds the new clip; its URL is the camera's download path for that file.
        assertEquals("http://127.0.0.1/SMCAR/DOWNLOAD" + Camera.EVENT + "/" + newClips.get(0), play.getStringExtra("videoPath"));
        Intent image = open(R.id.album_2, ImageViewActivity.class);
        assertEquals("http://127.0.0.1/SMCAR/DOWNLOAD" + Camera.PHOTO + "/" + newPhotos.get(0), image.getStringExtra("videoPath"));
        // Both screens get a remote URL and show the file name as their title.
        assertShowsTheFile(HikPlayActivity.class, play);
        assertShowsTheFile(ImageViewActivity.class, image);
    }

    @Test
    public void settingsHistoryConnectAndLineButtons() {
        open(R.id.camera_setting, SettingActivity.class);
        open(R.id.tv_enter_history, HistoryActivity.class);
        open(R.id.btn_enter_history, HistoryActivity.class);

        // the line sits at the height the horizon-line setting saved (the camera's 50 %)
        View line = view(R.id.line_show_gone);
        View lineButton = view(R.id.btn_show_gone);
        click(R.id.btn_show_gone);
        assertEquals(View.VISIBLE, line.getVisibility());
        // The line's top margin is half the surface height.
        assertEquals(view(R.id.player_surface).getHeight() / 2, ((ViewGroup.MarginLayoutParams) line.getLayoutParams()).topMargin);
        // The button background swaps between the shown and hidden drawables.
        assertEquals(R.drawable.line_show, shadowOf(lineButton.getBackground()).getCreatedFromResId());
        click(R.id.btn_show_gone);
        assertEquals(View.GONE, line.getVisibility());
        assertEquals(R.drawable.line_show_gone, shadowOf(lineButton.getBackground()).getCreatedFromResId());

        // the camera drops the app while the phone stays on its Wi-Fi: connect-device connects again
        camera.push("disconnect_shutdown", "");
        AppHost.idleUntil(() -> view(R.id.dev_not_connect_layout).getVisibility() == View.VISIBLE, 5000);
        // Without a session, settings only shows a toast and opens no screen.
        click(R.id.camera_setting);
        assertEquals(app.get().getString(R.string.setting_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        int sessions = count("\"msg_id\":257");
        click(R.id.dev_connect);
        AppHost.idleUntil(() -> view(R.id.dev_connect_layout).getVisibility() == View.VISIBLE, 10000);
        // Connect sends exactly one more request with this id and brings back the connected
        // layout.
        assertEquals(sessions + 1, count("\"msg_id\":257"));
        // The line button is visible again once connected.
        assertEquals(View.VISIBLE, lineButton.getVisibility());

        // off the camera's Wi-Fi it opens the Wi-Fi list
        AppHost.setWifi(AppHost.CAMERA_SSID, false);
        AppHost.idle(300);
        open(R.id.dev_connect, WifiListActivity.class);
    }

    @Test
    public void cameraErrorsShowTheirReason() {
        // A photo first, so the strip has an entry to lose.
        capture(1);
        // no SD card: the strip empties, and photo and record are refused with the camera's reason
        camera.push("SD_rm", "");
        AppHost.idleUntil(() -> view(R.id.album_play_1).getVisibility() == View.GONE, 5000);
        String noCard = app.get().getString(R.string.sd_not_ready);
        click(R.id.capture);
        AppHost.idleUntil(() -> noCard.equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Cleared so the next wait cannot match the toast from the photo attempt.
        ShadowToast.reset();
        click(R.id.btnRecord);
        AppHost.idleUntil(() -> noCard.equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The record button stays unselected after a refusal.
        assertFalse(view(R.id.btnRecord).isSelected());
    }

    @Test
    public void previewWithoutAPlayerPortShowsThePlayButtonAgain() {
        List<Integer> taken = new ArrayList<>();
        // Takes every free player port until getPort returns a negative number.
        for (int port = Player.getInstance().getPort(); port >= 0; port = Player.getInstance().getPort()) {
            taken.add(port);
        }
        click(R.id.camera_play);
        // With no port to take, the play button shows again.
        AppHost.idleUntil(() -> view(R.id.camera_play).getVisibility() == View.VISIBLE, 5000);
        for (int port : taken) {
            Player.getInstance().freePort(port);
        }
        click(R.id.camera_play);
        assertPlaying();
    }

    private View view(int id) {
        return app.get().findViewById(id);
    }

    private void click(int id) {
        // performClick returns false when no click listener is set, so a button that lost its
        // listener fails here.
        assertTrue(view(id).performClick());
        AppHost.idle(100);
    }

    /** Clicks a button and returns the intent of the screen it started. */
    private Intent open(int id, Class<? extends Activity> screen) {
        click(id);
        // Robolectric hands each started intent out once, so every call sees the next screen
        // started.
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the screen with the intent the app started; its title names the camera file. */
    private static <T extends Activity> void assertShowsTheFile(Class<T> screen, Intent intent) {
        // Defaults to true, so a missing extra also fails.
        assertFalse(intent.getBooleanExtra("isLocal", true));
        // setup runs the screen through create, start and resume with the app's intent.
        ActivityController<T> shown = Robolectric.buildActivity(screen, intent).setup();
        String url = intent.getStringExtra("videoPath");
        // For a URL ending in "/x.mp4" the expected title is "x.mp4".
        assertEquals(url.substring(url.lastIndexOf('/') + 1),
                ((TextView) shown.get().findViewById(R.id.top_center_title)).getText().toString());
        shown.pause().stop().destroy();
    }

    private void selectTab(int position) {
        TabLayout tabs = app.get().findViewById(R.id.tab_layout);
        ((View) tabs.getTabAt(position).getCustomView().getParent()).performClick();
        AppHost.idle(100);
    }

    /** What the platform does when the shown SurfaceView gets its surface. */
    private void surfaceCreated() {
        SurfaceView surface = (SurfaceView) view(R.id.player_surface);
        // Calls every callback registered on the surface's holder with that holder.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** What the platform does once the requested orientation is applied. */
    private void rotate(String orientation) {
        // Checks first that the app requested this orientation, then applies it through the
        // qualifiers and a configuration change.
        assertEquals(orientation.equals("land") ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.get().getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+" + orientation);
        app.configurationChange();
        AppHost.idle(100);
    }

    private void assertFullScreen(boolean full) {
        int flags = app.get().getWindow().getAttributes().flags;
        // Full screen sets FLAG_FULLSCREEN and hides the tab bar and title while showing the back
        // bar; leaving it reverses each one.
        assertEquals(full, (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(full ? View.GONE : View.VISIBLE, view(R.id.tab_layout).getVisibility());
        assertEquals(full ? View.GONE : View.VISIBLE, view(R.id.camera_title).getVisibility());
        assertEquals(full ? View.VISIBLE : View.GONE, view(R.id.rl_back).getVisibility());
    }

    /** Takes the n-th photo of the test and waits until its files reach the strip. */
    private void capture(final int n) {
        click(R.id.capture);
        // Waits until this request id appears n times in total and the first strip slot shows a
        // clip's play icon.
        AppHost.idleUntil(() -> count("\"msg_id\":769") == n
                && view(R.id.album_play_1).getVisibility() == View.VISIBLE, 10000);
    }

    private int count(String request) {
        // With limit -1 trailing empty pieces are kept, so the piece count minus one is the number
        // of matches: "aXbX" split on "X" gives 3 pieces, so 2.
        return camera.requests.toString().split(request, -1).length - 1;
    }

    /** The clips and photos in a camera folder. */
    private List<String> names(String folder) {
        List<String> names = new ArrayList<>();
        for (String name : camera.file(folder).list()) {
            // Only clips and photos are kept.
            if (name.endsWith(".mp4") || name.endsWith(".jpg")) {
                names.add(name);
            }
        }
        return names;
    }

    /** Whether the image view shows a thumbnail loaded from the camera rather than a placeholder. */
    private static boolean fromCamera(ImageView image) {
        Drawable shown = image.getDrawable();
        if (shown instanceof TransitionDrawable) {
            // During Glide's fade-in, layer 1 of the transition holds the loaded image.
            shown = ((TransitionDrawable) shown).getDrawable(1);
        }
        return shown instanceof GlideBitmapDrawable;
    }

    /** The player port the live view holds, or -1. */
    private int port() {
        // Index 0 is the camera tab's fragment; its mPortID field is read by reflection.
        return ReflectionHelpers.getField(app.get().getSupportFragmentManager().getFragments().get(0), "mPortID");
    }

    private void assertPlaying() {
        // Playing means a port is held and the Player reports at least 1 of played time on it.
        AppHost.idleUntil(() -> port() >= 0 && Player.getInstance().getPlayedTime(port()) >= 1, 10000);
    }

    private void assertStopped() {
        AppHost.idleUntil(() -> port() < 0, 10000);
    }
}
