/*
 * Shows one or more images in a swipeable pager, starting from the path, optional comma-separated
 * path list and local flag passed in the launching intent. The field path follows the page shown
 * and is swapped for the copy in the download folder whenever that file exists, so the bottom bar,
 * download and delete all act on it. A download fills a "_tmp" file over HTTP and renames it on
 * success, then fetches the thumbnail. Progress is kept in the shared DownloadQueue.isDownloading
 * map and announced by broadcasts. Delete asks in a dialog, removes the local image and thumbnail,
 * broadcasts the result and closes the activity.
 */
package com.hikvision.automobile.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.adapter.ImageViewPagerAdapter;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.customview.ImageViewPager;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.DownloadQueue;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.StringUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageViewActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private final String TAG = ImageViewActivity.class.getSimpleName();
    /**
     * Either a remote URL or a local file path for the page shown; rewritten by onPageSelected, by
     * a finished download and by the delete confirmation.
     */
    private String path;
    /**
     * When empty, the pager holds only path as a single page.
     */
    private String imagePaths;
    private List<String> imagePathArray;
    private ImageViewPager vpImage;
    private ImageButton btnDownload;
    private ImageButton btnDelete;
    private ImageButton btnShare;
    private ImageButton ibDelete;
    private Context mContext;
    /**
     * Defaults to false when the extra is absent; initBottomBar offers delete only when this is
     * true and the local file exists.
     */
    private boolean isLocal = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        mContext = this;
        if (getIntent() != null) {
            path = getIntent().getStringExtra("videoPath");
            imagePaths = getIntent().getStringExtra("imagePaths");
            isLocal = getIntent().getBooleanExtra("isLocal", isLocal);
        }
        initTitleBar(FileUtil.getFileNameWithType(path));
        findViews();
        initViews();
    }

    public void findViews() {
        vpImage = (ImageViewPager) findViewById(R.id.vp_image);
        btnDownload = (ImageButton) findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(this);
        btnShare = (ImageButton) findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);
        btnDelete = (ImageButton) findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(this);

        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.img_top_bar);
        if (null != topBar) {
            ibDelete = (ImageButton) topBar.findViewById(R.id.ib_delete);
            // ibDelete is assigned only when the top bar is in the layout, yet initBottomBar
            // always sets its visibility.
            ibDelete.setOnClickListener(this);
        }
    }

    public void initViews() {
        if (!StringUtil.isEmpty(imagePaths)) {
            // Splitting "a.jpg,b.jpg" gives two pages; the list from Arrays.asList is fixed-size.
            imagePathArray = Arrays.asList(imagePaths.split(","));
        } else {
            imagePathArray = new ArrayList<String>();
            imagePathArray.add(path);
        }

        ImageViewPagerAdapter adapter = new ImageViewPagerAdapter(imagePathArray);
        vpImage.setAdapter(adapter);
        // indexOf gives -1 when path is not among the list entries.
        vpImage.setCurrentItem(imagePathArray.indexOf(path));
        // The listener is added after the first page is set, so the bar for that page comes from
        // the direct initBottomBar call below.
        vpImage.addOnPageChangeListener(this);
        this.initBottomBar();

    }

    private void initBottomBar() {
        // The local copy is named after the last part of path, so a remote and a local path to the
        // same file map to the same place.
        String localImagePath = Config.IMG_DOWNLOAD_PATH + FileUtil.getFileNameWithType(path);
        // A local image gets only the top-bar delete; download and the bottom delete are hidden.
        if (FileUtil.fileExists(localImagePath) && isLocal) {
            btnDownload.setVisibility(View.INVISIBLE);
            btnDelete.setVisibility(View.INVISIBLE);
            ibDelete.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setVisibility(View.INVISIBLE);
            ibDelete.setVisibility(View.INVISIBLE);
            btnDownload.setVisibility(View.VISIBLE);
            // Value -1 is written when download is pressed and 1 when HttpUtils starts it; either
            // state disables the button until the entry is removed.
            if (DownloadQueue.isDownloading.containsKey(FileUtil.getFileNameWithType(path))
                    && (1 == DownloadQueue.isDownloading.get(FileUtil.getFileNameWithType(path)).intValue())) {
                btnDownload.setEnabled(false);
                btnDownload.setAlpha(0.3f);
            } else if (DownloadQueue.isDownloading.containsKey(FileUtil.getFileNameWithType(path))
                    && (-1 == DownloadQueue.isDownloading.get(FileUtil.getFileNameWithType(path)).intValue())) {
                btnDownload.setEnabled(false);
                btnDownload.setAlpha(0.3f);
            } else if (FileUtil.fileExists(localImagePath)) {
                btnDownload.setEnabled(false);
                btnDownload.setAlpha(0.3f);
            } else {
                btnDownload.setEnabled(true);
                btnDownload.setAlpha(1f);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download:
                String fileNameWithType = FileUtil.getFileNameWithType(path);
                // Marks the file queued before the request starts, so revisiting this page
                // disables download through initBottomBar.
                DownloadQueue.isDownloading.put(fileNameWithType, -1);
                Intent intent = new Intent();
                intent.setAction("download waiting");
                intent.putExtra("fileName", fileNameWithType);
                sendBroadcast(intent);
                btnDownload.setEnabled(false);
                btnDownload.setAlpha(0.3f);
                showToast(mContext,
                        FileUtil.getFileNameIndex(fileNameWithType) + getString(R.string.download_wait));
                downloadJPGFile();
                break;
            case R.id.btn_delete:
                deleteFile();
                break;
            case R.id.btn_share:
                showToast(this, getString(R.string.share_not_support));
                break;
            case R.id.ib_delete:
                deleteFile();
                break;
            default:
                break;
        }
    }

    private void downloadJPGFile() {
        // The page shown may change during the download.
        final String url = path;
        // Taken from path now, before the user can swipe away.
        final String fileNameWithType = FileUtil.getFileNameWithType(path);
        HttpUtils http = new HttpUtils();
        // Writing to a "_tmp" name keeps the final name absent until the transfer succeeds, so
        // fileExists checks only see finished downloads.
        http.download(path, Config.IMG_DOWNLOAD_PATH + fileNameWithType + "_tmp", true, true,
                new RequestCallBack<File>() {

                    @Override
                    public void onStart() {
                        // Replaces the -1 queued mark with 1 once the transfer begins.
                        DownloadQueue.isDownloading.put(fileNameWithType, 1);
                        showToast(mContext,
                                FileUtil.getFileNameIndex(fileNameWithType)
                                        + getString(R.string.download_begin));
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        // The buttons and path are those of the page shown: changed only while it
                        // is still the downloaded one.
                        if (url.equals(path)) {
                            btnDownload.setEnabled(false);
                            btnDownload.setAlpha(0.3f);
                            btnDelete.setEnabled(true);
                            btnDelete.setAlpha(1.0f);
                            // From here on, delete acts on the local copy.
                            path = Config.IMG_DOWNLOAD_PATH + fileNameWithType;
                        }
                        // Done whether or not the page changed, so the finished file always gets
                        // its final name.
                        FileUtil.renameFile(Config.IMG_DOWNLOAD_PATH, fileNameWithType + "_tmp", fileNameWithType);
                        showToast(mContext,
                                FileUtil.getFileNameIndex(fileNameWithType)
                                        + getString(R.string.download_success));
                        // 同时下载缩略图
                        downloadTHMFile(AmbaUtil.getThumbPath(url));
                        // Removing the entry lets initBottomBar fall through to the file-exists
                        // check, which keeps download disabled.
                        DownloadQueue.isDownloading.remove(fileNameWithType);
                        Intent intent = new Intent();
                        intent.setAction("download success");
                        intent.putExtra("fileName", fileNameWithType);
                        sendBroadcast(intent);

                        // 图片下载完毕，通知图库扫描存储卡
                        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        Uri uri = Uri.fromFile(new File(Config.IMG_DOWNLOAD_PATH + fileNameWithType));
                        scanIntent.setData(uri);
                        ImageViewActivity.this.sendBroadcast(scanIntent);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Clearing the entry re-enables download when this page is shown again.
                        DownloadQueue.isDownloading.remove(fileNameWithType);
                        btnDownload.setEnabled(true);
                        btnDownload.setAlpha(1f);
                        btnDelete.setEnabled(false);
                        btnDelete.setAlpha(0.3f);
                        showToast(mContext,
                                FileUtil.getFileNameIndex(fileNameWithType) + getString(R.string.download_fail));
                    }
                });
    }

    /**
     * Saves the thumbnail straight under its final name; all callbacks are empty, so its outcome
     * is not reported.
     */
    private void downloadTHMFile(String thumbnailPath) {

        final String fileNameWithType = FileUtil.getFileNameWithType(thumbnailPath);
        HttpUtils http = new HttpUtils();
        http.download(thumbnailPath, Config.IMG_DOWNLOAD_PATH + fileNameWithType, true, true,
                new RequestCallBack<File>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }
                });
    }

    public void deleteFile() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel, null);
        TextView confirmTitle = (TextView) view.findViewById(R.id.confirm_title);
        confirmTitle.setText(R.string.delete_file_sure);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (path.startsWith("http://")) {
                    path = Config.IMG_DOWNLOAD_PATH + FileUtil.getFileNameWithType(path);
                }
                File file = new File(path);
                boolean isDeleted = file.delete();
                if (isDeleted) {
                    showToast(mContext, getString(R.string.delete_file_success));

                    // A failed thumbnail delete is only logged and does not change the result
                    // shown.
                    String thumbnailPath = AmbaUtil.getThumbPath(path);
                    File thumbFile = new File(thumbnailPath);
                    boolean thmDelSuccess = thumbFile.delete();
                    if (!thmDelSuccess) {
                        HikLog.debugLog(TAG, "delete thumbnail failed");
                    }

                    Intent intent = new Intent();
                    intent.setAction("delete success");
                    // Listeners receive just the file name with type, not the full path.
                    intent.putExtra("fileName",
                            FileUtil.getFileNameWithType(path));
                    sendBroadcast(intent);
                } else {
                    showToast(mContext, getString(R.string.delete_file_failed));
                }
                // The activity closes whether or not the file was deleted.
                finish();
                dismissCustomDialog();
            }
        });
        showCustomDialog(view, R.style.dialog, null, null, null, true);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        // Starts from the list entry, then switches to the local copy below if that file exists.
        path = imagePathArray.get(index);
        HikLog.debugLog(TAG, path);
        initTitleBar(FileUtil.getFileNameWithType(path));
        String filePath = Config.IMG_DOWNLOAD_PATH + FileUtil.getFileNameWithType(path);
        if (FileUtil.fileExists(filePath)) {// local image, show it
            path = filePath;
        }
        // Run after path is settled, since the bar state depends on whether it is local.
        initBottomBar();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
