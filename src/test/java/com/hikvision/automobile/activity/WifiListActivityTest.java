/*
 * Exercises the camera Wi-Fi list and the password screen against Robolectric's WifiManager,
 * location and connectivity shadows, with the main app launched while the phone is on a home
 * network. Each test opens the list from a tab through openList or shownList. It then drives
 * scans, pull-to-refresh, row taps and supplicant broadcasts, and reads back the configured
 * networks, toasts and dialogs. Every activity opened goes into screens, so stopAll can destroy
 * them newest first and then the app itself.
 */
package com.hikvision.automobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.R;
import com.hikvision.automobile.utils.PreferencesUtils;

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
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera networks listed from a scan of the phone's Wi-Fi (Robolectric's), opened
 * from the camera or album tab while the phone is on another network; a saved one joined at once,
 * a new one through the password screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiListActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private final ShadowWifiManager phone = shadowOf(wifi);
    /**
     * Every activity built by open, kept so stopAll can tear them down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ActivityController<MainActivity> app;
    /**
     * Network id that the WifiManager returned for the pre-saved camera network, checked when a
     * saved row is tapped.
     */
    private int saved;

    @Before
    public void launch() {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is wrapped in double quotes, the form WifiConfiguration uses and the form
        // isSaved compares against.
        config.SSID = "\"RS-DVR-0001\"";
        saved = wifi.addNetwork(config);
        // The scan holds a duplicate camera SSID, a non-camera network and a lower-case open one;
        // shownList expects only three rows from it, so the duplicate and the home network are
        // dropped and the lower-case name is kept.
        scan("RS-DVR-0001", "[WPA2-PSK-CCMP][ESS]", "HomeNet", "[WPA2-PSK-CCMP][ESS]",
                "RS-DVR-0002", "[WPA2-PSK-CCMP][ESS]", "rs-dvr-0003", "[ESS]", "RS-DVR-0001", "[WPA2-PSK-CCMP][ESS]");
        gps(true);
        // The app starts while the phone is on the home network, not on a camera.
        AppHost.setWifi("HomeNet", true);
        app = AppHost.launch();
    }

    @After
    public void stopAll() {
        // Screens are destroyed from the newest back, the reverse of the order they were opened.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        app.pause().stop().destroy();
        // Idling lets main-looper work queued by the teardown run before the next test.
        AppHost.idle(500);
    }

    /** The networks around the phone: SSID, capabilities, ... */
    private void scan(String... networks) {
        List<ScanResult> results = new ArrayList<>();
        // Arguments are read as SSID and capabilities pairs; an odd count would index past the
        // end.
        for (int i = 0; i < networks.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = networks[i];
            result.capabilities = networks[i + 1];
            results.add(result);
        }
        phone.setScanResults(results);
    }

    private void gps(boolean on) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // The intent must name the expected activity, so a wrong navigation fails here instead of
        // building the wrong screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The list, opened by the connect button of the camera tab (0) or the album tab (1). */
    private WifiListActivity openList(int tab) {
        app.get().getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.dev_connect).performClick();
        // getNextStartedActivity consumes the recorded intent, so each call sees only the activity
        // started by this click.
        return open(WifiListActivity.class, shadowOf(app.get()).getNextStartedActivity());
    }

    private static List<String> rows(WifiListActivity list) {
        ListView view = list.findViewById(R.id.lv_wifi);
        List<String> rows = new ArrayList<>();
        // Each row is inflated fresh with no recycled view, and all its texts are appended in row
        // order.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            rows.addAll(AppHost.texts(view.getAdapter().getView(i, null, view)));
        }
        return rows;
    }

    private static void tap(WifiListActivity list, int row) {
        ListView view = list.findViewById(R.id.lv_wifi);
        // Position and id are both the row index.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
    }

    private static void pullDown(WifiListActivity list) {
        View layout = list.findViewById(R.id.refresh_view);
        // 200 dp in pixels, for example 300 px at density 1.5.
        float y = 200 * layout.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The down event is at y 1 and the move and up events are at y, so the gesture is one
            // downward drag of about 200 dp, all with one timestamp.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, action == MotionEvent.ACTION_DOWN ? 1 : y, 0));
        }
    }

    private void wrongPassword() {
        // Imitates the platform telling the app that authentication with the access point failed.
        context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
    }

    private boolean isSaved(String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return true;
            }
        }
        return false;
    }

    /** The connecting progress, once shown. */
    private Dialog connecting() {
        final String text = context.getString(R.string.connect_to_device);
        // Waits up to 10 s for the newest dialog to be showing with the connect-to-device text,
        // then returns that dialog.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text), 10000);
        return ShadowDialog.getLatestDialog();
    }

    private WifiListActivity shownList(int tab) {
        final WifiListActivity list = openList(tab);
        // Taken right after opening, this is the scanning progress; the list is read only once it
        // has closed.
        final Dialog scanning = ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> !scanning.isShowing(), 10000);
        assertEquals(Arrays.asList("RS-DVR-0001", "RS-DVR-0002", "rs-dvr-0003"), rows(list));
        return list;
    }

    @Test
    public void listsTheCameraNetworksAndJoinsASavedOneDirectly() {
        WifiListActivity list = shownList(0);
        // a scan with no camera network empties the list
        scan("HomeNet", "[WPA2-PSK-CCMP][ESS]");
        // The pull-down starts a fresh scan, and 200 ms of idling lets its result reach the
        // adapter.
        pullDown(list);
        AppHost.idle(200);
        assertEquals(0, ((ListView) list.findViewById(R.id.lv_wifi)).getCount());
        scan("RS-DVR-0001", "[WPA2-PSK-CCMP][ESS]", "RS-DVR-0004", "[ESS]");
        pullDown(list);
        AppHost.idle(200);
        assertEquals(Arrays.asList("RS-DVR-0001", "RS-DVR-0004"), rows(list));

        // Tapping a network already configured on the phone enables that configuration directly,
        // without the password screen.
        tap(list, 0);
        assertEquals(saved, (int) phone.getLastEnabledNetwork().first);
        connecting();
        // Joining the camera network ends the connect wait; the list must still finish even though
        // the network carries no extra info.
        AppHost.setWifi("RS-DVR-0001", true);
        // delivered at the next idle as newer platforms send it, without extra info
        shadowOf(((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setExtraInfo(null);
        AppHost.idle(200);
        assertTrue(list.isFinishing());
    }

    @Test
    public void locationOffATimeoutAndAWrongSavedPasswordAreReported() {
        // With GPS off the list does not scan; it shows a toast, sends the user to location
        // settings and closes.
        gps(false);
        WifiListActivity list = openList(1);
        assertEquals(list.getString(R.string.open_gps_first), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
        assertTrue(list.isFinishing());

        gps(true);
        list = shownList(1);
        // no answer within 15 s: the system's Wi-Fi settings are offered
        tap(list, 0);
        final Dialog connecting = connecting();
        // The connecting dialog is replaced only after the timeout, so this wait runs up to 20 s.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != connecting, 20000);
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(list.getString(R.string.dialog_content_connect_system_wifi)));
        // Confirming the offer opens the system Wi-Fi settings while the list stays usable, as the
        // next scan shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
        // the list follows the scans again
        scan("RS-DVR-0001", "[WPA2-PSK-CCMP][ESS]", "RS-DVR-0005", "[ESS]");
        pullDown(list);
        AppHost.idle(200);
        assertEquals(Arrays.asList("RS-DVR-0001", "RS-DVR-0005"), rows(list));

        tap(list, 0);
        // A failed authentication on a saved network is reported, its dialog closes and its
        // configuration is removed from the phone.
        wrongPassword();
        AppHost.idle(200);
        assertEquals(list.getString(R.string.wifi_connect_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(isSaved("RS-DVR-0001"));
        // The new scan no longer has the failed network, and the list follows it.
        scan("RS-DVR-0005", "[ESS]");
        pullDown(list);
        AppHost.idle(200);
        assertEquals(Arrays.asList("RS-DVR-0005"), rows(list));
    }

    @Test
    public void joinsANewNetworkWithItsPassword() {
        WifiListActivity list = shownList(0);
        // RS-DVR-0002 is not configured on the phone, so tapping it leads to the password screen.
        tap(list, 1);
        Intent join = shadowOf(list).getNextStartedActivity();
        WifiConnectActivity screen = open(WifiConnectActivity.class, join);
        EditText password = screen.findViewById(R.id.et_wifi_password);
        // Seven characters are turned down with a toast before any connect attempt.
        password.setText("1234567");
        screen.findViewById(R.id.btn_login).performClick();
        assertEquals(screen.getString(R.string.wifi_password_too_short), ShadowToast.getTextOfLatestToast());

        password.setText("camera123");
        screen.findViewById(R.id.btn_login).performClick();
        connecting();
        // The configuration is added asynchronously; it holds the SSID and the key, each wrapped
        // in double quotes.
        AppHost.idleUntil(() -> phone.getLastEnabledNetwork() != null, 10000);
        WifiConfiguration added = phone.getWifiConfiguration(phone.getLastEnabledNetwork().first);
        assertEquals("\"RS-DVR-0002\"", added.SSID);
        assertEquals("\"camera123\"", added.preSharedKey);
        // Once the phone is on that network, both screens finish and the password is stored in
        // preferences under the SSID.
        AppHost.setWifi("RS-DVR-0002", true);
        AppHost.idle(200);
        assertEquals(screen.getString(R.string.wifi_already_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(list.isFinishing());
        assertEquals("camera123", PreferencesUtils.getString(screen, "RS-DVR-0002"));

        // next time, even while the system refuses scans, the saved password is filled in
        phone.setStartScanSucceeds(false);
        // The same intent is reused, and the form is filled from preferences without needing a
        // scan.
        screen = open(WifiConnectActivity.class, join);
        assertEquals("camera123", ((EditText) screen.findViewById(R.id.et_wifi_password)).getText().toString());
        screen.findViewById(R.id.tv_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // already on that network: done at once, with no progress left showing
        screen.findViewById(R.id.btn_login).performClick();
        // Because the phone is already on RS-DVR-0002, login finishes the screen and no connecting
        // dialog is left showing.
        AppHost.idle(200);
        assertTrue(screen.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aWrongPasswordIsReportedAndAnOpenNetworkJoinsWithoutOne() {
        WifiListActivity list = shownList(0);
        tap(list, 1);
        WifiConnectActivity screen = open(WifiConnectActivity.class, shadowOf(list).getNextStartedActivity());
        ((EditText) screen.findViewById(R.id.et_wifi_password)).setText("wrongpass");
        screen.findViewById(R.id.btn_login).performClick();
        final Dialog connecting = connecting();
        // Waiting until the network is configured makes the error arrive during the attempt, not
        // before it.
        AppHost.idleUntil(() -> isSaved("RS-DVR-0002"), 10000);
        wrongPassword();
        // reported once no connection followed within 4 s
        AppHost.idleUntil(() -> !connecting.isShowing(), 10000);
        assertEquals(screen.getString(R.string.wifi_connect_failed), ShadowToast.getTextOfLatestToast());
        // After the failure the new configuration is removed again.
        assertFalse(isSaved("RS-DVR-0002"));

        tap(list, 2);
        screen = open(WifiConnectActivity.class, shadowOf(list).getNextStartedActivity());
        // Row 2 is the open network, so login goes ahead with an empty password field.
        screen.findViewById(R.id.btn_login).performClick();
        AppHost.idleUntil(() -> isSaved("rs-dvr-0003"), 10000);
        WifiConfiguration added = phone.getWifiConfiguration(phone.getLastEnabledNetwork().first);
        // Its configuration allows key management NONE and not WPA_PSK.
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertFalse(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // it never connects: the timeout is reported
        final String timeout = screen.getString(R.string.wifi_connect_timeout);
        // Nothing moves the phone onto this network, so the test waits up to 12 s for the timeout
        // toast.
        AppHost.idleUntil(() -> timeout.equals(ShadowToast.getTextOfLatestToast()), 12000);
    }
}
