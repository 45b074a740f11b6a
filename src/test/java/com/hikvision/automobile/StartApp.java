package com.hikvision.automobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.hikvision.automobile.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.Camera;
import standin.PlatformServer;

/**
 * The start (README): the stand-in camera and platform server on this machine, the phone on the
 * camera's Wi-Fi, then the app from its launcher until the camera tab shows the connected camera.
 * Prints the screen on top and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Camera camera = Camera.start();
        PlatformServer platform = PlatformServer.start();
        try {
            ActivityController<MainActivity> app = AppHost.launchConnected(camera);
            AppHost.idle(3000);

            View root = app.get().getWindow().getDecorView();
            System.out.println("On top: " + app.get().getClass().getName());
            System.out.println("Shows: " + AppHost.texts(root));
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
            app.pause().stop().destroy();
        } finally {
            platform.stop();
            camera.stop();
        }
    }
}
