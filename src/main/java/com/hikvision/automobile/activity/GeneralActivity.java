/*
 * Settings screen with two actions: clearing the app's external cache folder and checking for an
 * app update. onCreate registers a camera listener, creates the ErrorInfo used for error texts and
 * finds the views. It then shows the current cache size and wires both clicks. Clearing runs only
 * after a confirm dialog and refreshes the size afterwards. receiverMessage turns a non-zero rval
 * in a camera reply into a toast and only logs other replies.
 */
package com.hikvision.automobile.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.AppUpgradeManager;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class GeneralActivity extends BaseActivity implements AmbaListener {

    private final String TAG = GeneralActivity.class.getSimpleName();

    private RelativeLayout rlClearCache;
    private TextView tvCacheSize;
    private RelativeLayout rlAppUpgrade;

    private ErrorInfo mErrorInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        initTitleBar(getResources().getString(R.string.general_setting));
        addSubscribeList();
        initVariable();
        findView();
        initView();
    }

    private void addSubscribeList() {
        //订阅瞬时智行发过来的状态改变信息
        List<Integer> subscribeList = new ArrayList<Integer>();
        // The subscription list is empty, yet the listener is still registered under TAG, and
        // onDestroy removes it under the same key.
        AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
    }

    private void initVariable() {
        // Created with this activity. receiverMessage uses it to map an rval to a reason text.
        mErrorInfo = new ErrorInfo(this);
    }

    private void findView() {
        rlClearCache = (RelativeLayout) findViewById(R.id.rl_clear_cache);
        tvCacheSize = (TextView) findViewById(R.id.tv_cache_size);
        rlAppUpgrade = (RelativeLayout) findViewById(R.id.rl_app_upgrade);
    }

    private void initView() {
        getCacheSize();
        rlClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated with a null parent and hosted by showCustomDialog. Both buttons close
                // the dialog through dismissCustomDialog.
                View view = LayoutInflater.from(GeneralActivity.this).inflate(R.layout.dialog_ok_cancel, null);
                TextView tv = (TextView) view.findViewById(R.id.confirm_title);
                tv.setText(R.string.is_clear_cache);
                view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCustomDialog();
                    }
                });
                view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // After the delete, createDir makes sure the folder exists again. The size
                        // label is then recomputed before the dialog closes.
                        FileUtil.deleteFolderFile(Config.EXTERNAL_PATH);
                        FileUtil.createDir(Config.EXTERNAL_PATH);
                        getCacheSize();
                        dismissCustomDialog();
                    }
                });
                showCustomDialog(view, R.style.dialog, null, null, null, true);
            }
        });

        rlAppUpgrade.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new manager is made on every tap, and the update check runs inside it.
                AppUpgradeManager manager = new AppUpgradeManager(GeneralActivity.this);
                manager.checkUpdateInfo();
            }
        });
    }

    private void getCacheSize() {
        File filePath = new File(Config.EXTERNAL_PATH);
        long totalSize = FileUtil.getFolderSize(filePath);
        // Converts bytes to megabytes. For example, 3670016 / 1048576 = 3.5.
        double total = (totalSize / (double) (1024 * 1024));
        // Rounds half up to two places through the double's string form. For example, 1000000
        // bytes gives 0.95367…, which is shown as 0.95, and 3.5 is shown as 3.50.
        BigDecimal bd = new BigDecimal(String.valueOf(total)).setScale(2, BigDecimal.ROUND_HALF_UP);
        tvCacheSize.setText(getString(R.string.cache_size, String.valueOf(bd)));
    }

    @Override
    public void receiverMessage(int msgID, final String msg) {

        // The connection-failure signal is plain text, so it is only logged and never parsed.
        if ("amba_connect_failed".equals(msg)) {
            HikLog.errorLog(TAG, "connect failed");
        } else {
            int rval = AnalysicResult.getRval(msg);
            if (rval != 0) {
                // The Thread object serves only as a Runnable. It runs on the UI thread and is
                // never started.
                runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        // Parses rval again from msg, maps it to an error position, then looks up
                        // that position's reason text.
                        int errorPosition = mErrorInfo.getErrorPositon(AnalysicResult.getRval(msg));
                        showToast(GeneralActivity.this, mErrorInfo.getErrorReason(errorPosition));
                    }
                });
            } else {
                int msgId = AnalysicResult.getMsgId(msg);
                HikLog.debugLog(TAG, String.valueOf(msgId));
            }
        }
    }

    @Override
    public void onDestroy() {
        AmbaUtil.getInstance().removeAmbaListener(TAG);
        super.onDestroy();
    }

}
