/*
 * Checks for newer dashcam firmware, gets it onto the phone and sends it to the device, showing a
 * confirm dialog and a progress dialog along the way. There are two ways in: checkNewFireWare
 * posts the current model, version and language to the platform, and checkWareToUpdate looks for a
 * newer package already stored under the model-language folder. Either one stores the target
 * version and sets isDownload, then shows the confirm dialog. Its confirm button then either
 * downloads and MD5-checks the package, or uploads the stored package over a socket on a worker
 * thread. Both paths report progress through updateDialogInfo.
 */
package com.hikvision.automobile.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.customview.CustomDialog;
import com.hikvision.automobile.listener.UploadFileCallBack;
import com.hikvision.automobile.model.FirmwareJson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.DefaultSSLSocketFactory;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 固件工具类
 */
public class FirmWareUtil {
    /**
     * The one shared instance. getInstance creates it lazily and rebinds it to whichever context
     * is passed last, so every caller shares the same fields and dialogs.
     */
    private static FirmWareUtil instance;
    // a run of digits or of other characters in a version name
    private static final Pattern VERSION_PART = Pattern.compile("\\d+|\\D+");

    private String TAG = "FirmWareUtil";

    /**
     * Used for inflating the dialogs, reading strings and posting to the UI thread. updateFirmware
     * casts it to Activity, so it must be an Activity when an upload starts.
     */
    private Context mContext;
    /**
     * 局部存储的固件名，型号和语言
     */
    private String mFirmName="";
    private String mFirmLanguage="";
    /**
     * The version the device runs now, compared against the platform version and the local folder
     * version.
     */
    private String mFirmVersion="";
    /**
     * The version the confirm dialog refers to. It is set when a newer local package or platform
     * package is found.
     */
    private String mNewFirmVersion="";
    /**
     * The download URL from the platform response. It is only set when the package is not already
     * on disk.
     */
    private String mNewFireUrl;
    /**
     * The expected MD5 hex from the platform. DownLoadByPath copies it when a download starts.
     */
    private String mNewFirmMd5;
    /**
     * The full path of the newer local package found by checkWareToUpdate, which the confirm
     * button uploads when isDownload is false.
     */
    private String localFirmware;
    /**
     * The download target path, built as FIRMWARE_PATH + name + "-" + language + "/" + version +
     * "/digicap.dav".
     */
    private String mNewFirmLocalUrl="";
    /**
     * The code the platform returns for a successful firmware query, compared as a string.
     */
    private String CODE_OK = "200";

    private String mUrlBase = Config.FIRMWARE_PATH;//手机内部存储的文件路径
    /**
     * The device endpoint that updateFirmware uploads the package to.
     */
    private String deviceUrl = Config.DEVICE_URL;

    // 升级弹框
    private CustomDialog customDialog = null;
    // 升级进度弹框
    private CustomDialog updateDialog = null;
    // 进度百分比
    private TextView tvProgress = null;
    // 弹框分类以及名字
    private TextView tvUPName = null;
    // 弹框内容
    private TextView tvUPInfo = null;
    // 进度条
    private ProgressBar upgradePb = null;

    /**
     * Views inside the confirm dialog. They are reset whenever initCustomDialog rebuilds that
     * dialog.
     */
    private TextView title = null;
    private TextView content = null;
    private TextView tvConfirm = null;
    private TextView tvCancel = null;
    /**
     * Set once a platform query is sent, and reset only by a failed request or setRequested. While
     * it is true, checkNewFireWare sends nothing.
     */
    private boolean isRequested=false;

    /**
     * Chooses what the confirm button does: true downloads mNewFireUrl, false uploads
     * localFirmware. Each check sets it just before it shows the dialog.
     */
    private boolean isDownload = true;
    private DownloadListener downloadListener = null;

    /**
     * Told the outcome of a download. onFailure also covers an MD5 mismatch.
     */
    public interface DownloadListener {
        void onFinished();

        void onFailure();
    }

    /**
     * When the caller passes a different context, both dialogs are rebuilt on it. The old dialog
     * objects and their views are dropped, and the stored version and URL fields are kept.
     */
    public static FirmWareUtil getInstance(Context context) {
        if (instance == null) {
            instance = new FirmWareUtil(context);
        } else if (instance.mContext != context) {
            // a new screen: the dialogs go on its window, not on that of a screen that is gone
            instance.mContext = context;
            instance.initCustomDialog();
            instance.initUpdateDialog();
        }
        return instance;
    }

