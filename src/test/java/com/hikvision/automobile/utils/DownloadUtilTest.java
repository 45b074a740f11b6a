/*
 * Downloads an event clip from Camera's HTTP server with DownloadUtil into a temporary directory
 * under a _tmp name, recording each listener callback as a string. It then waits until both the
 * success callback has come and the clip's thumbnail file has its full size. Finally it checks the
 * order of callbacks, the last progress value, the clip's size on disk and that the _tmp file is
 * gone.
 */
package com.hikvision.automobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hikvision.automobile.AppHost;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Camera;

/**
 * DownloadUtil fetching a clip and its thumbnail from the stand-in camera over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {

    @Test
    public void downloadsAClipWithProgressThenRenamesItAndFetchesItsThumbnail() throws Exception {
        Camera camera = Camera.start();
        try {
            // The first .mp4 the file system lists in Camera's EVENT folder, so any of its event
            // clips may be picked.
            String name = camera.file(Camera.EVENT).list((d, n) -> n.endsWith(".mp4"))[0];
            String dir = Files.createTempDirectory("download").toString() + "/";
            final List<String> events = new ArrayList<>();
            // The download target is the _tmp path, with the final name passed separately; the
            // test expects the finished clip under the plain name.
            DownloadUtil.downloadFile(AmbaUtil.getHTTPUrl(Camera.EVENT + "/" + name), dir + name + "_tmp", name,
                    new DownloadUtil().new DownloadState(), new DownloadUtil.ProcessListener() {
                        @Override
                        public void onStart() {
                            events.add("start");
                        }

                        @Override
                        public void onLoading(int progress) {
                            events.add(String.valueOf(progress));
                        }

                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo) {
                            events.add("success");
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            events.add("failure");
                        }
                    });
            // The thumbnail is expected beside the clip, named by getThumbPath of the clip's name.
            File thumb = new File(dir + AmbaUtil.getThumbPath(name));
            long thumbLength = camera.file(Camera.EVENT + "/" + AmbaUtil.getThumbPath(name)).length();
            // Waits on the length too, since the file may exist before it is fully written.
            AppHost.idleUntil(() -> events.contains("success") && thumb.length() == thumbLength, 10000);
            // start, progress, success
            assertEquals("start", events.get(0));
            assertTrue(events.get(1).matches("\\d+"));
            // the finished clip is counted once: the last progress is 100
            assertEquals("100", events.get(events.size() - 2));
            assertEquals(camera.file(Camera.EVENT + "/" + name).length(), new File(dir + name).length());
            assertFalse(new File(dir + name + "_tmp").exists());
        } finally {
            camera.stop();
        }
    }
}
