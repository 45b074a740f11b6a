/*
 * Each test starts Camera and PlatformServer, empties Config.FIRMWARE_PATH and launches the app on
 * the camera's Wi-Fi. It waits until MyApplication knows the camera's firmware and then asks
 * FirmWareUtil to check for a newer one; After tears everything down. The tests drive the offer
 * and progress dialogs through ShadowDialog. They check the progress text, the completion prompt,
 * byte equality with the served file, a two-digit version comparison, the dialog's owner after
 * recreate, and that a file with changed bytes is not kept.
 */
package com.hikvision.automobile.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.widget.TextView;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.constant.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.Camera;
import standin.PlatformServer;

/**
 * The platform firmware check of the connected app, against the stand-in platform server over
 * HTTP: the newer firmware is offered, downloaded where the upgrade screen looks, md5 checked.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmWareUtilTest {
    private Camera camera;
    private PlatformServer platform;
    private ActivityController<MainActivity> app;
    /**
     * EN is the language Camera reports in its msg 11 reply; the app is expected to store the
     * package under model-language, then version.
     */
    private final File local = new File(Config.FIRMWARE_PATH + Camera.MODEL + "-EN/" + PlatformServer.VERSION + "/digicap.dav");
    /**
     * The platform's copy of the same package, compared byte for byte with local.
     */
    private File served;

    @Before
    public void connect() throws Exception {
        camera = Camera.start();
        platform = PlatformServer.start();
        served = new File(platform.getFirmwareFolder(), Camera.MODEL + "/" + PlatformServer.VERSION + "/digicap.dav");
        // Emptied first so that a package left by an earlier test cannot make local exist.
        FileUtil.deleteFolderFile(Config.FIRMWARE_PATH);
        AppHost.setWifi(AppHost.CAMERA_SSID, true);
        app = AppHost.launch();
        // connected once the camera's firmware is known (msg 11)
        AppHost.idleUntil(() -> Camera.FIRMWARE.equals(MyApplication.getInstance().getFirmVersion()), 20000);
        FirmWareUtil.getInstance(app.get()).checkNewFireWare();
    }

    @After
    public void stopAll() {
        app.pause().stop().destroy();
        AppHost.idle(500);
        platform.stop();
        camera.stop();
    }

    /**
     * True when the newest dialog is on screen and one of its texts equals the string resource,
     * resolved in the dialog's own context.
     */
    private static boolean shows(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && AppHost.texts(dialog.getWindow().getDecorView()).contains(dialog.getContext().getString(text));
    }

    /** Confirms the offer of the newer firmware; gives the progress dialog once it closes. */
    private Dialog download() {
        AppHost.idleUntil(() -> shows(R.string.download_new_firm), 20000);
        // performClick runs the confirm handler at once, so the dialog it opens is the latest one
        // when read next.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> !progress.isShowing(), 20000);
        return progress;
    }

    @Test
    public void offersAndDownloadsTheNewerFirmware() throws Exception {
        Dialog progress = download();
        // The closed progress dialog keeps its last text, so it shows the final value.
        assertEquals("100%", ((TextView) progress.findViewById(R.id.tv_progress)).getText().toString());
        AppHost.idleUntil(() -> shows(R.string.download_completed_to_upgrade), 20000);
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void aVersionPartOfTwoDigitsIsNewer() throws Exception {
        AppHost.idleUntil(() -> shows(R.string.download_new_firm), 20000);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        // the camera runs V1.9.0, the platform offers V1.10.0
        File newer = new File(platform.getFirmwareFolder(), Camera.MODEL + "/V1.10.0/digicap.dav");
        newer.getParentFile().mkdirs();
        Files.copy(served.toPath(), newer.toPath());
        FirmWareUtil util = FirmWareUtil.getInstance(app.get());
        // The check compares V1.9.0 with V1.10.0. Compared as text, "9" sorts after "1", so 1.9
        // would win; compared per part as numbers, 10 > 9, and the test needs that result.
        util.setFirmInfo(Camera.MODEL, "V1.9.0", "EN");
        // Cleared before each repeated check, as every second call to checkNewFireWare in these
        // tests is.
        util.setRequested(false);
        util.checkNewFireWare();
        download();
        assertEquals("V1.10.0", util.getmNewFirmVersion());
        // once downloaded, the phone's package is offered for the camera
        util.checkWareToUpdate();
        assertTrue(shows(R.string.local_update));
    }

    @Test
    public void aNewScreenShowsTheOffer() {
        AppHost.idleUntil(() -> shows(R.string.download_new_firm), 20000);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        // recreate destroys the activity and makes a new one; getInstance is then called with the
        // new activity.
        app.recreate();
        FirmWareUtil util = FirmWareUtil.getInstance(app.get());
        util.setRequested(false);
        util.checkNewFireWare();
        // The dialog's context must wrap the new activity, not the destroyed one.
        AppHost.idleUntil(() -> shows(R.string.download_new_firm), 20000);
        // on the new screen's window
        assertSame(app.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void aFileNotMatchingItsMd5IsNotKept() throws Exception {
        AppHost.idleUntil(() -> shows(R.string.download_new_firm), 20000);
        // changed on the server after its md5 was given
        byte[] data = Files.readAllBytes(served.toPath());
        // Adding one to the last byte keeps the length but changes the content.
        data[data.length - 1]++;
        Files.write(served.toPath(), data);
        download();
        // The md5 check failed, so nothing may remain at local.
        assertFalse(local.exists());
    }
}
