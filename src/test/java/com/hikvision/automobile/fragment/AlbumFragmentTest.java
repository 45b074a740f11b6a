/*
 * Drives the Album tab of MainActivity under Robolectric against a Camera object that each test
 * starts fresh, checking the event, image and local lists, edit mode, downloads and the
 * not-connected and failure views. A test starts the camera in startCamera, then calls launch to
 * open the app either on the camera's Wi-Fi or on another network, and works through helpers that
 * find the current child list fragment and its GridView and poll until a given number of entries
 * is shown. The fields are set in order: camera first, then app and album by launch. stopAll tears
 * down the activity, stops the camera and deletes downloads so the next test starts with no local
 * files.
 */
package com.hikvision.automobile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.WifiListActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Camera;

/**
 * The Album tab, from the launcher against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest {
    /**
     * Its requests list records what the app sent, which the tests count and search.
     */
    private Camera camera;
    /**
     * Stays null when a test fails before launch, which is why stopAll checks it.
     */
    private ActivityController<MainActivity> app;
    private AlbumFragment album;

    @Before
    public void startCamera() throws Exception {
        camera = Camera.start();
    }

    @After
    public void stopAll() {
        if (app != null) {
            // The activity goes down in lifecycle order before the camera stops.
            app.pause().stop().destroy();
        }
        // Lets pending looper work run while the camera is still answering.
        AppHost.idle(500);
        camera.stop();
        // Without this, files downloaded here would show up in the local list of a later test.
        AppHost.deleteDownloads();
    }

    /** Launches on the camera's Wi-Fi (once connected) or another one, then taps the Album tab. */
    private void launch(boolean onCamera) {
        if (onCamera) {
            app = AppHost.launchConnected(camera);
        } else {
            // Off the camera's network the tab shows its not-connected layout, as
            // connectAndRetryOnTheAlbumTab checks.
            AppHost.setWifi("HomeNet", false);
            app = AppHost.launch();
        }
        AppHost.tapTab(app.get(), 1);
        // Index 1 matches the tab just tapped; the cast fails if the fragment order changes.
        album = (AlbumFragment) app.get().getSupportFragmentManager().getFragments().get(1);
    }

    /**
     * Read again on every call because tapping rb_image or rb_local swaps the child fragment in
     * the container.
     */
    private AlbumBaseFragment tab() {
        return (AlbumBaseFragment) album.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private GridView grid() {
        return tab().getView().findViewById(R.id.gv_album);
    }

    private View view(int id) {
        return album.getView().findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
        AppHost.idle(200);
    }

    /**
     * Cells are found by a child tagged with the file path and clicked through its parent. A cell
     * scrolled out of view has no view, so callers scroll to it first.
     */
    private void tapCell(String path) {
        ((View) grid().findViewWithTag(path).getParent()).performClick();
    }

    private List<String> waitShown(int count) {
        // All three null checks are needed because the child fragment and its view appear only
        // after loading starts; polling stops after 10 s.
        AppHost.idleUntil(() -> tab() != null && tab().getView() != null && AppHost.shown(grid()) != null
                && AppHost.shown(grid()).size() == count, 10000);
        return AppHost.shown(grid());
    }

    private void pull(boolean down) {
        // An empty grid is skipped, since getCount() - 1 would be -1 there.
        if (grid().getCount() > 0) {
            // Scrolls to the top for a pull down and to the bottom for a pull up, so the gesture
            // reaches the list's edge.
            grid().setSelection(down ? 0 : grid().getCount() - 1);
            AppHost.idle(200);
        }
        AppHost.pull(view(R.id.srl_album), down);
    }

    private void waitToast(String text) {
        AppHost.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private static File local(String folder, String cameraPath) {
        // Joins the download folder with the file name of the camera path, giving where the app
        // stores that file.
        return new File(folder + FileUtil.getFileNameWithType(cameraPath));
    }

    @Test
    public void eventListPagesRefreshesAndFollowsNotifications() {
        // Eighteen more clips make the list longer than one page: the first load shows 20 entries
        // and a pull up brings the total to 22.
        for (int i = 0; i < 18; i++) {
            camera.saveClip(true);
        }
        launch(true);
        List<String> page = waitShown(20);
        assertEquals(Arrays.asList("2024-03-15", "19 files"), AppHost.texts(grid()).subList(0, 2));
        pull(false);
        List<String> all = waitShown(22);
        // The second page is appended after the first 20, which stay in the same order.
        assertEquals(page, all.subList(0, 20));
        // The pull up asked with param 20, the count already shown.
        assertTrue(camera.requests.contains("{\"msg_id\":1289,\"param\":\"20\",\"token\":1}"));

        String added = camera.saveClip(true);
        // A new clip joins the list without a manual refresh.
        assertTrue(waitShown(23).contains(added));
        camera.file(all.get(0)).delete();
        // A file_del notification for a deleted file takes it out of the list.
        camera.push("file_del", all.get(0));
        List<String> longer = waitShown(22);
        assertFalse(longer.contains(all.get(0)));

        // a clip ticked at the end of the longer list is not selected once the list is shorter
        tap(R.id.tv_edit);
        // Scrolls so the cell at position 21 has a view before it is tapped.
        grid().setSelection(21);
        AppHost.idle(200);
        tapCell(longer.get(21));
        tap(R.id.tv_edit);
        pull(true);
        List<String> first = waitShown(20);
        // Two requests with param 0: the first load and this pull-down refresh.
        assertEquals(2, Collections.frequency(camera.requests, "{\"msg_id\":1289,\"param\":\"0\",\"token\":1}"));
        tap(R.id.tv_edit);
        tapCell(first.get(0));
        // The count is 1, not 2, so the tick made on the longer list was dropped.
        assertEquals("1 selected", ((TextView) view(R.id.tv_edit_count)).getText().toString());
        tap(R.id.btn_download);
        waitToast("1 file(s) downloaded");
    }

    @Test
    public void imageListShowsPhotosAndFollowsNotifications() {
        launch(true);
        // Switches the child fragment to the photo list.
        tap(R.id.rb_image);
        List<String> photos = waitShown(4);
        // Each date header is followed by its file count and then one time per photo: 1 + 3 = 4
        // photos.
        assertEquals(Arrays.asList("2024-03-15", "1 files", "00:20", "2024-03-14", "3 files", "19:20", "14:20", "09:20"),
                AppHost.texts(grid()));

        AppHost.tapTab(app.get(), 0);
        // A photo taken on the camera tab adds a fifth entry when the Album tab is shown again.
        app.get().findViewById(R.id.capture).performClick();
        AppHost.tapTab(app.get(), 1);
        assertEquals(5, waitShown(5).size());
        camera.file(photos.get(0)).delete();
        // An auto_file_delete notification also removes the entry.
        camera.push("auto_file_delete", photos.get(0));
        assertFalse(waitShown(4).contains(photos.get(0)));
    }

    @Test
    public void localListShowsDownloadsAndDeletesTheSelected() throws Exception {
        // a clip and a photo downloaded before, each with its thumbnail
        String[] saved = new String[2];
        String[] folders = {Camera.EVENT, Camera.PHOTO};
        String[] targets = {Config.EVENT_DOWNLOAD_PATH, Config.IMG_DOWNLOAD_PATH};
        for (int i = 0; i < 2; i++) {
            // Takes the first clip or photo name listed in the camera folder.
            String name = camera.file(folders[i]).list((d, n) -> n.endsWith(".mp4") || n.endsWith(".jpg"))[0];
            saved[i] = targets[i] + name;
            new File(targets[i]).mkdirs();
            // Copies both the media file and its thumbnail, as a download leaves them.
            for (String file : new String[]{name, AmbaUtil.getThumbPath(name)}) {
                Files.copy(camera.file(folders[i] + "/" + file).toPath(), new File(targets[i] + file).toPath());
            }
        }
        // the photo is the newer: the clip is second in the list
        new File(saved[1]).setLastModified(System.currentTimeMillis() + 60000);
        launch(true);
        tap(R.id.rb_local);
        // Newest first: the photo, then the clip.
        assertEquals(Arrays.asList(saved[1], saved[0]), waitShown(2));

        tap(R.id.tv_edit);
        tapCell(saved[0]);
        tap(R.id.btn_delete);
        // Delete asks for confirmation first.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertEquals(Arrays.asList(saved[1]), waitShown(1));
        assertFalse(new File(saved[0]).exists());
        // The thumbnail is removed together with the file.
        assertFalse(new File(AmbaUtil.getThumbPath(saved[0])).exists());
        // The selection is cleared after a delete, so a second delete only warns.
        assertEquals("Select files", ((TextView) view(R.id.tv_edit_count)).getText().toString());
        tap(R.id.btn_delete);
        waitToast(app.get().getString(R.string.select_at_least_one_file));

        // after edit mode a pull up starts no load (the local list has no pages)
        tap(R.id.tv_edit);
        pull(false);
        // Gives any load the pull might start time to move the grid.
        AppHost.idle(500);
        assertEquals(0f, grid().getTranslationY(), 0f);
    }

    @Test
    public void editModeDownloadsTheSelectedFilesWithProgress() {
        launch(true);
        List<String> events = waitShown(4);
        tap(R.id.tv_edit);
        assertEquals("Select files", ((TextView) view(R.id.tv_edit_count)).getText().toString());
        // Edit mode hides the bottom tab bar.
        assertEquals(View.GONE, app.get().findViewById(R.id.tab_layout).getVisibility());
        tapCell(events.get(0));
        tapCell(events.get(1));
        assertEquals("2 selected", ((TextView) view(R.id.tv_edit_count)).getText().toString());

        // Clicked without tap's idle, and pending transactions run at once, so the dialog fragment
        // can be found before the downloads end.
        view(R.id.btn_download).performClick();
        tab().getChildFragmentManager().executePendingTransactions();
        View dialog = tab().getChildFragmentManager().findFragmentByTag("FileDownloadingDialogFragment").getView();
        waitToast("2 file(s) downloaded");
        // After the last file the title reads 2/2 and the bar is full.
        assertEquals("Downloading video 2/2", ((TextView) dialog.findViewById(R.id.tv_download_title)).getText().toString());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_download)).getProgress());
        for (String path : events.subList(0, 2)) {
            // Each download brings the media file at full length, its thumbnail and its GPS file.
            assertEquals(camera.file(path).length(), local(Config.EVENT_DOWNLOAD_PATH, path).length());
            assertTrue(local(Config.EVENT_DOWNLOAD_PATH, AmbaUtil.getThumbPath(path)).exists());
            assertTrue(local(Config.EVENT_DOWNLOAD_PATH, FileUtil.getGPSPath(path)).exists());
            // The cell's img2_ marker shows that the file is now downloaded.
            assertEquals(View.VISIBLE, grid().findViewWithTag("img2_" + FileUtil.getFileNameWithType(path)).getVisibility());
        }
        List<Intent> scans = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // One media-scanner broadcast is sent for each downloaded file.
        assertEquals(2, scans.stream().filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).count());

        tap(R.id.tv_edit);
        assertEquals(View.VISIBLE, app.get().findViewById(R.id.tab_layout).getVisibility());
    }

    @Test
    public void connectAndRetryOnTheAlbumTab() {
        launch(false);
        assertEquals(View.VISIBLE, view(R.id.dev_not_connect_layout).getVisibility());
        tap(R.id.dev_connect);
        // Off the camera's network the connect button opens the Wi-Fi list.
        assertEquals(WifiListActivity.class.getName(), shadowOf(app.get()).getNextStartedActivity().getComponent().getClassName());

        AppHost.setWifi(AppHost.CAMERA_SSID, true);
        // Joining the camera's Wi-Fi loads the list without another tap.
        waitShown(4);
        assertEquals(View.GONE, view(R.id.dev_not_connect_layout).getVisibility());
        // the list is asked for once the session is up, not on the Wi-Fi news that comes before it
        String list = "{\"msg_id\":1289,\"param\":\"0\",\"token\":1}";
        int asked = Collections.frequency(camera.requests, list);
        album.onWifiConnected();
        AppHost.idle(500);
        // An extra Wi-Fi-connected call sends no extra list request.
        assertEquals(asked, Collections.frequency(camera.requests, list));
        // the news reaching an album page not attached (as one of a closed screen) is left alone
        new AlbumFragment().onDeviceConnected();

        // the card is taken out: a refresh fails and shows the failure view; Retry loads again
        camera.push("SD_rm", "");
        // Removing the card empties the shown list.
        waitShown(0);
        pull(true);
        // With no card, a pull-down refresh ends on the failure view.
        AppHost.idleUntil(() -> view(R.id.his_status_layout).getVisibility() == View.VISIBLE, 10000);
        camera.push("SD_insert", "");
        AppHost.idle(500);
        // Retry hides the failure view and, with the card back, loads the four clips again.
        tap(R.id.status_btn);
        assertEquals(View.GONE, view(R.id.his_status_layout).getVisibility());
        waitShown(4);
    }

    @Test
    public void downloadCountsEachFileOnceThroughMissingPartsCancelsAndLeavesEditModeOnWifiLoss() {
        launch(true);
        List<String> events = waitShown(4);
        // the first clip has lost its thumbnail, the second is gone from the card
        camera.file(AmbaUtil.getThumbPath(events.get(0))).delete();
        // The second clip's media file is gone, so only two of the three selections can download.
        camera.file(events.get(1)).delete();
        tap(R.id.tv_edit);
        for (String path : events.subList(0, 3)) {
            tapCell(path);
        }
        tap(R.id.btn_download);
        // The first clip, which lacks only its thumbnail, still counts as downloaded; the missing
        // second clip is not counted.
        waitToast("2 file(s) downloaded");
        AppHost.idle(500);
        assertTrue(local(Config.EVENT_DOWNLOAD_PATH, events.get(0)).exists());
        assertFalse(local(Config.EVENT_DOWNLOAD_PATH, events.get(1)).exists());
        assertTrue(local(Config.EVENT_DOWNLOAD_PATH, events.get(2)).exists());

        tapCell(events.get(3));
        view(R.id.btn_download).performClick();
        tab().getChildFragmentManager().executePendingTransactions();
        tab().getChildFragmentManager().findFragmentByTag("FileDownloadingDialogFragment").getView()
                .findViewById(R.id.tv_download_cancel).performClick();
        waitToast("Download cancelled");
        // A cancelled download leaves no local file behind.
        assertFalse(local(Config.EVENT_DOWNLOAD_PATH, events.get(3)).exists());

        // Losing the camera's Wi-Fi ends edit mode: the tab bar returns and the button reads Edit
        // again.
        AppHost.setWifi(AppHost.CAMERA_SSID, false);
        AppHost.idle(500);
        assertEquals(View.VISIBLE, app.get().findViewById(R.id.tab_layout).getVisibility());
        assertEquals("Edit", ((TextView) view(R.id.tv_edit)).getText().toString());
    }
}