    /**
     * Compares two version names part by part: runs of digits by their number, other text ignoring
     * case, so "V1.10.0" is newer than "V1.9.0".
     */
    public static int compareVersion(String a, String b) {
        // Splits both names into alternating runs, for example "V1.10.0" becomes V, 1, ., 10, .,
        // 0. The two runs at the same position are compared.
        Matcher ma = VERSION_PART.matcher(a);
        Matcher mb = VERSION_PART.matcher(b);
        // Walks a's runs. If b runs out first, a has extra parts and counts as newer.
        while (ma.find()) {
            if (!mb.find()) {
                // For example, "1.0.1" against "1.0": b has no fourth run, so the result is 1.
                return 1;
            }
            String x = ma.group();
            String y = mb.group();
            // Two digit runs compare as BigInteger, so leading zeros and very long numbers are
            // handled: "10" beats "9". Any other pair compares as text ignoring case, so "1"
            // against "a" compares the characters '1' and 'a'. Only the sign of the result
            // matters.
            int c = Character.isDigit(x.charAt(0)) && Character.isDigit(y.charAt(0))
                    ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareToIgnoreCase(y);
            if (c != 0) {
                return c;
            }
        }
        // After a is used up, any run left in b makes b newer. For example, "1.0" against "1.0.1"
        // gives -1, and equal names give 0.
        return mb.find() ? -1 : 0;
    }

    public String getmNewFirmVersion() {
        return mNewFirmVersion;
    }

    public void setmNewFirmVersion(String mNewFirmVersion) {
        this.mNewFirmVersion = mNewFirmVersion;
    }

    /**
     * Seeds the model, version and language from the application object. setFirmInfo can replace
     * them later.
     */
    private FirmWareUtil(Context context) {
        mContext = context;
        mFirmName= MyApplication.getInstance().getFirmName();
        mFirmVersion = MyApplication.getInstance().getFirmVersion();
        mFirmLanguage = MyApplication.getInstance().getFirmLanguage();
        initCustomDialog();
        initUpdateDialog();
    }

    /**
     * Later queries, local checks and folder paths all use these values. Dialogs that are already
     * open keep their text.
     */
    public void setFirmInfo(String firmName, String firmVersion, String firmLanguage) {
        mFirmName = firmName;
        mFirmVersion = firmVersion;
        mFirmLanguage = firmLanguage;
    }

    public boolean isRequested() {
        return isRequested;
    }

    public void setRequested(boolean requested) {
        isRequested = requested;
    }

