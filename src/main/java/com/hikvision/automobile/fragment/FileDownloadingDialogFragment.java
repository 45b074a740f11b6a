/*
 * Downloads one file or a list of files in sequence over HTTP with xUtils HttpUtils, inside a
 * dialog that shows progress and cannot be dismissed except through its cancel button. For each
 * URL it picks a local folder from the file's category, fetches a thumbnail (and, for .mp4 files,
 * a GPS file) next to the main file, and writes the main file under a temporary name that is
 * renamed when complete. The counters mCount, mFailure and mTotal are shared by every callback:
 * each skip, success or failure advances mCount, then either recurses into startForegroundDownload
 * for urlList.get(mCount) or broadcasts a final action with the number of files that succeeded.
 * onCreateView must bind the views before onViewCreated starts the first download, because the
 * callbacks write to them.
 */
package com.hikvision.automobile.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.StringUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.List;

public class FileDownloadingDialogFragment extends AbsDialogFragment {
    /**
     * Also serves as the key under which an AmbaUtil listener is removed in onDestroyView.
     */
    public static final String TAG = FileDownloadingDialogFragment.class.getSimpleName();
    /**
     * Argument keys; when both are supplied and the list's first entry is non-empty, the list wins
     * and the single URL is ignored.
     */
    public static final String PARAM_URL_LIST = "param_url_list";
    public static final String PARAM_URL = "param_url";
    private String title, fileName, fileUrl;
    /**
     * Per-file paths, overwritten by startForegroundDownload for each URL; clearUnCompletedFile
     * deletes whatever these last pointed to.
     */
    private String fileDownloadPath = "",thumbUrl = "", thumbDownloadPath = "", gpsDownloadPath = "", mDownloadFolder;
    private TextView tvDownloadTitle;
    private TextView tvDownloadValue;
    private ProgressBar pbDownload;
    private List<String> urlList;
    private String mUrl;

    /**
     * mCount is the number of files already handled (skipped, succeeded or failed) and also the
     * index of the next URL in urlList; mProgress is the last percent reported by onLoading, read
     * by onSuccess to decide whether the file is complete.
     */
    private int mCount, mFailure, mTotal, mProgress;
    private HttpUtils httpUtils;
    /**
     * Holds the most recent request: downloadThumb assigns it and downloadFile then overwrites it,
     * so the cancel button and the no-space check stop the main file request.
     */
    private HttpHandler<File> httpHandler;

