package com.hikvision.automobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.SplashActivity;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.FirmWareUtil;
import com.hikvision.automobile.utils.WifiManagerHelper;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.model.GridItemModel;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Camera;

/**
 * The host's part, for the start and the tests: the phone's Wi-Fi, the launcher started as
 * Android starts it, and the main looper run while the camera answers.
 */
public final class AppHost {
    /** The stand-in camera's network name. */
    public static final String CAMERA_SSID = "RS-DVR-0001";

    private AppHost() {
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the phone on (or off) a Wi-Fi network and sends the system's sticky state broadcast. */
    public static void setWifi(String ssid, boolean connected) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(connected ? "\"" + ssid + "\"" : "<unknown ssid>");
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(network).setExtraInfo(connected ? "\"" + ssid + "\"" : "<unknown ssid>");
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? network : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        context().sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    /** Starts the manifest's launcher and the activity it opens. */
    public static ActivityController<MainActivity> launch() {
        newProcess();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Android hands the sticky Wi-Fi state to a new receiver after the launch, not inside
        // onCreate as Robolectric does: it is held back until the activity is up.
        Map<String, Intent> sticky = ReflectionHelpers.getField(
                Shadow.extract(InstrumentationRegistry.getInstrumentation()), "stickyIntents");
        Intent wifi = sticky.remove(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, next).setup();
        if (wifi != null) {
            context().sendStickyBroadcast(wifi);
        }
        return app;
    }

    /**
     * The app's singletons that keep the first test's activity or application start as in a new
     * process: the camera link of an earlier launch is gone (MainActivity.onDestroy ends it on a
     * thread of its own), FirmWareUtil is made again by MainActivity, WifiManagerHelper serves
     * this phone.
     */
    private static void newProcess() {
        if (ReflectionHelpers.getStaticField(AmbaUtil.class, "util") != null) {
            AmbaUtil.getInstance().clearAll();
            idleUntil(() -> ReflectionHelpers.getStaticField(AmbaUtil.class, "util") == null, 5000);
            idle(200);
        }
        try {
            Field firmware = FirmWareUtil.class.getDeclaredField("instance");
            firmware.setAccessible(true);
            firmware.set(null, null);
            Object[][] wifi = {{"mAppContext", context()}, {"mWifiManager", context().getSystemService(Context.WIFI_SERVICE)},
                    {"mConnectivityManager", context().getSystemService(Context.CONNECTIVITY_SERVICE)}, {"mReceiver", null}};
            for (Object[] f : wifi) {
                Field field = WifiManagerHelper.class.getDeclaredField((String) f[0]);
                field.setAccessible(true);
                field.set(WifiManagerHelper.getInstance(), f[1]);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches on the camera's Wi-Fi and waits for the end of the start-up sequence: the app sends
     * its language (msg 2) once it has logged in, read the media folders (1280) and the SD card.
     */
    public static ActivityController<MainActivity> launchConnected(Camera camera) {
        setWifi(CAMERA_SSID, true);
        ActivityController<MainActivity> app = launch();
        idleUntil(() -> camera.requests.toString().contains("\"language\""), 20000);
        return app;
    }

    /** Taps a tab of the main screen's tab bar. */
    public static void tapTab(MainActivity main, int index) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        ((View) tabs.getTabAt(index).getCustomView().getParent()).performClick();
        idle(200);
    }

    /** Runs the main looper, its clock in step with real time, until done or the timeout. */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            idle(20);
        }
    }

    public static void idle(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The texts of the shown TextViews (buttons included) under a view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** A finger pulling a pull container down (or up) by 300 dp, as a user does. */
    public static void pull(View container, boolean down) {
        float x = container.getWidth() / 2f;
        float y = container.getHeight() / 2f;
        float step = (down ? 100 : -100) * container.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent ev = MotionEvent.obtain(t, t + i * 50, actions[i], x, y + Math.min(i, 3) * step, 0);
            container.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    /**
     * The camera or local paths of the items a grid shows, as of its adapter's last notified
     * change; null while the app's list has shrunk and the grid is not told yet.
     */
    public static List<String> shown(AdapterView<?> grid) {
        List<String> paths = new ArrayList<>();
        try {
            for (int i = 0; i < grid.getCount(); i++) {
                Object item = grid.getItemAtPosition(i);
                if (item instanceof GridItemModel) {
                    paths.add(((GridItemModel) item).getPath());
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        return paths;
    }

    /** Deletes what the app saved on the phone's storage (downloads), so the next test starts clean. */
    public static void deleteDownloads() {
        delete(new File(Config.EXTERNAL_PATH));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (File c : children == null ? new File[0] : children) {
            delete(c);
        }
        f.delete();
    }
}
