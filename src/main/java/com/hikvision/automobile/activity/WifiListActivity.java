/*
 * Lists nearby Wi-Fi networks whose SSID contains RS-DVR and lets the user join one. onCreate
 * registers ScanReceiver for scan-result, network-state and supplicant-state broadcasts, while
 * onResume and pull-to-refresh call initData to switch Wi-Fi on and start a scan. Each scan result
 * refills the shared data list that WifiAdapter draws. A tap either enables a saved configuration
 * directly on Android 6.0+, guarded by mIsConnecting and a timeout dialog, or opens
 * WifiConnectActivity with the SSID and security type. Connection broadcasts update the
 * current-network label and close the screen once the device network is joined; an authentication
 * error or timeout can offer system Wi-Fi settings instead.
 */
package com.hikvision.automobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.customview.PullableListView;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;
import com.hikvision.automobile.utils.WifiManagerHelper;
import com.tonicartos.widget.stickygridheaders.PullToRefreshLayout;
import com.tonicartos.widget.stickygridheaders.RefreshListener;

import java.util.ArrayList;
import java.util.List;

public class WifiListActivity extends BaseActivity {
    public static final String TAG = WifiListActivity.class.getSimpleName();
    /**
     * Security codes passed to WifiConnectActivity as "param:cipher"; getSecurity picks one per
     * scan result.
     */
    public static final int SECURITY_NONE = 1;
    public static final int SECURITY_WEP = 2;
    public static final int SECURITY_PSK = 3;
    private PullableListView wifiListView;
    private WifiAdapter wifiAdapter;
    /**
     * Filtered scan results shown by WifiAdapter; list positions index straight into it because
     * getCount returns its size.
     */
    private List<ScanResult> data = new ArrayList<>();
    private WifiManager manager;
    private TextView tvCurrentWifi;
    private PullToRefreshLayout refreshLayout;
    /**
     * Holds the connected SSID as the platform reports it, with surrounding quotes, or empty
     * before any connection is seen.
     */
    private String currentSsid = "";
    public ScanReceiver scanReceiver = null;