    @Nullable
    @Override
    public View onCreateView(@Nullable View convertView, LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Together with the back-key listener below, these leave the cancel button as the dialog's
        // only way to close from user input.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener(){

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes the back key so the dialog stays open; other keys are
                // left to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        View view = inflater.inflate(R.layout.dialog_download_with_cancel, null);
        tvDownloadTitle = (TextView) view.findViewById(R.id.tv_download_title);
        tvDownloadValue = (TextView) view.findViewById(R.id.tv_download_value);
        pbDownload = (ProgressBar) view.findViewById(R.id.pb_download);
        view.findViewById(R.id.tv_download_cancel).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Stops the current request, closes the dialog and removes partial files for the
                // file in progress.
                httpHandler.cancel();
                dismissAllowingStateLoss();
                clearUnCompletedFile();

                // Both branches send the same action with the count of files finished before
                // cancelling; with mFailure at 0, mCount - mFailure equals mCount, so the value is
                // the same either way. Example: 3 handled, 1 failed gives 2.
                if (mFailure != 0) {
                    Intent intent1 = new Intent();
                    intent1.setAction("multi_download_canceled");
                    intent1.putExtra("multi_download_finished_count", mCount - mFailure);
                    getActivity().sendBroadcast(intent1);
                } else {
                    Intent intent1 = new Intent();
                    intent1.setAction("multi_download_canceled");
                    intent1.putExtra("multi_download_finished_count", mCount);
                    getActivity().sendBroadcast(intent1);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments no HttpUtils is created and no download starts.
        if (getArguments() != null) {
            httpUtils = new HttpUtils();
            urlList = getArguments().getStringArrayList(PARAM_URL_LIST);
            mUrl = getArguments().getString(PARAM_URL);
            // Only the first list entry is checked for emptiness, and its extension alone picks
            // the title used for every file in the batch.
            if (urlList != null && !StringUtil.isEmpty(urlList.get(0))) {
                mTotal = urlList.size();

                // A ".mp4" suffix selects the video title; anything else is shown as a photo
                // download.
                if (urlList.get(0).endsWith(".mp4")) {
                    title = getString(R.string.video_downloading);
                } else {
                    title = getString(R.string.photo_downloading);
                }

                fileUrl = urlList.get(0);
            } else if (mUrl != null && !StringUtil.isEmpty(mUrl)) {
                // A single URL is treated as a batch of one, so the counter logic below reaches
                // mCount == mTotal after one file.
                mTotal = 1;

                if (mUrl.endsWith(".mp4")) {
                    title = getString(R.string.video_downloading);
                } else {
                    title = getString(R.string.photo_downloading);
                }

                fileUrl = mUrl;
            }
            // The bar's range matches the 0–100 percent computed in onLoading.
            pbDownload.setMax(100);
            startForegroundDownload();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AmbaUtil.getInstance().removeAmbaListener(TAG);
    }

    /**
     * When no category test matches, fileDownloadPath keeps its previous value, which is "" before
     * the first file.
     */
    private void startForegroundDownload() {
        fileName = FileUtil.getFileNameWithType(fileUrl);
        if (AmbaUtil.isImageFile(fileUrl)) {
            mDownloadFolder = Config.IMG_DOWNLOAD_PATH;
            fileDownloadPath = Config.IMG_DOWNLOAD_PATH + fileName;
        } else if (AmbaUtil.isEventFile(fileUrl)) {
            mDownloadFolder = Config.EVENT_DOWNLOAD_PATH;
            fileDownloadPath = Config.EVENT_DOWNLOAD_PATH + fileName;
        } else if (AmbaUtil.isHistoryFile(fileUrl)) {
            mDownloadFolder = Config.NORMAL_DOWNLOAD_PATH;
            fileDownloadPath = Config.NORMAL_DOWNLOAD_PATH + fileName;
        }

        // Already downloaded: skip to the next file
        if (FileUtil.fileExists(fileDownloadPath)) {
            // An existing file is counted as handled but not as failed, and no request is made.
            // The title shows the next position capped at mTotal, e.g. mCount 3 of mTotal 3 still
            // shows "3/3".
            mCount ++;
            tvDownloadTitle.setText(title + " " + Math.min(mCount + 1, mTotal) + "/" + mTotal);
            if (mCount == mTotal) {
                // End of batch: any failure selects the failed action with the success count,
                // otherwise the finished action with mCount.
                if (mFailure != 0) {
                    Intent intent1 = new Intent();
                    intent1.setAction("multi_download_failed");
                    intent1.putExtra("multi_download_finished_count", mTotal - mFailure);
                    getActivity().sendBroadcast(intent1);
                } else {
                    Intent intent1 = new Intent();
                    intent1.setAction("multi_download_finished");
                    intent1.putExtra("multi_download_finished_count", mCount);
                    getActivity().sendBroadcast(intent1);
                }
            } else {
                // Each consecutive already-present file adds one level of recursion before a
                // network request is reached.
                fileUrl = urlList.get(mCount);
                startForegroundDownload();
            }
        } else {
            // Thumbnail source and target are both derived by FileUtil.getThumbPath, so the local
            // thumbnail sits beside the local file.
            thumbUrl = FileUtil.getThumbPath(fileUrl);
            thumbDownloadPath = FileUtil.getThumbPath(fileDownloadPath);
            downloadThumb();

            // The GPS file's result is only logged and never affects mCount or mFailure.
            String gpsUrl = FileUtil.getGPSPath(fileUrl);
            gpsDownloadPath = FileUtil.getGPSPath(fileDownloadPath);
            // Only video files get a GPS side download; for other files gpsDownloadPath is still
            // set and later deleted by clearUnCompletedFile.
            if (fileUrl.endsWith(".mp4")) {
                httpUtils.download(gpsUrl, gpsDownloadPath, new RequestCallBack<File>() {

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        if (isAdded()) {
                            HikLog.debugLog("httpUtils", "gps downloading");
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        if (isAdded()) {
                            HikLog.debugLog("httpUtils", "gps downloaded");
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        if (isAdded()) {
                            HikLog.debugLog("httpUtils", "gps download failed");
                        }
                    }
                });
            }
            // Called after downloadThumb, so httpHandler ends up referring to this main request.
            downloadFile();
        }
    }

    private void downloadThumb() {
        httpHandler = httpUtils.download(thumbUrl, thumbDownloadPath, new RequestCallBack<File>() {
            @Override
            public void onStart() {
                // Each callback checks isAdded so it does not touch views or call getActivity
                // after the fragment is detached.
                if (isAdded()) {
                    super.onStart();
                    if (urlList != null) {
                        // The position is 1-based: the first of four files shows "1/4".
                        tvDownloadTitle.setText(title + " " + (mCount + 1) + "/" + mTotal);
                    } else {
                        tvDownloadTitle.setText(title);
                    }

                    // Resets the visible progress for the new file; this happens when the
                    // thumbnail request starts, not the main file request.
                    tvDownloadValue.setText("0%");
                    pbDownload.setProgress(0);
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                if (isAdded()) {
                    HikLog.debugLog("httpUtils", "thumb downloading");
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                if (isAdded()) {
                    HikLog.debugLog("httpUtils", "thumb downloaded");
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (isAdded()) {
                    HikLog.debugLog("httpUtils", "thumb download failed");
                }
            }
        });
    }

    private void downloadFile() {
        // Free space is measured once per file, before its request starts.
        final long space = FileUtil.getAvailableSpace(Config.EXTERNAL_PATH);
        HikLog.debugLog("httpUtils", "total space = " + space);
        // Download to a temporary "tmp" file, renamed once complete
        httpHandler = httpUtils.download(fileUrl, fileDownloadPath+"tmp", false,false, new RequestCallBack<File>() {
            @Override
            public void onStart() {
                if (!isAdded()) {
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                if (isAdded()) {
                    // Compares the file's full size with the free space measured earlier. At or
                    // above it, the request is cancelled, partial files are deleted and a no-space
                    // broadcast is sent; the counters are left unchanged and no next file is
                    // started.
                    if (total >= space) {
                        HikLog.debugLog("httpUtils", "total = " + total + " space = " + space);
                        httpHandler.cancel();
                        clearUnCompletedFile();
                        Intent intent = new Intent();
                        intent.setAction("multi_download_no_space");
                        getActivity().sendBroadcast(intent);
                    } else {
                        // Float division keeps fractions: current 512 of total 2048 gives 0.25 ×
                        // 100 = 25, where integer division would give 0.
                        int result = (int) ((float) current / (float) total * 100);
                        HikLog.debugLog("httpUtils", getString(R.string.progress_number_with_percent,result));
                        tvDownloadValue.setText(getString(R.string.progress_number_with_percent,result));
                        pbDownload.setProgress(result);
                        mProgress = result;
                    }
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                if (isAdded()) {
                    // Completion is judged by the last reported percent rather than by the
                    // response. A last value of 99 deletes the files, counts a failure, and moves
                    // on.
                    if (mProgress < 100) {
                        HikLog.debugLog("httpUtils", "onSuccess is failure = " + mProgress);
                        clearUnCompletedFile();
                        mCount ++;
                        mFailure ++;
                        if (mCount == mTotal) {
                            Intent intent1 = new Intent();
                            intent1.setAction("multi_download_failed");
                            intent1.putExtra("multi_download_finished_count", mTotal - mFailure);
                            getActivity().sendBroadcast(intent1);
                        } else {
                            fileUrl = urlList.get(mCount);
                            startForegroundDownload();
                            tvDownloadTitle.setText(title + " " + (mCount + 1) + "/" + mTotal);
                        }
                    } else {
                        HikLog.debugLog("httpUtils", "onSuccess = " + responseInfo);
                        // Renames the finished temporary file to its final name, then asks the
                        // media scanner to index the final path.
                        FileUtil.renameFile(mDownloadFolder, fileName + "tmp", fileName);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(new File(fileDownloadPath));
                        intent.setData(uri);
                        getActivity().sendBroadcast(intent);

                        mCount ++;
                        // Same end-of-batch rule as in startForegroundDownload: any earlier
                        // failure turns the final broadcast into the failed action.
                        if (mCount == mTotal) {
                            if (mFailure != 0) {
                                Intent intent1 = new Intent();
                                intent1.setAction("multi_download_failed");
                                intent1.putExtra("multi_download_finished_count", mTotal - mFailure);
                                getActivity().sendBroadcast(intent1);
                            } else {
                                Intent intent1 = new Intent();
                                intent1.setAction("multi_download_finished");
                                intent1.putExtra("multi_download_finished_count", mCount);
                                getActivity().sendBroadcast(intent1);
                            }
                        } else {
                            fileUrl = urlList.get(mCount);
                            // The title is set again after startForegroundDownload, so the
                            // request's onStart reset and this line both show the new position.
                            startForegroundDownload();
                            tvDownloadTitle.setText(title + " " + (mCount + 1) + "/" + mTotal);
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (isAdded()) {
                    HikLog.debugLog("httpUtils", "onFailure = " + e + "String = " + s);
                    // A request error counts the file as failed and continues with the next URL.
                    // At the end the broadcast reports mTotal - mFailure; e.g. 3 files with 1
                    // failure report 2.
                    clearUnCompletedFile();
                    mCount ++;
                    mFailure ++;

                    if (mCount == mTotal) {
                        Intent intent1 = new Intent();
                        intent1.setAction("multi_download_failed");
                        intent1.putExtra("multi_download_finished_count", mTotal - mFailure);
                        getActivity().sendBroadcast(intent1);
                    } else {
                        fileUrl = urlList.get(mCount);
                        startForegroundDownload();
                        tvDownloadTitle.setText(title + " " + (mCount + 1) + "/" + mTotal);
                    }
                }
            }
        });
    }

    private void clearUnCompletedFile() {
        // The main and temporary files are deleted only when a target path has been set; thumbnail
        // and GPS paths are deleted regardless, using their most recent values.
        if (!StringUtil.isEmpty(fileDownloadPath)){
            FileUtil.deleteFile(new File(fileDownloadPath));
            FileUtil.deleteFile(new File(fileDownloadPath+"tmp"));
        }
        FileUtil.deleteFile(new File(thumbDownloadPath));
        FileUtil.deleteFile(new File(gpsDownloadPath));
    }
}
