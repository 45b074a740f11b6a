/*
 * Tests the image viewer opened from the album's photo tab and local tab, connected to a Camera
 * started for each test. openAlbum launches the app and shows one album tab's grid, view taps a
 * cell and builds ImageViewActivity from the intent it records, and swipe feeds the ViewPager a
 * run of touch events. The first test downloads a photo, checks the file, its thumbnail and the
 * media-scan broadcast, then deletes that copy from the local tab. The second test checks that a
 * download still running when the user swipes leaves the new page's controls alone.
 */
package com.hikvision.automobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.FileUtil;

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

import java.io.File;
import java.util.List;

import standin.Camera;
import uk.co.senab.photoview.PhotoView;

/**
 * The image viewer, opened from the album's photo and local tabs against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {
    private Camera camera;
    private ActivityController<MainActivity> app;
    /**
     * Reassigned when the local-tab viewer opens, so stopAll only tears down the viewer opened
     * last.
     */
    private ActivityController<ImageViewActivity> viewer;

    @Before
    public void startCamera() throws Exception {
        camera = Camera.start();
    }

    @After
    public void stopAll() {
        if (viewer != null) {
            viewer.pause().stop().destroy();
        }
        if (app != null) {
            app.pause().stop().destroy();
        }
        AppHost.idle(500);
        camera.stop();
        AppHost.deleteDownloads();
    }

    /** Launches on the camera's Wi-Fi, taps the Album tab and then the given album tab; returns its grid. */
    private GridView openAlbum(int albumTab) {
        app = AppHost.launchConnected(camera);
        // Tab 1 is Album, and its fragment is taken as the second one in the fragment manager,
        // which fits the tab order MainActivityTest checks.
        AppHost.tapTab(app.get(), 1);
        View album = app.get().getSupportFragmentManager().getFragments().get(1).getView();
        album.findViewById(albumTab).performClick();
        // Gives the album tab 300 ms to put its own grid into fragment_container before the
        // lookup.
        AppHost.idle(300);
        // The grid is looked up inside fragment_container, because each album tab puts its own
        // gv_album there.
        return album.findViewById(R.id.fragment_container).findViewById(R.id.gv_album);
    }

    /** Taps a grid cell and opens the viewer it starts. */
    private void view(GridView grid, String path) {
        ((View) grid.findViewWithTag(path).getParent()).performClick();
        // The cell clicked is the parent of the view tagged with the photo's path; the intent it
        // records is popped and used to build the viewer.
        viewer = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(app.get()).getNextStartedActivity()).setup();
        AppHost.idle(300);
    }

    private String title() {
        return ((TextView) viewer.get().findViewById(R.id.top_center_title)).getText().toString();
    }

    private void tap(int id) {
        viewer.get().findViewById(id).performClick();
    }

    /** A finger swiping the pager to the next page. */
    private void swipe() {
        // Eleven events 10 ms apart: a down at 90% of the width, moves that step left by 8% of the
        // width each, and an up at i = 10. Math.min caps the step at 9, so the up lands where the
        // last move did, at 0.9 − 0.72 = 18%, a 72% drag to the left.
        View pager = viewer.get().findViewById(R.id.vp_image);
        float y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent ev = MotionEvent.obtain(t, t + i * 10, action, pager.getWidth() * (0.9f - Math.min(i, 9) * 0.08f), y, 0);
            pager.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    /**
     * The photo tab is expected to show exactly 4 photos; this waits up to 10 s for that count and
     * returns them.
     */
    private List<String> photos(GridView grid) {
        AppHost.idleUntil(() -> AppHost.shown(grid) != null && AppHost.shown(grid).size() == 4, 10000);
        return AppHost.shown(grid);
    }

    /**
     * Compares only the latest toast, so a later toast can hide an earlier match.
     */
    private void waitToast(String text) {
        AppHost.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void viewerSwipesDownloadsSharesAndDeletesTheLocalCopy() {
        GridView grid = openAlbum(R.id.rb_image);
        List<String> photos = photos(grid);
        // Opening from the second cell starts the pager on item 1, and the title is that photo's
        // file name.
        view(grid, photos.get(1));
        ViewPager pager = viewer.get().findViewById(R.id.vp_image);
        assertEquals(FileUtil.getFileNameWithType(photos.get(1)), title());
        assertEquals(1, pager.getCurrentItem());
        swipe();
        AppHost.idle(500);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(FileUtil.getFileNameWithType(photos.get(2)), title());
        // The pages of the pager are PhotoView instances.
        assertTrue(pager.getChildAt(0) instanceof PhotoView);

        tap(R.id.btn_download);
        String name = FileUtil.getFileNameWithType(photos.get(2));
        // The toast text is the photo's file-name index followed by " downloaded".
        waitToast(FileUtil.getFileNameIndex(name) + " downloaded");
        File saved = new File(Config.IMG_DOWNLOAD_PATH + name);
        // Only the byte counts are compared: the saved copy must be as long as the camera's file.
        assertEquals(camera.file(photos.get(2)).length(), saved.length());
        // A thumbnail is written next to the download, at the path AmbaUtil.getThumbPath gives,
        // and the download button is disabled once the photo is on the phone.
        AppHost.idleUntil(() -> new File(AmbaUtil.getThumbPath(saved.getPath())).exists(), 10000);
        assertFalse(viewer.get().findViewById(R.id.btn_download).isEnabled());
        // A media-scanner broadcast must name the saved file's path, so the gallery can pick it
        // up.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && saved.getPath().equals(i.getData().getPath())));
        tap(R.id.btn_share);
        assertEquals("Sharing is not supported", ShadowToast.getTextOfLatestToast());
        // Closed here, before the local tab opens its own viewer into the same field.
        viewer.pause().stop().destroy();

        // the local tab's viewer deletes the downloaded copy after confirming
        View album = app.get().getSupportFragmentManager().getFragments().get(1).getView();
        album.findViewById(R.id.rb_local).performClick();
        AppHost.idle(300);
        GridView local = album.findViewById(R.id.fragment_container).findViewById(R.id.gv_album);
        // The local tab is expected to list only the copy just downloaded.
        AppHost.idleUntil(() -> AppHost.shown(local) != null && AppHost.shown(local).size() == 1, 10000);
        // Main is stopped while the viewer covers it; the restart at the end of the test is what
        // makes the local list reload.
        app.pause().stop();
        // Local cells are tagged with the full file path rather than the camera path.
        view(local, saved.getPath());
        assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.ib_delete).getVisibility());
        tap(R.id.ib_delete);
        // Delete asks for confirmation first; the confirm button removes both the copy and its
        // thumbnail and closes the viewer.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());
        assertFalse(new File(AmbaUtil.getThumbPath(saved.getPath())).exists());
        assertTrue(viewer.get().isFinishing());
        // back on the local tab, the copy is gone from the list
        app.restart().resume();
        AppHost.idleUntil(() -> AppHost.shown(local) != null && AppHost.shown(local).isEmpty(), 10000);
    }

    @Test
    public void swipeDuringADownloadLeavesTheNewPageAlone() {
        GridView grid = openAlbum(R.id.rb_image);
        List<String> photos = photos(grid);
        view(grid, photos.get(0));
        // The swipe comes straight after the download tap, so page 0's download is still running
        // when page 1 is shown.
        tap(R.id.btn_download);
        swipe();
        String name = FileUtil.getFileNameWithType(photos.get(0));
        waitToast(FileUtil.getFileNameIndex(name) + " downloaded");
        // The thumbnail here is the file name without its extension plus ".thm", in the image
        // download folder.
        AppHost.idleUntil(() -> new File(Config.IMG_DOWNLOAD_PATH + FileUtil.getFileName(name) + ".thm").exists(), 10000);
        assertEquals(FileUtil.getFileNameWithType(photos.get(1)), title());
        // Page 1 keeps its own title and an enabled download button after page 0's download
        // finishes.
        assertTrue(viewer.get().findViewById(R.id.btn_download).isEnabled());
    }
}
