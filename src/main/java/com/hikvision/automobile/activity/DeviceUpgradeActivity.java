/*
 * Sends a firmware file that is already stored on the phone to the connected camera, then follows
 * the upgrade through camera notifications. onCreate subscribes to notifications. It then inflates
 * the not-connected stub or the connected stub, depending on device Wi-Fi, and only the connected
 * stub has the check button. checkUpgrade compares the stored version folder with the camera's
 * current version. When the stored version is newer and its file exists, showUpgradeDialog uploads
 * the file over a socket on a background thread. The result arrives later through receiverMessage,
 * which updates three text views on the UI thread.
 */
package com.hikvision.automobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.AmbaConstant;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.listener.UploadFileCallBack;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.FirmWareUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceUpgradeActivity extends BaseActivity implements AmbaListener {

    /**
     * Holds the same string that addSubscribeList uses as the listener key.
     */
    private final String TAG = DeviceUpgradeActivity.class.getSimpleName();
    /**
     * Set in onCreate and used for the toast in the upload failure callback.
     */
    private Context mContext = null;

    private SeekBar sbUpgrade;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_upgrade);
        initTitleBar(getResources().getString(R.string.device_upgrade));
        mContext = this;

        sbUpgrade = (SeekBar) findViewById(R.id.sb_upgrade);
        addSubscribeList();
        // Without device Wi-Fi only the not-connected view is inflated, so no check button exists
        // and checkUpgrade cannot be reached.
        if (!NetworkUtil.isDeviceWifiAvailable(this)) {
            ViewStub stub = (ViewStub) findViewById(R.id.vs_not_connected);
            stub.inflate();
        } else {
            ViewStub stub = (ViewStub) findViewById(R.id.vs_connected);
            stub.inflate();

            // The button is looked up under the inflate_connected view rather than the whole
            // window.
            Button btnCheckUpgrade = (Button) findViewById(R.id.inflate_connected).findViewById(R.id.btn_check_upgrade);
            btnCheckUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        checkUpgrade();
                }
            });
        }


    }

    private void addSubscribeList() {
        //订阅瞬时智行发过来的状态改变信息
        List<Integer> subscribeList = new ArrayList<>();
        // Only AMBA_NOTIFICATION is subscribed here. Any other id that reaches receiverMessage
        // falls into its default branch and is ignored.
        subscribeList.add(AmbaConstant.AMBA_NOTIFICATION);
        AmbaUtil.getInstance().registerAmbaListener(DeviceUpgradeActivity.class.getSimpleName(), subscribeList, this);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener under TAG, which is the same key it was registered with.
        AmbaUtil.getInstance().removeAmbaListener(TAG);
        super.onDestroy();
    }

    @Override
    public void receiverMessage(int msgID, final String msg) {

        // The switch uses the id parsed from the message text, not the msgID argument.
        final int msgId = AnalysicResult.getMsgId(msg);
        Log.d(TAG, "receive msg: " + msg);
        switch (msgId) {
            case AmbaConstant.AMBA_NOTIFICATION: {
                // The three type checks below compare one type case-insensitively with three
                // different words, so a notification runs at most one branch.
                final NotificationJson notificationJson = JSON.parseObject(msg, NotificationJson.class);
                // upgrade_status only refreshes the first progress text and leaves the progress
                // dialog open.
                if ("upgrade_status".equalsIgnoreCase(notificationJson.getType())) {
                    HikLog.debugLog(TAG, "=============" + notificationJson.getParam());
                    // All view changes are posted through runOnUiThread rather than made on the
                    // calling thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.tv_upgrade_progress)).setText(notificationJson.getParam());

                        }
                    });

                }
                // app_upgrade closes the progress dialog and shows the param. A param of
                // "success", in any case, gives the success toast. Any other param is turned into
                // an error text by AmbaUtil.getUpgradeErr and shown as a toast.
                if ("app_upgrade".equalsIgnoreCase(notificationJson.getType())) {
                    HikLog.debugLog(TAG, "=============" + notificationJson.getParam());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissCustomDialog();
                            ((TextView) findViewById(R.id.tv_upgrade_progress2)).setText(notificationJson.getParam());
                            if ("success".equalsIgnoreCase(notificationJson.getParam())) {
                                showToast(DeviceUpgradeActivity.this, getString(R.string.upgrade_success));
                            } else {
                                String msg = AmbaUtil.getUpgradeErr(getResources(), notificationJson.getParam());
                                showToast(DeviceUpgradeActivity.this, msg);
                            }

                        }
                    });

                }
                // system closes the dialog and writes the param into the third text view before
                // the screen closes.
                if ("system".equalsIgnoreCase(notificationJson.getType())) {
                    HikLog.debugLog(TAG, "=============" + notificationJson.getParam());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissCustomDialog();
                            ((TextView) findViewById(R.id.tv_upgrade_progress3)).setText(notificationJson.getParam());
                            // 升级成功或失败都退出升级页
                            finish();
                        }
                    });
                }
            }
            break;
            default:
                break;
        }

    }

    private void checkUpgrade() {
        // Builds the local directory name from the firmware name and language, joined by a hyphen.
        // For example, a name of A and a language of en give A-en, and the catalog becomes
        // FIRMWARE_PATH + A-en.
        String updateFileName = MyApplication.getInstance().getFirmName() + "-" + MyApplication.getInstance().getFirmLanguage();
        String catalog = Config.FIRMWARE_PATH + updateFileName;
        // This one value serves both as the version for compareVersion and as the subfolder name
        // that holds digicap.dav.
        String folderName = FileUtil.getFolderName(catalog);
        String oldVersion = MyApplication.getInstance().getFirmVersion();
        // Number parts compare by value, so "V5.10" is newer than "V5.9". Only a strictly greater
        // name counts as newer, and an equal one gives the not-detected toast.
        if (FirmWareUtil.compareVersion(folderName, oldVersion) > 0) {
            // Expected layout is FIRMWARE_PATH + firmName-firmLanguage (where FirmWareUtil
            // downloads), then the version folder, then digicap.dav.
            String firmwareFile = catalog + File.separator + folderName + File.separator + "digicap.dav";
            // A newer version folder without digicap.dav gives the same not-detected toast as an
            // older or equal version.
            if (!FileUtil.fileExists(firmwareFile)) {
                showToast(this, getString(R.string.upgrade_not_detected));
            } else {
                if (FileUtil.fileExists(firmwareFile)) {
                    showUpgradeDialog(firmwareFile);
                }
            }
        } else {
            showToast(this, getString(R.string.upgrade_not_detected));
        }
    }

    private void showUpgradeDialog(final String firmwareFilePath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.upgrade_detected));
        builder.setPositiveButton(getString(R.string.upgrade), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog opens, with 60000 passed as its second argument, before the
                // upload starts. Upload failure closes it, and so does an app_upgrade or system
                // notification. onSuccess does not close it.
                showCustomProgressDialog(getString(R.string.upgrading), 60000);
                // The socket upload runs on a new thread. Each callback posts its work back to the
                // UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkUtil.uploadFileViaSocket(DeviceUpgradeActivity.this, firmwareFilePath, Config.DEVICE_URL, new UploadFileCallBack() {
                            @Override
                            public void onUploading(final long current, final long total){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HikLog.debugLog(TAG, current + "/" + total);
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(final String result) {
                                runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        HikLog.debugLog(TAG, "success " + result);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(final String result) {
                                runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        dismissCustomDialog();
                                        HikLog.debugLog(TAG, "failure " + result);
                                        showToast(mContext, getString(R.string.upgrade_fail));

                                    }
                                });
                            }
                        });
                    }
                }).start();

            }
        });
        // Cancel only closes the dialog, and nothing is uploaded.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
