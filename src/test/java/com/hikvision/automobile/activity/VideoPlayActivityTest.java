/*
 * Starts VideoPlayActivity with an intent holding one camera file's HTTP address and a
 * comma-separated list of addresses, then plays it the way a user would. It checks the title and
 * the loading image, reports the player ready, moves to the next file through the media controller
 * and downloads that file. The download is compared by length with the camera's copy, and the
 * finally block tears everything down whatever the assertions did.
 */
package com.hikvision.automobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.hikvision.automobile.AppHost;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.Camera;

/**
 * The video view player. Nothing in the app starts it, so the test starts it with a camera file's
 * address, as the other players are given one.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {

    @Test
    public void playsTheCameraFileItIsGivenAndDownloadsTheOneShown() throws Exception {
        Camera camera = Camera.start();
        String name = "CH1_20240314_090000_0001.mp4";
        String next = "CH1_20240314_101500_0002.mp4";
        // The address the player should load comes from the same AmbaUtil call, so the URI check
        // below does not depend on how that address is formed.
        String url = AmbaUtil.getHTTPUrl(Camera.NORMAL + "/" + name);
        // The path list carries both addresses plus a trailing comma; setup() takes the activity
        // through create, start and resume before anything is checked.
        ActivityController<VideoPlayActivity> c = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class).putExtra("videoPath", url)
                        .putExtra("videoPaths", url + "," + AmbaUtil.getHTTPUrl(Camera.NORMAL + "/" + next) + ",")).setup();
        try {
            VideoPlayActivity activity = c.get();
            assertEquals(name, ((TextView) activity.findViewById(R.id.top_center_title)).getText().toString());
            View loading = activity.findViewById(R.id.iv_loading);
            // The loading image stays up until the player reports it is prepared.
            assertEquals(View.VISIBLE, loading.getVisibility());
            ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_view));
            assertEquals(url, video.getVideoURIString());
            // the media player reports it is ready
            video.getOnPreparedListener().onPrepared(null);
            // Being prepared is enough for the activity to start playback and hide the loading
            // image.
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            assertEquals(View.GONE, loading.getVisibility());

            // the media controller's Next, then Download
            MediaController controller = ReflectionHelpers.getField(activity, "mediaController");
            ((View.OnClickListener) ReflectionHelpers.getField(controller, "mNextListener")).onClick(null);
            // Next moves to the second entry of the path list, and the title follows it.
            assertEquals(next, ((TextView) activity.findViewById(R.id.top_center_title)).getText().toString());
            View download = activity.findViewById(R.id.iv_setting);
            assertEquals(View.VISIBLE, download.getVisibility());
            download.performClick();
            final File file = new File(Config.NORMAL_DOWNLOAD_PATH + next);
            // The download finishes asynchronously, so the test idles until the file exists and
            // gives up after 5000 ms.
            AppHost.idleUntil(file::exists, 5000);
            assertEquals(camera.file(Camera.NORMAL + "/" + next).length(), file.length());
            // The toast starts with the last number group of the file name, 0002 here, followed by
            // the success text, and the progress label ends at 100%.
            assertEquals("0002" + activity.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
            assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_setting)).getText().toString());
            assertTrue(download.getVisibility() != View.VISIBLE);
        } finally {
            // The activity is destroyed first, then the camera is stopped and the external folder
            // holding the downloaded file is removed, so later tests find none of it.
            c.pause().stop().destroy();
            camera.stop();
            FileUtil.deleteFolderFile(Config.EXTERNAL_PATH);
        }
    }
}