    class ScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            HikLog.debugLog(TAG, action);
            /**
             * 监听扫描到可用的wifi广播
             */
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // The scan branch dismisses the custom dialog, so skipping it while connecting
                // keeps the connect progress dialog and its timeout alive.
                if (mIsConnecting) {
                    return;
                }
                dismissCustomDialog();
                // Ends the pull-to-refresh animation started by onRefresh, since the scan's
                // outcome only arrives here.
                refreshLayout.refreshFinish(0);
                List<ScanResult> allData = manager.getScanResults();
                data.clear();
                for (ScanResult result : allData) {
                    // Keeps a result only when its upper-cased, unquoted SSID contains RS-DVR and
                    // NetworkUtil.isSsidAdded returns false for it against the list built so far.
                    // For example, "rs-dvr_01" becomes "RS-DVR_01" and is kept, while "HomeNet" is
                    // dropped.
                    if (result.SSID.toUpperCase().replace("\"", "").contains("RS-DVR") && !NetworkUtil.isSsidAdded(data, result.SSID.toUpperCase())) {
                        data.add(result);
                    }
                }
                /**
                 * 扫描成功，刷新ListView; a scan with no device network empties it
                 */
                wifiAdapter.notifyDataSetChanged();
            }
            /**
             * 判断wifi的连接状态广播
             */
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo == null) {
                    HikLog.errorLog(TAG, "NetworkInfo == null");
                } else {
                    if (NetworkInfo.State.DISCONNECTED.equals(networkInfo.getState())) {  //wifi没连接上
                        onWifiDisconnected();
                    } else if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) { //wifi连接上了
                        // The extra info carries the SSID in quotes, so they are stripped before
                        // the device-name check; newer platforms leave it out, and the current
                        // connection's SSID is read instead. Connecting to any other network
                        // leaves this screen unchanged.
                        String extra = networkInfo.getExtraInfo();
                        String ssid = (extra != null ? extra : manager.getConnectionInfo().getSSID()).replace("\"", "");
                        if (NetworkUtil.isDeviceWifiSSID(ssid)) {
                            onWifiConnected();
                        }
                    }
                }
            }
            /**
             * 监听wifi密码错误广播
             */
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                // The default of -1 applies when the extra is absent, so only an explicit
                // authentication error reaches onAuthError.
                int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
                    onAuthError();
                }
            }
        }
    }

    /**
     * Set when a saved network is enabled directly and cleared on an authentication error or the
     * connect timeout. While true, scan broadcasts are ignored.
     */
    private boolean mIsConnecting = false;
    private String mSsid;
    /**
     * Passed with the connect progress dialog; when it fires, it clears the connecting flag so
     * scans refresh the list again, then offers system settings.
     */
    private OnTimeOutListener mOnTimeOutListener = new OnTimeOutListener() {
        @Override
        public void onTimeOut() {
            mIsConnecting = false;
            showIgnoreFailDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);
        initTitleBar(getResources().getString(R.string.wifi_list));
        // From Android 6.0, scan results need location enabled, so the user is sent to location
        // settings. finish() does not end onCreate, so the receiver is still registered and
        // onDestroy can still unregister it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showToast(WifiListActivity.this, getString(R.string.open_gps_first));
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                finish();
            }
        }
        manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        findView();
        scanReceiver = new ScanReceiver();
        // Intent filter
        IntentFilter filter = new IntentFilter();
        // This string is the value of WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, which the
        // receiver compares against.
        filter.addAction("android.net.wifi.SCAN_RESULTS");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(scanReceiver, filter);
        // 显示等待的dialog
        showCustomProgressDialog(getString(R.string.wifi_list_scanning));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescans each time the screen returns to the foreground, for example after
        // WifiConnectActivity or the settings screens.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, which always runs.
        unregisterReceiver(scanReceiver);
    }

    private void findView() {
        tvCurrentWifi = (TextView) findViewById(R.id.tv_current_wifi);

        wifiListView = (PullableListView) findViewById(R.id.lv_wifi);
        wifiAdapter = new WifiAdapter(this);
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                String ssid = data.get(position).SSID;
                // Remembered so onAuthError can disable the network that was tapped.
                mSsid = ssid;
                WifiInfo curConnection = manager.getConnectionInfo();
                String currentSsid = curConnection.getSSID();
                HikLog.debugLog(TAG, currentSsid + "=====" + ssid);
                // getSSID returns the name wrapped in quotes, so quotes are added before
                // comparing. Tapping "RS-DVR_01" while connected to "\"RS-DVR_01\"" in state
                // COMPLETED does nothing.
                if (currentSsid.equals("\"" + ssid + "\"") && curConnection.getSupplicantState() == SupplicantState.COMPLETED) {
                    return;
                }
                // The result is a saved WifiConfiguration for this SSID, or null when none is
                // found.
                WifiConfiguration configuration = WifiManagerHelper.getInstance().isExist(ssid);
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

                /***
                 * Android 6.0以上且已保存该网络时直接启用，否则进入连接页面
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && configuration != null) {
                    showCustomProgressDialog(getString(R.string
                            .connect_to_device), mOnTimeOutListener);
                    mIsConnecting = true;
                    // Passing true asks the platform to prefer this network over others. The
                    // result is only logged, and success or failure arrives later through the
                    // broadcasts.
                    boolean enabled = wifiManager.enableNetwork(configuration.networkId,
                            true);
                    HikLog.infoLog(TAG, "Android M enabled " + enabled);
                } else {
                    Intent intent = new Intent(WifiListActivity.this,
                            WifiConnectActivity.class);
                    intent.putExtra("param:ssid", ssid);
                    // The value is one of the SECURITY_* codes, worked out from the scan result's
                    // capabilities.
                    intent.putExtra("param:cipher",
                            getSecurity(data.get(position)));
                    startActivity(intent);
                }
            }
        });

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        // Only pull-down refresh is used, and it starts a new scan.
        wifiListView.setCanPullUp(false);
        refreshLayout.setOnRefreshListener(new RefreshListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                initData();
            }
        });
    }

    /**
     * Turns Wi-Fi on if needed, polls every 100 ms until the state leaves WIFI_STATE_ENABLING,
     * then calls startScan on a new thread. Results reach the list only through the SCAN_RESULTS
     * broadcast.
     */
    private void initData() {
        if (!manager.isWifiEnabled()) {
            manager.setWifiEnabled(true);
        }
        while (manager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        // 在子线程中发起扫描
        new Thread(new Runnable() {
            @Override
            public void run() {
                manager.startScan();
            }
        }).start();
    }

    @Override
    public void onWifiConnected() {
        super.onWifiConnected();
        WifiInfo curConnection = manager.getConnectionInfo();
        if (curConnection.getSupplicantState() == SupplicantState.COMPLETED) {
            currentSsid = curConnection.getSSID();
            tvCurrentWifi.setText(currentSsid.replace("\"", ""));
            wifiAdapter.notifyDataSetChanged();
        } else {
            tvCurrentWifi.setText(R.string.wifi_not_connected);
        }
        if (NetworkUtil.isDeviceWifiConnected(this)) {
            finish();
        }
    }

    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
    }

    @Override
    public void onAuthError() {
        super.onAuthError();
        // Cleared first so later scan broadcasts refresh the list again.
        mIsConnecting = false;
        dismissCustomDialog();
        HikLog.debugLog("WifiConnectActivity", "wifi auth error");
        //禁用该wifi，失败时弹出去系统设置连接的Dialog
        if (!WifiManagerHelper.getInstance().disableCertainNetwork(mSsid)) {
            showIgnoreFailDialog();
        } else {
            showToast(this, getString(R.string.wifi_connect_failed));
        }
    }

    /**
     * WEP is checked before PSK, and anything else maps to SECURITY_NONE. For example,
     * "[WPA2-PSK-CCMP][ESS]" gives SECURITY_PSK, while "[ESS]" or an EAP-only network gives
     * SECURITY_NONE.
     */
    public static int getSecurity(ScanResult result) {
        if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        }
        return SECURITY_NONE;
    }

    public class WifiAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        /**
         * Rows are built from the activity's data list, currentSsid and manager.
         */
        private WifiAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_wifi_list,
                        null);

                holder.ivChosen = (ImageView) convertView
                        .findViewById(R.id.iv_chosen);
                holder.tvWifiName = (TextView) convertView
                        .findViewById(R.id.tv_wifi_name);
                holder.ivLock = (ImageView) convertView
                        .findViewById(R.id.iv_lock);
                holder.ivSignal = (ImageView) convertView
                        .findViewById(R.id.iv_signal);
                holder.ivDetail = (ImageView) convertView
                        .findViewById(R.id.iv_detail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ScanResult result = data.get(position);
            WifiInfo curConnection = manager.getConnectionInfo();
            // currentSsid keeps the platform's quotes, so the row's SSID is quoted before
            // comparing. The check mark shows only while the supplicant is still COMPLETED.
            if (currentSsid.equals("\"" + result.SSID + "\"") && curConnection.getSupplicantState() == SupplicantState.COMPLETED) {
                holder.ivChosen.setVisibility(View.VISIBLE);
            } else {
                holder.ivChosen.setVisibility(View.INVISIBLE);
            }
            holder.tvWifiName.setText(result.SSID);
            return convertView;
        }

    }

    static class ViewHolder {
        public ImageView ivChosen;
        public TextView tvWifiName;
        public ImageView ivLock;
        public ImageView ivSignal;
        public ImageView ivDetail;
    }

    /**
     * Asks the user to connect through system Wi-Fi settings. Cancel only dismisses the dialog,
     * while confirm opens ACTION_WIFI_SETTINGS and then dismisses it.
     */
    private void showIgnoreFailDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_ok_cancel_with_title,
                null);
        TextView tv_title = (TextView) dialogView
                .findViewById(R.id.confirm_title);
        tv_title.setText(R.string.dialog_title_note);
        TextView tv_info = (TextView) dialogView
                .findViewById(R.id.confirm_content);
        tv_info.setText(R.string.dialog_content_connect_system_wifi);
        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        dialogView.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                dismissCustomDialog();
            }
        });
        showCustomDialog(dialogView, R.style.dialog, null, null, null, true);
    }
}
