package com.hikvision.automobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.R;
import com.hikvision.automobile.fragment.AlbumFragment;
import com.hikvision.automobile.fragment.CameraFragment;
import com.hikvision.automobile.fragment.MeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Camera;

/**
 * Start and connection, from the launcher against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Camera camera;
    private ActivityController<MainActivity> app;

    @Before
    public void startCamera() throws Exception {
        camera = Camera.start();
    }

    @After
    public void stopAll() {
        if (app != null) {
            app.pause().stop().destroy();
        }
        AppHost.idle(500);
        camera.stop();
    }

    @Test
    public void launcherOpensTheThreeTabs() {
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
        camera.sdTotalMb = 2048;
        AppHost.setWifi(AppHost.CAMERA_SSID, true);
        app = AppHost.launch();
        final TextView video = app.get().findViewById(R.id.tv_video_info);
        AppHost.idleUntil(() -> video.getVisibility() == View.VISIBLE, 20000);
        assertEquals("1920x1080 30P 16:9", video.getText().toString());
        // then the SD check (100) with its too-small dialog, app_status (1) and the language (2)
        AppHost.idleUntil(() -> camera.requests.toString().contains("\"language\""), 20000);
        assertTrue(camera.requests.toString().contains("\"type\":\"app_status\""));
        assertEquals(View.VISIBLE, app.get().findViewById(R.id.iv_sd_status).getVisibility());
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.get().getString(R.string.sd_too_small)));
    }
}
