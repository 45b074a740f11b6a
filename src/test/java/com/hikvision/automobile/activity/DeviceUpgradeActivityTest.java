/*
 * Drives the firmware upgrade flow with Robolectric against a local Camera. Before each test, the
 * firmware folder is cleared, the phone is put on the camera's Wi-Fi and the main screen is
 * launched, and the setup waits until the app knows the camera's firmware version. openUpgrade
 * walks from the camera tab's settings button to the upgrade screen, firmware writes a firmware
 * file where the app looks for one, and checkAndUpgrade confirms the upgrade-detected dialog. The
 * tests then read the result texts, the toasts and the version the camera reports.
 */
package com.hikvision.automobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.MyApplication;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Camera;

/**
 * The settings screen's firmware row, a newer firmware where the platform download puts it,
 * uploaded to the stand-in camera, which reports the upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpgradeActivityTest {
    /**
     * A new one is started for each test; its "firm_ver" value shows whether an upload took
     * effect.
     */
    private Camera camera;
    private ActivityController<MainActivity> app;
    /**
     * Stays null until openUpgrade runs, and teardown skips a null controller.
     */
    private ActivityController<SettingActivity> settings;
    private ActivityController<DeviceUpgradeActivity> upgrade;

    @Before
    public void connect() throws Exception {
        camera = Camera.start();
        // Files left by an earlier test would otherwise be offered as upgrades; the not-newer case
        // depends on only its own file being present.
        FileUtil.deleteFolderFile(Config.FIRMWARE_PATH);
        // Set before launch, so the app starts already on the camera's network.
        AppHost.setWifi(AppHost.CAMERA_SSID, true);
        app = AppHost.launch();
        // connected once the camera's firmware is known (msg 11)
        AppHost.idleUntil(() -> Camera.FIRMWARE.equals(MyApplication.getInstance().getFirmVersion()), 20000);
    }

    @After
    public void stopAll() {
        // Destroys the screens in the reverse of the order they were opened; a screen a test never
        // opened is null and is skipped.
        for (ActivityController<?> c : new ActivityController<?>[]{upgrade, settings, app}) {
            if (c != null) {
                c.pause().stop().destroy();
            }
        }
        // Gives queued main-looper work half a second to run before the camera is stopped.
        AppHost.idle(500);
        camera.stop();
    }

    /** Settings from the camera tab's button, then its firmware row. */
    private DeviceUpgradeActivity openUpgrade() {
        app.get().findViewById(R.id.camera_setting).performClick();
        // The click only records an intent and Robolectric starts nothing, so the test builds the
        // settings screen from that intent itself.
        settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(app.get()).getNextStartedActivity()).setup();
        settings.get().findViewById(R.id.device_upgrade_textpreference).performClick();
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        // Checks that the firmware row leads to the upgrade screen before that screen is built.
        assertEquals(DeviceUpgradeActivity.class.getName(), next.getComponent().getClassName());
        upgrade = Robolectric.buildActivity(DeviceUpgradeActivity.class, next).setup();
        return upgrade.get();
    }

    /** A firmware file whose first line names its model and version, as the platform's do. */
    private static void firmware(String model, String version) throws Exception {
        // For version V1.1.0 this gives FIRMWARE_PATH + MODEL + "-EN/V1.1.0/digicap.dav". The
        // folder always uses Camera.MODEL, even when the header names another model.
        File file = new File(Config.FIRMWARE_PATH + Camera.MODEL + "-EN/" + version + "/digicap.dav");
        file.getParentFile().mkdirs();
        // A 200 KiB zero-filled body whose first bytes are replaced by the ASCII header "model
        // version\n".
        byte[] data = new byte[200 * 1024];
        byte[] head = (model + " " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, data, 0, head.length);
        Files.write(file.toPath(), data);
    }

    private void checkAndUpgrade(DeviceUpgradeActivity screen) {
        screen.findViewById(R.id.btn_check_upgrade).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // A different title means the check found no upgrade.
        assertEquals(screen.getString(R.string.upgrade_detected), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void uploadsTheNewerFirmwareAndShowsTheUpgrade() throws Exception {
        firmware(Camera.MODEL, "V1.1.0");
        final DeviceUpgradeActivity screen = openUpgrade();
        checkAndUpgrade(screen);
        final TextView result = screen.findViewById(R.id.tv_upgrade_progress2);
        // The second progress text stays empty until the upgrade ends, whether it succeeds or
        // fails, so the wait allows up to 20 s.
        AppHost.idleUntil(() -> result.getText().length() > 0, 20000);
        assertEquals("success", result.getText().toString());
        assertEquals("100", ((TextView) screen.findViewById(R.id.tv_upgrade_progress)).getText().toString());
        assertEquals(screen.getString(R.string.upgrade_success), ShadowToast.getTextOfLatestToast());
        assertEquals("V1.1.0", camera.get("firm_ver"));
    }

    @Test
    public void aVersionPartOfTwoDigitsIsNewer() throws Exception {
        final DeviceUpgradeActivity screen = openUpgrade();
        // the camera runs V1.9.0; the phone holds it and V1.10.0
        MyApplication.getInstance().setFirmInfo(Camera.MODEL, "V1.9.0", "EN");
        firmware(Camera.MODEL, "V1.9.0");
        firmware(Camera.MODEL, "V1.10.0");
        checkAndUpgrade(screen);
        final TextView result = screen.findViewById(R.id.tv_upgrade_progress2);
        AppHost.idleUntil(() -> result.getText().length() > 0, 20000);
        assertEquals("V1.10.0", camera.get("firm_ver"));
    }

    @Test
    public void noNewerFirmwareAndARejectedFileAreReported() throws Exception {
        final DeviceUpgradeActivity screen = openUpgrade();
        // the camera's own version is not newer
        firmware(Camera.MODEL, Camera.FIRMWARE);
        screen.findViewById(R.id.btn_check_upgrade).performClick();
        assertEquals(screen.getString(R.string.upgrade_not_detected), ShadowToast.getTextOfLatestToast());
        // No dialog may have been shown at all in this test, so a null dialog counts as not
        // showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // a file for another model: the camera refuses it with fail(-4)
        firmware("DVR-9", "V1.2.0");
        checkAndUpgrade(screen);
        final TextView result = screen.findViewById(R.id.tv_upgrade_progress2);
        AppHost.idleUntil(() -> result.getText().length() > 0, 20000);
        // The expected toast is upgrade_fail directly followed by type_err.
        assertEquals(screen.getString(R.string.upgrade_fail) + screen.getString(R.string.type_err),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Camera.FIRMWARE, camera.get("firm_ver"));
    }
}
