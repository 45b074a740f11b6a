/*
 * Tests start-up and the camera connection of MainActivity, launched the way the launcher does.
 * Each test starts a Camera and clears the phone's firmware folder. The Wi-Fi state set through
 * AppHost decides whether the launch connects, and the camera's logged requests, dialogs and
 * toasts show what the app did. The tests cover the tabs, the first state shown, clock sync,
 * re-login after silence, Wi-Fi loss, failed connects, camera notifications, firmware download and
 * upgrade, and the exit toast. Dialogs are found through ShadowDialog's latest dialog and matched
 * by the texts in its decor view.
 */
package com.hikvision.automobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.AmbaConstant;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.fragment.AlbumFragment;
import com.hikvision.automobile.fragment.CameraFragment;
import com.hikvision.automobile.fragment.MeFragment;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import standin.Camera;
import standin.PlatformServer;

/**
 * Start and connection, from the launcher against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Camera camera;
    /**
     * Null until a test launches the app, so stopAll checks it before tearing down.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void startCamera() throws Exception {
        camera = Camera.start();
        // Clears any firmware package, so each test starts with nothing in the folder that the
        // firmware tests read and check.
        FileUtil.deleteFolderFile(Config.FIRMWARE_PATH);
    }

    @After
    public void stopAll() {
        if (app != null) {
            app.pause().stop().destroy();
        }
        AppHost.idle(500);
        // Tests that restart the camera assign the new instance to this field, so the camera
        // stopped here is the last one started.
        camera.stop();
    }

    @Test
    public void launcherOpensTheThreeTabs() {
        // A network that is not the camera's, so the launch makes no connection.
        AppHost.setWifi("HomeNet", false);
        app = AppHost.launch();
        TabLayout tabs = app.get().findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(0, app.get().getCurrentItem());
        assertEquals("[Camera]", AppHost.texts(tabs.getTabAt(0).getCustomView()).toString());
        assertEquals(CameraFragment.class, app.get().getSupportFragmentManager().getFragments().get(0).getClass());
        assertEquals(AlbumFragment.class, app.get().getSupportFragmentManager().getFragments().get(1).getClass());
        assertEquals(MeFragment.class, app.get().getSupportFragmentManager().getFragments().get(2).getClass());
    }

    @Test
    public void joiningTheCameraWifiConnectsAndShowsItsState() {
        // A 2048 MB card is expected to raise the sd-too-small dialog once connected.
        camera.sdTotalMb = 2048;
        AppHost.setWifi(AppHost.CAMERA_SSID, true);
        app = AppHost.launch();
        final TextView video = app.get().findViewById(R.id.tv_video_info);
        AppHost.idleUntil(() -> video.getVisibility() == View.VISIBLE, 20000);
        // The camera tab's video info appears only once connected, showing the camera's resolution
        // string.
        assertEquals("1920x1080 30P 16:9", video.getText().toString());
        // then the SD check (100) with its too-small dialog, app_status (1) and the language (2)
        AppHost.idleUntil(() -> camera.requests.toString().contains("\"language\""), 20000);
        assertTrue(camera.requests.toString().contains("\"type\":\"app_status\""));
        assertEquals(View.VISIBLE, app.get().findViewById(R.id.iv_sd_status).getVisibility());
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.get().getString(R.string.sd_too_small)));
    }


    /**
     * Polls until the latest dialog is showing and one of its texts equals the given string, then
     * returns that dialog; an older dialog with the same text that has since closed does not
     * count.
     */
    private Dialog dialogShowing(int text, long ms) {
        final String shown = app.get().getString(text);
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(shown), ms);
        return ShadowDialog.getLatestDialog();
    }

    private View tabView(int tab, int id) {
        return app.get().getSupportFragmentManager().getFragments().get(tab).getView().findViewById(id);
    }

    @Test
    public void heartbeatSetsAFarOffCameraClockFromThePhone() {
        app = AppHost.launchConnected(camera);
        // the camera's clock starts in 2024; the heartbeat's date_time reply finds it off
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        AppHost.idleUntil(() -> {
            try {
                return Math.abs(format.parse(camera.get("date_time")).getTime() - System.currentTimeMillis()) < 60000;
            } catch (java.text.ParseException e) {
                // A camera value that cannot be parsed fails the test at once rather than waiting
                // for the timeout.
                throw new AssertionError(e);
            }
        }, 8000);
    }

    @Test
    public void aSilentCameraIsLoggedIntoAgain() {
        // The camera stops answering msg_id 1, which leaves the heartbeat without a reply.
        camera.answersMsg1 = false;
        app = AppHost.launchConnected(camera);
        // The first login gives token 1, and the session stop is expected to carry that old token.
        assertEquals(1, AmbaUtil.getInstance().getTokenNumber());
        // no heartbeat reply for 10 s: session stop (258), new link, new login and token
        AppHost.idleUntil(() -> AmbaUtil.getInstance().getTokenNumber() == 2, 14000);
        assertTrue(camera.requests.toString().contains("{\"msg_id\":258,\"token\":1}"));
    }

    @Test
    public void losingTheWifiStopsTheSessionAndTheTabsShowNotConnected() {
        app = AppHost.launchConnected(camera);
        // Both the camera tab and the album tab hide their not-connected layout while connected.
        assertEquals(View.GONE, tabView(0, R.id.dev_not_connect_layout).getVisibility());
        assertEquals(View.GONE, tabView(1, R.id.dev_not_connect_layout).getVisibility());
        AppHost.setWifi(AppHost.CAMERA_SSID, false);
        AppHost.idleUntil(() -> camera.requests.toString().contains("\"msg_id\":258"), 5000);
        assertEquals(View.VISIBLE, tabView(0, R.id.dev_not_connect_layout).getVisibility());
        // The video info on the camera tab is hidden once the session has stopped.
        assertEquals(View.GONE, tabView(0, R.id.tv_video_info).getVisibility());
        assertEquals(View.VISIBLE, tabView(1, R.id.dev_not_connect_layout).getVisibility());
    }

    @Test
    public void aFailedConnectOffersRetryAndCancel() throws Exception {
        // The camera is down before launch, so the first connect fails and offers a retry.
        camera.stop();
        AppHost.setWifi(AppHost.CAMERA_SSID, true);
        app = AppHost.launch();
        Dialog failed = dialogShowing(R.string.connect_failed, 10000);
        // Started again before Retry is tapped, so the retry can succeed and close the connecting
        // dialog.
        camera = Camera.start();
        failed.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(failed.isShowing());
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.get().getString(R.string.connect_to_device)));
        AppHost.idleUntil(() -> camera.requests.toString().contains("\"msg_id\":11"), 5000);
        // The connecting dialog is gone once the camera has seen a request with msg_id 11.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // off the network with the camera gone, then back on: the dialog again, and Cancel closes it
        AppHost.setWifi(AppHost.CAMERA_SSID, false);
        // Waits for the session stop before stopping the camera, so the next connect attempt meets
        // no camera.
        AppHost.idleUntil(() -> camera.requests.toString().contains("\"msg_id\":258"), 5000);
        camera.stop();
        AppHost.setWifi(AppHost.CAMERA_SSID, true);
        failed = dialogShowing(R.string.connect_failed, 10000);
        failed.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(failed.isShowing());
        // the camera back, the camera tab's connect button connects again
        camera = Camera.start();
        // With the dialog cancelled, the camera tab's connect button is the remaining way to
        // connect again.
        tabView(0, R.id.dev_connect).performClick();
        AppHost.idleUntil(() -> camera.requests.toString().contains("\"msg_id\":257"), 8000);
    }

    @Test
    public void aSessionRequestFailingSixTimesOffersRetry() {
        app = AppHost.launchConnected(camera);
        // failures 1-3 are resent, 4 and 5 start the link again, the sixth gives up
        for (int i = 0; i < 6; i++) {
            // The failures are fed straight into receiverMessage, without going through the
            // camera.
            app.get().receiverMessage(AmbaConstant.AMBA_START_SESSION, AmbaConstant.AMBA_SEND_FAIL);
        }
        dialogShowing(R.string.connect_failed, 1500);
    }

    @Test
    public void cameraNotificationsShowTheirToastsAndState() {
        app = AppHost.launchConnected(camera);
        // Each row is {notification type, its param, the toast string expected}; some toasts
        // repeat, such as system_reboot for "system_reboot" and for "system"/"reboot".
        Object[][] notes = {
                {"SD_rm", "", R.string.sd_remove}, {"SD_insert", "", R.string.sd_insert}, {"SD_err", "", R.string.sd_error},
                {"SD_abnormal", "", R.string.sd_abnormal}, {"SD_full", "", R.string.sd_full},
                {"app_upgrade", "fail(-2)", R.string.upgrade_fail}, {"app_upgrade", "success", R.string.upgrade_success},
                {"system_reboot", "", R.string.system_reboot}, {"upgrade_file", "", R.string.upgrade_file_err},
                {"system", "reboot", R.string.system_reboot}, {"upgrade_status", "success", R.string.upgrade_success},
        };
        View sdIcon = tabView(0, R.id.iv_sd_status);
        for (Object[] note : notes) {
            // Resetting first matters because several rows expect the same toast, so the previous
            // row's toast would otherwise pass the next check at once.
            ShadowToast.reset();
            camera.push((String) note[0], (String) note[1]);
            final String toast = app.get().getString((Integer) note[2]);
            AppHost.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 3000);
            if (note[0].equals("SD_rm") || note[0].equals("SD_insert")) {
                // Removing the card shows the SD status icon and inserting one hides it again; the
                // other rows only check their toasts.
                assertEquals(note[0].equals("SD_rm") ? View.VISIBLE : View.GONE, sdIcon.getVisibility());
            }
        }
        // A numeric upgrade_status is shown as a percentage in the install dialog instead of a
        // toast.
        camera.push("upgrade_status", "40");
        Dialog progress = dialogShowing(R.string.install_firm, 3000);
        assertTrue(AppHost.texts(progress.getWindow().getDecorView()).contains("40%"));
        // A shutdown notice stops the session, closes the progress dialog and shows the
        // not-connected layout.
        camera.push("disconnect_shutdown", "");
        AppHost.idleUntil(() -> camera.requests.toString().contains("\"msg_id\":258"), 3000);
        assertFalse(progress.isShowing());
        assertEquals(View.VISIBLE, tabView(0, R.id.dev_not_connect_layout).getVisibility());
    }

    @Test
    public void newerPlatformFirmwareIsDownloadedCheckedAndUpgraded() throws Exception {
        // The platform server must be stopped even when an assertion fails, hence the finally.
        PlatformServer platform = PlatformServer.start();
        try {
            app = AppHost.launchConnected(camera);
            // Once connected, the app offers the platform's newer firmware, and the test accepts.
            dialogShowing(R.string.download_new_firm, 10000).findViewById(R.id.dialog_confirm).performClick();
            Dialog downloaded = dialogShowing(R.string.download_completed_to_upgrade, 5000);
            String version = "/" + PlatformServer.VERSION + "/digicap.dav";
            // On the server the file sits at MODEL/VERSION/digicap.dav and on the phone at
            // MODEL-EN/VERSION/digicap.dav, and their bytes must match.
            assertArrayEquals(Files.readAllBytes(new File(platform.getFirmwareFolder(), Camera.MODEL + version).toPath()),
                    Files.readAllBytes(new File(Config.FIRMWARE_PATH + Camera.MODEL + "-EN" + version).toPath()));
            // OK connects again, and the package on the phone is offered to the camera
            downloaded.findViewById(R.id.dialog_confirm).performClick();
            // After the reconnect the package on the phone is offered to the camera; accepting it
            // shows the install dialog and then a success toast.
            dialogShowing(R.string.local_update, 10000).findViewById(R.id.dialog_confirm).performClick();
            dialogShowing(R.string.install_firm, 10000);
            final String done = app.get().getString(R.string.upgrade_success);
            AppHost.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()), 10000);
            // The new version must reach three places: the camera, MyApplication and the
            // deviceInfo preferences under firmVersion.
            assertEquals(PlatformServer.VERSION, camera.get("firm_ver"));
            assertEquals(PlatformServer.VERSION, MyApplication.getInstance().getFirmVersion());
            assertEquals(PlatformServer.VERSION, app.get().getSharedPreferences("deviceInfo", Context.MODE_PRIVATE).getString("firmVersion", ""));
        } finally {
            platform.stop();
        }
    }

    @Test
    public void firmwareWithABadMd5IsReportedAsAFailure() throws Exception {
        PlatformServer platform = PlatformServer.start();
        try {
            app = AppHost.launchConnected(camera);
            Dialog offer = dialogShowing(R.string.download_new_firm, 10000);
            // the file changes after the platform gave its md5
            File firmware = new File(platform.getFirmwareFolder(), Camera.MODEL + "/" + PlatformServer.VERSION + "/digicap.dav");
            Files.write(firmware.toPath(), new byte[]{1, 2, 3});
            offer.findViewById(R.id.dialog_confirm).performClick();
            final String failure = app.get().getString(R.string.download_error);
            // A checksum mismatch shows download_error instead of the download-complete dialog.
            AppHost.idleUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast()), 5000);
            assertFalse(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                    .contains(app.get().getString(R.string.download_completed_to_upgrade)));
            // No folder for the package is left on the phone after the failed download.
            assertFalse(new File(Config.FIRMWARE_PATH + Camera.MODEL + "-EN").exists());
        } finally {
            platform.stop();
        }
    }

    @Test
    public void firstBackShowsTheExitToast() {
        // A network that is not the camera's, so no connect dialog covers the activity when Back
        // is pressed.
        AppHost.setWifi("HomeNet", false);
        app = AppHost.launch();
        app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.get().getString(R.string.click_exit_app), ShadowToast.getTextOfLatestToast());
        // The first Back only shows the toast and does not finish the activity.
        assertFalse(app.get().isFinishing());
    }
}
