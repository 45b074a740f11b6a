/*
 * Tests the Me tab's general settings and help screens with Robolectric. Each test puts the phone
 * on a network other than the camera's and launches the main screen. meRow opens the Me tab,
 * clicks a row and returns the intent that click recorded, and the test builds the next activity
 * from that intent. The cache test clears the cache through the confirm dialog, writes a 1.5 MB
 * video and reopens the screen to read the new size. It then starts a PlatformServer and checks
 * the upgrade offer and the browser intent it leads to. The last test checks the toast shown when
 * no server answers.
 */
package com.hikvision.automobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Config;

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

import standin.PlatformServer;

/**
 * The Me tab opens the general settings (cache size, clear cache, app upgrade check
 * against the stand-in platform server) and the help.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralActivityTest {
    private ActivityController<MainActivity> app;
    /**
     * Null until openGeneral runs; it is replaced each time openGeneral is called again.
     */
    private ActivityController<GeneralActivity> general;

    @Before
    public void launch() {
        // "HomeNet" is not the camera's SSID, so no camera connection is made.
        AppHost.setWifi("HomeNet", true);
        app = AppHost.launch();
    }

    @After
    public void stopAll() {
        if (general != null) {
            general.pause().stop().destroy();
        }
        // The main screen is always launched in setup, so unlike general it needs no null check.
        app.pause().stop().destroy();
        AppHost.idle(500);
    }

    /** Clicks a row of the Me tab and gives the screen it starts. */
    private Intent meRow(int row) {
        ((android.support.design.widget.TabLayout) app.get().findViewById(R.id.tab_layout)).getTabAt(2).select();
        // The select just above switches to the tab at index 2 so that its rows can be clicked;
        // Robolectric only records the intent, which the caller builds into an activity.
        app.get().findViewById(row).performClick();
        return shadowOf(app.get()).getNextStartedActivity();
    }

    private GeneralActivity openGeneral() {
        // An earlier general screen is destroyed first, because the tests reopen the screen to
        // read the cache size again.
        if (general != null) {
            general.pause().stop().destroy();
        }
        general = Robolectric.buildActivity(GeneralActivity.class, meRow(R.id.rl_general)).setup();
        return general.get();
    }

    private static void clickDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // These dialogs use their own layout, so buttons are found by view id inside the latest
        // dialog, which must be showing.
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
    }

    @Test
    public void meTabOpensGeneralSettingsAndHelp() {
        assertEquals(app.get().getString(R.string.general_setting),
                ((TextView) openGeneral().findViewById(R.id.top_center_title)).getText().toString());
        // The help row is clicked on the same main screen, so its intent is the next one recorded.
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, meRow(R.id.rl_help)).setup();
        assertTrue(AppHost.texts(help.get().getWindow().getDecorView()).contains(app.get().getString(R.string.help_text)));
        help.pause().stop().destroy();
    }

    @Test
    public void showsAndClearsTheCacheAndOffersANewerApp() throws Exception {
        GeneralActivity screen = openGeneral();
        screen.findViewById(R.id.rl_clear_cache).performClick();
        clickDialog(R.id.dialog_confirm);
        TextView size = screen.findViewById(R.id.tv_cache_size);
        assertEquals("0.00 MB", size.getText().toString());
        // Clearing the cache must leave the external root folder itself in place.
        assertTrue(new File(Config.EXTERNAL_PATH).isDirectory());

        new File(Config.NORMAL_DOWNLOAD_PATH).mkdirs();
        // 1572864 bytes is 1.5 × 1048576, which the screen shows as "1.50 MB" with two decimals.
        Files.write(new File(Config.NORMAL_DOWNLOAD_PATH, "CH1_20240315_103000_0001.mp4").toPath(), new byte[1572864]);
        screen = openGeneral();
        assertEquals("1.50 MB", ((TextView) screen.findViewById(R.id.tv_cache_size)).getText().toString());

        PlatformServer platform = PlatformServer.start();
        try {
            screen.findViewById(R.id.rl_app_upgrade).performClick();
            // The check runs asynchronously, so the test waits up to 20 s for a showing dialog
            // whose text contains this formatted offer.
            final String offer = screen.getString(R.string.app_upgrade_new, PlatformServer.APP_VERSION);
            AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(offer), 20000);
            clickDialog(R.id.dialog_confirm);
            Intent browser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The browser must open the apk path under PLATFORM_URL for the server's APP_VERSION.
            assertEquals(Config.PLATFORM_URL + "/firmware/apk/com.hikvision.automobile/" + PlatformServer.APP_VERSION
                    + "/app.apk", browser.getDataString());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running for
            // later tests.
            platform.stop();
        }
    }

    @Test
    public void appUpgradeCheckWithoutTheServerSaysSo() {
        GeneralActivity screen = openGeneral();
        screen.findViewById(R.id.rl_app_upgrade).performClick();
        // No server runs in this test, and the toast must be the first entry of http_reason_list.
        final String reason = screen.getResources().getStringArray(R.array.http_reason_list)[0];
        AppHost.idleUntil(() -> reason.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }
}
