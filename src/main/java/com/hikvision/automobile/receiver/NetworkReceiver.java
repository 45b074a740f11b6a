/*
 * Turns Wi-Fi and connectivity broadcasts into calls on optional listener interfaces. Each setter
 * stores its listener and adds or removes the broadcast action it needs in the inherited action
 * set, so listeners must be set before start for their actions to be registered. onReceive matches
 * the action and hands the extras to a handler method. That handler filters the state and forwards
 * only the few states each listener cares about. A missing or wrongly typed extra is dropped
 * without any call.
 */
package com.hikvision.automobile.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.hikvision.automobile.utils.HikLog;

public class NetworkReceiver extends AbsReceiver {

    private WifiChangedListener mWifiChangedListener = null;

    private WifiNetworkChangedListener mWifiNetworkChangedListener = null;

    /**
     * Receives authentication errors from supplicant-state broadcasts, and also connect and
     * disconnect events unless it is the network listener too.
     */
    private WifiAuthCallback mWifiAuthCallback = null;

    private NetworkConnectListener mNetworkConnectListener = null;

    public NetworkReceiver(Context context) {
        super(context);
    }

    /**
     * Null drops the connectivity action from the set and non-null adds it; the set ignores
     * duplicates, so repeated calls add the action only once.
     */
    public void setNetworkConnectListener(NetworkConnectListener listener) {
        mNetworkConnectListener = listener;
        if (null == listener) {
            this.mActionSet.remove(ConnectivityManager.CONNECTIVITY_ACTION);
        } else {
            this.mActionSet.add(ConnectivityManager.CONNECTIVITY_ACTION);
        }
    }

    /**
     * Same pattern for the Wi-Fi enabled-state action.
     */
    public void setWifiChangedListener(final WifiChangedListener listener) {
        mWifiChangedListener = listener;
        if (listener == null) {
            this.mActionSet.remove(WifiManager.WIFI_STATE_CHANGED_ACTION);
        } else {
            this.mActionSet.add(WifiManager.WIFI_STATE_CHANGED_ACTION);
        }
    }

    /**
     * WifiAuthCallback extends WifiNetworkChangedListener, so the same object is also stored as
     * the network listener; passing null clears both. Connect and disconnect events reach it once.
     */
    public void setWifiConnectListener(final WifiAuthCallback callback) {
        mWifiAuthCallback = callback;
        if (null == mWifiAuthCallback) {
            this.mActionSet.remove(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        } else {
            this.mActionSet.add(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        }

        setWifiNetworkChangedListener(callback);
    }

    /**
     * Because setWifiConnectListener routes through here, a later call replaces the
     * network-listener role of that callback. With null, the network-state action is dropped, so
     * after the next start the callback gets no connect or disconnect events.
     */
    public void setWifiNetworkChangedListener(
            final WifiNetworkChangedListener listener) {
        mWifiNetworkChangedListener = listener;
        if (null == mWifiNetworkChangedListener) {
            this.mActionSet.remove(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        } else {
            this.mActionSet.add(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The comparisons start from the constants, so a broadcast with a null action matches no
        // branch and is ignored.
        final String action = intent.getAction();

        HikLog.debugLog("NetworkReceiver", "action = " + action);

        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // The -1 default, used when the extra is missing, matches neither handled state, so no
            // listener is called.
            final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

            onWifiStateChangedAction(state);
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            final Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // instanceof is false for a missing extra, so the handler only ever receives a real
            // NetworkInfo here.
            if (parcelable instanceof NetworkInfo) {
                final NetworkInfo info = (NetworkInfo) parcelable;
                onWifiNetworkStateChangedAction(info);
            }
        } else if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) {
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            final Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED);
            if (parcelable instanceof SupplicantState) {
                final SupplicantState state = (SupplicantState) parcelable;
            }

            // The error is read whatever the supplicant state is; it is -1 when the broadcast
            // carries no error, and the handler ignores that value.
            final int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
            onWifiSupplicantError(error);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            final Parcelable parcelable = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (parcelable instanceof NetworkInfo) {
                final NetworkInfo info = (NetworkInfo) parcelable;
                // Only connected networks are reported; a lost connection arriving under this
                // action reaches no listener.
                if (info.isConnected()) {
                    switch (info.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            // This call has no null check. The connectivity action joins the
                            // filter only while a listener is set, so that listener must stay set
                            // for as long as the receiver is registered.
                            mNetworkConnectListener.onMobileConnected(info);
                            break;
                        case ConnectivityManager.TYPE_WIFI:
                            mNetworkConnectListener.onWifiConnected(info);
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    protected void onConnectivityAction() {
        //空实现
    }

    /**
     * Intermediate enabling, disabling and unknown states fall to default and are not forwarded.
     */
    protected void onWifiStateChangedAction(final int wifiState) {
        if (mWifiChangedListener != null) {
            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLED: {
                    mWifiChangedListener.onWifiOpened();
                    break;
                }
                case WifiManager.WIFI_STATE_DISABLED: {
                    mWifiChangedListener.onWifiClosed();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Only CONNECTED and DISCONNECTED are forwarded, to the network listener first and then to the
     * auth callback when it is not that same listener, with the same info object.
     */
    protected void onWifiNetworkStateChangedAction(final NetworkInfo info) {
        HikLog.debugLog("NetworkReceiver", "state = " + info.getState().toString());
        if (info != null) {
            switch (info.getState()) {
                case CONNECTED: {
                    if (mWifiNetworkChangedListener != null) {
                        mWifiNetworkChangedListener.onWifiConnected(info);
                    }

                    // The two fields differ only after setWifiNetworkChangedListener has replaced
                    // the listener that setWifiConnectListener installed.
                    if (mWifiAuthCallback != null && mWifiAuthCallback != mWifiNetworkChangedListener) {
                        mWifiAuthCallback.onWifiConnected(info);
                    }
                    break;
                }
                case DISCONNECTED: {
                    if (mWifiNetworkChangedListener != null) {
                        mWifiNetworkChangedListener.onWifiDisconnected(info);
                    }

                    if (mWifiAuthCallback != null && mWifiAuthCallback != mWifiNetworkChangedListener) {
                        mWifiAuthCallback.onWifiDisconnected(info);
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            switch (info.getDetailedState()) {
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Only an authentication failure is forwarded; every other code, including -1 for no error, is
     * only logged.
     */
    protected void onWifiSupplicantError(final int error) {
        HikLog.debugLog("NetworkReceiver", "error = " + String.valueOf(error));

        if (mWifiAuthCallback != null) {
            switch (error) {
                case WifiManager.ERROR_AUTHENTICATING: {
                    mWifiAuthCallback.onWifiAuthError();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Receives connected events from the general connectivity broadcast, split by network type.
     */
    public interface NetworkConnectListener {
        void onWifiConnected(final NetworkInfo info);

        void onMobileConnected(final NetworkInfo info);
    }

    /**
     * Fired only for the final enabled and disabled Wi-Fi states.
     */
    public interface WifiChangedListener {
        void onWifiOpened();

        void onWifiClosed();
    }


    /**
     * Receives connect and disconnect events from the Wi-Fi network-state broadcast.
     */
    public interface WifiNetworkChangedListener {
        void onWifiConnected(final NetworkInfo info);

        void onWifiDisconnected(final NetworkInfo info);
    }


    /**
     * Installing one through setWifiConnectListener subscribes to supplicant-state broadcasts for
     * onWifiAuthError as well as to the network-state broadcasts.
     */
    public interface WifiAuthCallback extends WifiNetworkChangedListener {
        void onWifiAuthError();
    }

}