    public DownloadListener getDownloadListener() {
        return downloadListener;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Returns false at the first null or "" argument, and true when all arguments are non-empty or
     * none are given.
     */
    private boolean noParamIsEmpty(String... values) {
        for (String value : values) {
            if (value == null || value.equals("")) {
                return false;
            }
        }
        return true;
    }


    /**
     * 检查本地的固件是否需要升级
     */
    public void checkWareToUpdate() {
        // 检查可升级的固件
        // 是，弹框提示
        String baseFirmLanguageFile=mUrlBase+mFirmName+"-"+mFirmLanguage;
        // The folder name FileUtil.getFolderName returns for the model-language folder is treated
        // as a stored version.
        String versionName = FileUtil.getFolderName(baseFirmLanguageFile);
        // Nothing happens if either version is empty or the stored one is not newer. For example,
        // folder "V1.10.0" against device "V1.9.0" goes on.
        if (!StringUtil.isEmpty(versionName) && !StringUtil.isEmpty(mFirmVersion)
                && compareVersion(versionName, mFirmVersion) > 0) {
            // For example, base ".../X-en" and version "V1.10.0" give
            // ".../X-en/V1.10.0/digicap.dav". The dialog only appears if that file exists.
            localFirmware = baseFirmLanguageFile+File.separator+versionName+ File.separator
                    + "digicap.dav";
            if (FileUtil.fileExists(localFirmware)) {
                mNewFirmVersion = versionName;
                if (title != null) {
                    title.setText(R.string.firm_ware);
                }
                if (content != null) {
                    content.setText(R.string.local_update);
                }
                // Makes the confirm button upload localFirmware instead of downloading.
                isDownload = false;
                if(customDialog!=null){
                    customDialog.show();
                }
            }
        }
    }

    /**
     * 下载文件
     *
     */
    private void DownLoadByPath(String path, String local) {
        // The expected hash is copied now, so a later platform response that changes mNewFirmMd5
        // cannot affect the check of this download.
        final String expectedMd5 = mNewFirmMd5;
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configSSLSocketFactory(DefaultSSLSocketFactory
                .getSocketFactory_2());
        httpUtils.download(path, local, true,
                // 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
                new RequestCallBack<File>() {
                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                        super.onLoading(total, current, isUploading);
                        // Computed in float and then truncated, so 512 of 2048 bytes gives 25.
                        int progress = (int) ((float) current / (float) total * 100);
                        Log.d("http", String.valueOf(progress) + "%");
                        updateDialogInfo(mContext.getString(R.string.download_now),
                                mContext.getString(R.string.download_firm), progress,false);
                    }

                    @Override
                    public void onSuccess(
                            ResponseInfo<File> responseInfo) {
                        Log.i(TAG, "onSuccess = " + responseInfo);
                        // A failed hash check is handled like a failed download: an error is
                        // shown, the folder is deleted and the listener is told.
                        if (!md5Matches(responseInfo.result, expectedMd5)) {
                            Log.i(TAG, "md5 mismatch");
                            updateDialogInfo(mContext.getString(R.string.download_error),
                                    "", 0, true);
                            // Clears the whole model-language folder, so a partial or bad file is
                            // not found by a later local check.
                            deleteFirmWare();
                            if (downloadListener != null) {
                                downloadListener.onFailure();
                            }
                            return;
                        }
                       updateDialogInfo(mContext.getString(R.string.download_now),
                               mContext.getString(R.string.download_firm), 100,true);
                        if (downloadListener != null) {
                            downloadListener.onFinished();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e,
                                          String s) {
                        Log.i(TAG, "onFailure = " + e
                                + "String = " + s);
                        updateDialogInfo(mContext.getString(R.string.download_error),
                               "", 0,true);

                        deleteFirmWare();
                        if (downloadListener != null) {
                            downloadListener.onFailure();
                        }
                    }



                });
    }

    /**
     * Returns true without reading the file when no expected hash is given, and false when the
     * file is missing.
     */
    private boolean md5Matches(File file, String expected) {
        // An empty or null MD5 from the platform therefore accepts any downloaded file.
        if (StringUtil.isEmpty(expected)) {
            return true;
        }
        if (file == null || !file.exists()) {
            return false;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads the file in 8 KB blocks so a large package never has to fit in memory.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking keeps each byte positive and %02x pads it to two digits, so the byte -1
                // becomes "ff" and 5 becomes "05".
                sb.append(String.format("%02x", b & 0xff));
            }
            // The expected value is trimmed and compared ignoring case, so " ABCD… " matches
            // "abcd…".
            return sb.toString().equalsIgnoreCase(expected.trim());
        } catch (Exception e) {
            // A missing digest algorithm or a read error counts as a mismatch, not an exception.
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 升级包上传到终端
     *
     * @param localFirmwarePath
     */
    private void updateFirmware(final String localFirmwarePath) {
        // The socket upload blocks, so it runs on its own thread. Each callback posts its dialog
        // and toast work back to the UI thread through the Activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HikLog.debugLog(TAG, localFirmwarePath);
                NetworkUtil.uploadFileViaSocket(
                        mContext,
                        localFirmwarePath,
                        deviceUrl,
                        new UploadFileCallBack() {

                            @Override
                            public void onUploading(final long current,
                                                    final long total) {
                                // 更新上传进度
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Same truncating percentage as the download. The dialog
                                        // stays open until success or failure passes isDismiss as
                                        // true.
                                        int progress = (int) ((float) current / (float) total * 100);
                                        updateDialogInfo(mContext.getString(R.string.update_now),
                                                mContext.getString(R.string.transport_firm), progress,false);
                                        Log.d(TAG, String.valueOf(progress)
                                                + "%");
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(String response) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Log.d(TAG,
                                                "update upload success");
                                        Toast.makeText(mContext,
                                                R.string.upload_success,
                                                Toast.LENGTH_SHORT).show();
                                        updateDialogInfo(mContext.getString(R.string.update_now),
                                                mContext.getString(R.string.transport_firm), 100,true);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(String errorMsg) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Log.d(TAG, "update failed");
                                        Toast.makeText(mContext,
                                                R.string.upgrade_fail,
                                                Toast.LENGTH_SHORT).show();
                                        updateDialogInfo(mContext.getString(R.string.upload_failed),"", 0,true);

                                    }
                                });
                            }
                        });
            }
        }).start();
    }



    /**
     * 删除固件文件
     */
    public void deleteFirmWare() {
        // Removes the folder for the current model and language through FileUtil, covering every
        // stored version under it.
        FileUtil.deleteFolderFile(mUrlBase+mFirmName+"-"+mFirmLanguage);
    }

    /**
     * 初始化固件更新的弹框提示
     */
    private void initCustomDialog() {
        // With a null context no dialog is built. The show calls elsewhere check for null dialogs.
        if (mContext != null) {
            customDialog = new CustomDialog(mContext, R.style.dialog);
            View view = LayoutInflater.from(mContext).inflate(
                    R.layout.dialog_ok_cancel_with_title, null);
            title = (TextView) view.findViewById(R.id.confirm_title);
            content = (TextView) view.findViewById(R.id.confirm_content);
            tvConfirm = (TextView) view.findViewById(R.id.dialog_confirm);
            tvCancel = (TextView) view.findViewById(R.id.dialog_cancel);

            title.setText(R.string.dialog_title_note);
            content.setText(R.string.download_new_firm);
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // isDownload was set by whichever check showed this dialog last.
                    if (isDownload) {
                        DownLoadByPath(mNewFireUrl, mNewFirmLocalUrl);
                    } else {
                        updateFirmware(localFirmware);
                    }
                    if (customDialog != null) {
                        customDialog.dismiss();
                    }
                    // Shows progress straight away. updateDialogInfo would also show it on the
                    // first progress call.
                    if (updateDialog != null) {
                        updateDialog.show();
                    }
                }
            });

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if(customDialog!=null){
                        customDialog.dismiss();
                    }

                }
            });

            customDialog.setContentView(view);
            // The dialog can only be closed with its buttons, so a choice is always made.
            customDialog.setCancelable(false);
            customDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * 初始化显示的进度条
     */
    private void initUpdateDialog() {
        if (mContext != null) {
            updateDialog = new CustomDialog(mContext, R.style.progress_dialog);
            View view = LayoutInflater.from(mContext).inflate(
                    R.layout.dialog_upgrade_progress, null);
            tvUPName = (TextView) view.findViewById(R.id.tv_name);
            tvUPInfo = (TextView) view.findViewById(R.id.tv_info);
            tvProgress = (TextView) view.findViewById(R.id.tv_progress);
            // The bar's maximum matches the 0–100 percentages from both progress paths.
            upgradePb = (ProgressBar) view.findViewById(R.id.progress_update);

            // 这里最大是100
            upgradePb.setMax(100);

            updateDialog.setContentView(view);
            updateDialog.setCancelable(false);
            updateDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * 更新弹框提示
     * @param name
     * @param info
     * @param progress
     * @param isDismiss
     */
    public void updateDialogInfo(String name,String info,int progress,boolean isDismiss){
        // With no progress dialog yet, it is only built, and the values passed in this call are
        // not shown.
        if(updateDialog!=null){
            if(updateDialog.isShowing()){
                String progressStr = String.valueOf(progress)+"%";
                if(tvUPName!=null){
                    tvUPName.setText(name);
                }
                if(tvUPInfo!=null){
                    tvUPInfo.setText(info);
                }
                if(tvProgress!=null){
                    tvProgress.setText(progressStr);
                }
                if(upgradePb!=null){
                    upgradePb.setProgress(progress);
                }
            }else{
                // The dialog is shown first and then filled in, so the first progress report opens
                // it even if the confirm click did not.
                updateDialog.show();
                String progressStr = String.valueOf(progress)+"%";
                if(tvUPName!=null){
                    tvUPName.setText(name);
                }
                if(tvUPInfo!=null){
                    tvUPInfo.setText(info);
                }
                if(tvProgress!=null){
                    tvProgress.setText(progressStr);
                }
                if(upgradePb!=null){
                    upgradePb.setProgress(progress);
                }
            }
            // Final calls pass true, so the last values are set and the dialog closes at once,
            // leaving the toast as the visible result.
            if(isDismiss) {
                updateDialog.dismiss();
            }
        }else{
            // This covers a null context at construction time, if a context has been set since
            // then.
            initUpdateDialog();
        }
    }

    /**
     * 关闭进度条
     */
    public void closeUpdateDialog(){
        if(updateDialog!=null){
            updateDialog.dismiss();
        }
    }

    /**
     * 检查是否有新的固件可以更新
     *
     */
    public void checkNewFireWare( ) {
        // Only one platform query runs until a failure or setRequested(false) clears the flag.
        if(!isRequested) {
            // 去请求网络更新
            Log.d(TAG, "request platform upgrade");
            getFirmwareByHttp();
        }
    }

    /**
     * 固件信息通过http方式获取
     *
     */
    private void getFirmwareByHttp() {

        RequestParams params = new RequestParams();
        // The platform compares these against its latest package for this model and language.
        params.addBodyParameter("version", mFirmVersion);
        params.addBodyParameter("deviceType", "5");
        params.addBodyParameter("model", mFirmName);
        params.addBodyParameter("ip", "203.0.113.10");
        params.addBodyParameter("language", mFirmLanguage);

        Log.d(TAG, "request= " + mFirmVersion + " / " + mFirmName + " / "
                + mFirmLanguage);

        // HttpUtils is given 6 × 1000 = 6000 ms.
        HttpUtils httpUtils = new HttpUtils(6 * 1000);
        String url = Config.PLATFORM_URL + "/app/firmware/updateFirmware.go";
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
                new RequestCallBack() {
                    @Override
                    public void onSuccess(ResponseInfo responseInfo) {
                        // The body is expected to look like {"result":{"code":…,"data":…}}. A
                        // missing object throws and is caught by the outer catch.
                        String result = responseInfo.result.toString();
                        Log.d(TAG, "http get platform firmware info result: "
                                + result);
                        try {
                            JSONObject jsonObject = JSON.parseObject(result);
                            JSONObject objResult = jsonObject
                                    .getJSONObject("result");
                            // Codes other than CODE_OK are turned into a readable message with
                            // ErrorCodesUtil and only logged.
                            String code = objResult.getString("code");
                            if (CODE_OK.equals(code)) {
                                try {
                                    // data is read as a JSON string and then mapped onto
                                    // FirmwareJson for the model, version, MD5 and URL.
                                    String data = objResult.getString("data");
                                    FirmwareJson firmwareJson = JSON
                                            .parseObject(data,
                                                    FirmwareJson.class);

                                    String deviceModel = firmwareJson
                                            .getDeviceModel();
                                    final String version = firmwareJson.getVersion();
                                    final String md5Code = firmwareJson.getMd5Code();
                                    final String url = firmwareJson.getResourceUrl();
                                    Log.d(TAG,
                                            "http get platform firmware info success: "
                                                    + deviceModel
                                                    + " / "
                                                    + version
                                                    + " / " + url);

                                    // 更新弹框的显示放在UI线程中
                                    ThreadExecutor.getIns().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // 只有版本更新了才弹出提示
                                            if (compareVersion(version, mFirmVersion) > 0) {
                                                // This path is the target the confirm button
                                                // downloads to, and the file that must be missing
                                                // before a download is offered.
                                                mNewFirmLocalUrl = Config.FIRMWARE_PATH
                                                        + mFirmName
                                                        + "-"+mFirmLanguage
                                                        + File.separator
                                                        + version
                                                        + File.separator
                                                        + "digicap.dav";
                                                // If the package for this version is already on
                                                // disk, no dialog is shown. checkWareToUpdate is the
                                                // path that offers it.
                                                if (!FileUtil
                                                        .fileExists(mNewFirmLocalUrl)) {
                                                    // 记录下载地址，确认后下载到本地
                                                    mNewFireUrl = url;
                                                    // These three fields are set together, so the
                                                    // confirm button, the hash check and
                                                    // getmNewFirmVersion all refer to the same package.
                                                    mNewFirmMd5 = md5Code;
                                                    mNewFirmVersion = version;
                                                    if (title != null) {
                                                        title.setText(R.string.dialog_title_note);
                                                    }
                                                    if (content != null) {
                                                        content.setText(R.string.download_new_firm);
                                                    }
                                                    // Makes the confirm button download instead of
                                                    // upload. Setting it here overrides any earlier
                                                    // local-check result.
                                                    isDownload = true;
                                                    if(customDialog!=null){
                                                        customDialog.show();
                                                    }
                                                } else {
                                                    // Only logged. No dialog is shown for a package that
                                                    // is already on disk.
                                                    String msg = mContext
                                                            .getString(R.string.has_local_upgrade_package);
                                                    Log.d(TAG, msg);

                                                }
                                            }

                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // For example, an error code returned by the platform is mapped
                                // through ErrorCodesUtil with the current context.
                                String msg = ErrorCodesUtil.getErrorMsg(code,
                                        mContext);
                                Log.d(TAG, msg);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Log.d(TAG, "http error,error code is "
                                + e.getExceptionCode());
                        String msg = ErrorCodesUtil.getErrorMsg(
                                String.valueOf(e.getExceptionCode()), mContext);
                        Log.d(TAG, msg);
                        // Only a transport failure allows a new query. A successful response, even
                        // one with an error code, leaves the flag set.
                        isRequested=false;
                    }
                });
        // Set after send returns, which blocks further checkNewFireWare calls while the request is
        // in progress.
        isRequested=true;
    }

}
