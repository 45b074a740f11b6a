/*
 * Runs the live preview screen for a camera reached over Wi-Fi. It switches between connected and
 * not-connected layouts, starts and stops an RTSP preview, sends capture and record commands, and
 * keeps a strip of the four most recent captured files. Device replies and notifications come in
 * through receiverMessage and are passed as messages to MyHandler on the main thread, which
 * updates the album, toasts and the blinking record marker. Preview start and stop run in order on
 * a dedicated HandlerThread: startPlay and stopPlay only post MSG_PLAY_THREAD or MSG_STOP_THREAD,
 * and the worker opens or closes the network client and player port. Stream bytes come back
 * through onNPCData, which opens the player on the first header packet, feeds later video packets,
 * and uses a timer to fail a preview whose video does not arrive.
 */
package com.hikvision.automobile.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.HikPlayActivity;
import com.hikvision.automobile.activity.HistoryActivity;
import com.hikvision.automobile.activity.ImageViewActivity;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.SettingActivity;
import com.hikvision.automobile.activity.WifiListActivity;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.base.BaseFragment;
import com.hikvision.automobile.constant.AmbaConstant;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.listener.FragmentListener;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.model.TakePhotoJson;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.ScreenUtil;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.TranslateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.MediaPlayer.PlayM4.Player;
import org.hik.np.NPClient;
import org.hik.np.NPClientCB;

/**
 * Besides the UI click listener, the fragment is the device-message listener (receiverMessage),
 * the connection-state listener driven by its activity (onWifiConnected and related callbacks),
 * and the data and message callback target handed to NPClient in npcSetMsgCallBack and npcOpen.
 */
