/*
 * Wraps the system WifiManager in one shared instance that looks up, builds, adds and removes
 * saved Wi-Fi profiles and connects to a network in the background. connect starts a ConnectTread,
 * which reports start and failure codes through a WifiConnectHandler bound to the caller's Looper.
 * Connect, disconnect and auth-error events reach the ConnectTread through the shared
 * NetworkReceiver. A Timer per attempt reports TIMEOUT unless the connection comes first. After a
 * delay, an auth error cancels that timer and removes the saved profile. SSIDs are compared in
 * quoted form, so the helpers add or strip the surrounding double quotes before matching.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.receiver.NetworkReceiver;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WifiManagerHelper {

    protected final String TAG = getClass().getSimpleName();
    protected final Context mAppContext;
    protected final WifiManager mWifiManager;
    protected final ConnectivityManager mConnectivityManager;
    private static int mConnectedCount = 0;
    /**
     * Shared by every connection attempt. Each new ConnectTread reuses it and points its listener
     * at itself. It is set back to null once a connection is seen or an attempt is interrupted, so
     * the next attempt creates a fresh one.
     */
    private NetworkReceiver mReceiver = null;

    private WifiManagerHelper(Context appContext) {
        this.mAppContext = appContext;
        mWifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Initialization-on-demand holder. INSTANCE is built once, on the first getInstance call, from
     * the application context.
     */
    private static class Holder {
        private static final WifiManagerHelper INSTANCE = new WifiManagerHelper(MyApplication.getAppContext());
    }

    public static WifiManagerHelper getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Adds quotes only when missing, so "cam" and "\"cam\"" both match a saved "\"cam\"". Returns
     * null for a null SSID, for a missing saved list, or when nothing matches; otherwise the first
     * match in list order is returned.
     */
    public WifiConfiguration getConfiguration(String SSID) {
        if (SSID == null) {
            return null;
        }
        List<WifiConfiguration> configurationList = mWifiManager.getConfiguredNetworks();
        if (configurationList == null) {
            return null;
        }
        String completedSsid = completeSSID(SSID);
        int length = configurationList.size();
        for (int i = 0; i < length; i++) {
            if (completedSsid.equals(configurationList.get(i).SSID)) {
                return configurationList.get(i);
            }
        }
        return null;
    }


    /**
     * Builds a profile without adding it to the system, and returns null for a null SSID or cipher
     * type. All five allowed-sets are cleared first, so only the bits chosen below end up set.
     */
    public WifiConfiguration createConfiguration(String SSID, String password, WifiCipherType wifiCipherType) {
        if (SSID == null || wifiCipherType == null) {
            return null;
        }
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedProtocols.clear();
        wifiConfiguration.SSID = completeSSID(SSID);
        switch (wifiCipherType) {
            case WIFICIPHER_NOPASS:
                wifiConfiguration.wepKeys[0] = "";
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.wepTxKeyIndex = 0;
                break;
            case WIFICIPHER_WEP:
                // A key of 10, 26 or 58 hex digits is stored bare, any other key is quoted as
                // ASCII, and a null or empty password leaves key slot 0 unset.
                if (password != null && password.length() > 0) {
                    if (isHexWepKey(password)) {
                        wifiConfiguration.wepKeys[0] = password;
                    } else {
                        wifiConfiguration.wepKeys[0] = "\"" + password + "\"";
                    }
                }
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.wepTxKeyIndex = 0;
                break;
            case WIFICIPHER_WPA:
                // The passphrase is quoted as ASCII. TKIP and CCMP are both allowed, and the
                // ENABLED status set here is what onWifiAuthError checks before it schedules its
                // handling.
                wifiConfiguration.preSharedKey = "\"" + password + "\"";
                wifiConfiguration.hiddenSSID = true;
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
                break;
            default:
                break;
        }
        return wifiConfiguration;
    }

    /**
     * Wraps SSID in quotes unless its first and last characters already are quotes. SSID must be
     * non-empty, because charAt(0) throws on an empty string.
     */
    private String completeSSID(String SSID) {
        if ('"' == SSID.charAt(0) && '"' == SSID.charAt(SSID.length() - 1)) {
            return SSID;
        } else {
            return "\"" + SSID + "\"";
        }
    }

    /**
     * setWifiEnabled only reports whether the request was accepted; the radio changes state later,
     * which is why ConnectTread polls getWifiState.
     */
    public boolean openWifi() {
        return mWifiManager.setWifiEnabled(true);
    }

    public boolean closeWifi() {
        return mWifiManager.setWifiEnabled(false);
    }

    public boolean isWifiOpened() {
        return mWifiManager.isWifiEnabled();
    }

    public WifiInfo getCurrentWifiInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * The caller owns the acquired lock and hands it back to unLockWifi. unLockWifi releases only
     * a held lock, so a second call does nothing.
     */
    public WifiManager.WifiLock lockWifi(String tag) {
        WifiManager.WifiLock wifiLock = mWifiManager.createWifiLock(tag);
        wifiLock.acquire();
        return wifiLock;
    }

    public void unLockWifi(WifiManager.WifiLock wifiLock) {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    public List<WifiConfiguration> getWifiConfigList() {
        // The saved list does not depend on a scan, which the system may refuse (throttling).
        mWifiManager.startScan();
        return mWifiManager.getConfiguredNetworks();
    }

    /**
     * Returns null when the scan request is refused. Otherwise the list is whatever results the
     * system holds at that moment, because startScan only requests a scan.
     */
    public List<ScanResult> getWifiList() {
        if (!mWifiManager.startScan()) {
            return null;
        }
        return mWifiManager.getScanResults();
    }

    /**
     * Unlike getConfiguration, SSID must be passed without quotes because it is always wrapped, so
     * "\"cam\"" would miss. The lookup also requests a scan through getWifiConfigList.
     */
    public WifiConfiguration isExist(String SSID) {
        List<WifiConfiguration> existingConfigs = getWifiConfigList();
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                    return existingConfig;
                }
            }
        }
        return null;
    }

    /**
     * Each character must be a hex digit in either case. "0123456789" passes, while "abcdefghij"
     * fails at 'j', the first character checked.
     */
    public static boolean isHexWepKey(String wepKey) {
        final int len = wepKey.length();
        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
        if (len != 10 && len != 26 && len != 58) {
            return false;
        }
        for (int i = len - 1; i >= 0; i--) {
            final char c = wepKey.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f')) {
                return false;
            }
        }
        return true;
    }

    public void connect(WifiConfiguration wifiConfiguration, WifiConnectCallback wifiConnectCallback) {
        this.connect(wifiConfiguration, wifiConnectCallback, 10 * 1000);
    }

    /**
     * Returns at once and reports through the callback. Call it on a thread with a Looper, because
     * the handler made in the ConnectTread constructor binds to that thread. timeout is in
     * milliseconds.
     */
    public void connect(WifiConfiguration wifiConfiguration, WifiConnectCallback wifiConnectCallback, int timeout) {
        new ConnectTread(wifiConfiguration, wifiConnectCallback, timeout).start();
    }

    /**
     * Runs on the Looper of the thread that called connect. CONNECT_FAILURE carries a
     * WifiConnectCallback code in arg1, and a null callback makes every message a no-op.
     */
    private static class WifiConnectHandler extends Handler {
        public static final int CONNECT_START = 0;
        public static final int CONNECT_FAILURE = 1;
        private final WifiConnectCallback mCallback;

        public WifiConnectHandler(WifiConnectCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mCallback == null) {
                return;
            }
            switch (msg.what) {
                case CONNECT_START:
                    mCallback.onConnectStart();
                    break;
                case CONNECT_FAILURE:
                    mCallback.onConnectFailure(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One connection attempt. run does the work, the Timer thread reports a timeout, and receiver
     * events arrive through the WifiAuthCallback methods. The flags these threads share are
     * volatile so each thread sees the others' writes.
     */
    protected class ConnectTread extends Thread implements NetworkReceiver.WifiAuthCallback {
        private volatile boolean isTimeout;
        private volatile boolean isConnected = false;
        private final int mTimeout;
        private final WifiConfiguration mConfiguration;
        private final Handler mHandler;
        private AuthErrorRunnable mRunnable;
        private final WifiConnectCallback mCallback;
        private final TimerTask mTimerTask;
        /**
         * Its task cancels it after running, and the finally block in run or the auth-error step
         * can cancel it earlier, which ends the timer thread.
         */
        private final Timer mTimer = new Timer();

        public ConnectTread(WifiConfiguration configuration, WifiConnectCallback callback, int timeout) {
            this.mTimeout = timeout;
            this.mConfiguration = configuration;
            this.mHandler = new WifiConnectHandler(callback);
            if (mRunnable == null) {
                mRunnable = new AuthErrorRunnable();
            }
            if (mReceiver == null) {
                mReceiver = new NetworkReceiver(mAppContext);
            }
            // From here the shared receiver reports only to this attempt, so an earlier attempt
            // that is still running stops getting its events.
            mReceiver.setWifiConnectListener(this);
            this.mCallback = callback;
            this.mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // A timeout is reported only while the network has not connected. Setting
                    // isTimeout also ends the wait loop in run.
                    if (!ConnectTread.this.isConnected) {
                        ConnectTread.this.isTimeout = true;
                        Message message = Message.obtain();
                        message.what = WifiConnectHandler.CONNECT_FAILURE;
                        message.arg1 = WifiConnectCallback.TIMEOUT;
                        ConnectTread.this.mHandler.sendMessage(message);
                    }
                    mTimer.cancel();
                }
            };
        }

        @Override
        public void run() {
            // Sent first, so onConnectStart reaches the caller ahead of any failure or connection
            // message from this handler.
            this.mHandler.sendEmptyMessage(WifiConnectHandler.CONNECT_START);
            // The timer starts before any work, so the timeout covers the whole attempt, up to
            // the connection.
            mTimer.schedule(mTimerTask, mTimeout);
            boolean waiting = false;
            try {
                String SSID = mConfiguration.SSID;
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // getExtraInfo holds the quoted SSID, so mConfiguration.SSID must be quoted to
                // match. When already connected, the callback is posted to the caller's thread,
                // as all others are, and the receiver is never started.
                if (networkInfo != null && SSID.equals(networkInfo.getExtraInfo())) {
                    if (mCallback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onWifiConnected(networkInfo);
                            }
                        });
                    }
                    return;
                }

                mReceiver.start();
                // Only a disabled radio is switched on; in a state such as enabling, the loop
                // below waits for ENABLED instead.
                if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED && !openWifi()) {
                    Message message = Message.obtain();
                    message.what = WifiConnectHandler.CONNECT_FAILURE;
                    message.arg1 = WifiConnectCallback.OPEN_WIFI_FAILURE;
                    this.mHandler.sendMessage(message);
                    return;
                }
                // Polls every 200 ms. After a timeout, which is already reported, the attempt ends
                // without adding the network.
                while (!isTimeout && mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    Thread.sleep(200);
                }
                if (isTimeout) {
                    return;
                }
                // 移除已存在的网络
                WifiConfiguration wifiConfiguration = isExist(SSID.substring(1, SSID.length() - 1));
                // isExist received the SSID with its outer quotes stripped because it adds them
                // back, so "\"cam\"" becomes cam and matches a saved "\"cam\"". Any such profile
                // is removed and the change saved before the new one is added.
                if (wifiConfiguration != null) {
                    mWifiManager.removeNetwork(wifiConfiguration.networkId);
                    mWifiManager.saveConfiguration();
                }
                // 添加网络，并使能网络
                int netId = mWifiManager.addNetwork(mConfiguration);
                // addNetwork returns -1 when the system rejects the configuration.
                if (netId == -1) {
                    Message message = Message.obtain();
                    message.what = WifiConnectHandler.CONNECT_FAILURE;
                    message.arg1 = WifiConnectCallback.ADD_NETWORK_FAILURE;
                    this.mHandler.sendMessage(message);
                    return;
                }
                // Success here only means the request was accepted. The actual connection is
                // reported later through onWifiConnected from the receiver, or the timeout.
                if (!mWifiManager.enableNetwork(netId, true)) {
                    Message message = Message.obtain();
                    message.what = WifiConnectHandler.CONNECT_FAILURE;
                    message.arg1 = WifiConnectCallback.ENABLE_NETWORK_FAILURE;
                    this.mHandler.sendMessage(message);
                } else {
                    // enableNetwork with true also disables the other saved networks, so the
                    // system tries this one.
                    waiting = true;
                }
            } catch (InterruptedException e) {
                // An interrupt during the polling sleep ends the attempt with no failure message.
                // The receiver is stopped and cleared so the next attempt makes a new one.
                Log.d(TAG, e.toString());
                mReceiver.stop();
                mReceiver = null;
            } finally {
                // Cancelling the timer here prevents a timeout from being reported after run has
                // returned, unless an accepted request still waits for its connection; then the
                // timeout finds it connected, or the auth error cancels it.
                if (!waiting) {
                    this.mTimer.cancel();
                }
            }
        }

        @Override
        public void onWifiAuthError() {
            // Handling waits 4000 ms so that a connection arriving meanwhile can cancel it,
            // because onWifiConnected removes the runnable. Nothing is scheduled once connected,
            // once the receiver is cleared, or when the status is not ENABLED.
            if (WifiConfiguration.Status.ENABLED == this.mConfiguration.status && !this.isConnected && mReceiver != null) {
                this.mHandler.postDelayed(this.mRunnable, 4 * 1000);
            }
        }

        @Override
        public void onWifiConnected(NetworkInfo networkInfo) {
            // Only a CONNECTED event for this attempt's quoted SSID counts. isConnected stops the
            // timer task from reporting a timeout. The caller is told once, because the receiver
            // is cleared right after.
            if (this.mConfiguration.SSID.equals(networkInfo.getExtraInfo()) &&
                    NetworkInfo.DetailedState.CONNECTED.equals(networkInfo.getDetailedState())) {
                this.isConnected = true;
                if (mReceiver != null) {
                    mReceiver.stop();
                    this.mHandler.removeCallbacks(this.mRunnable);
                    this.mRunnable = null;
                    if (mCallback != null) {
                        mCallback.onWifiConnected(networkInfo);
                    }
                    mReceiver = null;
                }
            }
        }

        @Override
        public void onWifiDisconnected(NetworkInfo networkInfo) {
            // Passes on only a DISCONNECTED event for this SSID and leaves the timer and receiver
            // as they are.
            if (this.mConfiguration.SSID.equals(networkInfo.getExtraInfo()) &&
                    NetworkInfo.DetailedState.DISCONNECTED.equals(networkInfo.getDetailedState()) &&
                    mCallback != null) {
                mCallback.onWifiDisconnected(networkInfo);
            }
        }

        /**
         * Runs on the handler's thread after the delay. It stops the timeout, removes the saved
         * profile (passing the name unquoted because isExist adds the quotes), then reports the
         * error. With a null callback it does nothing.
         */
        private class AuthErrorRunnable implements Runnable {
            @Override
            public void run() {
                if (mCallback != null) {
                    mTimer.cancel();
                    disableCertainNetwork(mConfiguration.SSID.replace("\"", ""));
                    mCallback.onWifiAuthError();
                }
            }
        }
    }

    /**
     * Failure codes arrive as the argument of onConnectFailure. Through WifiAuthCallback, the same
     * object also receives the connected, disconnected and auth-error events.
     */
    public interface WifiConnectCallback extends NetworkReceiver.WifiAuthCallback {
        int OPEN_WIFI_FAILURE = 1;
        int ADD_NETWORK_FAILURE = 2;
        int ENABLE_NETWORK_FAILURE = 3;
        int TIMEOUT = 4;

        void onConnectStart();

        void onConnectFailure(int failureCode);
    }

    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
    }


    /**
     * Acts only when the current name, upper-cased with quotes removed, starts with a fixed
     * prefix, so the check ignores case. The profile is then removed and saved, disabled, and the
     * link dropped; the results are only logged.
     */
    public void disableCurrentNetwork() {
        WifiInfo wifiInfo = getCurrentWifiInfo();
        if (wifiInfo == null) {
            return;
        }
        String currentSsid = wifiInfo.getSSID().
                toUpperCase(Locale.US).
                replace("\"", "");
        if (currentSsid.startsWith("RS-DVR")) {
            boolean removeResult = mWifiManager.removeNetwork(wifiInfo.getNetworkId());
            boolean saveResult = mWifiManager.saveConfiguration();
            boolean disableResult = mWifiManager.disableNetwork(wifiInfo.getNetworkId());
            boolean disconnectResult = mWifiManager.disconnect();
            HikLog.debugLog("WifiConnectActivity",currentSsid+"\n" +
                    "remove result is "+removeResult+"\n"+
                    "save result is "+saveResult+"\n"+
                    "disable result is "+disableResult+"\n"+
                    "disconnect result is "+disconnectResult);
        }
    }

    // disable certain network
    public boolean disableCertainNetwork(String ssid) {

        // Returns true when no saved profile matches. It returns false only if remove or save
        // failed; disabling the id just removed may fail and is only logged.
        boolean result = true;

        // ssid must be unquoted because isExist adds the quotes. The id is read before removal, so
        // disableNetwork targets the id just removed.
        WifiConfiguration tempConfig = isExist(ssid);
        if (tempConfig != null) {
            boolean removeResult = mWifiManager.removeNetwork(tempConfig.networkId);
            boolean saveResult = mWifiManager.saveConfiguration();
            boolean disableResult = mWifiManager.disableNetwork(tempConfig.networkId);
            HikLog.debugLog("WifiConnectActivity",ssid+" "+tempConfig.networkId+"\n"+
                    "remove result is "+removeResult+"\n"+
                    "save result is "+saveResult+"\n"+
                    "disable result is "+disableResult);
            if (!removeResult||!saveResult) {
                result = false;
            }
        }else{
            HikLog.debugLog("WifiConnectActivity", "tempConfig == null");
        }

        return result;

    }

}
