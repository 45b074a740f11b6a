/*
 * Runs HeartBeatService under Robolectric against a Camera server on the camera address. One test
 * launches the app on the camera's Wi-Fi, waits until the link is live, stops the app's own
 * heartbeat and starts the service with the session token. It then waits for the service's
 * date_time request. The other test creates and destroys the service without a start command. Each
 * test tears down in finally, so a failed wait still closes the camera's sockets before the next
 * test.
 */
package com.hikvision.automobile.service;

import android.content.Intent;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.utils.AmbaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.Camera;

/**
 * The heartbeat service, started with the session's token on the link the app opened.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatServiceTest {

    @Test
    public void startedServiceAsksTheCameraForItsTime() throws Exception {
        final Camera camera = Camera.start();
        ActivityController<MainActivity> app = null;
        ServiceController<HeartBeatService> service = null;
        try {
            AppHost.setWifi(AppHost.CAMERA_SSID, true);
            app = AppHost.launch();
            // Polls the Camera's request log for up to 10 s until a msg 11 (the model and firmware
            // query) shows up, so the link is open before the heartbeat is stopped and the token
            // is read.
            AppHost.idleUntil(() -> camera.requests.toString().contains("\"msg_id\":11"), 10000);
            // the app's own heartbeat asks first after 4 s; stopped, only the service asks
            AmbaUtil.getInstance().stopHeartBeat();
            // The intent carries the current token as tokenNumber; create and one startCommand
            // (flags 0, start id 1) then run as the system would on startService.
            service = Robolectric.buildService(HeartBeatService.class, new Intent(app.get(), HeartBeatService.class)
                    .putExtra("tokenNumber", AmbaUtil.getInstance().getTokenNumber())).create().startCommand(0, 1);
            // The exact text includes token 1: Camera hands out tokens from 1 upward per instance
            // (++lastToken from 0), and this Camera was just started, so the app's login took the
            // first one.
            AppHost.idleUntil(() -> camera.requests.toString().contains("{\"msg_id\":1,\"token\":1,\"type\":\"date_time\"}"), 7000);
        } finally {
            // Teardown order: service, then the activity through pause, stop and destroy, then
            // half a second of idling so queued callbacks run before the camera's sockets close.
            if (service != null) {
                service.destroy();
            }
            if (app != null) {
                app.pause().stop().destroy();
            }
            AppHost.idle(500);
            camera.stop();
        }
    }

    @Test
    public void aHeartbeatStillQueuedWhenTheServiceStopsIsDropped() throws Exception {
        // No intent and no start command: only onCreate runs.
        ServiceController<HeartBeatService> service = Robolectric.buildService(HeartBeatService.class).create();
        // the first request is queued on the main looper at once
        Thread.sleep(300);
        service.destroy();
        // Idling afterwards runs whatever is still queued; the test passes only if that raises
        // nothing once the service is gone.
        AppHost.idle(100);
    }
}
