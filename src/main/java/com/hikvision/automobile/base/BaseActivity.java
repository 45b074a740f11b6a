/*
 * Shared base for the app's activities: it keeps at most one custom dialog on screen, usually a
 * spinning progress dialog that a Timer closes after a delay, and it can turn Wi-Fi broadcasts
 * into overridable hooks. A timed progress dialog's Timer thread runs TimeOutTask, which posts to
 * mHandler so the dismissal and any OnTimeOutListener run on the handler's thread. Wi-Fi events go
 * through WifiReceiver, which reads manager (set in onCreate) and calls onWifiConnected,
 * onWifiDisconnected, onWifiDisabled or onAuthError. onDestroy closes the dialog, cancels the
 * timer and unregisters the receiver.
 */
package com.hikvision.automobile.base;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.SplashActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.customview.CustomDialog;
import com.hikvision.automobile.utils.HikLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity基类
 */
public class BaseActivity extends FragmentActivity {
    private final String TAG = BaseActivity.class.getSimpleName();
    private CustomDialog customDialog;
    private Toast mToast;
    /**
     * Null until onCreate runs; WifiReceiver reads it on a connect event.
     */
    private WifiManager manager;
    private WifiReceiver wifiReceiver;
    private BroadcastReceiver customReceiver;
    private OnTimeOutListener mOnTimeOutListener;
    /**
     * Holds the pending timeout of the current progress dialog; dismissCustomDialog cancels it and
     * sets it to null, and each timed overload creates a new one.
     */
    public Timer timer; //计时器
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper. The
     * message content is ignored: any message closes the dialog and then calls the listener, if
     * one is set.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            HikLog.debugLog(TAG, "close progress dialog after 15s");
            dismissCustomDialog();
            if (mOnTimeOutListener != null) {
                mOnTimeOutListener.onTimeOut();
            }
        }
    };
    /**
     * Guards registerWifiReceiver so only one receiver is registered at a time; onDestroy reads it
     * to decide whether to unregister.
     */
    boolean isWifiReceiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // A non-null bundle means the system is recreating this activity from saved state; a new
        // task is started at SplashActivity, with FLAG_ACTIVITY_CLEAR_TASK clearing the existing
        // task, and the subclass's onCreate still runs on after this returns.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the dialog here also cancels its Timer, so a timeout task that has not yet run
        // is dropped.
        dismissCustomDialog();
        if (isWifiReceiverRegistered) {
            unRegisterWifiReceiver();
        }
    }


    /**
     * Needs a layout set by setContentView that has rl_back and top_center_title; if either is
     * absent findViewById returns null and this throws. The back view only finishes the activity.
     */
    public void initTitleBar(String title) {
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.top_center_title);
        titleText.setText(title);
    }

    /**
     * One Toast is kept and reused, so a second call while it is visible replaces its text instead
     * of queueing another; the context is used only when the Toast is first created. Any exception
     * is printed and swallowed.
     */
    protected void showToast(Context context, String content) {
        try {
            if (mToast == null) {
                mToast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(content);
            }
            mToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismissing first keeps at most one custom dialog on screen and cancels the old timeout.
     * Touches outside never cancel it; cancelable decides only whether the back key can. Any
     * listener may be null.
     */
    public void showCustomDialog(View view, int style, DialogInterface.OnShowListener onShowListener,
                                 DialogInterface.OnCancelListener onCancelListener, DialogInterface.OnDismissListener onDismissListener,
                                 boolean cancelable) {
        dismissCustomDialog();
        customDialog = new CustomDialog(this, style);
        customDialog.setOnShowListener(onShowListener);
        customDialog.setOnDismissListener(onDismissListener);
        customDialog.setOnCancelListener(onCancelListener);
        customDialog.setCancelable(cancelable);
        customDialog.setContentView(view);
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.show();
    }

    /**
     * Cancels a timeout that has not yet run before closing the dialog; does nothing more when no
     * dialog is shown.
     */
    public void dismissCustomDialog() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        dismissDialog(customDialog);
    }

    /**
     * Ignores a null dialog or one that is not showing.
     */
    public void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 显示加载框
     *
     * @param msg   提示
     */
    public void showCustomProgressDialog(String msg) {
        // Inflated with no parent, so layout params on the root of dialog_progress are dropped
        // before it becomes the dialog's content.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_progress, null);
        ((TextView) view.findViewById(R.id.tv_progress_title)).setText(msg);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.progress_loading);
        view.findViewById(R.id.img_progress).startAnimation(animation);

        // Non-cancelable: the back key does not close it, so only the timer, dismissCustomDialog
        // or onDestroy does.
        showCustomDialog(view, R.style.dialog, null, null, null, false);

        // A listener from an earlier dialog does not carry over to this one.
        mOnTimeOutListener = null;
        // showCustomDialog has already cancelled and cleared any previous timer, so the field can
        // be replaced here; each Timer starts its own background thread.
        timer = new Timer();
        timer.schedule(new TimeOutTask(), 15000);
    }

    /**
     * 显示加载框
     *
     * @param msg      提示
     * @param listener 倒计时结束回调
     */
    public void showCustomProgressDialog(String msg, OnTimeOutListener listener) {
        // The 15000 ms task is scheduled inside this call, but its message is handled on
        // mHandler's thread only after this method returns, so when called from that thread the
        // listener below is in place before any timeout.
        showCustomProgressDialog(msg);
        // Set after the dialog is shown, as the one-argument overload clears the listener.
        mOnTimeOutListener = listener;
    }

    /**
     * 显示加载框
     *
     * @param msg      提示
     * @param millis   倒计时 单位毫秒
     */
    public void showCustomProgressDialog(String msg, final int millis) {
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_progress, null);
        ((TextView) view.findViewById(R.id.tv_progress_title)).setText(msg);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.progress_loading);
        view.findViewById(R.id.img_progress).startAnimation(animation);

        showCustomDialog(view, R.style.dialog, null, null, null, false);

        mOnTimeOutListener = null;
        timer = new Timer();
        // Timer.schedule rejects a negative delay with IllegalArgumentException; a delay of 0
        // closes the dialog almost at once. The listener was cleared above, so a timeout here only
        // dismisses.
        timer.schedule(new TimeOutTask(), millis);
    }

    /**
     * 显示加载框
     *
     * @param msg 提示
     */
    public void showCustomProgressDialogWithoutTimeout(String msg) {
        // No timer is created, so this dialog stays until dismissCustomDialog or onDestroy closes
        // it; being non-cancelable, the back key cannot.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_progress, null);
        ((TextView) view.findViewById(R.id.tv_progress_title)).setText(msg);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.progress_loading);
        view.findViewById(R.id.img_progress).startAnimation(animation);

        showCustomDialog(view, R.style.dialog, null, null, null, false);
    }

    /**
     * 注册Wifi广播
     * @param wifiActions monitor actions such as WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
     * @param customReceiver receiver you real need
     */
    protected void registerWifiReceiver(@Nullable String[] wifiActions, @Nullable BroadcastReceiver customReceiver) {
        // Only the first call takes effect until unRegisterWifiReceiver runs; a later call with
        // other actions or another receiver is ignored.
        if (!isWifiReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            // These three actions are always in the filter; wifiActions adds to them, and a null
            // or empty array adds nothing.
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            if (wifiActions != null && wifiActions.length > 0) {
                for (String action : wifiActions) {
                    intentFilter.addAction(action);
                }
            }

            // A given receiver replaces WifiReceiver rather than joining it, so in that case this
            // class calls none of the onWifi hooks or onAuthError.
            if (customReceiver != null) {
                this.customReceiver = customReceiver;
                registerReceiver(this.customReceiver, intentFilter);
            } else {
                wifiReceiver = new WifiReceiver();
                registerReceiver(wifiReceiver, intentFilter);
            }
            isWifiReceiverRegistered = true;
        }
    }


    /**
     * 取消注册WiFi任务广播
     */
    protected void unRegisterWifiReceiver() {
        // Any receiver field that is non-null is unregistered and cleared, so a later register
        // with the other kind of receiver is not followed by a second unregister of this one.
        isWifiReceiverRegistered = false;
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        if (customReceiver != null) {
            unregisterReceiver(customReceiver);
            customReceiver = null;
        }
    }

    /**
     * WIFI接收广播
     */
    class WifiReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread, as registerReceiver is called with no handler. An intent
         * carries one action, so of the three independent checks at most one applies.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // 仅处理wifi已关闭，其余状态不做处理
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra reads as 0, which is not WIFI_STATE_DISABLED, so it is ignored.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        onWifiDisabled();
                        break;
                    default:
                        break;
                }
            }

            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    onWifiDisconnected();
                }
                // wifi已连接到有效网络。因为当wifi可用时，即使未连接,也会走到这步。
                else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {

                    //连接到热点但设备还没有分配到WiFi地址; newer platforms send no extra info
                    if ("<unknown ssid>".equalsIgnoreCase(info.getExtraInfo())) {
                        return;
                    }

                    // getSSID may return the name wrapped in quotes; it is upper-cased and the
                    // quotes removed before a substring check, e.g. a quoted rs-dvr_01 becomes
                    // RS-DVR_01, which contains RS-DVR and triggers onWifiConnected. Any other
                    // network gives no callback.
                    WifiInfo wifiInfo = manager.getConnectionInfo();
                    //连接上制定的热点
                    if (wifiInfo.getSSID().toUpperCase().replace("\"", "").contains(Config.DEVICE_WIFI_NAME_WITH)) {
                        onWifiConnected();
                    }

                }
            }

            //wifi身份验证错误
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                // -1 is the default when no error extra is present, so such broadcasts trigger
                // nothing; only ERROR_AUTHENTICATING calls onAuthError.
                int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
                    onAuthError();
                }
            }
        }
    }

    /**
     * TimerTask
     */
    class TimeOutTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's background thread, so it only posts a message and leaves the
            // dialog to mHandler's thread.
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Called on mHandler's thread after a timed-out progress dialog is dismissed; only the
     * showCustomProgressDialog overload that takes a listener sets one.
     */
    public interface OnTimeOutListener {
        void onTimeOut();
    }

    /**
     * Empty default hooks for subclasses; WifiReceiver calls them only when registerWifiReceiver
     * was given a null custom receiver.
     */
    public void onWifiConnected() {
    }

    public void onWifiDisconnected() {
    }

    public void onWifiDisabled() {
    }

    public void onAuthError() {
    }
}
