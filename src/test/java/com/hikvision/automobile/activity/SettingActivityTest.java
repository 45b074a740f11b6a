/*
 * Tests the camera settings screen and each screen it opens, reached from the camera tab's
 * settings button while connected to a Camera started for each test. Robolectric does not start
 * activities on its own, so the helpers stand in for the system's stack. openSettings stops
 * MainActivity under SettingActivity, open() stops the settings screen under the screen it
 * started, and back() destroys that screen, hands its result to settings and resumes it. The
 * fields top, request and mainStopped carry that stack state between the helpers and teardown.
 * Checks read preference rows, toggles, dialogs, toasts and the values the camera stored, and
 * waits poll with a 20 s limit.
 */
package com.hikvision.automobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.preference.MySwitchPreference;
import com.hikvision.automobile.preference.MyTextPreference;
import com.hikvision.automobile.utils.PreferencesUtils;

import org.MediaPlayer.PlayM4.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Camera;

/**
 * The camera settings screen and the screens it opens, from the camera tab's settings button
 * while connected to the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Camera camera;
    private ActivityController<MainActivity> app;
    private ActivityController<SettingActivity> settings;
    /**
     * The screen the settings screen opened, or null once back() has closed it or none is open.
     */
    private ActivityController<? extends Activity> top;
    /**
     * The intent that started top, kept so back() can hand the result to the settings screen as
     * the answer to that same request.
     */
    private Intent request;
    /**
     * True while MainActivity sits stopped under the settings screen, so a second openSettings
     * restarts it first.
     */
    private boolean mainStopped;

    @Before
    public void startCamera() throws Exception {
        camera = Camera.start();
    }

    /**
     * A screen still open on top is closed through back(), so it gives its result as it would in
     * use; settings is destroyed only if a test has not done so already.
     */
    @After
    public void stopAll() {
        try {
            if (top != null) {
                back();
            }
            if (settings != null && !settings.get().isDestroyed()) {
                settings.pause().stop().destroy();
            }
            if (app != null) {
                // Only destroy is called, because main is usually already paused and stopped under
                // settings.
                app.destroy();
            }
            AppHost.idle(500);
        } finally {
            // Null when a test has already stopped the camera itself; the finally makes sure the
            // camera stops even when teardown throws.
            if (camera != null) {
                camera.stop();
            }
        }
    }

    @Test
    public void loadsEverySettingTheCameraReports() {
        // Keys missing from the camera's report must hide their rows instead of showing empty
        // values.
        camera.missing.add("wdr_switch");
        camera.missing.add("ev_bias_idx");
        openSettings();
        assertEquals("1920x1080 30P 16:9", row(R.id.video_resolution_textpreference).getSummary());
        assertEquals("120", row(R.id.overspeed_alarm_textpreference).getSummary());
        assertEquals("30s", row(R.id.small_video_duration_textpreference).getSummary());
        assertTrue(toggle(R.id.gps_switchpreference).isChecked());
        assertFalse(toggle(R.id.motion_detect_switchpreference).isChecked());
        assertEquals(View.GONE, settings.get().findViewById(R.id.wdr_switch_switchpreference).getVisibility());
        assertEquals(View.GONE, row(R.id.ev_bias_idx_textpreference).getVisibility());
        // The clock row is hidden once loading ends, and openSettings waits for that.
        assertEquals(View.GONE, row(R.id.date_time_textpreference).getVisibility());
        assertEquals("Unlocked", row(R.id.sd_card_lock_textpreference).getSummary());
        assertTrue(row(R.id.clean_sd_textpreference).isEnabled());
        // The force-unlock row stays disabled while the card is unlocked and becomes enabled once
        // it is locked.
        assertFalse(row(R.id.sd_card_reset_textpreference).isEnabled());
        // the hidden clock row stops ticking when the screen closes
        SettingActivity screen = settings.pause().stop().destroy().get();
        // Destroying the screen must remove the pending updateTime callback, or the hidden clock
        // row would keep being posted to.
        assertFalse(screen.timeHandler.hasCallbacks(screen.updateTime));
    }

    @Test
    public void listSettingOffersTheCameraOptionsAndSendsTheChoice() {
        openSettings();
        row(R.id.small_video_duration_textpreference).performClick();
        ListView list = open(ParamsListActivity.class).get().findViewById(R.id.param_list);
        assertEquals("Short video length", text(top.get(), R.id.top_center_title));
        // The picker lists the camera's options, and its chosen marker sits on the current value,
        // 30s at index 1.
        assertEquals("[10s, 30s, 60s]", AppHost.texts(list).toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_option_chosen).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.iv_option_chosen).getVisibility());
        // Picking index 2 (60s) is only delivered to settings by back(), which passes the picker's
        // result along.
        shadowOf(list).performItemClick(2);
        back();
        expectToast(R.string.success);
        assertEquals("60s", row(R.id.small_video_duration_textpreference).getSummary());
        assertEquals("60s", camera.get("frame_record_time"));
    }

    @Test
    public void numberSettingsTakeValuesInTheirRanges() {
        openSettings();
        // Each column is one row's case: the row, the camera key, a refused value, a value that is
        // taken, and the refusal toast. For example, overspeed 256 is refused with speed_limit,
        // then 90 is stored.
        int[] rows = {R.id.overspeed_alarm_textpreference, R.id.park_monitor_threshold_textpreference,
                R.id.small_video_clip_textpreference, R.id.small_video_speed_textpreference};
        String[] names = {"overSpeed_alarm", "park_monitor_threshold", "frame_record_interval", "frame_record_play_speed"};
        String[] refused = {"256", "159", "11", "41"};
        String[] taken = {"90", "0", "10", "40"};
        int[] messages = {R.string.speed_limit, R.string.park_monitor_threshold_limit,
                R.string.small_video_clip_hint, R.string.small_video_speed_hint};
        for (int i = 0; i < rows.length; i++) {
            row(rows[i]).performClick();
            Dialog input = ShadowDialog.getLatestDialog();
            // The overspeed dialog uses a different input field id from the other three.
            EditText field = input.findViewById(i == 0 ? R.id.resv_cotent : R.id.tv_input_content);
            field.setText(refused[i]);
            input.findViewById(R.id.dialog_confirm).performClick();
            expectToast(messages[i]);
            // The same dialog stays open after a refused value, so the test retypes into the same
            // field.
            field.setText(taken[i]);
            input.findViewById(R.id.dialog_confirm).performClick();
            expectToast(R.string.success);
            assertFalse(input.isShowing());
            assertEquals(taken[i], camera.get(names[i]));
            assertEquals(taken[i], row(rows[i]).getSummary());
        }
    }

    @Test
    public void switchesSendOnAndOff() {
        openSettings();
        // GPS loads as on, so one tap sends off; motion detect loads as off, so a tap sends on.
        toggle(R.id.gps_switchpreference).performClick();
        expectToast(R.string.success);
        assertEquals("off", camera.get("gps"));
        toggle(R.id.motion_detect_switchpreference).performClick();
        expectToast(R.string.success);
        assertEquals("on", camera.get("motion_detect"));
        assertTrue(toggle(R.id.motion_detect_switchpreference).isChecked());
    }

    @Test
    public void whileRecordingTheCameraRefusesChangesAndTheRowsRollBack() {
        AppHost.setWifi(AppHost.CAMERA_SSID, true);
        // Launched here rather than through openSettings, so recording can start on the camera tab
        // first.
        app = AppHost.launch();
        waitUntilStarted();
        app.get().findViewById(R.id.btnRecord).performClick();
        // Only once the camera reports record does the screen open, so every change below meets a
        // recording camera.
        waitFor(() -> "record".equals(camera.get("app_status")));
        openSettings();
        // a setting the camera takes while recording
        row(R.id.language_textpreference).performClick();
        // Index 0 of the language picker is chinese_simple, which the camera accepts while
        // recording.
        shadowOf((ListView) open(ParamsListActivity.class).get().findViewById(R.id.param_list)).performItemClick(0);
        back();
        expectToast(R.string.success);
        assertEquals("chinese_simple", row(R.id.language_textpreference).getSummary());
        // a read-only one is refused in the picker
        row(R.id.video_resolution_textpreference).performClick();
        shadowOf((ListView) open(ParamsListActivity.class).get().findViewById(R.id.param_list)).performItemClick(0);
        expectToast(R.string.read_only_tip);
        // A read-only setting is refused inside the picker, which stays open until back() closes
        // it.
        assertFalse(top.get().isFinishing());
        back();
        // a refused switch flips back; the list row changed before keeps its value
        toggle(R.id.rec_cyclecover_switchpreference).performClick();
        expectToast(R.string.invalid_operation);
        // The refused switch is expected back in its earlier checked state, while the language row
        // keeps the value taken before.
        assertTrue(toggle(R.id.rec_cyclecover_switchpreference).isChecked());
        assertEquals("chinese_simple", row(R.id.language_textpreference).getSummary());
        assertEquals("1920x1080 30P 16:9", row(R.id.video_resolution_textpreference).getSummary());
    }

    @Test
    public void horizonLineMovesOverTheLivePreviewAndIsSaved() {
        openSettings();
        row(R.id.show_gone_line_textpreference).performClick();
        HiddenLineSettingActivity screen = open(HiddenLineSettingActivity.class).get();
        // The ports already playing are noted before the surface exists, so playing() only counts
        // the port this preview opens.
        List<Integer> busy = portsInUse();
        surfaceCreated(screen);
        waitFor(() -> playing(busy));
        for (int i = 0; i < 30; i++) {
            screen.findViewById(R.id.ib_plus).performClick();
        }
        // After thirty plus taps the value is expected to stop at 75%.
        assertEquals("75%", text(screen, R.id.tv_value));
        screen.findViewById(R.id.ib_minus).performClick();
        assertEquals("74%", text(screen, R.id.tv_value));
        View preview = screen.findViewById(R.id.hidden_line_surfaceView);
        View line = screen.findViewById(R.id.hidden_line_line);
        // The line's top margin is 74% of the preview's layout height in integer arithmetic; a
        // height of 200 gives 148.
        assertEquals(preview.getLayoutParams().height * 74 / 100,
                ((ViewGroup.MarginLayoutParams) line.getLayoutParams()).topMargin);
        screen.findViewById(R.id.text_save).performClick();
        waitFor(() -> screen.isFinishing());
        assertEquals("74", camera.get("horizonline"));
        back();
        assertEquals("74", row(R.id.show_gone_line_textpreference).getSummary());
        // The saved value also goes into the app's preferences; the default of 50 only applies
        // when nothing was stored.
        assertEquals(74, PreferencesUtils.getInt(settings.get(), PreferencesUtils.KEY_HIDDEN_LINE_SET, 50));
    }

    @Test
    public void horizonLineShowsRetryWhenThePreviewFailsAfterTheBackground() {
        openSettings();
        row(R.id.show_gone_line_textpreference).performClick();
        HiddenLineSettingActivity screen = open(HiddenLineSettingActivity.class).get();
        surfaceCreated(screen);
        // The screen goes to the background after its preview started, which frees that preview's
        // port.
        top.pause().stop();
        // the decoder has no free port when the screen comes back: all 16 held, once the pending stops free theirs
        List<Integer> taken = new ArrayList<>();
        try {
            waitFor(() -> {
                // getPort is called until it returns a negative number, taking every free port;
                // the wait lasts until all 16 are held, once the pending stops have freed theirs.
                for (int port = Player.getInstance().getPort(); port >= 0; port = Player.getInstance().getPort()) {
                    taken.add(port);
                }
                return taken.size() == 16;
            });
            top.restart().resume();
            surfaceCreated(screen);
            // With no port free when the surface comes back, the screen must show the camera_play
            // retry view.
            waitFor(() -> screen.findViewById(R.id.camera_play).getVisibility() == View.VISIBLE);
        } finally {
            // Every port taken is freed, even on failure, so the decoder is not left full.
            for (int port : taken) {
                Player.getInstance().freePort(port);
            }
        }
    }

    @Test
    public void sdInfoShowsSpaceLifeAndHealth() {
        openSettings();
        row(R.id.sd_card_status_textpreference).performClick();
        Activity info = open(SDInfoActivity.class).get();
        // The total is the card size in MB divided by 1024 with two decimals; 2048 MB gives
        // "2.00GB".
        String total = String.format("%.2fGB", Camera.SD_SIZE_MB / 1024f);
        // The failure message is the actual text, so a mismatch shows what was displayed.
        assertTrue(text(info, R.id.tv_usage_status), text(info, R.id.tv_usage_status).endsWith(" of " + total + " used"));
        assertEquals(info.getString(R.string.residual_life_hint), text(info, R.id.tv_residual_lift));
        assertEquals(info.getString(R.string.health_status_good), text(info, R.id.tv_health_status));
        assertEquals(View.GONE, info.findViewById(R.id.ll_no_card).getVisibility());
    }

    @Test
    public void withoutAUsableCardTheSdRowsAreGreyAndSdInfoSaysWhy() {
        // A size of 0 counts as no card, which disables the clean, lock and reset rows.
        camera.sdTotalMb = 0;
        openSettings();
        assertFalse(row(R.id.clean_sd_textpreference).isEnabled());
        assertFalse(row(R.id.sd_card_lock_textpreference).isEnabled());
        assertFalse(row(R.id.sd_card_reset_textpreference).isEnabled());
        row(R.id.sd_card_status_textpreference).performClick();
        Activity info = open(SDInfoActivity.class).get();
        assertEquals(info.getString(R.string.no_sd_card), text(info, R.id.tv_hint));
        assertEquals(View.GONE, info.findViewById(R.id.rl_usage_status).getVisibility());
        back();
        // The size is changed while the screen is open; reopening SD info is expected to show the
        // small-card hint, so that screen reads the size again each time it opens.
        camera.sdTotalMb = 2048;
        row(R.id.sd_card_status_textpreference).performClick();
        info = open(SDInfoActivity.class).get();
        assertEquals(info.getString(R.string.sd_card_small), text(info, R.id.tv_hint));
    }

    @Test
    public void deviceInfoShowsTheCameraFields() {
        openSettings();
        row(R.id.device_type_textpreference).performClick();
        List<String> shown = AppHost.texts(open(DeviceInfoActivity.class).get().getWindow().getDecorView());
        // Each expected field must appear as the whole text of one view.
        for (String field : new String[]{Camera.MODEL, Camera.FIRMWARE, "2024-03-01", "1.0", "100200300", "ABCDEF"}) {
            assertTrue(field + " in " + shown, shown.contains(field));
        }
    }

    @Test
    public void cameraWifiNameAndPasswordChangeAfterTheirChecks() {
        openSettings();
        // A saved password under the camera SSID, which a successful change must clear.
        PreferencesUtils.putString(settings.get(), AppHost.CAMERA_SSID, "12345678");
        row(R.id.change_wifi_mode_textpreference).performClick();
        Dialog wifi = ShadowDialog.getLatestDialog();
        assertEquals(AppHost.CAMERA_SSID, ((EditText) wifi.findViewById(R.id.wifi_name)).getText().toString());
        // Each triple is {name, password, confirmation}; an empty name gives wifi_less, a short
        // password password_less, and a mismatch password_different.
        String[][] refused = {{"", "abcdefgh", "abcdefgh"}, {"My Car", "short", "short"}, {"MyCar", "abcdefgh", "abcdefgX"}};
        int[] messages = {R.string.wifi_less, R.string.password_less, R.string.password_different};
        for (int i = 0; i < refused.length; i++) {
            fillWifi(wifi, refused[i]);
            expectToast(messages[i]);
        }
        fillWifi(wifi, new String[]{"RS-DVR-Car", "new-pass-1", "new-pass-1"});
        // Accepting the change replaces the Wi-Fi dialog with the restart prompt.
        waitFor(() -> ShadowDialog.getLatestDialog() != wifi);
        Dialog restart = ShadowDialog.getLatestDialog();
        assertEquals(settings.get().getString(R.string.wifi_restart_hint), text(restart, R.id.confirm_title));
        assertEquals("RS-DVR-Car", camera.get("ssid"));
        assertEquals("new-pass-1", camera.get("passwd"));
        assertEquals("", PreferencesUtils.getString(settings.get(), AppHost.CAMERA_SSID));
        restart.findViewById(R.id.dialog_confirm).performClick();
        expectToast(R.string.wifi_restart_success);
        // Confirming the restart sends msg_id 1537 and closes the settings screen.
        assertTrue(sent("\"msg_id\":1537"));
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void reservedValuesAreEdited() {
        openSettings();
        row(R.id.resv_textpreference).performClick();
        Activity resv = open(ResvActivity.class).get();
        resv.findViewById(R.id.resv_3_textpreference).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText field = edit.findViewById(R.id.resv_cotent);
        // 33 characters are refused with resv_toomuch.
        field.setText("123456789012345678901234567890123");
        edit.findViewById(R.id.dialog_confirm).performClick();
        expectToast(R.string.resv_toomuch);
        // The spaces around the value are trimmed before it is stored.
        field.setText(" lane-7 ");
        edit.findViewById(R.id.dialog_confirm).performClick();
        expectToast(R.string.success);
        assertFalse(edit.isShowing());
        assertEquals("lane-7", ((MyTextPreference) resv.findViewById(R.id.resv_3_textpreference)).getSummary());
        // The resv_3 row writes the camera key resv2 and Constant.resv3.
        assertEquals("lane-7", camera.get("resv2"));
        assertEquals("lane-7", Constant.resv3);
    }

    @Test
    public void formatAndFactoryResetAfterConfirming() {
        openSettings();
        row(R.id.clean_sd_textpreference).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(settings.get().getString(R.string.is_clean_sd), text(confirm, R.id.confirm_title));
        confirm.findViewById(R.id.dialog_confirm).performClick();
        expectToast(R.string.sd_clean_success);
        // Formatting must leave the camera's NORMAL folder empty.
        assertEquals(0, new File(camera.getMediaFolder(), "NORMAL").list().length);
        row(R.id.reset_status_textpreference).performClick();
        confirm = ShadowDialog.getLatestDialog();
        assertEquals(settings.get().getString(R.string.tip), text(confirm, R.id.confirm_title));
        confirm.findViewById(R.id.dialog_confirm).performClick();
        expectToast(R.string.reset_success);
        waitFor(() -> settings.get().isFinishing());
        // The trailing commas keep "12" and "32" from matching longer ids such as 1288.
        assertTrue(sent("\"msg_id\":12,") && sent("\"msg_id\":32,"));
    }

    @Test
    public void sdLockWithPasswordUnlockAndForceUnlock() {
        openSettings();
        MyTextPreference lock = row(R.id.sd_card_lock_textpreference);
        lock.performClick();
        Dialog set = ShadowDialog.getLatestDialog();
        // Each pair is {password, confirmation}: 5 digits, an empty confirmation, and a mismatch,
        // each with its own toast.
        String[][] refused = {{"12345", "12345"}, {"123456", ""}, {"123456", "654321"}};
        int[] messages = {R.string.psd_enter_hint, R.string.psd_enter_again_hint, R.string.psd_different_hint};
        for (int i = 0; i < refused.length; i++) {
            password(set, refused[i]);
            expectToast(messages[i]);
        }
        password(set, "123456", "123456");
        expectToast(R.string.sd_lock_success);
        assertEquals("Locked", lock.getSummary());
        assertEquals("locked", camera.get("sd_status"));
        assertTrue(row(R.id.sd_card_reset_textpreference).isEnabled());
        // back later: the password comes from the camera
        settings.pause().stop().destroy();
        openSettings();
        lock = row(R.id.sd_card_lock_textpreference);
        assertEquals("Locked", lock.getSummary());
        row(R.id.clean_sd_textpreference).performClick();
        // On a locked card, cleaning asks for the password, and a wrong one gives
        // psd_error_hint_2; the unlock dialog gives psd_error_hint instead.
        password(ShadowDialog.getLatestDialog(), "111111");
        expectToast(R.string.psd_error_hint_2);
        lock.performClick();
        Dialog unlock = ShadowDialog.getLatestDialog();
        password(unlock, "111111");
        expectToast(R.string.psd_error_hint);
        password(unlock, "123456");
        expectToast(R.string.sd_unlock_success);
        assertEquals("Unlocked", lock.getSummary());
        assertEquals("unlocked", camera.get("sd_status"));
        // locked again, then unlocked without the password, which formats the card
        lock.performClick();
        password(ShadowDialog.getLatestDialog(), "246810", "246810");
        expectToast(R.string.sd_lock_success);
        // The reset row unlocks without the password, but formats the card as it does.
        row(R.id.sd_card_reset_textpreference).performClick();
        Dialog force = ShadowDialog.getLatestDialog();
        assertEquals(settings.get().getString(R.string.is_reset_sd), text(force, R.id.confirm_title));
        force.findViewById(R.id.dialog_confirm).performClick();
        expectToast(R.string.sd_unlock_success);
        assertEquals("unlocked", camera.get("sd_status"));
        assertEquals(0, new File(camera.getMediaFolder(), "NORMAL").list().length);
    }

    @Test
    public void cameraNotificationsActOnTheOpenScreen() {
        openSettings();
        camera.push("SD_rm", "");
        // Removing the card disables the SD rows and clears the lock summary; inserting it brings
        // Unlocked back.
        waitFor(() -> !row(R.id.clean_sd_textpreference).isEnabled());
        assertFalse(row(R.id.sd_card_lock_textpreference).isEnabled());
        assertEquals("", row(R.id.sd_card_lock_textpreference).getSummary());
        camera.push("SD_insert", "");
        waitFor(() -> "Unlocked".equals(row(R.id.sd_card_lock_textpreference).getSummary()));
        assertTrue(row(R.id.clean_sd_textpreference).isEnabled());
        camera.push("SD_full", "");
        expectToast(R.string.sd_full);
        camera.push("format_error", "");
        expectToast(R.string.sd_clean_error);
        camera.push("disconnect_shutdown", "");
        expectToast(R.string.connection_failed_and_finish_setting);
        // A shutdown notice toasts and closes the settings screen.
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void wifiLossOrAFailedReconnectClosesSettings() {
        openSettings();
        AppHost.setWifi(AppHost.CAMERA_SSID, false);
        expectToast(R.string.connection_failed_and_finish_setting);
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        // Main is brought back by hand and mainStopped cleared, so the next openSettings does not
        // restart it a second time.
        app.restart().resume();
        mainStopped = false;
        // back on the camera's Wi-Fi, then the camera goes away: the heartbeat times out and the
        // reconnect fails
        int from = camera.requests.size();
        AppHost.setWifi(AppHost.CAMERA_SSID, true);
        AppHost.idleUntil(() -> camera.requests.size() > from && sent("\"language\"", from), 20000);
        openSettings();
        camera.stop();
        // Null tells stopAll the camera is already stopped.
        camera = null;
        // The heartbeat timeout and then the failed reconnect can take a while, hence the 40 s
        // limit.
        AppHost.idleUntil(() -> settings.get().isFinishing(), 40000);
        assertEquals(settings.get().getString(R.string.connection_failed_and_finish_setting), ShadowToast.getTextOfLatestToast());
    }

    /** From the camera tab, as the user opens it; the first time the app is launched and connects. */
    private void openSettings() {
        // The first call launches on the camera's Wi-Fi and waits for start-up; later calls
        // restart main only if it is still stopped.
        if (app == null) {
            AppHost.setWifi(AppHost.CAMERA_SSID, true);
            app = AppHost.launch();
            waitUntilStarted();
        } else if (mainStopped) {
            app.restart().resume();
        }
        app.get().findViewById(R.id.camera_setting).performClick();
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        // Main is paused and stopped as the system would when settings covers it.
        app.pause().stop();
        mainStopped = true;
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        // Loading counts as done once the clock row is hidden and no dialog is showing.
        AppHost.idleUntil(() -> row(R.id.date_time_textpreference).getVisibility() == View.GONE
                && !ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    /** The start-up sequence, up to the clock sync, whose reply would reach an open settings screen. */
    private void waitUntilStarted() {
        AppHost.idleUntil(() -> sent("\"language\""), 20000);
        AppHost.idleUntil(() -> Constant.HAS_SYNC_TIME, 10000);
        AppHost.idle(500);
    }

    /** The screen the settings screen started, the settings screen stopped below it. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Waits for settings to record a started intent, checks it names the expected class, then
        // stops settings below the new screen.
        waitFor(() -> shadowOf(settings.get()).peekNextStartedActivity() != null);
        request = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(type.getName(), request.getComponent().getClassName());
        settings.pause().stop();
        ActivityController<T> screen = Robolectric.buildActivity(type, request).setup();
        top = screen;
        return screen;
    }

    /** The screen on top closes and the settings screen comes back with its result. */
    private void back() {
        // The shadow is taken before destroy so the result the screen set can still be read
        // afterwards.
        ShadowActivity shadow = shadowOf(top.get());
        top.pause().stop().destroy();
        top = null;
        // The result is delivered between restart and resume, the order in which Android calls
        // onActivityResult before onResume.
        settings.restart();
        if (shadow.getResultIntent() != null) {
            shadowOf(settings.get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        }
        settings.resume();
    }

    private MyTextPreference row(int id) {
        return settings.get().findViewById(id);
    }

    private ToggleButton toggle(int id) {
        // The toggle is the status field of the switch row, not the row view itself.
        return ((MySwitchPreference) settings.get().findViewById(id)).status;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void fillWifi(Dialog dialog, String[] values) {
        ((EditText) dialog.findViewById(R.id.wifi_name)).setText(values[0]);
        ((EditText) dialog.findViewById(R.id.wifi_password)).setText(values[1]);
        ((EditText) dialog.findViewById(R.id.wifi_password_second)).setText(values[2]);
        dialog.findViewById(R.id.dialog_confirm).performClick();
    }

    /**
     * One value fills the single password field of an unlock or check dialog; a second fills the
     * confirmation when setting a new password.
     */
    private static void password(Dialog dialog, String... values) {
        ((EditText) dialog.findViewById(R.id.et_psd)).setText(values[0]);
        if (values.length > 1) {
            ((EditText) dialog.findViewById(R.id.et_psd_2)).setText(values[1]);
        }
        dialog.findViewById(R.id.dialog_confirm).performClick();
    }

    /** The Android side creates the preview surface. */
    private static void surfaceCreated(HiddenLineSettingActivity screen) {
        SurfaceView view = screen.findViewById(R.id.hidden_line_surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callbacks are copied first, so one that registers or removes a callback during the
        // loop cannot break the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    private static List<Integer> portsInUse() {
        List<Integer> ports = new ArrayList<>();
        for (int port = 0; port < 16; port++) {
            // A played time of zero or more counts as a port in use.
            if (Player.getInstance().getPlayedTime(port) >= 0) {
                ports.add(port);
            }
        }
        return ports;
    }

    /** A port other than those given has played a second. */
    private static boolean playing(List<Integer> before) {
        for (int port = 0; port < 16; port++) {
            // A port counts as playing only if it was not busy before and has played at least one
            // second.
            if (!before.contains(port) && Player.getInstance().getPlayedTime(port) >= 1) {
                return true;
            }
        }
        return false;
    }

    private void expectToast(int message) {
        String text = settings.get().getString(message);
        // showedToast looks at every toast since the last reset, and the reset that follows makes
        // a repeated message, such as success in the number loop, need a new toast.
        waitFor(() -> ShadowToast.showedToast(text));
        ShadowToast.reset();
    }

    private boolean sent(String part) {
        return sent(part, 0);
    }

    private boolean sent(String part, int from) {
        // Scans from the given index, so the one-argument form searches the whole log.
        for (int i = from; i < camera.requests.size(); i++) {
            if (camera.requests.get(i).contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(BooleanSupplier condition) {
        // A single 20 s limit for every wait in these tests.
        AppHost.idleUntil(condition, 20000);
    }
}