public class CameraFragment extends BaseFragment implements View.OnClickListener,
        AmbaListener, FragmentListener, NPClientCB.NPCDataCB, NPClientCB.NPCMsgCB {
    /**
     * Main-thread handler that receives the MSG_* codes posted from receiverMessage, RecordTask
     * and showToastMsg. It holds the fragment through a weak reference, so messages that arrive
     * after the fragment is collected are ignored.
     */
    private final Handler mHandler = new MyHandler(this);

    /**
     * Codes from here to MSG_RES_CHANGED are handled by MyHandler on the main thread;
     * MSG_PLAY_THREAD and MSG_STOP_THREAD go to the separate mPlayStopHandler worker.
     */
    private static final int MSG_RESET_ALBUM = 14;
    private static final int MSG_RECORD_TRUE = 15;
    private static final int MSG_RECORD_FALSE = 16;

    private static final int MSG_NPC_DATA = 0x3e8;

    private static final int MSG_TAKE_PHOTO = 11;
    private static final int MSG_NOTIFICATION = 12;
    private static final int MSG_SEND_FAILED = 13;
    private static final int MSG_SWITCH_RECORD = 22;
    private static final int MSG_RECORD_START = 23;
    private static final int MSG_RECORD_STOP = 24;
    private static final int MSG_DELAY_PLAY = 25;
    private static final int MSG_ENCODE_STOP = 26;
    private static final int MSG_RES_CHANGED = 27;
    private static final int MSG_ENCODE_START = 28;
    /**
     * Play and stop requests for the worker handler. They share numeric space with nothing else on
     * that handler, so the low values 0 and 1 do not clash with the MyHandler codes.
     */
    private static final int MSG_PLAY_THREAD = 0;
    private static final int MSG_STOP_THREAD = 1;
    private RelativeLayout rlBottomPreview;
    private FrameLayout flVideoFrame;
    private ImageButton ibStopPreview = null;
    private ImageButton ibZoomPreview = null;
    private ImageView ivSurfaceCover = null;
    private ImageView ivRecord = null;
    private TextView tvVideoInfo = null;
    private ImageView ivSdStatus = null;
    private TextView tvCurrentLocation = null;
    private ImageButton btnEnterHistory = null;
    private TextView tvEnterHistory = null;
    private Button btnCapture = null;
    private Button btnRecord = null;
    private Button btnConnectDevice = null;
    private View vCapture1 = null;
    private View vCapture2 = null;
    private View vCapture3 = null;
    private View vCapture4 = null;
    private ImageView ivCapture1 = null;
    private ImageView ivCapture2 = null;
    private ImageView ivCapture3 = null;
    private ImageView ivCapture4 = null;
    private ImageView ivCapturePlay1 = null;
    private ImageView ivCapturePlay2 = null;
    private ImageView ivCapturePlay3 = null;
    private ImageView ivCapturePlay4 = null;
    private RelativeLayout rlCameraTitle = null;
    private RelativeLayout rlBack = null;
    private ImageButton ibBack = null;
    private Button btnLineShowGone = null;
    private View vLineShowGone = null;
    /**
     * The four album slots, newest in mPhotoJson1. setPhotoJson shifts entries toward slot 4 as
     * new files arrive, and resetAlbum clears all four.
     */
    private TakePhotoJson mPhotoJson1 = null;
    private TakePhotoJson mPhotoJson2 = null;
    private TakePhotoJson mPhotoJson3 = null;
    private TakePhotoJson mPhotoJson4 = null;
    private Button btnPreview = null;
    private LinearLayout llPreviewHelp = null;
    private LinearLayout llRedLine = null;

    private SurfaceView svPreview = null;
    /**
     * Starts on channel 1 and is rebuilt in onCreate from the channel the application currently
     * reports; the worker passes it to npcCreate and, as a zero-terminated byte copy, to
     * npcSetMsgCallBack and npcOpen.
     */
    private String mRTSPAddress = "rtsp://" + Config.DEVICE_IP + "/ch1/sub/av_stream";
    private Player mPlayer = null;
    private NPClient mNPClient = null;
    private NPClient.NPCSignalProtocol mNPCProtocol = null;
    /**
     * Player port and client handle for the current session. Both are -1 between sessions;
     * MSG_PLAY_THREAD fills them and MSG_STOP_THREAD frees them and puts -1 back.
     */
    private int mPortID = -1;
    private int mClientID = -1;
    /**
     * True once the player has been told to play after the stream header. pausePlay flips it,
     * MSG_STOP_THREAD clears it, and the video-frame click uses it to decide whether the bottom
     * bar may toggle.
     */
    private boolean mIsPlaying = false;
    private SurfaceHolder mPreviewHolder;
    /**
     * Stream buffer size passed to openStreamAdvanced: 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    private static final int BUFF_SIZE = 2 * 1024 * 1024;

    /**
     * Values accepted by showLayout; any other value leaves both layouts untouched.
     */
    private static final int LAYOUT_NOT_CONNECTED = -1;
    private static final int LAYOUT_CONNECTED = 0;

    private RelativeLayout rlDeviceConnected = null;
    private LinearLayout rlDeviceNotConnected = null;

    public static final String TAG = CameraFragment.class.getSimpleName();

    /**
     * Set when a preview is requested or the worker starts one, and cleared when the worker stops.
     * onPause and onDeviceDisconnected read it to decide whether stopPlay is needed, and
     * MSG_SWITCH_RECORD reads it to decide whether the record marker may appear.
     */
    private boolean mIsPreviewStarted = false;

    /**
     * mIsWifiConnected is the gate for startPlay. onWifiConnected, onWifiDisconnected and
     * AMBA_GET_SETTING replies set it. mIsDeviceConnected is re-read from NetworkUtil on resume
     * and on becoming visible, and both must be true before the connected layout is shown there.
     */
    private boolean mIsWifiConnected = false;
    private boolean mIsDeviceConnected = false;

    /**
     * Mirrors the device's recording state for the current channel. It chooses between the stop
     * and start commands in startOrStopRecord, and decides whether the record marker is shown once
     * the preview opens.
     */
    private boolean mIsRecording = false;
    /**
     * Static, so it is shared by every instance; onConfigurationChanged and disconnectPortrait
     * keep it in step with the requested orientation, and the back key and zoom button read it.
     */
    public static boolean mIsZoomed = false;

    private Context mContext = null;
    /**
     * Set by connectWifi when it shows the connecting dialog; the next showLayout call dismisses
     * that dialog and clears the flag.
     */
    private boolean mIsDoConnecting = false;

    /**
     * Lets onResume do the first layout pass once; after that setUserVisibleHint repeats the same
     * pass whenever the fragment becomes visible again.
     */
    private boolean mIsFirstTime = true;

    /**
     * Video-frame layout saved by toLandscape before rotating, so disconnectPortrait can restore
     * the portrait size.
     */
    private ViewGroup.LayoutParams mVideoFrameLayoutParam = null;

    /**
     * Tracks whether the guide line is shown; the btn_show_gone click flips it after switching the
     * button image.
     */
    private boolean mIsLineVisible = false;

    /**
     * Worker handler created once by initStartStopHandler on mHandlerThread. Handling start and
     * stop on one thread keeps them in order and off the main thread.
     */
    private Handler mPlayStopHandler = null;
    private HandlerThread mHandlerThread = new HandlerThread("play-stop-thread");

    /**
     * When run, hops to the UI thread and calls startPlay. The cast requires mContext, taken from
     * getContext in onCreate, to be an Activity. onPause removes it from mHandler so a pending
     * start does not fire after pausing.
     */
    Runnable startPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (mContext != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startPlay(getActivity());
                    }
                });
            }
        }
    };
    /**
     * mRecordTimer drives the one-second blink of the record marker while recording. mTimer is the
     * one-shot watchdog armed after the stream header and cancelled by the first video packet or
     * by stopPlay.
     */
    private Timer mRecordTimer = null;
    private Timer mTimer = null;
    /**
     * Marks that the header packet (data type 0) has been used to open the player stream in this
     * session; later type 0 packets are ignored until MSG_STOP_THREAD or a failed npcOpen resets
     * it.
     */
    private boolean hasGetHead = false;

    /**
     * Places the guide line at a stored percentage of the preview height, defaulting to 50. For
     * example, a 400 px surface at 50 gives a top margin of 50 * 400 / 100 = 200 px. Multiplying
     * before dividing keeps the integer result exact to the pixel; the height is 0 if the surface
     * has not been laid out yet.
     */
    private void setHiddenLinePosition() {
        int surfaceHeight = svPreview.getHeight();
        int hiddenSetValue = PreferencesUtils.getInt(getContext(), PreferencesUtils.KEY_HIDDEN_LINE_SET, 50);
        int topMargin = hiddenSetValue * surfaceHeight / 100;

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) vLineShowGone.getLayoutParams();
        layoutParams.topMargin = topMargin;
        vLineShowGone.setLayoutParams(layoutParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        // Builds the stream address for the selected channel, for example channel 2 gives a path
        // of /ch2/sub/av_stream on the device IP.
        mRTSPAddress = "rtsp://" + Config.DEVICE_IP + "/ch" + String.valueOf(MyApplication.getInstance().getChannel())
                + "/sub/av_stream";
        // Starts the worker thread early so startPlay has a handler to post to when the surface is
        // created.
        initStartStopHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_camera);
    }

    /**
     * With a pager, the fragment can become visible without onResume running. This repeats the
     * connected or not-connected layout pass each time it is shown after the first resume. Any
     * exception, for example views not yet created, is logged and ignored.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The first visible pass is left to onResume, which also clears mIsFirstTime.
        if (isVisibleToUser && !mIsFirstTime) {

            try {
                mIsDeviceConnected = NetworkUtil.isDeviceWifiAvailable(getActivity());
                if (mIsDeviceConnected && mIsWifiConnected) {
                    showSurfaceCover();
                    llRedLine.setVisibility(View.GONE);
                    showLayout(LAYOUT_CONNECTED);
                    getLocation();
                    llPreviewHelp.setVisibility(View.GONE);
                    showImage(mPhotoJson1, ivCapture1, ivCapturePlay1);
                    showImage(mPhotoJson2, ivCapture2, ivCapturePlay2);
                    showImage(mPhotoJson3, ivCapture3, ivCapturePlay3);
                    showImage(mPhotoJson4, ivCapture4, ivCapturePlay4);
                } else {
                    // A zoomed fragment that has lost the device is forced back to portrait before
                    // the not-connected layout is shown.
                    if (mIsZoomed) {
                        disconnectPortrait();
                    }
                    showLayout(LAYOUT_NOT_CONNECTED);
                    llPreviewHelp.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the view fields and sets the stop and zoom listeners. It must run before initView,
     * which uses mPreviewHolder and the buttons found here.
     */
    @Override
    protected void findView(View rootView) {
        HikLog.infoLog(TAG, "camera fragment create view");
        flVideoFrame = (FrameLayout) rootView.findViewById(R.id.video_frame);
        rlBottomPreview = (RelativeLayout) rootView.findViewById(R.id.rl_bottom_bar_preview);
        ibStopPreview = (ImageButton) rootView.findViewById(R.id.btn_stop_preview);
        ibStopPreview.setOnClickListener(this);
        ibZoomPreview = (ImageButton) rootView.findViewById(R.id.btn_zoom_preview);
        ibZoomPreview.setOnClickListener(this);

        svPreview = (SurfaceView) rootView.findViewById(R.id.player_surface);
        mPreviewHolder = svPreview.getHolder();
        ivSurfaceCover = (ImageView) rootView.findViewById(R.id.surface_cover);
        llPreviewHelp = (LinearLayout) rootView.findViewById(R.id.camera_help_layout);
        llRedLine = (LinearLayout) rootView.findViewById(R.id.red_line);
        ivRecord = (ImageView) rootView.findViewById(R.id.iv_record);
        tvVideoInfo = (TextView) rootView.findViewById(R.id.tv_video_info);
        ivSdStatus = (ImageView) rootView.findViewById(R.id.iv_sd_status);
        rlCameraTitle = (RelativeLayout) rootView.findViewById(R.id.camera_title);
        rlDeviceNotConnected = (LinearLayout) rootView.findViewById(R.id.dev_not_connect_layout);
        btnConnectDevice = (Button) rootView.findViewById(R.id.dev_connect);
        rlDeviceConnected = (RelativeLayout) rootView.findViewById(R.id.dev_connect_layout);
        tvCurrentLocation = (TextView) rootView.findViewById(R.id.location_txt);
        tvEnterHistory = (TextView) rootView.findViewById(R.id.tv_enter_history);
        btnEnterHistory = (ImageButton) rootView.findViewById(R.id.btn_enter_history);
        btnCapture = (Button) rootView.findViewById(R.id.capture);
        btnRecord = (Button) rootView.findViewById(R.id.btnRecord);
        vCapture1 = rootView.findViewById(R.id.album_1);
        ivCapture1 = (ImageView) rootView.findViewById(R.id.album_item_1);
        ivCapturePlay1 = (ImageView) rootView.findViewById(R.id.album_play_1);
        vCapture2 = rootView.findViewById(R.id.album_2);
        ivCapture2 = (ImageView) rootView.findViewById(R.id.album_item_2);
        ivCapturePlay2 = (ImageView) rootView.findViewById(R.id.album_play_2);
        vCapture3 = rootView.findViewById(R.id.album_3);
        ivCapture3 = (ImageView) rootView.findViewById(R.id.album_item_3);
        ivCapturePlay3 = (ImageView) rootView.findViewById(R.id.album_play_3);
        vCapture4 = rootView.findViewById(R.id.album_4);
        ivCapture4 = (ImageView) rootView.findViewById(R.id.album_item_4);
        ivCapturePlay4 = (ImageView) rootView.findViewById(R.id.album_play_4);
        rlBack = (RelativeLayout) rootView.findViewById(R.id.rl_back);
        ibBack = (ImageButton) rootView.findViewById(R.id.ib_back);
        btnLineShowGone = (Button) rootView.findViewById(R.id.btn_show_gone);
        vLineShowGone = rootView.findViewById(R.id.line_show_gone);
        btnPreview = (Button) rootView.findViewById(R.id.camera_play);
    }

    /**
     * Wires the rest of the click listeners and the surface callback that starts playback when the
     * surface is created. It hides zoom and the record marker until a preview opens, registers the
     * broadcast receiver that onDestroy unregisters, and subscribes to device messages.
     */
    @Override
    protected void initView(View rootView) {
        mPreviewHolder.addCallback(mSurfaceCallback);
        btnPreview.setOnClickListener(this);
        btnLineShowGone.setOnClickListener(this);
        btnConnectDevice.setOnClickListener(this);
        tvEnterHistory.setOnClickListener(this);
        btnEnterHistory.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        rootView.findViewById(R.id.camera_reconnect).setOnClickListener(this);
        rootView.findViewById(R.id.camera_setting).setOnClickListener(this);
        vCapture1.setOnClickListener(this);
        vCapture2.setOnClickListener(this);
        vCapture3.setOnClickListener(this);
        vCapture4.setOnClickListener(this);
        svPreview.setOnClickListener(this);
        ibBack.setOnClickListener(this);

        ibZoomPreview.setVisibility(View.GONE);
        ivRecord.setVisibility(View.GONE);

        // The sleep action closes the activity in mReceiver; the screen on, screen off and user
        // present actions are registered but not acted on by onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.videolan.vlc.SleepIntent");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        getActivity().registerReceiver(mReceiver, filter);

        addSubscribeList();
    }

    /**
     * Registers this fragment under its simple class name for the listed device message IDs.
     * receiverMessage is called only for these IDs and handles all but AMBA_START_SESSION.
     */
    private void addSubscribeList() {
        List<Integer> subscribeList = new ArrayList<Integer>();
        subscribeList.add(AmbaConstant.AMBA_START_SESSION);
        subscribeList.add(AmbaConstant.AMBA_TAKE_PHOTO);
        subscribeList.add(AmbaConstant.AMBA_NOTIFICATION);
        subscribeList.add(AmbaConstant.AMBA_SEND_FAILED);
        subscribeList.add(AmbaConstant.AMBA_RECORD_START);
        subscribeList.add(AmbaConstant.AMBA_RECORD_STOP);
        subscribeList.add(AmbaConstant.AMBA_FORMAT);
        subscribeList.add(AmbaConstant.AMBA_GET_SETTING);
        AmbaUtil.getInstance().registerAmbaListener(CameraFragment.class.getSimpleName(), subscribeList, this);
    }

    /**
     * Runs the first layout pass, refreshes resolution and SD status when connected, takes key
     * focus so the back key reaches the listener below, and makes sure the worker handler exists.
     * Any exception along the way is caught and logged, so later steps are skipped without
     * crashing.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mIsFirstTime) {
                mIsDeviceConnected = NetworkUtil.isDeviceWifiAvailable(getActivity());
                if (mIsDeviceConnected && mIsWifiConnected) {
                    showSurfaceCover();
                    llRedLine.setVisibility(View.GONE);
                    showLayout(LAYOUT_CONNECTED);
                    getLocation();
                    llPreviewHelp.setVisibility(View.GONE);
                    showImage(mPhotoJson1, ivCapture1, ivCapturePlay1);
                    showImage(mPhotoJson2, ivCapture2, ivCapturePlay2);
                    showImage(mPhotoJson3, ivCapture3, ivCapturePlay3);
                    showImage(mPhotoJson4, ivCapture4, ivCapturePlay4);
                } else {
                    if (mIsZoomed) {
                        disconnectPortrait();
                    }
                    showLayout(LAYOUT_NOT_CONNECTED);
                    llPreviewHelp.setVisibility(View.VISIBLE);
                }
                mIsFirstTime = false;
            }
            // Runs on every resume, not only the first, so the resolution and SD icons follow
            // changes made while away, for example on the settings screen.
            if (mIsDeviceConnected && mIsWifiConnected) {
                setPreviewSurfaceInfo();
            }
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener( new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event ) {
                    // Every back-key release is consumed here, so it does not reach the activity
                    // while this view holds focus. When zoomed, it first returns to portrait.
                    if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mIsZoomed) {
                            toPortrait();
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Does nothing once mPlayStopHandler exists, so resuming again does not start the
            // thread a second time.
            initStartStopHandler();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a running preview and allows the screen to sleep. Because surfaceCreated starts
     * playback again, coming back with a fresh surface restarts the preview.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mIsPreviewStarted) {
            stopPlay(getActivity());
        }
        svPreview.setKeepScreenOn(false);
        mHandler.removeCallbacks(startPlayRunnable);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        HikLog.infoLog(TAG, "camera fragment on attach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        HikLog.infoLog(TAG, "camera fragment on detach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any start or stop requests still queued for the worker.
        mHandlerThread.quit();
        getActivity().unregisterReceiver(mReceiver);
        mIsPreviewStarted = false;
        mIsRecording = false;
        mIsDeviceConnected = false;
        mIsDoConnecting = false;
        // Stopping the blink timer prevents RecordTask from posting to mHandler after the fragment
        // is gone.
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
            mRecordTimer = null;
        }
        if (mPlayer != null) {
            mPlayer = null;
        }
        if (mNPClient != null) {
            mNPClient = null;
        }
        if (mNPCProtocol != null) {
            mNPCProtocol = null;
        }
        HikLog.infoLog(TAG, "camera fragment on destroy");
    }

    /**
     * Only the first call after a disconnect acts: it shows the connected layout with zoom and
     * guide-line extras hidden, then sets the flag that lets startPlay proceed.
     */
    @Override
    public void onWifiConnected() {
        if (!mIsWifiConnected) {
            HikLog.infoLog(Constant.TAG, "Camera onWifiConnected");
            if (llRedLine != null) {
                llRedLine.setVisibility(View.GONE);
            }
            if (ibZoomPreview != null) {
                ibZoomPreview.setVisibility(View.GONE);
            }
            showLayout(LAYOUT_CONNECTED);
            mIsWifiConnected = true;
        }
    }

    /**
     * Only acts when previously connected. It queues the preview stop, returns to portrait if
     * zoomed, hides the status icons, clears the album and shows the not-connected layout. The
     * flag is cleared afterward, so no new preview can start.
     */
    @Override
    public void onWifiDisconnected() {
        if (mIsWifiConnected) {
            HikLog.infoLog(Constant.TAG, "Camera onWifiDisconnected");
            stopPlay(getActivity());
            if (llRedLine != null) {
                llRedLine.setVisibility(View.GONE);
            }
            if (ibZoomPreview != null) {
                ibZoomPreview.setVisibility(View.GONE);
            }
            if (mIsZoomed) {
                disconnectPortrait();
            }
            if (tvVideoInfo != null) {
                tvVideoInfo.setVisibility(View.GONE);
            }
            if (ivSdStatus != null) {
                ivSdStatus.setVisibility(View.GONE);
            }
            showLayout(LAYOUT_NOT_CONNECTED);
            resetAlbum();
            mIsWifiConnected = false;
            if (ivRecord != null) {
                ivRecord.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike onWifiDisconnected, this has no guard flag and leaves mIsWifiConnected set. It resets
     * the UI and album and stops the preview only if one was started.
     */
    @Override
    public void onDeviceDisconnected() {
        HikLog.infoLog(Constant.TAG, "Camera onDeviceDisconnected");
        if (llRedLine != null) {
            llRedLine.setVisibility(View.GONE);
        }
        if (ibZoomPreview != null) {
            ibZoomPreview.setVisibility(View.GONE);
        }
        if (mIsZoomed) {
            disconnectPortrait();
        }
        if (tvVideoInfo != null) {
            tvVideoInfo.setVisibility(View.GONE);
        }
        if (ivSdStatus != null) {
            ivSdStatus.setVisibility(View.GONE);
        }
        showLayout(LAYOUT_NOT_CONNECTED);
        resetAlbum();
        if (mIsPreviewStarted) {
            stopPlay(getActivity());
        }
    }

    /**
     * Does nothing until findView has bound both layouts. Connected shows the preview area with
     * the cover image; not-connected hides the preview and every overlay control and shows the
     * help text. A pending connecting dialog is dismissed on either call.
     */
    @Override
    public void showLayout(int type) {
        HikLog.infoLog(TAG, "show type is " + type);
        if (rlDeviceNotConnected != null && rlDeviceConnected != null) {
            try {
                if (mIsDoConnecting) {
                    ((MainActivity) getActivity()).dismissConnectingDialog();
                    mIsDoConnecting = false;
                }
                switch (type) {
                    case LAYOUT_CONNECTED:
                        rlDeviceNotConnected.setVisibility(View.GONE);
                        rlDeviceConnected.setVisibility(View.VISIBLE);
                        showSurfaceCover();
                        svPreview.setVisibility(View.VISIBLE);
                        llPreviewHelp.setVisibility(View.GONE);
                        btnLineShowGone.setVisibility(View.VISIBLE);
                        break;

                    case LAYOUT_NOT_CONNECTED:
                        rlDeviceNotConnected.setVisibility(View.VISIBLE);
                        rlDeviceConnected.setVisibility(View.GONE);
                        llRedLine.setVisibility(View.GONE);
                        hideSurfaceCover();
                        svPreview.setVisibility(View.GONE);
                        llPreviewHelp.setVisibility(View.VISIBLE);
                        ibZoomPreview.setVisibility(View.GONE);
                        ivRecord.setVisibility(View.GONE);
                        btnLineShowGone.setVisibility(View.GONE);
                        vLineShowGone.setVisibility(View.GONE);
                        btnPreview.setVisibility(View.GONE);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the translated resolution text, or hides it when the translation is empty. The SD icon
     * appears for any SD status other than normal, case ignored. An empty status leaves the icon
     * as it was.
     */
    public void setPreviewSurfaceInfo() {
        String strTemp = TranslateUtil.translate(Constant.RESOLUTION);
        HikLog.debugLog(Constant.TAG, Constant.RESOLUTION + " / " + Constant.SD_STATUS);
        if (tvVideoInfo != null) {
            if (StringUtil.isEmpty(strTemp)) {
                tvVideoInfo.setVisibility(View.GONE);
            } else {
                tvVideoInfo.setText(TranslateUtil.translate(Constant.RESOLUTION));
                tvVideoInfo.setVisibility(View.VISIBLE);
            }
        }
        if (ivSdStatus != null) {
            if (!StringUtil.isEmpty(Constant.SD_STATUS)) {
                ivSdStatus.setVisibility(Constant.SD_STATUS.equalsIgnoreCase("normal") ?
                        View.GONE : View.VISIBLE);
            }

        }
    }

    /**
     * Failed sends are reported with the literal message amba_send_failed; only a failed capture
     * shows a toast, and only while the activity is not finishing. Every other reply is decoded
     * here and posted to mHandler, so view changes happen on the main thread.
     */
    @Override
    public void receiverMessage(int msgID, String msg) {
        if ("amba_send_failed".equalsIgnoreCase(msg)) {
            if (msgID == AmbaConstant.AMBA_TAKE_PHOTO && !getActivity().isFinishing()) {
                HikLog.errorLog(TAG, "send failed in take photo");
                mHandler.sendEmptyMessage(MSG_SEND_FAILED);
            } else {
                HikLog.errorLog(TAG, "camera fragment send failed");
            }
        } else {
            // Return code from the reply, used by the record start and stop cases; 0 means success
            // in showToastMsg and showPhotoResult.
            int result = AnalysicResult.getRval(msg);
            switch (msgID) {
                case AmbaConstant.AMBA_TAKE_PHOTO:
                    Message photoMsg = new Message();
                    photoMsg.what = MSG_TAKE_PHOTO;
                    photoMsg.obj = msg;
                    mHandler.sendMessage(photoMsg);
                    break;

                case AmbaConstant.AMBA_FORMAT:
                    mHandler.sendEmptyMessage(MSG_RESET_ALBUM);
                    break;

                case AmbaConstant.AMBA_NOTIFICATION:
                    NotificationJson notifyJson = AmbaUtil.getNotificationJSON(msg);
                    // A new photo or file notification refreshes the album; SD card removal clears
                    // it.
                    if (notifyJson.getType().equalsIgnoreCase("photo_taken") ||
                            notifyJson.getType().equalsIgnoreCase("file_new")) {
                        Message notifyMsg = new Message();
                        notifyMsg.what = MSG_NOTIFICATION;
                        notifyMsg.obj = msg;
                        mHandler.sendMessage(notifyMsg);
                    } else if ("SD_rm".equalsIgnoreCase(notifyJson.getType())) {
                        mHandler.sendEmptyMessage(MSG_RESET_ALBUM);
                    } else if (notifyJson.getType().startsWith("record")) {
                        mIsRecording = AnalysicResult.isOnRecording(notifyJson.getType(),
                                MyApplication.getInstance().getChannel());
                        if (mIsRecording) {
                            mHandler.sendEmptyMessage(MSG_RECORD_TRUE);
                        } else {
                            mHandler.sendEmptyMessage(MSG_RECORD_FALSE);
                        }
                    } else if ("start_record".equals(notifyJson.getType())) {
                        mHandler.sendEmptyMessage(MSG_RECORD_TRUE);
                        AmbaConstant.AMBA_CHANNEL = notifyJson.getParam();
                    } else if ("stop_record".equals(notifyJson.getType())) {
                        mHandler.sendEmptyMessage(MSG_RECORD_FALSE);
                        AmbaConstant.AMBA_CHANNEL = notifyJson.getParam();
                    } else if ("stop_encode".equals(notifyJson.getType())) {
                        mHandler.sendEmptyMessage(MSG_ENCODE_STOP);
                        AmbaConstant.AMBA_CHANNEL = notifyJson.getParam();
                        HikLog.debugLog(Constant.TAG, "channel: " + AmbaConstant.AMBA_CHANNEL);
                    } else if ("RES_CHG".equalsIgnoreCase(notifyJson.getType())) {
                        Constant.RESOLUTION = notifyJson.getParam();
                        mHandler.sendEmptyMessage(MSG_RES_CHANGED);
                    } else if ("start_encode".equals(notifyJson.getType())) {
                        // restart the preview shortly after encoding resumes
                        mHandler.sendEmptyMessageDelayed(MSG_ENCODE_START, 2000);
                    }
                    break;

                // The reply code rides in arg1 so showToastMsg can pick the success text or an
                // error reason.
                case AmbaConstant.AMBA_RECORD_START:
                    Message recordStartMsg = new Message();
                    recordStartMsg.what = MSG_RECORD_START;
                    recordStartMsg.arg1 = result;
                    mHandler.sendMessage(recordStartMsg);
                    break;

                case AmbaConstant.AMBA_RECORD_STOP:
                    Message recordStopMsg = new Message();
                    recordStopMsg.what = MSG_RECORD_STOP;
                    recordStopMsg.arg1 = result;
                    mHandler.sendMessage(recordStopMsg);
                    break;

                // Any settings reply proves the device link, so both connection flags are set. An
                // app_status reply also syncs the record button: a parameter that does not start
                // with record is treated as not recording.
                case AmbaConstant.AMBA_GET_SETTING:
                    mIsWifiConnected = true;
                    mIsDeviceConnected = true;
                    if ("app_status".equals(AnalysicResult.getType(msg))) {
                        HikLog.debugLog(TAG, "------get setting msg: " + msg);
                        if (AnalysicResult.getParam(msg).startsWith("record")) {
                            mIsRecording = AnalysicResult.isOnRecording(AnalysicResult.getParam(msg),
                                    MyApplication.getInstance().getChannel());
                            if (mIsRecording) {
                                mHandler.sendEmptyMessage(MSG_RECORD_TRUE);
                            } else {
                                mHandler.sendEmptyMessage(MSG_RECORD_FALSE);
                            }
                        } else {
                            mHandler.sendEmptyMessage(MSG_RECORD_FALSE);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Routes every clickable control bound in findView, initView and the preview error dialog.
     * dialog_confirm is wired there but has no case, so it falls to default.
     */
    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        switch (viewID) {
            case R.id.dev_connect:
                connectWifi();
                break;

            case R.id.camera_play:
                startPlay(getActivity());
                break;

            // The zoom button and the landscape back button share one toggle; mIsZoomed is updated
            // later by onConfigurationChanged after the rotation.
            case R.id.btn_zoom_preview:
            case R.id.ib_back:
                if (!mIsZoomed) {
                    toLandscape();
                } else {
                    toPortrait();
                }
                break;

            case R.id.dialog_cancel:
                ((BaseActivity) getActivity()).dismissCustomDialog();
                llPreviewHelp.setVisibility(View.VISIBLE);
                break;

            case R.id.camera_setting:
                if (AmbaUtil.getInstance().isClientEnable()) {
                    Intent settingIt = new Intent(getActivity(), SettingActivity.class);
                    startActivity(settingIt);
                } else {
                    showToast(getActivity(), getString(R.string.setting_not_connected));
                }
                break;

            // The line position is recomputed each time it is shown, so a percentage changed in
            // settings is used.
            case R.id.btn_show_gone:
                if (mIsLineVisible) {
                    btnLineShowGone.setBackgroundResource(R.drawable.line_show_gone);
                    vLineShowGone.setVisibility(View.GONE);
                } else {
                    setHiddenLinePosition();
                    btnLineShowGone.setBackgroundResource(R.drawable.line_show);
                    vLineShowGone.setVisibility(View.VISIBLE);
                }
                mIsLineVisible = !mIsLineVisible;
                break;

            // In landscape, tapping the preview shows or hides the back bar; in portrait the tap
            // does nothing.
            case R.id.player_surface:
                if (mIsZoomed) {
                    if (rlBack.getVisibility() == View.VISIBLE) {
                        rlBack.setVisibility(View.GONE);
                    } else {
                        rlBack.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // Toggles the bottom bar only while a stream is playing; no click listener for
            // video_frame is registered in findView or initView.
            case R.id.video_frame:
                if (mIsPlaying) {
                    if (rlBottomPreview.getVisibility() == View.GONE) {
                        rlBottomPreview.setVisibility(View.VISIBLE);
                    } else {
                        rlBottomPreview.setVisibility(View.GONE);
                    }
                }
                break;

            case R.id.tv_enter_history:
            case R.id.btn_enter_history:
                Intent hisIt = new Intent(getActivity(), HistoryActivity.class);
                startActivity(hisIt);
                break;

            case R.id.album_1:
                enterPlayActivity(mPhotoJson1);
                break;

            case R.id.album_2:
                enterPlayActivity(mPhotoJson2);
                break;

            case R.id.album_3:
                enterPlayActivity(mPhotoJson3);
                break;

            case R.id.album_4:
                enterPlayActivity(mPhotoJson4);
                break;

            case R.id.btnRecord:
                startOrStopRecord();
                break;

            case R.id.capture:
                captureImage();
                break;

            default:
                break;
        }
    }

    /**
     * Opens the device session if the phone is already on the device network; otherwise opens the
     * Wi-Fi list. Connecting shows the dialog and sets mIsDoConnecting, so the next showLayout
     * closes it. The client is created on first use and its init thread restarted otherwise.
     */
    public void connectWifi() {
        if (getActivity() != null) {
            final WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo curConnection = manager.getConnectionInfo();
            // The SSID is upper-cased before the check, so a lower-case network name also matches
            // the marker text.
            if (curConnection.getSSID().toUpperCase().contains("RS-DVR")) {
                if (NetworkUtil.isDeviceWifiAvailable(getContext())) {
                    ((MainActivity) getActivity()).showConnectingDialog();
                    mIsDoConnecting = true;
                    if (!AmbaUtil.getInstance().isClientEnable()) {
                        HikLog.debugLog(TAG, "onCreate initClient");
                        AmbaUtil.getInstance().initClient(getContext());
                    } else {
                        AmbaUtil.getInstance().restartInitThread(getContext());
                    }
                } else {
                    startWifiSetting();
                }

            } else {
                startWifiSetting();
            }
        }
    }

    /**
     * Fire-and-forget; the outcome comes back through receiverMessage as AMBA_TAKE_PHOTO or a send
     * failure.
     */
    private void captureImage() {
        AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_TAKE_PHOTO, null, null);
    }

    /**
     * Picks the command from the cached state; mIsRecording itself is changed only by the later
     * notification or reply.
     */
    private void startOrStopRecord() {
        if (mIsRecording) {
            AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_RECORD_STOP, null, null);
        } else {
            AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_RECORD_START, null, null);
        }
    }

    /**
     * Saves the current frame size, goes full screen and requests landscape. The frame is resized
     * in onConfigurationChanged once the rotation happens, and the title, bottom controls and tabs
     * are hidden so the video fills the screen.
     */
    private void toLandscape() {
        mVideoFrameLayoutParam = flVideoFrame.getLayoutParams();
        if (getActivity() != null) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        rlCameraTitle.setVisibility(View.GONE);
        rlDeviceConnected.setVisibility(View.GONE);
        rlBack.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).hideTabLayout();
    }

    /**
     * Reverses toLandscape's window flags and visibility changes; the frame height and mIsZoomed
     * are restored in onConfigurationChanged.
     */
    private void toPortrait() {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        rlCameraTitle.setVisibility(View.VISIBLE);
        rlDeviceConnected.setVisibility(View.VISIBLE);
        rlBack.setVisibility(View.GONE);
        ((MainActivity) getActivity()).showTabLayout();
    }

    /**
     * Sizes the video frame from the requested orientation, not the new configuration. Landscape
     * adds the navigation-bar height to the width; for example 1794 px plus a 126 px bar gives
     * 1920 px, so the video reaches the screen edge. Portrait uses full width and a 200 dp height
     * converted to pixels.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int mScreenWidth = dm.widthPixels;
        int mScreenHeight = dm.heightPixels;
        int orientation = getActivity().getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // full screen
            int bottomHeight = ScreenUtil.getBottomStatusHeight(getActivity());
            flVideoFrame.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth + bottomHeight, mScreenHeight));
            mIsZoomed = true;
            ibZoomPreview.setImageResource(R.drawable.btn_play_zoomin_bg);
        } else {
            // regular
            flVideoFrame.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth,
                    TranslateUtil.dip2px(getActivity(), 200.0F)));
            mIsZoomed = false;
            ibZoomPreview.setImageResource(R.drawable.btn_play_zoomout_bg);
        }
    }

    /**
     * Returns to portrait without waiting for a configuration change, restoring the frame size
     * saved by toLandscape and clearing mIsZoomed at once. Unlike toPortrait, it leaves the bottom
     * controls hidden, since a not-connected layout follows.
     */
    private void disconnectPortrait() {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        rlCameraTitle.setVisibility(View.VISIBLE);
        rlBack.setVisibility(View.GONE);
        ((MainActivity) getActivity()).showTabLayout();
        flVideoFrame.setLayoutParams(mVideoFrameLayoutParam);
        mIsZoomed = false;
        ibZoomPreview.setImageResource(R.drawable.btn_play_zoomout_bg);
    }

    /**
     * File type 3 is a video and opens the player screen; any other type opens the image viewer.
     * Both get the album item's HTTP URL and mark it as remote. An empty slot does nothing.
     */
    private void enterPlayActivity(TakePhotoJson model) {
        if (model != null) {
            Intent playIntent;
            if (model.getFileType() == 3) {//video
                playIntent = new Intent(getActivity(), HikPlayActivity.class);
                playIntent.putExtra("videoPath", model.getUrl());
                playIntent.putExtra("isLocal", false);
            } else {//photo
                playIntent = new Intent(getActivity(), ImageViewActivity.class);
                playIntent.putExtra("videoPath", model.getUrl());
                playIntent.putExtra("isLocal", false);
            }
            startActivity(playIntent);
        }
    }

    private void startWifiSetting() {
        Intent intent = new Intent(getActivity(), WifiListActivity.class);
        startActivity(intent);
    }

    private void getLocation() {

    }

    /**
     * Posted once a second by mRecordTimer; each tick flips the record marker's selected state,
     * giving a blink with a two-second cycle.
     */
    class RecordTask extends TimerTask {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(MSG_SWITCH_RECORD);
        }
    }

    /**
     * Pushes the new file into slot 1 and shifts older ones down, copying from the oldest slot
     * first so no entry is overwritten before it is moved. For example, with slots 1 to 3 filled,
     * 3 goes to 4, 2 to 3, 1 to 2, and the new file lands in 1. With all four filled, the old slot
     * 4 contents are replaced and dropped.
     */
    private void setPhotoJson(String msg) {
        TakePhotoJson model = getModel(msg);

        // Empty album: the first file gets a fresh slot 1 entry.
        if (mPhotoJson1 == null && mPhotoJson2 == null) {
            mPhotoJson1 = new TakePhotoJson();
            mPhotoJson1.setUrl(AmbaUtil.getHTTPUrl(model.getParam()));
            mPhotoJson1.setThumbnailUrl(AmbaUtil.getThumbPath(model.getUrl()));
            mPhotoJson1.setFileType(model.getFileType());
            vCapture1.setVisibility(View.VISIBLE);
        } else if (mPhotoJson1 != null && mPhotoJson2 == null) {
            mPhotoJson2 = new TakePhotoJson();
            copyToNext(mPhotoJson1, mPhotoJson2);

            mPhotoJson1.setUrl(AmbaUtil.getHTTPUrl(model.getParam()));
            mPhotoJson1.setFileType(model.getFileType());
            mPhotoJson1.setThumbnailUrl(model.getThumbnailUrl());

            vCapture1.setVisibility(View.VISIBLE);
            vCapture2.setVisibility(View.VISIBLE);
        } else if (mPhotoJson1 != null && mPhotoJson2 != null && mPhotoJson3 == null) {
            mPhotoJson3 = new TakePhotoJson();
            copyToNext(mPhotoJson2, mPhotoJson3);
            copyToNext(mPhotoJson1, mPhotoJson2);

            mPhotoJson1.setUrl(AmbaUtil.getHTTPUrl(model.getParam()));
            mPhotoJson1.setFileType(model.getFileType());
            mPhotoJson1.setThumbnailUrl(model.getThumbnailUrl());

            vCapture1.setVisibility(View.VISIBLE);
            vCapture2.setVisibility(View.VISIBLE);
            vCapture3.setVisibility(View.VISIBLE);
        } else if (mPhotoJson1 != null && mPhotoJson2 != null && mPhotoJson3 != null && mPhotoJson4 == null) {
            mPhotoJson4 = new TakePhotoJson();
            copyToNext(mPhotoJson3, mPhotoJson4);
            copyToNext(mPhotoJson2, mPhotoJson3);
            copyToNext(mPhotoJson1, mPhotoJson2);

            mPhotoJson1.setUrl(AmbaUtil.getHTTPUrl(model.getParam()));
            mPhotoJson1.setFileType(model.getFileType());
            mPhotoJson1.setThumbnailUrl(model.getThumbnailUrl());

            vCapture1.setVisibility(View.VISIBLE);
            vCapture2.setVisibility(View.VISIBLE);
            vCapture3.setVisibility(View.VISIBLE);
            vCapture4.setVisibility(View.VISIBLE);
        } else {
            copyToNext(mPhotoJson3, mPhotoJson4);
            copyToNext(mPhotoJson2, mPhotoJson3);
            copyToNext(mPhotoJson1, mPhotoJson2);

            mPhotoJson1.setUrl(AmbaUtil.getHTTPUrl(model.getParam()));
            mPhotoJson1.setFileType(model.getFileType());
            mPhotoJson1.setThumbnailUrl(model.getThumbnailUrl());

            vCapture1.setVisibility(View.VISIBLE);
            vCapture2.setVisibility(View.VISIBLE);
            vCapture3.setVisibility(View.VISIBLE);
            vCapture4.setVisibility(View.VISIBLE);
        }


        // Redraws from the oldest slot to the newest; slot 1 is always filled by now, so it needs
        // no null check.
        if (mPhotoJson4 != null) {
            showImage(mPhotoJson4, ivCapture4, ivCapturePlay4);
            if (mPhotoJson4.getFileType() == 3) {//video
                ivCapturePlay4.setVisibility(View.VISIBLE);
            } else {
                ivCapturePlay4.setVisibility(View.GONE);
            }
        }
        if (mPhotoJson3 != null) {
            showImage(mPhotoJson3, ivCapture3, ivCapturePlay3);
            if (mPhotoJson3.getFileType() == 3) {//video
                ivCapturePlay3.setVisibility(View.VISIBLE);
            } else {
                ivCapturePlay3.setVisibility(View.GONE);
            }
        }
        if (mPhotoJson2 != null) {
            showImage(mPhotoJson2, ivCapture2, ivCapturePlay2);
            if (mPhotoJson2.getFileType() == 3) {//video
                ivCapturePlay2.setVisibility(View.VISIBLE);
            } else {
                ivCapturePlay2.setVisibility(View.GONE);
            }
        }
        showImage(mPhotoJson1, ivCapture1, ivCapturePlay1);
    }

    /**
     * Copies the three displayed fields one by one, so source and target stay separate objects.
     */
    private void copyToNext(TakePhotoJson source, TakePhotoJson target) {
        target.setUrl(source.getUrl());
        target.setFileType(source.getFileType());
        target.setThumbnailUrl(source.getThumbnailUrl());
    }

    /**
     * Parses the reply and classifies it by the file path in its param: image files get type 2,
     * anything else type 3. Both use the param as the URL. For a video, the thumbnail path swaps
     * .mp4 for .thm, for example clip.mp4 becomes clip.thm.
     */
    private TakePhotoJson getModel(String msg) {
        TakePhotoJson model = JSON.parseObject(msg, TakePhotoJson.class);
        if (AmbaUtil.isImageFile(model.getParam())) {
            HikLog.infoLog(TAG, "photo taken type is image");
            model.setFileType(2);
            model.setUrl(model.getParam());
        } else {
            HikLog.infoLog(TAG, "photo taken type is video");
            model.setFileType(3);
            model.setUrl(model.getParam());
            model.setThumbnailUrl(model.getUrl().replace(".mp4", ".thm"));
        }
        return model;
    }

    private void showTakePhotoFailed() {
        HikLog.errorLog(TAG, "send take photo failed");

        String photoMsg = getResources().getString(R.string.send_data_failed);
        showToast(getActivity(), photoMsg);
    }

    /**
     * Loads a slot's image with Glide: the screenshot placeholder for an empty slot, the video
     * thumbnail URL for type 3 with the play overlay shown, or the photo's thumb path otherwise.
     * Errors, such as a destroyed context, are caught and logged.
     */
    private void showImage(TakePhotoJson model, ImageView capImage, ImageView capPlay) {
        try {
            if (model == null) {
                Glide.with(mContext).load(R.drawable.img_screenshot)
                        .placeholder(R.drawable.img_screenshot)
                        .fallback(R.drawable.img_screenshot)
                        .into(capImage);
                capPlay.setVisibility(View.GONE);
            } else {
                if (model.getFileType() == 3) {//video

                    Glide.with(mContext).load(AmbaUtil.getHTTPUrl(model.getThumbnailUrl()))
                            .placeholder(R.drawable.img_default_video)
                            .fallback(R.drawable.img_default_video)
                            .into(capImage);
                    capPlay.setVisibility(View.VISIBLE);
                } else {//photo
                    HikLog.infoLog(TAG, "load image path is " + model.getUrl());

                    Glide.with(mContext).load(AmbaUtil.getThumbPath(model.getUrl()))
                            .placeholder(R.drawable.img_default_image)
                            .fallback(R.drawable.img_default_image)
                            .into(capImage);
                    capPlay.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A zero return code shows success and a progress dialog for up to 5000 ms; the photo_taken
     * notification dismisses it through MSG_NOTIFICATION. A nonzero code is mapped through
     * ErrorInfo to a readable reason.
     */
    private void showPhotoResult(String msg) {
        String photoMsg;
        int result = AnalysicResult.getRval(msg);
        if (result == 0) {
            photoMsg = getString(R.string.take_photot_success);
            if (getActivity() != null) {
                showToast(getActivity(), photoMsg);
                ((MainActivity) getActivity()).showCustomProgressDialog(getActivity().
                        getString(R.string.take_photo_loading), 5000);
            }
        } else {
            ErrorInfo errorInfo = new ErrorInfo(getContext());
            photoMsg = errorInfo.getErrorReason(errorInfo.getErrorPositon(result));
            if (getActivity() != null) {
                showToast(getActivity(), photoMsg);
            }
        }
    }

    /**
     * Fades the cover over the preview in over 800 ms; the visibility check keeps repeated calls
     * from replaying the animation.
     */
    private void showSurfaceCover() {
        if (ivSurfaceCover.getVisibility() != View.VISIBLE) {
            Animation animationIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            animationIn.setDuration(800);
            ivSurfaceCover.setAnimation(animationIn);
            ivSurfaceCover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverse of showSurfaceCover, with the same 800 ms fade and the same guard against repeat
     * calls.
     */
    private void hideSurfaceCover() {
        if (ivSurfaceCover.getVisibility() == View.VISIBLE) {
            Animation animationOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            animationOut.setDuration(800);
            ivSurfaceCover.setAnimation(animationOut);
            ivSurfaceCover.setVisibility(View.GONE);
        }
    }

    /**
     * Toasts the outcome of a record start or stop command; a nonzero result is shown as the
     * ErrorInfo reason for that code.
     */
    private void showToastMsg(int msgId, int result) {
        String photoMsg;
        ErrorInfo errorInfo = new ErrorInfo(getContext());
        switch (msgId) {
            case MSG_RECORD_START:
                if (result == 0) {
                    photoMsg = getString(R.string.start_record);
                    showToast(getActivity(), photoMsg);
                } else {
                    photoMsg =
                            errorInfo.getErrorReason(errorInfo.getErrorPositon(result));
                    showToast(getActivity(), photoMsg);
                }
                break;
            case MSG_RECORD_STOP:
                if (result == 0) {
                    photoMsg = getString(R.string.stop_record);
                    showToast(getActivity(), photoMsg);
                    // A successful stop clears the record state directly. A successful start waits
                    // for the device's record notification to set it.
                    mHandler.sendEmptyMessage(MSG_RECORD_FALSE);
                } else {
                    photoMsg =
                            errorInfo.getErrorReason(errorInfo.getErrorPositon(result));
                    showToast(getActivity(), photoMsg);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Single-argument form for codes with no result value; only MSG_ENCODE_STOP has a message, and
     * nothing is shown once the fragment is detached.
     */
    private void showToastMsg(int msgId) {
        String photoMsg;
        switch (msgId) {

            case MSG_ENCODE_STOP:
                if (getActivity() != null) {
                    photoMsg = getString(R.string.device_stop_encode);
                    showToast(getActivity(), photoMsg);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Inflates the shared OK/cancel dialog with the preview-failed title; both buttons route back
     * to onClick, where cancel closes it and shows the help text again.
     */
    private void showPreviewErrorDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ok_cancel, null);
        ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.preview_failed);
        v.findViewById(R.id.dialog_cancel).setOnClickListener(this);
        v.findViewById(R.id.dialog_confirm).setOnClickListener(this);
        ((BaseActivity) getActivity()).showCustomDialog(v, R.style.dialog, null, null, null, true);
    }

    /**
     * Clears all four slots and redraws them with the empty placeholder. This is used on SD
     * removal, formatting and disconnects.
     */
    private void resetAlbum() {
        mPhotoJson1 = null;
        mPhotoJson2 = null;
        mPhotoJson3 = null;
        mPhotoJson4 = null;
        showImage(mPhotoJson1, ivCapture1, ivCapturePlay1);
        showImage(mPhotoJson2, ivCapture2, ivCapturePlay2);
        showImage(mPhotoJson3, ivCapture3, ivCapturePlay3);
        showImage(mPhotoJson4, ivCapture4, ivCapturePlay4);
    }

    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Starts playback as soon as the surface exists, but only if the fragment is the
            // visible page; the mIsWifiConnected check inside startPlay still applies.
            if (getUserVisibleHint()) {
                startPlay(getActivity());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * Finishes the activity when the sleep broadcast arrives.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the sleep action closes the activity; the screen actions also registered in
            // initView fall through.
            if (intent.getAction().equalsIgnoreCase("org.videolan.vlc.SleepIntent")) {
                getActivity().finish();
            }
        }
    };

    /**
     * start play video
     */
    public void startPlay(@NonNull Activity context) {
        // Without Wi-Fi nothing happens, including the keep-screen-on flag. Removing both pending
        // worker codes before posting keeps only the latest request. For example, a stop queued
        // but not yet run is cancelled by a following play, and the worker, still marked playing,
        // ignores the play, so the stream keeps running.
        if (mIsWifiConnected) {
            if (mPlayStopHandler != null) {
                mPlayStopHandler.removeMessages(MSG_PLAY_THREAD);
                mPlayStopHandler.removeMessages(MSG_STOP_THREAD);
                mPlayStopHandler.sendEmptyMessage(MSG_PLAY_THREAD);
            }

            // Holds the screen awake during the preview; stopPlay clears the flag.
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mIsPreviewStarted = true;
            if (btnPreview != null) {
                btnPreview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts the stop to the worker after cancelling the header watchdog, lets the screen sleep,
     * and hides zoom and the record marker. Stopping an idle preview is harmless, because the
     * worker ignores MSG_STOP_THREAD when nothing is playing.
     */
    public void stopPlay(@NonNull Activity context) {
        if (context != null) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            if (mPlayStopHandler != null) {
                mPlayStopHandler.removeMessages(MSG_PLAY_THREAD);
                mPlayStopHandler.removeMessages(MSG_STOP_THREAD);
                mPlayStopHandler.sendEmptyMessage(MSG_STOP_THREAD);
            }

            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (ibZoomPreview != null) {
                ibZoomPreview.setVisibility(View.GONE);
            } else {
                HikLog.infoLog(TAG, "unfortunately! ibZoomPreview null");
            }
            if (ivRecord != null) {
                ivRecord.setVisibility(View.GONE);
            } else {
                HikLog.infoLog(TAG, "unfortunately! ivRecord null");
            }
        }
    }


    /**
     * Toggles between pause and resume on the current port, tracking the state in mIsPlaying; it
     * does nothing before a player exists.
     */
    private void pausePlay() {
        if (mPlayer != null) {
            if (mIsPlaying) {
                mPlayer.pause(mPortID, 1);
                mIsPlaying = false;
            } else {
                mPlayer.pause(mPortID, 0);
                mIsPlaying = true;
            }
        }
    }


    /**
     * Called by NPClient with stream bytes for the opened client. Type 0 is the stream header,
     * which opens and starts the player once per session; type 1 is video, which is fed to the
     * player. Other types are only logged.
     */
    @Override
    public void onNPCData(int nClientId, int nDataType, byte[] byData, int nDataLen, byte[] userData) {
        switch (nDataType) {
            case 0:
                // The header is used once; a repeated header in the same session is ignored so the
                // stream is not reopened.
                if (!hasGetHead) {
                    hasGetHead = true;
                    if (mPlayer != null) {
                        HikLog.infoLog(Constant.PLAYER_TAG, "NPC_DATA_SDP inputData 1 nDataLen=" + nDataLen);
                        if (!mPlayer.setStreamOpenMode(mPortID, 0)) {
                            HikLog.errorLog(Constant.PLAYER_TAG, "onNPCData setStreamOpenMode fail: " + mPlayer.getLastError(mPortID));
                        }

                        // The header bytes go to the player as session info, with their length
                        // taken from nDataLen.
                        Player.SESSION_INFO info = new Player.SESSION_INFO();
                        info.nInfoLen = nDataLen;
                        info.nInfoType = 1;
                        if (!mPlayer.openStreamAdvanced(mPortID, 1, info, byData, BUFF_SIZE)) {
                            HikLog.errorLog(Constant.PLAYER_TAG, "onNPCData openStreamAdvanced fail err=" + mPlayer.getLastError(mPortID));
                        }

                        if (!mPlayer.play(mPortID, mPreviewHolder)) {
                            HikLog.errorLog(Constant.PLAYER_TAG, "onNPCData play fail: " + String.valueOf(mPlayer.getLastError(mPortID)));
                        }
                        mIsPlaying = true;
                        // Armed only if no watchdog is running. The 4000 ms one-shot calls
                        // onPlayFailed from the Timer thread unless a video packet cancels it
                        // first.
                        if (mTimer == null) {
                            mTimer = new Timer();
                            // stop the preview if no video data arrives in time
                            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    onPlayFailed();
                                }
                            }, 4000);
                        }
                    }
                }
                break;
            case 1: //NPC_DATA_VIDEO:
                if (mPlayer != null) {
                    // The first video packet cancels the watchdog; later packets find mTimer null
                    // and skip this.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    HikLog.infoLog(TAG, "NPC_DATA_VIDEO inputData 1 nDataLen=" + nDataLen);
                    if (!mPlayer.inputData(mPortID, byData, nDataLen)) {
                        HikLog.infoLog(TAG, "inputData fail nDataLen=" + String.valueOf(mPlayer.getLastError(mPortID)));
                    }

                }
                break;

            default:
                HikLog.errorLog(Constant.PLAYER_TAG, "onNPCData nDataType=" + nDataType);
                break;
        }
    }

    @Override
    public void onNPCMsg(int nClientId, int nMsgType, byte[] byMsg, int nMsgLen, byte[] userData) {

    }

    /**
     * A failed start or no video in time: the play button returns on the main thread, and stopPlay
     * queues the matching close, which releases what the start took. On the worker the close runs
     * at once, so a play asked for before the queued close runs is not dropped.
     */
    private void onPlayFailed() {
        // Only the worker thread runs the stop inline here.
        if (Looper.myLooper() == mHandlerThread.getLooper()) {
            mPlayStopHandler.handleMessage(mPlayStopHandler.obtainMessage(MSG_STOP_THREAD));
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (btnPreview != null) {
                    btnPreview.setVisibility(View.VISIBLE);
                }
                stopPlay(getActivity());
            }
        });
    }

    /**
     * Creates and starts the worker thread and its handler once. Later calls find mPlayStopHandler
     * set and return, so HandlerThread.start is not called twice.
     */
    private void initStartStopHandler() {
        if (mPlayStopHandler == null) {
            mHandlerThread.start();
            mPlayStopHandler = new Handler(mHandlerThread.getLooper()) {
                // The worker's own play state, separate from mIsPlaying. It drops a second play
                // while a session is open and a stop when none is, so open and close stay paired.
                private boolean isPlaying = false;

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_PLAY_THREAD:
                            if (!isPlaying) {
                                // The flag is set before the setup steps; a failed step calls
                                // onPlayFailed, whose MSG_STOP_THREAD clears it again.
                                isPlaying = true;
                                mIsPreviewStarted = true;

                                // The player, client and protocol objects are created lazily on
                                // the worker and kept across sessions; only the port and client ID
                                // are taken and released per session.
                                if (mPlayer == null) {
                                    mPlayer = Player.getInstance();
                                }
                                if (mNPClient == null) {
                                    mNPClient = NPClient.getInstance();
                                }
                                if (mNPCProtocol == null) {
                                    mNPCProtocol = new NPClient.NPCSignalProtocol();
                                }
                                if (mPlayer == null || mNPClient == null || mNPCProtocol == null) {
                                    HikLog.errorLog(TAG, "startPlay mPlayer == null  || mNPClient == null || mNPCProtocol == null");
                                    onPlayFailed();
                                    return;
                                }

                                mPortID = mPlayer.getPort();
                                // Port numbers outside 0 to 15 are treated as failure; for example
                                // -1 fails and 3 goes on to npcCreate.
                                if (mPortID < 0 || mPortID > 15) {
                                    HikLog.errorLog(TAG, "startPlay getPort fail mPortID=" + mPortID);
                                    onPlayFailed();
                                    return;
                                }
                                // Creates the network client for the stream address; a negative
                                // handle aborts the start through onPlayFailed.
                                mClientID = mNPClient.npcCreate(mRTSPAddress, 0);
                                if (mClientID < 0) {
                                    HikLog.errorLog(TAG, "startPlay npcCreate fail mClientID=" + mClientID);
                                    onPlayFailed();
                                    return;
                                }

                                // zero-terminated copy of the stream address
                                byte[] szUrl = null;
                                // Copies the address bytes and adds a trailing 0, for example
                                // three address bytes become a four-byte array ending in 0.
                                if (mRTSPAddress != null) {
                                    byte[] szUrlOld = mRTSPAddress.getBytes();
                                    try {
                                        szUrl = new byte[szUrlOld.length + 1];
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    for (int i = 0; i < szUrlOld.length; i++) {
                                        szUrl[i] = szUrlOld[i];
                                        HikLog.infoLog(TAG, "NPCCreate szUrl[" + i + "]=" + szUrl[i]);
                                    }
                                    szUrl[szUrl.length - 1] = 0;
                                }
                                // Registers this fragment for client messages before opening; a
                                // nonzero result aborts the start.
                                int nRet = mNPClient.npcSetMsgCallBack(mClientID, CameraFragment.this, szUrl);
                                if (nRet != 0) {
                                    HikLog.errorLog(TAG, "startPlay npcSetMsgCallBack fail nRet=" + nRet);
                                    onPlayFailed();
                                    return;
                                }
                                // On a failed open, the header flag is reset so the next session
                                // runs header setup again.
                                int nOpen = mNPClient.npcOpen(mClientID, CameraFragment.this, szUrl);
                                if (nOpen != 0) {
                                    hasGetHead = false;
                                    onPlayFailed();
                                    HikLog.errorLog(TAG, "startPlay npcOpen fail nOpen=" + nOpen);
                                    return;
                                }

                                // Controls that depend on an open session are shown on the UI
                                // thread; mIsRecording decides whether the record marker appears.
                                // Errors, such as a detached view, are caught and logged.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ibZoomPreview.setVisibility(View.VISIBLE);
                                            if (mIsRecording) {
                                                ivRecord.setVisibility(View.VISIBLE);
                                            } else {
                                                ivRecord.setVisibility(View.GONE);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                            break;
                        case MSG_STOP_THREAD:
                            // Closes the session in the reverse of opening: the network client
                            // first, so no more data reaches onNPCData, then the player buffer,
                            // playback, stream and port. The handles go back to -1.
                            if (isPlaying) {
                                isPlaying = false;
                                mIsPreviewStarted = false;
                                if (mNPClient != null) {
                                    HikLog.infoLog(TAG, "stopPlay2");
                                    mNPClient.npcClose(mClientID);
                                    mNPClient.npcDestroy(mClientID);
                                    mClientID = -1;
                                }

                                if (mPlayer != null) {
                                    boolean resetBufferResult = mPlayer.resetBuffer(mPortID, 1);
                                    HikLog.debugLog(TAG, "reset buffer result is " + resetBufferResult);
                                    HikLog.infoLog(TAG, "stopPlay1");
                                    mPlayer.stop(mPortID);
                                    mPlayer.closeStream(mPortID);
                                    mPlayer.freePort(mPortID);
                                    mPortID = -1;
                                }
                                // Clearing hasGetHead lets the next session's header open the
                                // player again.
                                mIsPlaying = false;
                                hasGetHead = false;
                            }
                            break;
                        default:
                            break;

                    }
                }
            };
        }
    }


    /**
     * Main-thread handler for the MSG_* codes. It reaches the fragment through a weak reference,
     * but as an inner class it also reads fields such as ivRecord and btnRecord directly.
     */
    public class MyHandler extends Handler {
        private final WeakReference<Fragment> mfragment;

        public MyHandler(Fragment fragment) {
            mfragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraFragment fragment = (CameraFragment) mfragment.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_TAKE_PHOTO:
                        fragment.showPhotoResult((String) msg.obj);
                        break;

                    // The new-file notification closes the capture progress dialog opened by
                    // showPhotoResult, then updates the album.
                    case MSG_NOTIFICATION:
                        ((MainActivity) fragment.getActivity()).dismissCustomDialog();
                        fragment.setPhotoJson((String) msg.obj);
                        break;

                    case MSG_RESET_ALBUM:
                        fragment.resetAlbum();
                        break;

                    case MSG_SEND_FAILED:
                        fragment.showTakePhotoFailed();
                        break;

                    case MSG_SWITCH_RECORD:
                        // While a preview runs, each tick makes the record marker visible and then
                        // flips its selected state, which blinks it. Without Wi-Fi it is hidden
                        // instead.
                        if (ivRecord != null) {
                            if (mIsPreviewStarted && ivRecord.getVisibility() == View.GONE) {
                                ivRecord.setVisibility(View.VISIBLE);
                            } else if (!mIsWifiConnected) {
                                ivRecord.setVisibility(View.GONE);
                            }
                            if (ivRecord.isSelected()) {
                                ivRecord.setSelected(false);
                            } else {
                                ivRecord.setSelected(true);
                            }
                        }
                        break;

                    case MSG_RECORD_START:
                        fragment.showToastMsg(MSG_RECORD_START, msg.arg1);
                        break;

                    case MSG_RECORD_STOP:
                        fragment.showToastMsg(MSG_RECORD_STOP, msg.arg1);
                        break;

                    // Starts the one-second blink timer only if none is running, so repeated
                    // record notifications do not stack timers.
                    case MSG_RECORD_TRUE:
                        mIsRecording = true;
                        btnRecord.setSelected(true);
                        if (mRecordTimer == null) {
                            mRecordTimer = new Timer();
                            mRecordTimer.schedule(new RecordTask(), 0, 1000);
                        }
                        break;

                    // Stops the blink and hides the marker; cancelling the timer prevents further
                    // MSG_SWITCH_RECORD ticks from showing it again.
                    case MSG_RECORD_FALSE:
                        mIsRecording = false;
                        btnRecord.setSelected(false);
                        ivRecord.setVisibility(View.GONE);
                        if (mRecordTimer != null) {
                            mRecordTimer.cancel();
                            mRecordTimer = null;
                        }
                        break;

                    // When the device stops encoding, the preview is closed and the user told; a
                    // later start_encode notification posts MSG_ENCODE_START to reopen it.
                    case MSG_ENCODE_STOP:
                        stopPlay(CameraFragment.this.getActivity());
                        fragment.showToastMsg(MSG_ENCODE_STOP);
                        break;

                    case MSG_DELAY_PLAY:
                        startPlay(CameraFragment.this.getActivity());
                        break;

                    // Reopens the preview through the normal startPlay path, so it still requires
                    // mIsWifiConnected.
                    case MSG_ENCODE_START:
                        startPlay(CameraFragment.this.getActivity());
                        break;

                    case MSG_RES_CHANGED:
                        fragment.setPreviewSurfaceInfo();
                        break;

                    default:

                        break;
                }
            }
        }
    }


}
