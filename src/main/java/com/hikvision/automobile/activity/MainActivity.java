/*
 * Connects the phone to an Ambarella-based dashcam over Wi-Fi and hosts the camera, album and "me"
 * tabs. Wi-Fi callbacks start or stop the AmbaUtil client. Each device reply arrives in
 * receiverMessage, which parses the JSON and sends the next request in a fixed chain: start
 * session, device info, media file paths, all current settings, SD info, then settings. UI work is
 * not done inline: receiverMessage stores state in fields or Constant statics and posts a what
 * code to the handler. Device name, firmware version and language are cached in the "deviceInfo"
 * SharedPreferences so they are known before the device answers.
 */
package com.hikvision.automobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.base.BaseFragment;
import com.hikvision.automobile.constant.AmbaConstant;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.customview.NoScrollViewPager;
import com.hikvision.automobile.fragment.AlbumFragment;
import com.hikvision.automobile.fragment.CameraFragment;
import com.hikvision.automobile.fragment.MeFragment;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.GetAllParamsJson;
import com.hikvision.automobile.model.GetDeviceInfoJson;
import com.hikvision.automobile.model.GetSDInfoJson;
import com.hikvision.automobile.model.GetTokenNumberJson;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.FirmWareUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.RTSPClient;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.TranslateUtil;
import com.hikvision.automobile.utils.WifiManagerHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receives device replies as an AmbaListener, firmware download results as a
 * FirmWareUtil.DownloadListener, and retry-dialog button taps as a View.OnClickListener.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AmbaListener,
        FirmWareUtil.DownloadListener {
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * 设备断开连接消息
     */
    private final int MSG_DEVICE_DISCONNECT = -2;
    /**
     * These are the what codes for the handler below. The negative codes mark a lost device (-2)
     * and a failed connection (-1); MSG_CONNECT_ERROR always opens the retry dialog.
     */
    private final int MSG_CONNECT_ERROR = -1;
    private final int MSG_DEVICE_CONNECTED = 0;
    private final int MSG_WIFI_CONNECTED = 1;
    private final int MSG_SEND_MSG = 2;
    private final int MSG_SD_CHANGE = 3;
    private final int MSG_SD_NOT_FOUND = 4;
    private final int MSG_SD_TOO_SMALL = 5;
    private final int MSG_DEVICE_UPDATE = 7;
    private final int MSG_DEVICE_CHANGE = 8;
    private final int MSG_DEVICE_PROGRESS = 9;
    private final int MSG_CAMERA_PREVIEW = 10;

    /**
     * This value is passed to the camera fragment's showLayout when the session starts.
     */
    private static final int LAYOUT_CONNECTED = 0;
    private Context mContext = null;
    boolean isFirstReceive = false;
    /**
     * These three fields hold the device identity. They are filled from SharedPreferences in
     * onCreate, overwritten by each device-info reply, and written back with saveDeviceInfoToSP.
     */
    private String firmName = "";
    private String firmVersion = "";
    private String firmLanguage = "";
    /**
     * Set true in onResume and false in onPause. The firmware check after a device-info reply only
     * runs while the activity is in the foreground.
     */
    private boolean isNowUpdate = true;
    /**
     * Set true in onPause. While it is true, the all-settings reply does not go on to request SD
     * info.
     */
    private boolean isPaused = false;

    /**
     * Keeps repeated Wi-Fi callbacks from starting or stopping the client twice: each handler acts
     * only when this flag changes state.
     */
    private boolean mIsWifiConnected = false;

    /**
     * Text for the next toast. receiverMessage sets it before posting MSG_SD_CHANGE or
     * MSG_DEVICE_CHANGE, and the handler reads it when it handles that message.
     */
    String toastMsg = "";
    /**
     * Static reference to the RTSP client, copied from AmbaUtil each time a session starts
     * successfully.
     */
    public static RTSPClient client;

    private NoScrollViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Counts failed session-start sends and drives the retry ladder in receiverMessage. It goes
     * back to 0 when a session reply arrives or the user confirms the retry dialog.
     */
    private int sendCount;

    /**
     * Counts send failures for any other request. Once it exceeds 5, every further failure shows
     * the connect-failed dialog; only the dialog's confirm button resets it.
     */
    private int mSendFailedCount = 0;

    /**
     * Pager adapter over a fixed array of fragments. The rest of the activity reaches fragments by
     * position: 0 camera, 1 album, 2 me.
     */
    private static final class MainPagerAdapter extends FragmentPagerAdapter {
        private BaseFragment[] frags;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Must be called before the adapter is attached; until then getCount is 0.
         */
        public void setFragments(BaseFragment... fragments) {
            frags = fragments;
        }

        @Override
        public BaseFragment getItem(int position) {
            // Returns null before setFragments, which is why every caller checks the result for
            // null.
            return frags == null ? null : frags[position];
        }

        @Override
        public int getCount() {
            return frags != null ? frags.length : 0;
        }

        /**
         * Left empty so a fragment is never destroyed when its page leaves the offscreen window.
         * All three fragments keep their views and state for the activity's lifetime.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Drops the fragment state the support library saved. super.onCreate therefore does not
        // restore old fragment instances next to the new ones created below.
        if (savedInstanceState != null) {//去掉保存的fragment状态信息
            String FRAGMENTS_TAG = "android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main_v2);
        mContext = this;
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (NoScrollViewPager) findViewById(R.id.viewPager);
        final MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        // The order here fixes the positions the casts elsewhere rely on: CameraFragment at 0 and
        // AlbumFragment at 1.
        pagerAdapter.setFragments(new CameraFragment(), new AlbumFragment(), new MeFragment());
        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 3 keeps every page loaded, so fragment callbacks can reach
        // each fragment at any time.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);
        // Gives each of the three tabs its own layout. views[i] is indexed by tab position, so the
        // tab count must not exceed the array length of 3.
        for (int i = 0, count = tabLayout.getTabCount(),
             views[] = new int[]{R.layout.tabbar_1, R.layout.tabbar_2, R.layout.tabbar_3}; i < count; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null)
                tab.setCustomView(views[i]);
        }
        // Selecting tab 2 and then tab 0 leaves the first tab, the camera page, selected at start.
        TabLayout.Tab tab = tabLayout.getTabAt(2);
        if (tab != null)
            tab.select();
        tab = tabLayout.getTabAt(0);
        if (tab != null)
            tab.select();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Playback runs only while the camera page is visible. Moving to any other page
                // stops it, and returning to page 0 starts it again.
                if (position != 0) {
                    ((CameraFragment) pagerAdapter.frags[0]).stopPlay(MainActivity.this);
                } else {
                    ((CameraFragment) pagerAdapter.frags[0]).startPlay(MainActivity.this);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        registerWifiReceiver(null, null);
        addSubscribeList();

        // Download results come back through onFinished and onFailure below.
        FirmWareUtil.getInstance(mContext).setDownloadListener(this);
        // Loads the cached device identity so firmware info is available before the device
        // answers.
        getDeviceInfoFromSP();

    }

    /**
     * Subscribes this activity in AmbaUtil, keyed by class name, to the reply IDs that
     * receiverMessage handles, including connect and send failures. onDestroy clears these
     * registrations with clearAll.
     */
    private void addSubscribeList() {
        List<Integer> subscribeList = new ArrayList<>();
        subscribeList.add(AmbaConstant.AMBA_START_SESSION);
        subscribeList.add(AmbaConstant.AMBA_GET_SETTING);
        subscribeList.add(AmbaConstant.AMBA_CONNECT_FAILED);
        subscribeList.add(AmbaConstant.AMBA_GET_MEDIA_FILE_PATH);
        subscribeList.add(AmbaConstant.AMBA_NOTIFICATION);
        subscribeList.add(AmbaConstant.AMBA_SEND_FAILED);
        subscribeList.add(AmbaConstant.GET_SD_INFO);
        subscribeList.add(AmbaConstant.AMBA_GET_DEVICE_INFO);
        subscribeList.add(AmbaConstant.AMBA_GET_ALL_CURRENT_SETTINGS);
        AmbaUtil.getInstance().registerAmbaListener(MainActivity.class.getSimpleName(), subscribeList, this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the firmware check, which is skipped for device-info replies received while
        // paused.
        isNowUpdate = true;
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isNowUpdate = false;
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes all AmbaUtil listeners when the activity is destroyed.
        AmbaUtil.getInstance().clearAll();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.dialog_cancel:
                dismissCustomDialog();
                break;

            case R.id.dialog_confirm:
                dismissCustomDialog();
                // Both failure counters start from zero for the new attempt. Without this, the
                // next failure would go straight to the dialog again.
                sendCount = 0;
                mSendFailedCount = 0;
                AmbaUtil.getInstance().restartInitThread(this);
                showCustomProgressDialog(getString(R.string.connect_to_device));

                break;

            default:
                break;
        }
    }

    @Override
    public void onWifiConnected() {
        // Acts only on a change from disconnected to connected. It shows the progress dialog,
        // starts the AmbaUtil client, then tells every fragment.
        if (!mIsWifiConnected) {
            showCustomProgressDialog(getString(R.string.connect_to_device));
            HikLog.infoLog(Constant.TAG, "Main onWifiConnected");
            HikLog.debugLog(TAG, "wifi connected initClient");
            AmbaUtil.getInstance().initClient(this);

            // Notifies every pager fragment. Null entries are skipped because getItem returns null
            // before fragments are set.
            int count = viewPager.getAdapter().getCount();
            BaseFragment fragment;
            for (int i = 0; i < count; i++) {
                fragment = ((MainPagerAdapter) viewPager.getAdapter()).getItem(i);
                if (fragment != null)
                    fragment.onWifiConnected();
            }
            mIsWifiConnected = true;
        }
    }

    @Override
    public void onWifiDisconnected() {
        // Mirrors onWifiConnected: it acts only on a change to disconnected, stops the client and
        // tells every fragment before clearing the flag.
        if (mIsWifiConnected) {
            HikLog.infoLog(TAG, "onWifiDisconnected");
            AmbaUtil.getInstance().stopClient();

            final int count = viewPager.getAdapter().getCount();
            BaseFragment fragment;
            for (int i = 0; i < count; i++) {
                fragment = ((MainPagerAdapter) viewPager.getAdapter()).getItem(i);
                if (fragment != null)
                    fragment.onWifiDisconnected();
            }
            HikLog.infoLog(Constant.TAG, "Main onWifiDisconnected");
            mIsWifiConnected = false;
        }
    }

    @Override
    public void receiverMessage(int msgID, String msg) {
        HikLog.infoLog(TAG, "receiver msg:" + msg);
        // A connection failure skips all reply parsing. It dismisses the progress dialog if timer
        // is set and posts the retry dialog.
        if ("amba_connect_failed".equals(msg)) {
            HikLog.errorLog(TAG, "connect failed");
            if (timer != null) dismissCustomDialog();
            handler.sendEmptyMessage(MSG_CONNECT_ERROR);
            return;
        } else if ("amba_send_failed".equalsIgnoreCase(msg)) {
            // A failed session request (257) is retried 2000 ms later for the first three
            // failures; the fourth and fifth restart the init thread, and the sixth shows the
            // connect-failed dialog. For example, failures 1, 2 and 3 each post MSG_SEND_MSG, and
            // failure 4 calls restartInitThread. sendCount goes back to 0 when a 257 reply arrives
            // or the user confirms the retry dialog.
            if (msgID == AmbaConstant.AMBA_START_SESSION && !isFinishing()) {
                sendCount++;
                HikLog.errorLog(TAG, "receiver send failed count is " + sendCount);
                if (sendCount > 3 && sendCount <= 5) {
                    AmbaUtil.getInstance().restartInitThread(this);
                    return;
                } else if (sendCount > 5) {
                    HikLog.errorLog(TAG, "send failed time max than 5");
                    handler.sendEmptyMessage(MSG_CONNECT_ERROR);
                    if (timer != null) dismissCustomDialog();
                    return;
                }
                handler.sendEmptyMessageDelayed(MSG_SEND_MSG, 2000);
                return;
            }
            // Failures of any other request only count up. The sixth one, and each one after it,
            // shows the connect-failed dialog.
            if (++mSendFailedCount > 5) {
                HikLog.errorLog(TAG, "send failed time more than 5");
                handler.sendEmptyMessage(MSG_CONNECT_ERROR);
                if (timer != null) dismissCustomDialog();
            }

        }

        // Both the result code and the message ID are read from the reply text. The message ID,
        // not msgID, chooses the case below.
        int result = AnalysicResult.getRval(msg);

        int msgId = AnalysicResult.getMsgId(msg);
        AmbaUtil util = AmbaUtil.getInstance();

        // Each case sends the next request in the chain: session start, device info, media paths,
        // all settings, SD info, then settings. A reply that is not 0 for session start or all
        // settings breaks the chain.
        switch (msgId) {
            case AmbaConstant.AMBA_START_SESSION:// 开启会话---更新token
                sendCount = 0;
                // A nonzero result stops here, before a token is stored or the heartbeat starts,
                // and shows the retry dialog.
                if (result != 0) {
                    HikLog.errorLog(TAG, "start session error:" + result);
                    handler.sendEmptyMessage(MSG_CONNECT_ERROR);
                    return;
                }
                GetTokenNumberJson gTokenJson = JSON.parseObject(
                        msg, GetTokenNumberJson.class);
                int tokenNumber = gTokenJson.getParam();

                HikLog.debugLog(TAG, "tokenNumber：" + tokenNumber);
                String version = gTokenJson.getVersion();
                HikLog.debugLog(TAG, "version: "+version);
                // The protocol version is taken only when the reply carries a real value. Empty
                // text or the text "null" leaves Constant.PROTOCOL_VERSION unchanged.
                if (!StringUtil.isEmpty(version)&&!version.equalsIgnoreCase("null"))
                    Constant.PROTOCOL_VERSION=version;
                util.setTokenNumber(tokenNumber);
                client = util.getClient();
                if (timer != null) dismissCustomDialog();
                // The heartbeat time is cleared before the heartbeat starts, so the new session
                // does not begin with a stale timestamp.
                AmbaUtil.getInstance().clearBeatTime();
                // The device-info request is the first step of the reply chain. The UI switch to
                // the connected layout is posted after it.
                AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_DEVICE_INFO, null, null);
                util.startHeartBeat();
                handler.sendEmptyMessage(MSG_DEVICE_CONNECTED);
                break;
            case AmbaConstant.AMBA_GET_MEDIA_FILE_PATH:// 获取文件路径列表
                // Marks that the media paths were received, so the later SD-info reply also pushes
                // the phone's language to the device.
                Constant.GET_SD_INFO_ON_START = true;
                AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_ALL_CURRENT_SETTINGS, null, null);
                // The "connect success" broadcast is sent only when the album tab (index 1) is
                // showing.
                if (getCurrentItem() == 1) {
                    Intent intent = new Intent();
                    intent.setAction("connect success");
                    sendBroadcast(intent);
                }
                JSONObject pathObj = JSON.parseObject(msg);
                JSONArray pathArray = pathObj.getJSONArray("listing");
                // Listing entries map by position: 0 normal recordings, 1 event recordings, 2
                // images. Entries beyond index 2 are ignored, and a shorter list leaves the
                // missing paths unchanged.
                for (int i = 0; i < pathArray.size(); i++) {
                    JSONObject path = pathArray.getJSONObject(i);
                    switch (i) {
                        case 0:
                            util.setNormalPath(path.getString("path"));
                            util.setNormalType(path.getString("type"));
                            HikLog.infoLog(TAG, "normal path is "
                                    + util.getNormalPath()
                                    + " normal typs is " + util.getNormalType());
                            break;
                        case 1:
                            util.setEventPath(path.getString("path"));
                            util.setEventType(path.getString("type"));
                            HikLog.infoLog(TAG, "event path is "
                                    + util.getEventPath() + " event typs is "
                                    + util.getEventType());
                            break;
                        case 2:
                            util.setImgPath(path.getString("path"));
                            util.setImgType(path.getString("type"));
                            HikLog.infoLog(TAG, "img path is "
                                    + util.getImgPath() + " img typs is "
                                    + util.getImgType());
                            break;
                        default:
                            break;
                    }
                }
                break;

            case AmbaConstant.AMBA_NOTIFICATION:
                NotificationJson notificationJson = AmbaUtil.getNotificationJSON(msg);

                String type = notificationJson.getType();

                // Either shutdown notice is treated as losing the device: the handler stops the
                // client, tells the fragments, drops the current network and closes the update
                // dialog.
                if ("disconnect_shutdown".equalsIgnoreCase(notificationJson
                        .getType())
                        || "wifi_shutdown"
                        .equalsIgnoreCase(notificationJson.getType())) {
                    HikLog.debugLog(TAG, "device system shutdown.");
                    handler.sendEmptyMessage(MSG_DEVICE_DISCONNECT);
                } else if ("SD_rm".equalsIgnoreCase(notificationJson.getType())) { //SD卡移除
                    toastMsg = getString(R.string.sd_remove);
                    Constant.SD_STATUS = "no card";
                    handler.sendEmptyMessage(MSG_SD_CHANGE);

                } else if ("SD_insert".equalsIgnoreCase(notificationJson.getType())) {//SD卡插入
                    toastMsg = getString(R.string.sd_insert);
                    Constant.SD_STATUS = "normal";
                    handler.sendEmptyMessage(MSG_SD_CHANGE);

                } else if ("SD_err".equalsIgnoreCase(notificationJson.getType())) {
                    toastMsg = getString(R.string.sd_error);
                    Constant.SD_STATUS = "card error";
                    handler.sendEmptyMessage(MSG_SD_CHANGE);

                } else if ("SD_abnormal".equalsIgnoreCase(notificationJson.getType())) {//SD卡状态异常
                    toastMsg = getString(R.string.sd_abnormal);
                    Constant.SD_STATUS = "card error";
                    handler.sendEmptyMessage(MSG_SD_CHANGE);
                } else if ("SD_full".equalsIgnoreCase(notificationJson.getType())) {
                    toastMsg = getString(R.string.sd_full);
                    Constant.SD_STATUS = "card error";
                    handler.sendEmptyMessage(MSG_SD_CHANGE);

                } else if ("app_upgrade".equalsIgnoreCase(type)) { //升级情况
                    // Only the param "success" counts as a finished upgrade. The new version comes
                    // from FirmWareUtil and is stored in the app, FirmWareUtil and preferences,
                    // and the downloaded file is deleted. Any other param shows the failure toast.
                    boolean success = "success".equals(notificationJson.getParam());
                    if (success) {
                        firmVersion = FirmWareUtil.getInstance(mContext).getmNewFirmVersion();
                        MyApplication.getInstance().setFirmInfo(firmName, firmVersion, firmLanguage);
                        FirmWareUtil.getInstance(mContext).setFirmInfo(firmName, firmVersion, firmLanguage);
                        FirmWareUtil.getInstance(mContext).deleteFirmWare();
                        saveDeviceInfoToSP();
                    }
                    toastMsg = getString(success ? R.string.upgrade_success : R.string.upgrade_fail);
                    handler.sendEmptyMessage(MSG_DEVICE_CHANGE);
                    HikLog.debugLog(TAG, toastMsg);
                } else if ("system_reboot".equalsIgnoreCase(type)) {//系统重启
                    toastMsg = getString(R.string.system_reboot);
                    handler.sendEmptyMessage(MSG_DEVICE_CHANGE);
                } else if ("upgrade_file".equalsIgnoreCase(type)) { //升级失败
                    toastMsg = getString(R.string.upgrade_file_err);
                    handler.sendEmptyMessage(MSG_DEVICE_CHANGE);
                } else if ("upgrade_status".equalsIgnoreCase(type)) {
                    String upgradeProgress = notificationJson.getParam();
                    Log.d(TAG, "upgradeProgress:" + upgradeProgress);
                    // A numeric param is a progress value passed in arg1. For example "45" puts 45
                    // into the install dialog. The text "success" finishes the upgrade like
                    // app_upgrade, and any other text is ignored.
                    if (StringUtil.isInteger(upgradeProgress)) {
                        Message m = new Message();
                        m.arg1 = Integer.parseInt(upgradeProgress);
                        m.what = MSG_DEVICE_PROGRESS;
                        handler.sendMessage(m);
                    } else if ("success".equalsIgnoreCase(upgradeProgress)) {
                        firmVersion = FirmWareUtil.getInstance(mContext).getmNewFirmVersion();
                        MyApplication.getInstance().setFirmInfo(firmName, firmVersion, firmLanguage);
                        FirmWareUtil.getInstance(mContext).setFirmInfo(firmName, firmVersion, firmLanguage);
                        FirmWareUtil.getInstance(mContext).deleteFirmWare();
                        saveDeviceInfoToSP();
                        toastMsg = getString(R.string.upgrade_success);
                        handler.sendEmptyMessage(MSG_DEVICE_CHANGE);
                    }
                } else if ("system".equalsIgnoreCase(notificationJson.getType())) {
                    HikLog.debugLog(TAG, "upgrade : " + notificationJson.getParam());
                    if ("reboot".equalsIgnoreCase(notificationJson.getParam())) {
                        //重启事件
                        toastMsg = getString(R.string.system_reboot);
                        handler.sendEmptyMessage(MSG_DEVICE_CHANGE);
                    }
                }
                break;
            case AmbaConstant.AMBA_GET_DEVICE_INFO:
                // The media-path request is sent before this reply is parsed, so the chain
                // continues even if some fields below are empty.
                AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_MEDIA_FILE_PATH, null, null);
                GetDeviceInfoJson deviceInfoJson = JSON.parseObject(msg, GetDeviceInfoJson.class);
                firmName = deviceInfoJson.getCamera_type();
                firmVersion = deviceInfoJson.getFirm_ver();
                String serialNum = deviceInfoJson.getSerial_num();
                firmLanguage = deviceInfoJson.getLanguage();
                // The language becomes "CN" when the serial number or the reported language is
                // empty.
                if (StringUtil.isEmpty(serialNum) || StringUtil.isEmpty(firmLanguage)) {
                    firmLanguage = "CN";
                }
                // A numeric serial number inside the inclusive range below forces "EN". For
                // example 641378400 gives "EN" and 641378474 keeps the earlier value. A missing or
                // non-numeric serial throws, is logged, and leaves the language as it was.
                try {
                    long serial = Long.parseLong(serialNum);
                    if (serial >= 641378304 && serial <= 641378473) {
                        firmLanguage = "EN";
                    }
                } catch (Exception e) {
                    HikLog.debugLog(TAG, "serial num is not long");
                }
                // The parsed identity is pushed to the application, to FirmWareUtil and to
                // preferences in the same way the upgrade-success paths do.
                MyApplication.getInstance().setFirmInfo(firmName, firmVersion, firmLanguage);
                FirmWareUtil.getInstance(mContext).setFirmInfo(firmName, firmVersion, firmLanguage);
                saveDeviceInfoToSP();
                // The firmware check is posted only while the activity is resumed.
                if (isNowUpdate) {
                    handler.sendEmptyMessage(MSG_DEVICE_UPDATE);
                }
                break;
            case AmbaConstant.GET_SD_INFO:
                GetSDInfoJson sdInfoJson = JSON.parseObject(msg, GetSDInfoJson.class);
                // The device marks SD problems with sentinels in both fields: -1 and -1 means no
                // card, -2 and -2 means the card is too small. Any other pair is taken as a usable
                // card.
                if (sdInfoJson.getFree_space() == -1 && sdInfoJson.getTotal_space() == -1) {
                    handler.sendEmptyMessage(MSG_SD_NOT_FOUND);
                } else if (sdInfoJson.getFree_space() == -2 && sdInfoJson.getTotal_space() == -2) {
                    handler.sendEmptyMessage(MSG_SD_TOO_SMALL);
                }
                // Clearing HAS_SYNC_TIME lets the next date_time settings reply check the clock
                // again.
                Constant.HAS_SYNC_TIME = false;
                Constant.SD_STATUS = "normal";
                AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_SETTING, null, "app_status");
                // The device language follows the phone locale. Language "zh" with country "CN"
                // sends chinese_simple; "zh" with any other country, such as "TW", sends
                // chinese_traditional; every other locale sends english.
                if (Constant.GET_SD_INFO_ON_START) {
                    Locale locale = this.getResources().getConfiguration().locale;
                    String language = locale.getLanguage();
                    String country = locale.getCountry();
                    HikLog.debugLog(TAG, language + " " + country);
                    String value;
                    if ("zh".equalsIgnoreCase(language) && "CN".equalsIgnoreCase(country)) {
                        value = "chinese_simple";
                    } else if ("zh".equalsIgnoreCase(language)) {
                        value = "chinese_traditional";
                    } else {
                        value = "english";
                    }
                    AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_SET_SETTING, value, "language");
                }
                break;
            case AmbaConstant.AMBA_GET_SETTING:
                AmbaUtil.getInstance().clearBeatTime();
                // The clock is checked once per SD-info round: only while HAS_SYNC_TIME is false
                // and only for a date_time reply. Any settings reply clears the heartbeat time
                // first.
                if (!Constant.HAS_SYNC_TIME && "date_time".equalsIgnoreCase(AnalysicResult.getType(msg))) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    try {
                        long deviceTime = sdf.parse(AnalysicResult.getParam(msg)).getTime();
                        long phoneTime = System.currentTimeMillis();
                        // The device is reset to the phone's time only when the clocks differ by
                        // more than a minute. For example, device 12:00:00 against phone 12:01:30
                        // is a 90000 ms gap, so the phone time is sent; a 30 s gap is left alone.
                        if (Math.abs(deviceTime - phoneTime) > 60000) {
                            HikLog.debugLog(Constant.TAG, "check time");
                            String newTime = sdf.format(phoneTime);
                            AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_SET_SETTING, newTime, "date_time");
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The flag is set even when parsing fails, so a bad date reply is not retried
                    // until the next SD-info reply clears it.
                    Constant.HAS_SYNC_TIME = true;
                }
                break;
            case AmbaConstant.AMBA_GET_ALL_CURRENT_SETTINGS:
                // Settings are applied only on a zero result. The SD-info request below is sent
                // either way, unless the activity is paused.
                if (result == 0) {
                    GetAllParamsJson allParamsJson = JSON.parseObject(msg, GetAllParamsJson.class);
                    JSONArray jsonArray = allParamsJson.getParam();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        if (jsonArray.getJSONObject(i).containsKey("video_resolution")) {
                            Constant.RESOLUTION = TranslateUtil.translate(jsonArray.getJSONObject(i).getString("video_resolution"));
                        }
                        if (jsonArray.getJSONObject(i).containsKey("sd_card_status")) {
                            Constant.SD_STATUS = jsonArray.getJSONObject(i).getString("sd_card_status");
                        }
                        if (jsonArray.getJSONObject(i).containsKey("horizonline")) {
                            try {
                                int ratio = Integer.parseInt(jsonArray.getJSONObject(i).getString("horizonline"));
                                // The horizon line value is clamped to 35..75 before it is stored.
                                // For example 20 is stored as 35 and 80 as 75. A non-numeric value
                                // throws, is logged, and nothing is stored.
                                if (ratio < 35) {
                                    ratio = 35;
                                }
                                if (ratio > 75) {
                                    ratio = 75;
                                }
                                PreferencesUtils.putInt(this, PreferencesUtils.KEY_HIDDEN_LINE_SET, ratio);
                            } catch (Exception e) {
                                HikLog.debugLog(TAG, e.getMessage());
                            }
                        }
                    }

                    // The camera preview info is refreshed after resolution and SD status may have
                    // changed.
                    handler.sendEmptyMessage(MSG_CAMERA_PREVIEW);
                }
                if (!isPaused)
                    AmbaUtil.getInstance().sendRequest(AmbaConstant.GET_SD_INFO, null, null);
                break;
            default:
                break;
        }
    }

    /**
     * 得到当前选中的是哪个Tab
     *
     */
    public int getCurrentItem() {
        // Returns the pager position: 0 camera, 1 album, 2 me.
        return viewPager.getCurrentItem();
    }

    /**
     * 显示tab栏
     *
     */
    public void showTabLayout() {
        // The divider with id line is shown and hidden together with the tab bar.
        findViewById(R.id.line).setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏tab栏
     *
     */
    public void hideTabLayout() {
        findViewById(R.id.line).setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * 切换至某位置的tab
     *
     */
    public void showTabAtPosition(int position) {
        // A position outside the tab range returns null from getTabAt and is ignored.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null)
            tab.select();
    }

    /**
     * 处理UI界面变化，执行WIFI失去连接后的逻辑
     */
    private void sendDisconnectMsg() {
        // Tears down the connection after the device announces a shutdown. It stops the client,
        // tells every fragment, then disables the current Wi-Fi network. mIsWifiConnected is not
        // changed here.
        HikLog.debugLog(TAG, "send disconnect msg");
        AmbaUtil.getInstance().stopClient();       //关闭client
        int count = viewPager.getAdapter().getCount();
        BaseFragment fragment;
        for (int i = 0; i < count; i++) {
            fragment = ((MainPagerAdapter) viewPager.getAdapter()).getItem(i);
            if (fragment != null)
                fragment.onWifiDisconnected();
        }
        WifiManagerHelper.getInstance().disableCurrentNetwork();
    }

    /**
     * 显示连接失败对话框
     */
    public void showConnectFailedDialog()
    {
        // Both buttons route to onClick: cancel only closes the dialog, while confirm resets the
        // counters and restarts the connection.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel, null);
        ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.connect_failed);
        v.findViewById(R.id.dialog_cancel).setOnClickListener(this);
        v.findViewById(R.id.dialog_confirm).setOnClickListener(this);
        showCustomDialog(v, R.style.dialog, null, null, null, true);
    }
    /**
     * 主线程Handler，用于处理展示连接相关的UI
     */
    private Handler handler = new Handler() {
        // Runs the UI side of each what code that receiverMessage or a delayed retry posts. Values
        // read here, such as toastMsg and Constant.SD_STATUS, are the ones current when the
        // message is handled.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_DEVICE_DISCONNECT:
                    // The update dialog is closed as well, because an upgrade cannot go on once
                    // the device has shut down.
                    sendDisconnectMsg();
                    FirmWareUtil.getInstance(mContext).closeUpdateDialog();
                    break;

                case MSG_CONNECT_ERROR:
                    showConnectFailedDialog();
                    break;

                case MSG_DEVICE_CONNECTED:
                    try {
                        // The camera page switches to its connected layout and the album page is
                        // told the device is ready. Any failure in the casts or calls is caught
                        // and printed, so the other steps are not undone.
                        BaseFragment item = ((MainPagerAdapter) viewPager.getAdapter()).getItem(0);
                        if (item != null)
                            item.showLayout(LAYOUT_CONNECTED);
                        item = ((MainPagerAdapter) viewPager.getAdapter()).getItem(1);
                        if (item != null) {
                            ((AlbumFragment) item).onDeviceConnected();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MSG_WIFI_CONNECTED:
                    HikLog.debugLog(TAG, "wifi connected initClient");
                    AmbaUtil.getInstance().initClient(MainActivity.this);

                    int count = viewPager.getAdapter().getCount();
                    BaseFragment fragment;
                    for (int i = 0; i < count; i++) {
                        fragment = ((MainPagerAdapter) viewPager.getAdapter()).getItem(i);
                        if (fragment != null)
                            fragment.onWifiConnected();
                    }
                    break;

                case MSG_SEND_MSG:
                    // This is the delayed retry for a failed session start that receiverMessage
                    // schedules 2000 ms after the failure.
                    AmbaUtil.getInstance().sendRequest(0, AmbaConstant.AMBA_START_SESSION, null, null);
                    break;

                case MSG_SD_CHANGE:
                    // Shows the toast text stored by the SD notification and refreshes the preview
                    // info, which reads the new SD status.
                    showToast(MainActivity.this, toastMsg);
                    setCameraFragmentPreViewInfo();
                    break;

                case MSG_SD_NOT_FOUND:
                    // The SD status is set to "no card" here as well as shown in a dialog. This
                    // replaces the "normal" that the SD-info reply wrote just before posting this
                    // message.
                    View v = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_ok, null);
                    ((TextView) v.findViewById(R.id.confirm_title)).setText(getString(R.string.sd_not_found));
                    v.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissCustomDialog();
                        }
                    });
                    showCustomDialog(v, R.style.dialog, null, null, null, true);
                    Constant.SD_STATUS = "no card";
                    setCameraFragmentPreViewInfo();
                    break;

                case MSG_SD_TOO_SMALL:
                    View v2 = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_ok, null);
                    ((TextView) v2.findViewById(R.id.confirm_title)).setText(getString(R.string.sd_too_small));
                    v2.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissCustomDialog();
                        }
                    });
                    showCustomDialog(v2, R.style.dialog, null, null, null, true);
                    // The too-small card is recorded as "card error", overriding the "normal"
                    // written by the SD-info reply.
                    Constant.SD_STATUS = "card error";
                    setCameraFragmentPreViewInfo();
                    break;

                case MSG_DEVICE_CHANGE:
                    // Shows the upgrade or reboot toast and closes the update dialog.
                    showToast(mContext, toastMsg);
                    FirmWareUtil.getInstance(mContext).closeUpdateDialog();
                    break;
                case MSG_DEVICE_PROGRESS:
                    // arg1 carries the progress value parsed from the upgrade_status notice.
                    FirmWareUtil.getInstance(mContext).updateDialogInfo(mContext.getString(R.string.update_now),
                            mContext.getString(R.string.install_firm), msg.arg1, false);
                    break;
                case MSG_CAMERA_PREVIEW:
                    setCameraFragmentPreViewInfo();
                    break;
                case MSG_DEVICE_UPDATE:
                    updateDevice();
                    break;
                default:
                    break;
            }
        }
    };

    private void setCameraFragmentPreViewInfo() {
        // Position 0 is always the CameraFragment; a null result before fragments are set is
        // skipped.
        CameraFragment fragment = ((CameraFragment) ((MainPagerAdapter) viewPager.getAdapter()).getItem(0));
        if (fragment != null)
            fragment.setPreviewSurfaceInfo();
    }

    public void showConnectingDialog() {
        showCustomProgressDialog(getString(R.string.connect_to_device));
    }

    public void dismissConnectingDialog() {
        this.dismissCustomDialog();
    }

    /**
     * 再按一次的退出
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back needs two presses within 2000 ms to exit. While the camera view is zoomed, the key
        // is left unconsumed and nothing is done here.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!CameraFragment.mIsZoomed) {
                // For example, a first press at 10000 ms shows the toast and stores 10000. A
                // second press at 11500 ms is 1500 ms later, so the app finishes and the process
                // exits. A press at 13000 ms instead would show the toast again.
                if (System.currentTimeMillis() - exitTime > 2000) {
                    showToast(this, getString(R.string.click_exit_app));
                    exitTime = System.currentTimeMillis();
                } else {
                    finish();
                    System.exit(0);
                }
                return true;
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void getDeviceInfoFromSP() {
        // Reads the same file and keys that saveDeviceInfoToSP writes. Missing keys fall back to
        // the current field values, which are empty strings on first launch.
        SharedPreferences sp = getSharedPreferences("deviceInfo", MODE_PRIVATE);
        firmName = sp.getString("firmName", firmName);
        firmVersion = sp.getString("firmVersion", firmVersion);
        firmLanguage = sp.getString("firmLanguage", firmLanguage);
        MyApplication.getInstance().setFirmInfo(firmName, firmVersion, firmLanguage);
        FirmWareUtil.getInstance(mContext).setFirmInfo(firmName, firmVersion, firmLanguage);
        HikLog.infoLog(TAG, "Get device info: " + firmName + " / " + firmVersion + " / " + firmLanguage);
    }

    public void saveDeviceInfoToSP() {
        // Persists the three identity fields so the next launch can show them before the device
        // answers.
        SharedPreferences sp = mContext.getSharedPreferences("deviceInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("firmName", firmName);
        editor.putString("firmVersion", firmVersion);
        editor.putString("firmLanguage", firmLanguage);
        // commit writes synchronously, so the values are on disk before this method returns.
        editor.commit();
        HikLog.debugLog(TAG, "Save device info: " + firmName + " / " + firmVersion + " / " + firmLanguage);
    }

    /**
     * 更新设备
     */
    private void updateDevice() {
        // Posted only after a device-info reply while the activity is resumed. It calls
        // FirmWareUtil's two checks in this order.
        FirmWareUtil.getInstance(this).checkWareToUpdate();
        FirmWareUtil.getInstance(this).checkNewFireWare();
    }

    private void updateDeviceUpradeStatus(String toastMsg) {
        FirmWareUtil.getInstance(this).updateDialogInfo(toastMsg, getString(R.string.install_firm), 100, true);
        if (toastMsg.equals(getString(R.string.upgrade_file_err))) {
            FirmWareUtil.getInstance(this).deleteFirmWare();
        }

    }

    @Override
    public void onFinished() {
        // Called when a firmware download completes. It asks whether to upgrade now; confirming
        // hands the upgrade to the camera fragment by calling connectWifi.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        ((TextView) view.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_note);
        ((TextView) view.findViewById(R.id.confirm_content)).setText(R.string.download_completed_to_upgrade);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is taken from position 0, and the dialog is closed whether or not a
                // fragment was found.
                CameraFragment fragment = (CameraFragment) ((MainPagerAdapter) viewPager.getAdapter()).getItem(0);
                if (fragment != null)
                    fragment.connectWifi();
                dismissCustomDialog();
            }
        });
        showCustomDialog(view, R.style.dialog, null, null, null, true);
    }

    @Override
    public void onFailure() {
        // A failed download only shows a toast; nothing else is reset here.
        showToast(this, getString(R.string.download_error));
    }
}
