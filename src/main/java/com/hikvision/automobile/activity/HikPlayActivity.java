/*
 * Plays a single video, or steps through a comma-separated list of videos, on a TextureView
 * through the PlayM4 Player. For local files with a GPS record, it draws the route on a Baidu map
 * (Chinese locale) or a Google map and moves a car marker along it each second. startPlay chooses
 * the source: a copy found in the event or normal download folder is opened with playLocal, and
 * anything else is streamed by playOnLine. In that case the NPClient callback onNPCData sends the
 * first chunks straight to the player and appends the rest to a temp file, which
 * ReadFileBytesThread feeds back into the player. Player callbacks post to MyHandler, which
 * refreshes progress or, for an end message carrying the mode, calls setEndValue and so
 * stopPlayer. The fields player, port and playMode are shared by all these paths; player is null
 * whenever nothing is open, and stopPlayer must be given the mode the player was opened in.
 */
package com.hikvision.automobile.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.DownloadQueue;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.GoogleMapHelper;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;
import com.hikvision.automobile.utils.ScreenUtil;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.VehInfoUtil;
import com.hikvision.automobile.utils.WifiManagerHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;
import org.hik.np.NPClient;
import org.hik.np.NPClientCB;

public class HikPlayActivity extends BaseActivity implements View.OnClickListener,
        NPClientCB.NPCMsgCB, NPClientCB.NPCDataCB, OnGetGeoCoderResultListener {
    public static final String TAG = HikPlayActivity.class.getSimpleName();

    /**
     * Chunk size for the feeder threads, 262144 bytes (256 KiB). readFileSdcardFile reads at most
     * twice this (524288 bytes) per call, onNPCData flushes the head once it passes twice this,
     * and headBuffer holds eight times this (2097152 bytes).
     */
    private static final int BUFFER_SIZE = 262144;

    /**
     * Data type codes that onNPCData switches on; only NPC_DATA_MULTI carries bytes that reach the
     * player, and the other codes are just logged.
     */
    private static final int NPC_DATA_SDP = 0;
    private static final int NPC_DATA_VIDEO = 1;
    private static final int NPC_DATA_AUDIO = 2;
    private static final int NPC_DATA_MULTI = 3;
    private static final int NPC_DATA_HEAD = 4;
    /**
     * Message type in onNPCMsg that marks the NPC stream as fully delivered by setting
     * isStreamClosed. It shares the value 1 with NPC_DATA_VIDEO but belongs to a different
     * callback.
     */
    private static final int NPC_STREAM_CLOSE = 1;

    /**
     * Render target whose SurfaceTexture is what playEx draws into, so playback can only start
     * once onSurfaceTextureAvailable has fired.
     */
    private TextureView sv;

    /**
     * Player channel returned by getPort. It is set to -1 whenever the player is released, and
     * playLocal and playOnLine refuse values outside 0 to 15.
     */
    private int port;
    /**
     * Null whenever no playback is set up. pauseOrResume, the timer tasks and ReadFileBytesThread
     * treat null as nothing playing, and stopPlayer and resetPlayer set it back to null.
     */
    private Player player;
    private SeekBar progressBar;
    private SeekBar progressBarLand;

    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private TextView tvCurrentTimeLand;
    private TextView tvTotalTimeLand;

    private ImageButton btnPause;
    private Button btnPlayback;
    private ImageButton btnZoomOut;
    private ImageButton btnDownload;
    private ImageButton btnPrevious;
    private ImageButton btnNext;
    private ImageButton btnZoomIn;
    private ImageButton btnDownloadLand;
    private ImageButton btnPauseLand;
    private ImageButton btnPreviousLand;
    private ImageButton btnNextLand;
    private ImageButton ibDelete;
    private ImageView ivBackLand;

    /**
     * Changed when a pause(port, 1) or pause(port, 0) call succeeds, when startPlay begins, or
     * when a hardware-decoded surface is reattached, so it follows the player's last known state.
     */
    private boolean isPause;

    /**
     * Played time captured when the surface is destroyed. A value of 0 means
     * onSurfaceTextureAvailable starts playback from scratch; any other value means it tries to
     * reattach the existing player.
     */
    int playedTime;

    private DataThread dataThread;

    /**
     * filePath as bytes with a trailing 0, built in playOnLine and passed as the URL to
     * npcSetMsgCallBack, npcOpen and, when seeking, npcOpenEx.
     */
    byte[] szUrl = null;

    int total = 0; //播放文件总计byte长度

    /**
     * Path or URL of the current video. startPlay rewrites it to a downloaded copy when one
     * exists, and playNext or playPrevious replace it from videoPathArray.
     */
    private String filePath = "";

    private List<String> videoPathArray = new ArrayList<>();
    /**
     * Position of filePath in videoPathArray. It is -1 when the starting path is not in the list,
     * which playNext turns into 0 and playPrevious into the last index.
     */
    private int currentIndex;

    private Context mContext;

    /**
     * Handle from npcCreate; -1 means no NPC client is open, and stopPlayer resets it after
     * npcClose and npcDestroy.
     */
    private int clientID = -1;
    private NPClient npclient = null;
    private NPClient.NPCSignalProtocol NPCProtocol = null;

    /**
     * Total length used to clamp the shown current time, filled by setProgressValue or
     * getVideoTime.
     */
    private long fileTotalSeconds = 0;
    /**
     * setProgressValue keeps asking the player for the file time while isFirstCB is true; tryCount
     * lets it accept the error value ten times and give up on the eleventh failed call.
     */
    private boolean isFirstCB = true;
    private int tryCount = 0;

    /**
     * One temp file is shared by two streams. onNPCData appends through tmpFileOutputStream while
     * ReadFileBytesThread reads through tmpFileInputStream behind it, so the reader only sees
     * bytes that were already written.
     */
    private File tmpFile;
    private String tmpPath = Config.CACHE_PATH + "tmp.txt";
    private FileInputStream tmpFileInputStream;
    private FileOutputStream tmpFileOutputStream;

    /**
     * Set from the intent extra. It decides whether the delete button shows for a downloaded copy
     * and whether prepareDrawMapView draws the GPS route.
     */
    private boolean isLocal = false;

    /**
     * Download progress dialog, built once on first use and then reused; mCancel is the
     * HttpHandler of the running download, which the dialog's cancel button stops.
     */
    private Dialog mDialog;
    private HttpHandler mCancel;

    private TextView tvDownloadTitle;
    private TextView tvDownloadValue;
    private ProgressBar pbDownload;
    /**
     * Name and _tmp path of the latest download, kept so the cancel button and downloadFail know
     * which file to clean up and report.
     */
    private String mFileNameWithType;
    private String mDownloadPathMP4;

    private TextView tvTitleLand;
    private TextView tvTitle;

    private ImageView ivPreview;

    private RelativeLayout rlLand;

    /**
     * Base timeout in milliseconds; getThumbnailFromWeb uses ten times it to connect (10000 ms)
     * and six times it to read (6000 ms).
     */
    private final int TIMEOUT = 1000;

    /**
     * The play modes double as Handler message codes: playEndCB posts playMode as msg.what, and
     * MyHandler passes it to setEndValue so stopPlayer tears down the matching mode.
     */
    private static final int PLAY_MODE_LOCAL = 0;
    private static final int PLAY_MODE_STREAM = 1;
    private static final int PLAY_MODE_NET = 2;
    private int playMode;
    private static final int MSG_MODE_LOCAL = 0;
    private static final int MSG_MODE_STREAM = 1;
    private static final int MSG_MODE_NET = 2;

    /**
     * Created during field initialisation on the thread that builds the activity, so its messages
     * are handled on the main thread, where the views can be changed.
     */
    MyHandler myHandler = new MyHandler(this);

    /**
     * Becomes true only once drawMapView has run; toPortrait uses it to decide whether to show the
     * map again.
     */
    private boolean isMapAvailable = false;

    private MapView mMapView;

    private BaiduMap mBaiduMap;

    /**
     * One entry per GPS record, including (0,0) placeholders, so an index here matches the played
     * time the timer reads. mBaiduPoints is filled in the Chinese locale and mGooglePoints
     * otherwise.
     */
    private List<com.baidu.mapapi.model.LatLng> mBaiduPoints = new ArrayList<>();

    private List<LatLng> mGooglePoints = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hik_play);

        mContext = this;

        String videoPaths = "";

        // videoPath is the video to open, videoPaths an optional comma-separated playlist in which
        // initVideoPaths looks it up, and isLocal whether the file counts as a local one.
        if (getIntent() != null) {
            filePath = getIntent().getStringExtra("videoPath");
            HikLog.debugLog(TAG, filePath);
            videoPaths = getIntent().getStringExtra("videoPaths");
            isLocal = getIntent().getBooleanExtra("isLocal", isLocal);
        }

        initTitleBar(FileUtil.getFileNameWithType(filePath));

        HikLog.debugLog(Constant.TAG, filePath);

        findView();

        // A playlist with fewer than two entries is treated like no playlist. For example, "a.mp4"
        // splits into one element, and the only effect is that the previous and next buttons are
        // hidden.
        String[] videoStr = null;
        if(!StringUtil.isEmpty(videoPaths)) {
            videoStr = videoPaths.split(",");
        }

        if (videoStr != null) {
            if (videoStr.length < 2) {
                singleFile();
            } else {
                initVideoPaths(videoPaths);
            }
        } else {
            singleFile();
        }

        sv = findViewById(R.id.sv);
        int mScreenWidth = ScreenUtil.getScreenWidth(this);
        // The video area is sized to 16:9 of the screen width in portrait; for a 1080-pixel-wide
        // screen the height is 1080 * 9 / 16 = 607 after integer division.
        RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth * 9 / 16);
        sv.setLayoutParams(para);
        ivPreview.setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth * 9 / 16));

        sv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                HikLog.debugLog(TAG, "surfaceCreated");

                // A zero playedTime means a fresh start. Otherwise the surface is returning after
                // onSurfaceTextureDestroyed: hardware decoding hands the new texture to playEx,
                // while software decoding attaches it with setVideoWindowEx and resumes if paused.
                // Both branches do nothing when player is null, as after onPause has released it.
                if (playedTime == 0) {
                    startPlay();
                } else {
                    if (isHardDecode) {
                        if (player != null) {
                            player.playEx(port, sv.getSurfaceTexture());
                            isPause = false;
                            btnPause.setImageResource(R.drawable.btn_play_pause_bg);
                            btnPauseLand.setImageResource(R.drawable.btn_play_pause_bg);
                        }
                    } else {
                        if (player != null) {
                            boolean result = player.setVideoWindowEx(port, 0, surface);
                            if (!result) {
                                int errorcode = player.getLastError(port);
                                HikLog.debugLog(TAG, "set video window error is : " + errorcode);
                            }
                            HikLog.debugLog(TAG, "set video window result is : " + result);

                            if (isPause) {
                                resumePlay();
                            }
                        }
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
                // Keeps the texture's buffer the same size as the view when the view is resized.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    surface.setDefaultBufferSize(w, h);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                HikLog.debugLog(TAG, "surfaceDestroyed");
                // Before the surface goes away, the played time is saved so that
                // onSurfaceTextureAvailable reattaches instead of restarting, and playback is
                // paused. In software mode the video window is first detached by setting it to
                // null.
                if (isHardDecode) {
                    if (player != null) {
                        playedTime = player.getPlayedTime(port);
                        HikLog.debugLog(TAG, "playedtime : " + playedTime);

                        if (!isPause) {
                            pausePlay();
                        }
                    }
                } else {
                    if (player != null) {
                        boolean result = player.setVideoWindow(port, 0, null);
                        if (!result) {
                            int errorcode = player.getLastError(port);
                            HikLog.debugLog(TAG, "set video window error is : " + errorcode);
                        }
                        HikLog.debugLog(TAG, "set video window result is : " + result);

                        playedTime = player.getPlayedTime(port);
                        HikLog.debugLog(TAG, "playedtime : " + playedTime);

                        if (!isPause) {
                            pausePlay();
                        }
                    }
                }
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        // Disabled in portrait so taps on the video do nothing. onConfigurationChanged enables it
        // in landscape, where the click listener below toggles the landscape bars.
        sv.setEnabled(false);

        sv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.ll_controller_bar_landscape).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.ll_controller_bar_landscape).setVisibility(View.GONE);
                    findViewById(R.id.rl_top_bar_landscape).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.ll_controller_bar_landscape).setVisibility(View.VISIBLE);
                    findViewById(R.id.rl_top_bar_landscape).setVisibility(View.VISIBLE);
                }
            }
        });
        // Screen off pauses playback and unlocking (ACTION_USER_PRESENT) resumes it.
        // ACTION_SCREEN_ON is registered, but mReceiver has no branch for it; the receiver is
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mReceiver, intentFilter);

        initMapView();
    }

    private void initMapView() {
        // Both map back ends are prepared here, and drawMapView later shows only one of them,
        // chosen by locale. The GeoCoder's reverse results arrive in onGetReverseGeoCodeResult.
        tvLocation = (TextView) findViewById(R.id.tv_location);

        if (mGoogleMapHelper == null) {
            mGoogleMapHelper = new GoogleMapHelper();
        }

        mGoogleMapHelper.initMap(this, R.id.fragment_google_map);

        mMapView = (MapView) findViewById(R.id.mapview);
        mBaiduMap = mMapView.getMap();

        // 初始化搜索模块，注册搜索事件监听
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
    }

    private void prepareDrawMapView() {
        // The GPS record is read from the file FileUtil.getGPSPath derives from filePath, so this
        // must run after startPlay has settled filePath. A route is drawn only for local playback
        // with a readable record; otherwise the location text and both maps are hidden.
        final byte[] bytes = FileUtil.file2byte(FileUtil.getGPSPath(filePath));

        if (isLocal && bytes != null) {
            // While the phone is on the device's Wi-Fi, the route is drawn only after the user
            // confirms disconnecting in showDisconnectDialog; cancelling leaves the map undrawn.
            if (NetworkUtil.isDeviceWifiConnected(this)) {
                showDisconnectDialog(bytes);
            } else {
                drawMapView(bytes);
            }
        } else {
            isMapAvailable = false;

            tvLocation.setVisibility(View.GONE);
            mMapView.setVisibility(View.GONE);
            flGoogleMap.setVisibility(View.GONE);
        }
    }

    private List<com.baidu.mapapi.model.LatLng> mUsefulPoints = new ArrayList<>();
    private List<LatLng> mGoogleUsefulPoints = new ArrayList<>();

    private void drawMapView(byte[] bytes) {
        // Only an exact match with Locale.CHINA (zh_CN) selects the Baidu map; any other locale,
        // zh_TW included, uses the Google map.
        Locale current = Locale.getDefault();
        boolean isChina = current.equals(Locale.CHINA);

        if (isChina) {
            mMapView.setVisibility(View.VISIBLE);
            flGoogleMap.setVisibility(View.GONE);
        } else {
            flGoogleMap.setVisibility(View.VISIBLE);
            mMapView.setVisibility(View.GONE);
        }

        isMapAvailable = true;

        tvLocation.setVisibility(View.VISIBLE);

        // Every list and overlay from an earlier call is cleared first, so switching videos or
        // redrawing does not add to the old route.
        mBaiduPoints.clear();
        mUsefulPoints.clear();
        mCarPoints.clear();
        mBaiduMap.clear();

        mGoogleMapHelper.clearMap();
        mGooglePoints.clear();
        mGoogleCarPoints.clear();
        mGoogleUsefulPoints.clear();

        String gpsInfoStr = new String(bytes, Charset.forName("UTF-8")).trim();

        HikLog.debugLog("BaiduMap", gpsInfoStr);

        // The text is split into records at each "},{", and getBaiduPoints or getGooglePoints
        // turns each record into one point.
        String[] gpsInfoArray = gpsInfoStr.split("\\},\\{");

        if (isChina) {
            getBaiduPoints(gpsInfoArray);

            // (0,0) points are left out of the drawn route but stay in mBaiduPoints, so the
            // indices there still line up with played time.
            for (com.baidu.mapapi.model.LatLng point : mBaiduPoints) {
                if (!(point.longitude != 0 || point.latitude != 0)) {
                    continue;
                }
                mUsefulPoints.add(point);
            }

            // With no usable point, nothing is drawn and the timer is not started; a single point
            // gets start and end markers but no line.
            if (mUsefulPoints.size() == 0) {
                return;
            }

            if (mUsefulPoints.size() >= 2) {
                OverlayOptions ooPolyline = new PolylineOptions().width(10).dottedLine(true).color(0xFF583129).points(mUsefulPoints);
                mPolyline = (Polyline) mBaiduMap.addOverlay(ooPolyline);
            }

            // setMapArea runs now and again once the map reports it has loaded, so the fit to the
            // route is also applied after loading.
            mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    setMapArea();
                }
            });

            setMapArea();

            // The start and end markers use the first and last usable points, which are the same
            // point when there is only one.
            com.baidu.mapapi.model.LatLng startPoint = mUsefulPoints.get(0);
            BitmapDescriptor startBitmap = BitmapDescriptorFactory.fromResource(R.drawable.img_map_start);
            OverlayOptions startOption = new MarkerOptions().position(startPoint).icon(startBitmap);
            mBaiduMap.addOverlay(startOption);

            com.baidu.mapapi.model.LatLng endPoint = mUsefulPoints.get(mUsefulPoints.size() - 1);
            BitmapDescriptor endBitmap = BitmapDescriptorFactory.fromResource(R.drawable.img_map_end);
            OverlayOptions endOption = new MarkerOptions().position(endPoint).icon(endBitmap);
            mBaiduMap.addOverlay(endOption);
        } else {
            getGooglePoints(gpsInfoArray);

            for (LatLng point : mGooglePoints) {
                if (!(point.longitude != 0 || point.latitude != 0)) {
                    continue;
                }
                mGoogleUsefulPoints.add(point);
            }

            if (mGoogleUsefulPoints.size() == 0) {

                return;
            }

            if (mGoogleUsefulPoints.size() >= 2) {
                mGoogleMapHelper.showRoute(mGoogleUsefulPoints);
            }

            mGoogleMapHelper.setStartMarker(mGoogleUsefulPoints.get(0));
            mGoogleMapHelper.setEndMarker(mGoogleUsefulPoints.get(mGoogleUsefulPoints.size() - 1));
        }

        // The car marker and passed-route timer start only when at least one usable point exists.
        startTimer();
    }

    private void getBaiduPoints(final String[] gpsInfoArray) {
        // Produces exactly one point per record. A record with fewer than two comma fields repeats
        // the last parsed point, starting from (0,0), so gaps keep their slot in the list.
        com.baidu.mapapi.model.LatLng lastPoint = new com.baidu.mapapi.model.LatLng(0, 0);

        for (String gpsPointStr : gpsInfoArray) {
            com.baidu.mapapi.model.LatLng baiduPoint = lastPoint;

            String[] gpsPointArray = gpsPointStr.split(",");

            if (gpsPointArray.length <= 1) {
                mBaiduPoints.add(lastPoint);
                continue;
            }

            String gpsLatStr = gpsPointArray[0];
            String gpsLngStr = gpsPointArray[1];

            HikLog.debugLog("BaiduMap", gpsLatStr + " " + gpsLngStr);

            // Each of the first two fields is read as the integer after its first ':'. For a
            // record "x:30,y:120" that gives lat 30 and lng 120, which VehInfoUtil.getRealPosition
            // then turns into the double coordinate.
            int lat = Integer.parseInt(gpsLatStr.substring(gpsLatStr.indexOf(":") + 1, gpsLatStr.length()));
            int lng = Integer.parseInt(gpsLngStr.substring(gpsLngStr.indexOf(":") + 1, gpsLngStr.length()));

            HikLog.debugLog("BaiduMap", lat + " " + lng);

            double realLat = VehInfoUtil.getRealPosition(lat);
            double realLng = VehInfoUtil.getRealPosition(lng);

            HikLog.debugLog("BaiduMap", realLat + " " + realLng);

            com.baidu.mapapi.model.LatLng coverPoint = new com.baidu.mapapi.model.LatLng(realLat, realLng);
            // The coordinate is converted from the GPS type into the Baidu map's coordinate system
            // before it is stored; the Google path keeps the unconverted value.
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(coverPoint);
            baiduPoint = converter.convert();

            lastPoint = baiduPoint;

            mBaiduPoints.add(baiduPoint);
        }
    }

    private void getGooglePoints(final String[] gpsInfoArray) {
        // Uses the same parsing and placeholder rule as getBaiduPoints, but stores the points
        // without CoordinateConverter.
        LatLng lastPoint = new LatLng(0, 0);

        for (String gpsPointStr : gpsInfoArray) {
            LatLng googlePoint = lastPoint;

            String[] gpsPointArray = gpsPointStr.split(",");

            if (gpsPointArray.length <= 1) {
                mGooglePoints.add(lastPoint);
                continue;
            }

            String gpsLatStr = gpsPointArray[0];
            String gpsLngStr = gpsPointArray[1];

            HikLog.debugLog("GoogleMap", gpsLatStr + " " + gpsLngStr);

            int lat = Integer.parseInt(gpsLatStr.substring(gpsLatStr.indexOf(":") + 1, gpsLatStr.length()));
            int lng = Integer.parseInt(gpsLngStr.substring(gpsLngStr.indexOf(":") + 1, gpsLngStr.length()));

            HikLog.debugLog("GoogleMap", lat + " " + lng);

            double realLat = VehInfoUtil.getRealPosition(lat);
            double realLng = VehInfoUtil.getRealPosition(lng);

            HikLog.debugLog("GoogleMap", realLat + " " + realLng);

            googlePoint = new LatLng(realLat, realLng);

            lastPoint = googlePoint;

            mGooglePoints.add(googlePoint);
        }
    }

    private void setMapArea() {
        // Fits the view to the bounding box of all usable points, sized to the map view's current
        // width and height. drawMapView calls it only after checking that at least one usable
        // point exists.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (com.baidu.mapapi.model.LatLng p : mUsefulPoints) {
            builder = builder.include(p);
        }
        LatLngBounds latlngBounds = builder.build();

        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(latlngBounds, mMapView.getWidth(),
                mMapView.getHeight());
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
        mBaiduMap.setMapStatus(mMapStatusUpdate);
    }

    private void showDisconnectDialog(final byte[] bytes) {
        // Asks the user to leave the device's network before drawing. Confirm disables the current
        // Wi-Fi network through WifiManagerHelper and draws with the bytes already read; cancel
        // only closes the dialog.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_note);
        ((TextView) v.findViewById(R.id.confirm_content)).setText(getString(R.string.map_to_disconnect_device));
        v.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        v.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiManagerHelper.getInstance().disableCurrentNetwork();
                drawMapView(bytes);
                dismissCustomDialog();
            }
        });
        showCustomDialog(v, R.style.dialog, null, null, null, true);
    }

    private void startTimer() {
        // One Timer drives both map types, ticking every 1000 ms with no initial delay on the
        // Timer's own thread. Each tick reads the player's played time and uses it as an index
        // into the point list.
        Locale current = Locale.getDefault();
        boolean isChina = current.equals(Locale.CHINA);

        // stopTimer nulls the Timer after cancelling it, so a new one is created here whenever the
        // old one was stopped.
        if (mBaiduMapTimer == null) {
            mBaiduMapTimer = new Timer();
        }

        if (isChina) {
            // The Baidu task is kept in mBaiduMapTimerTask and created only when none exists, so a
            // repeated call such as resumePlay's does not schedule it twice while it runs. The
            // Google branch schedules a fresh task on each call without keeping it; stopTimer ends
            // it by cancelling the Timer.
            if (mBaiduMapTimerTask == null) {
                mBaiduMapTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        int playedTime = 0;
                        // With no player the played time counts as 0, so the marker sits at the
                        // first point.
                        if (player != null) {
                            playedTime = player.getPlayedTime(port);
                        }

                        if (playedTime < 0) {
                            return;
                        }

                        // Once the played time reaches past the last point, the timer stops
                        // itself.
                        if (playedTime >= mBaiduPoints.size()) {
                            stopTimer();
                            return;
                        }

                        if (mCarOverlay != null) {
                            mCarOverlay.remove();
                        }

                        // The passed route is rebuilt each tick from index 0 up to the played
                        // time, skipping (0,0). For points [A, (0,0), B, C] and played time 3 it
                        // holds A, B and C; a line is drawn once it has two points, and it
                        // replaces the previous line.
                        mCarPoints.clear();
                        for (int i = 0; i <= playedTime; i++) {
                            com.baidu.mapapi.model.LatLng coverPoint = mBaiduPoints.get(i);
                            if (!(coverPoint.longitude != 0 || coverPoint.latitude != 0)) {
                                continue;
                            }
                            mCarPoints.add(coverPoint);
                        }

                        if (mCarPoints.size() > 1) {
                            OverlayOptions ooPolyline = new PolylineOptions().width(10)
                                    .dottedLine(true).color(0xFF2A7DED).points(mCarPoints);
                            mCarOverlay = mBaiduMap.addOverlay(ooPolyline);
                        }

                        // The car marker moves and a reverse geocode lookup is requested only when
                        // the point at the played time is real; a (0,0) slot leaves the old marker
                        // and address in place.
                        com.baidu.mapapi.model.LatLng point = mBaiduPoints.get(playedTime);

                        if (point.latitude == 0 && point.longitude == 0) {
                            return;
                        }

                        if (mCarMarker != null) {
                            mCarMarker.remove();
                        }
                        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.img_map_car);
                        OverlayOptions option = new MarkerOptions().position(point).icon(bitmap).anchor(0.5f, 0.5f);
                        mCarMarker = (Marker) mBaiduMap.addOverlay(option);

                        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
                    }
                };

                mBaiduMapTimer.schedule(mBaiduMapTimerTask, 0, 1000);
            }
        } else {
            mBaiduMapTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Google counterpart of the task above, with the same index rules. Here
                    // GoogleMapHelper draws the passed route and car marker, and the address is
                    // delivered to mOnGetGoogleGeoCoderResultListener.
                    int playedTime = 0;
                    if (player != null) {
                        playedTime = player.getPlayedTime(port);
                    }

                    if (playedTime < 0) {
                        return;
                    }

                    if (playedTime >= mGooglePoints.size()) {
                        stopTimer();
                        return;
                    }

                    mGoogleCarPoints.clear();
                    for (int i = 0; i <= playedTime; i++) {
                        LatLng coverPoint = mGooglePoints.get(i);
                        if (!(coverPoint.longitude != 0 || coverPoint.latitude != 0)) {
                            continue;
                        }
                        mGoogleCarPoints.add(coverPoint);
                    }

                    if (mGoogleCarPoints.size() >= 2) {
                        mGoogleMapHelper.showPassRoute(mGoogleCarPoints);
                    }

                    if (playedTime < 0 || playedTime >= mGooglePoints.size()) {
                        return;
                    }

                    LatLng carPosition = mGooglePoints.get(playedTime);

                    if (carPosition.latitude == 0 && carPosition.longitude == 0) {
                        return;
                    }

                    mGoogleMapHelper.setCarMarker(carPosition);

                    GoogleMapHelper.getGoogleAddress(mOnGetGoogleGeoCoderResultListener, carPosition.latitude, carPosition.longitude);
                }
            }, 0, 1000);
        }
    }

    private void stopTimer() {
        // Cancelling the Timer also ends any Google task scheduled on it, and the fields are
        // nulled so startTimer builds fresh ones.
        if (mBaiduMapTimer != null) {
            mBaiduMapTimer.cancel();
            mBaiduMapTimer = null;
        }

        if (mBaiduMapTimerTask != null) {
            mBaiduMapTimerTask.cancel();
            mBaiduMapTimerTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen fully releases playback: the map timer stops and stopPlayer frees the
        // port. Afterwards player is null, so the next play press goes through startPlay again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopTimer();
        stopPlayer(playMode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the screen awake while the activity is visible; onPause and dismissDownloadDialog
        // clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The reader thread is told to stop first. By the time stopPlayer runs here, onPause has
     * already released the player, so it only resets the buttons. The temp file's streams are
     * closed last.
     */
    @Override
    protected void onDestroy() {
        if (readFileBytesThread != null) {
            readFileBytesThread.stopData();
        }

        HikLog.debugLog(TAG, "activity ondestroy");
        super.onDestroy();

        mMapView.onDestroy();

        stopTimer();

        if (mSearch != null) {
            mSearch.destroy();
        }

        stopPlayer(playMode);
        unregisterReceiver(mReceiver);

        // The two temp-file streams are opened together in playOnLine, so a non-null input stream
        // is taken to mean both are open.
        try {
            if (tmpFileInputStream != null) {
                tmpFileInputStream.close();
                tmpFileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                HikLog.debugLog(TAG, action);
                if (!isPause) {
                    pausePlay();
                }
            } else if (action.equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
                HikLog.debugLog(TAG, action);
                if (isPause) {
                    resumePlay();
                }
            }
        }
    };

    private void findView() {
        // Portrait and landscape controls share the same click and seek handlers, so both sets
        // stay in step. The delete button is wired only when the top bar is present in the layout.
        rlLand = (RelativeLayout) findViewById(R.id.relative_land);
        flGoogleMap = (FrameLayout) findViewById(R.id.fl_google_map);

        tvTitle = findViewById(R.id.top_center_title);

        progressBar = findViewById(R.id.progress_bar);
        progressBar.setOnSeekBarChangeListener(seekBarChangeListener);

        progressBarLand = findViewById(R.id.progress_bar_landscape);
        progressBarLand.setOnSeekBarChangeListener(seekBarChangeListener);

        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        tvCurrentTimeLand = findViewById(R.id.tv_current_time_landscape);
        tvTotalTimeLand = findViewById(R.id.tv_total_time_landscape);

        btnPause = findViewById(R.id.btn_pause);
        btnPause.setOnClickListener(this);
        btnZoomOut = findViewById(R.id.btn_zoom_out);
        btnZoomOut.setOnClickListener(this);
        btnDownload = findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(this);
        btnPrevious = findViewById(R.id.btn_previous);
        btnPrevious.setOnClickListener(this);
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        btnZoomIn = findViewById(R.id.btn_zoom_in);
        btnZoomIn.setOnClickListener(this);
        btnDownloadLand = findViewById(R.id.btn_download_landscape);
        btnDownloadLand.setOnClickListener(this);

        tvTitleLand = findViewById(R.id.tv_title_landscape);
        tvTitleLand.setText(FileUtil.getFileNameWithType(filePath));

        ivBackLand = findViewById(R.id.iv_back_landscape);
        ivBackLand.setOnClickListener(this);

        btnPauseLand = findViewById(R.id.btn_pause_land);
        btnPauseLand.setOnClickListener(this);
        btnPreviousLand = findViewById(R.id.btn_previous_land);
        btnPreviousLand.setOnClickListener(this);
        btnNextLand = findViewById(R.id.btn_next_land);
        btnNextLand.setOnClickListener(this);

        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.hik_top_bar);
        if (topBar != null) {
            ibDelete = (ImageButton) topBar.findViewById(R.id.ib_delete);
            ibDelete.setOnClickListener(this);
        }

        btnPlayback = findViewById(R.id.btn_play_playback);
        btnPlayback.setOnClickListener(this);

        ivPreview = findViewById(R.id.image_preview);
    }


    public void startPlay() {
        // Marks playback as running before a source is chosen: the play overlay button is hidden
        // and both pause buttons show the pause image.
        btnPlayback.setVisibility(View.GONE);
        isPause = false;
        btnPause.setImageResource(R.drawable.btn_play_pause_bg);
        btnPauseLand.setImageResource(R.drawable.btn_play_pause_bg);

        // A downloaded copy takes precedence over streaming, with the event folder checked before
        // the normal folder. For example, if clip.mp4 exists in Config.EVENT_DOWNLOAD_PATH,
        // filePath becomes that local path and playLocal opens it. The download button is hidden
        // for local copies, and delete is offered only when isLocal is set.
        String fileName = FileUtil.getFileNameWithType(filePath);
        String localEventPath = Config.EVENT_DOWNLOAD_PATH + fileName;
        String localNormalPath = Config.NORMAL_DOWNLOAD_PATH + fileName;

        if (FileUtil.fileExists(localEventPath) && isLocal) {
            filePath = localEventPath;
            playLocal();
            disableDownloadButton();

            showOrHideDelete(true);
        } else if (FileUtil.fileExists(localNormalPath) && isLocal) {
            filePath = localNormalPath;
            playLocal();
            disableDownloadButton();

            showOrHideDelete(true);
        } else if (FileUtil.fileExists(localEventPath) && !isLocal) {
            filePath = localEventPath;
            playLocal();
            disableDownloadButton();

            showOrHideDelete(false);
        } else if (FileUtil.fileExists(localNormalPath) && !isLocal) {
            filePath = localNormalPath;
            playLocal();
            disableDownloadButton();

            showOrHideDelete(false);
        } else {
            // With no local copy, the file streams through playOnLine. DownloadQueue.isDownloading
            // holds 1 for a running download and -1 for a queued one; either value keeps the
            // download button hidden, while no entry enables it.
            playOnLine();

            if (DownloadQueue.isDownloading.containsKey(fileName) &&
                    1 == DownloadQueue.isDownloading.get(fileName)
                    ) {
                showToast(mContext, getString(R.string.video_is_downloading));
                disableDownloadButton();
            } else if (DownloadQueue.isDownloading.containsKey(fileName) &&
                    -1 == DownloadQueue.isDownloading.get(fileName)) {
                showToast(mContext, getString(R.string.video_is_waiting));
                disableDownloadButton();
            } else {
                enableDownloadButton();
            }

            showOrHideDelete(false);
        }

        // Runs last because it reads the GPS record for the filePath chosen above.
        prepareDrawMapView();
    }

    private void singleFile() {
        btnPrevious.setEnabled(false);
        btnNext.setEnabled(false);
        btnPreviousLand.setEnabled(false);
        btnNextLand.setEnabled(false);
        btnPrevious.setVisibility(View.INVISIBLE);
        btnPreviousLand.setVisibility(View.INVISIBLE);
        btnNext.setVisibility(View.INVISIBLE);
        btnNextLand.setVisibility(View.INVISIBLE);
    }

    private void initVideoPaths(String videoPaths) {
        btnPrevious.setEnabled(true);
        btnNext.setEnabled(true);
        btnPreviousLand.setEnabled(true);
        btnNextLand.setEnabled(true);
        btnPrevious.setVisibility(View.VISIBLE);
        btnPreviousLand.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);
        btnNextLand.setVisibility(View.VISIBLE);
        // Arrays.asList gives a fixed-size list over the split array. indexOf needs filePath to
        // match an entry exactly; if none matches, currentIndex is -1.
        videoPathArray = Arrays.asList(videoPaths.split(","));
        currentIndex = videoPathArray.indexOf(filePath);
    }

    private void disableDownloadButton() {
        btnDownload.setEnabled(false);
        btnDownloadLand.setEnabled(false);
        btnDownload.setAlpha(0.5f);
        btnDownloadLand.setAlpha(0.5f);
        btnDownload.setVisibility(View.INVISIBLE);
        btnDownloadLand.setVisibility(View.INVISIBLE);
    }

    private void enableDownloadButton() {
        btnDownload.setEnabled(true);
        btnDownloadLand.setEnabled(true);
        btnDownload.setAlpha(1f);
        btnDownloadLand.setAlpha(1f);
        btnDownload.setVisibility(View.VISIBLE);
        btnDownloadLand.setVisibility(View.VISIBLE);
    }

    private void showOrHideDelete(boolean isShow) {
        if (ibDelete != null) {
            if (isShow) {
                ibDelete.setVisibility(View.VISIBLE);
            } else {
                ibDelete.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Portrait and landscape buttons map to the same actions; btn_zoom_out switches to
        // landscape and btn_zoom_in back to portrait.
        switch (v.getId()) {
            case R.id.iv_back_landscape:
                finish();
                break;
            case R.id.btn_download_landscape:
                download();
                break;
            case R.id.btn_zoom_in:
                toPortrait();
                break;
            case R.id.btn_previous_land:
                playPrevious();
                break;
            case R.id.btn_pause_land:
                pauseOrResume();
                break;
            case R.id.btn_next_land:
                playNext();
                break;
            case R.id.btn_play_playback:
                pauseOrResume();
                break;
            case R.id.btn_download:
                download();
                break;
            case R.id.btn_previous:
                playPrevious();
                break;
            case R.id.btn_pause:
                pauseOrResume();
                break;
            case R.id.btn_next:
                playNext();
                break;
            case R.id.btn_zoom_out:
                toLandscape();
                break;
            case R.id.iv_setting:
                // Switching decode mode needs a full restart. stopPlayer frees the port under the
                // old setting before startPlay opens a new one, which reads isHardDecode.
                isHardDecode = !isHardDecode;

                stopPlayer(playMode);
                startPlay();
                break;
            case R.id.ib_delete:
                // Playback is paused before the confirmation dialog, and the activity finishes
                // once the user confirms.
                pausePlay();
                deleteFile();
                break;
        }
    }

    private void toPortrait() {
        // Leaves full screen and asks for portrait; onConfigurationChanged then resizes the video
        // area. The map returns only if drawMapView ran, and the same locale test picks which map.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        findViewById(R.id.hik_top_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_controller_bar).setVisibility(View.VISIBLE);
        if (isMapAvailable) {
            tvLocation.setVisibility(View.VISIBLE);
            (Locale.getDefault().equals(Locale.CHINA) ? mMapView : flGoogleMap).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.ll_controller_bar_landscape).setVisibility(View.GONE);
        findViewById(R.id.rl_top_bar_landscape).setVisibility(View.GONE);
    }

    private void toLandscape() {
        // Requests full-screen landscape and swaps the portrait bars for the landscape ones;
        // onConfigurationChanged then gives the video the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        RelativeLayout top = (RelativeLayout) findViewById(R.id.hik_top_bar);
        top.setVisibility(View.GONE);
        findViewById(R.id.ll_controller_bar).setVisibility(View.GONE);
        findViewById(R.id.ll_controller_bar_landscape).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_top_bar_landscape).setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;
        int mScreenHeight = dm.heightPixels;

        // The layout follows the orientation this activity requested, not newConfig. Landscape
        // gives the container, video and preview the full display, while portrait gives them the
        // width and a 16:9 height; a 720-pixel width becomes 720 * 9 / 16 = 405.
        int orientation = getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            //横屏幕
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mScreenWidth, mScreenHeight);
            rlLand.setLayoutParams(params);

            RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight);
            sv.setLayoutParams(para);

            para = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight);
            ivPreview.setLayoutParams(para);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            }

            // Taps on the video toggle the landscape bars only while in landscape.
            sv.setEnabled(true);

            para = new RelativeLayout.LayoutParams(mScreenWidth, mScreenHeight);
            ivPreview.setLayoutParams(para);
        } else {
            //竖屏幕
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mScreenWidth, mScreenWidth * 9 / 16);
            rlLand.setLayoutParams(params);

            RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth * 9 / 16);
            sv.setLayoutParams(para);

            para = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth * 9 / 16);
            ivPreview.setLayoutParams(para);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            }
            sv.setEnabled(false);

            para = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth * 9 / 16);
            ivPreview.setLayoutParams(para);
        }
    }

    private void download() {
        // Playback stops before the download starts. The file is first marked -1 (queued) in
        // DownloadQueue, and downloadMP4File's onStart changes it to 1. History files go to the
        // normal folder and event files to the event folder; a path that is neither gets no
        // request.
        stopPlayer(playMode);

        disableDownloadButton();

        DownloadQueue.isDownloading.put(FileUtil.getFileNameWithType(filePath), -1);

        showToast(mContext, FileUtil.getFileNameIndex(filePath) + getString(R.string.download_wait));

        if (AmbaUtil.isHistoryFile(filePath)) {
            downloadMP4File(filePath, Config.NORMAL_DOWNLOAD_PATH);
        } else if (AmbaUtil.isEventFile(filePath)) {
            downloadMP4File(filePath, Config.EVENT_DOWNLOAD_PATH);
        }
    }

    private void deleteFile() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel, null);
        ((TextView) view.findViewById(R.id.confirm_title)).setText(R.string.delete_file_sure);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();

                // For a streamed video, the URL is mapped to the same file name under
                // Config.IMG_DOWNLOAD_PATH, and that local file is the one deleted.
                if (filePath.startsWith("http://")) {
                    filePath = Config.IMG_DOWNLOAD_PATH + FileUtil.getFileNameWithType(filePath);
                }

                File file = new File(filePath);
                boolean isDeleted = file.delete();

                if (isDeleted) {
                    showToast(mContext, getString(R.string.delete_file_success));

                    // Other screens learn of the deletion through the "delete success" broadcast,
                    // which carries the file name. The activity finishes whether or not the delete
                    // worked.
                    Intent intent = new Intent();
                    intent.setAction("delete success");
                    intent.putExtra("fileName", FileUtil.getFileNameWithType(filePath));
                    sendBroadcast(intent);
                } else {
                    showToast(mContext, getString(R.string.delete_file_failed));
                }

                finish();
            }
        });
        showCustomDialog(view, R.style.dialog, null, null, null, true);
    }

    private void pauseOrResume() {
        // A null player means playback was stopped or released (stop, next, previous, download,
        // onPause), so the press starts it again through startPlay instead of resuming.
        if (player == null) {
            startPlay();
        } else {
            if (isPause) {
                resumePlay();
            } else {
                pausePlay();
            }
        }
    }

    private void pausePlay() {
        if (player != null) {
            // pause(port, 1) pauses, and pause(port, 0) in resumePlay resumes. State and buttons
            // change only when the call succeeds. In local mode the map timer stops while paused,
            // and resumePlay restarts it.
            boolean result = player.pause(port, 1);
            if (!result) {
                int errorCode = player.getLastError(port);
                HikLog.debugLog(TAG, "pause failed: error code is " + errorCode);
            } else {
                isPause = true;
                btnPause.setImageResource(R.drawable.btn_play_bg);
                btnPauseLand.setImageResource(R.drawable.btn_play_bg);
                btnPlayback.setVisibility(View.VISIBLE);

                if (playMode == PLAY_MODE_LOCAL) {
                    stopTimer();
                }
            }
        }
    }

    private void resumePlay() {
        if (player != null) {
            boolean result = player.pause(port, 0);
            if (!result) {
                int errorCode = player.getLastError(port);
                HikLog.debugLog(TAG, "resume failed: error code is " + errorCode);
            } else {
                isPause = false;
                btnPause.setImageResource(R.drawable.btn_play_pause_bg);
                btnPauseLand.setImageResource(R.drawable.btn_play_pause_bg);
                btnPlayback.setVisibility(View.GONE);

                if (playMode == PLAY_MODE_LOCAL) {
                    startTimer();
                }
            }
        }
    }

    private void playNext() {
        int i;
        // The list wraps: with three entries, index 2 moves to 0. The new video is not started.
        // Playback and the map timer stop, the titles change, and a preview image shows until the
        // user presses play, which runs startPlay with the new filePath.
        if (currentIndex == videoPathArray.size() - 1) {
            i = 0;
        } else {
            i = currentIndex + 1;
        }

        filePath = videoPathArray.get(i);

        stopTimer();

        stopPlayer(playMode);

        currentIndex = i;

        tvTitle.setText(FileUtil.getFileNameWithType(filePath));
        tvTitleLand.setText(FileUtil.getFileNameWithType(filePath));

        setPreviewImage();
    }

    private void setPreviewImage() {
        if (ivPreview != null) {
            ivPreview.setVisibility(View.VISIBLE);

            // Prefers a downloaded copy in the event folder, then the normal folder. Otherwise it
            // loads the remote thumbnail by replacing ".mp4" with ".thm" in the URL, so .../a.mp4
            // becomes .../a.thm. The replacement is case-sensitive, so ".MP4" stays unchanged.
            String fileName = FileUtil.getFileNameWithType(filePath);
            String localEventPath = Config.EVENT_DOWNLOAD_PATH + fileName;
            String localNormalPath = Config.NORMAL_DOWNLOAD_PATH + fileName;

            String loadPictureUrl;
            if (FileUtil.fileExists(localEventPath)) {
                loadPictureUrl = localEventPath;
                Glide.with(mContext).load(Uri.fromFile(new File(loadPictureUrl))).placeholder(R.drawable.img_screenshot).fallback(R.drawable.img_screenshot).into(ivPreview);
            } else if (FileUtil.fileExists(localNormalPath)) {
                loadPictureUrl = localNormalPath;
                Glide.with(mContext).load(Uri.fromFile(new File(loadPictureUrl))).placeholder(R.drawable.img_screenshot).fallback(R.drawable.img_screenshot).into(ivPreview);
            } else {
                loadPictureUrl = filePath;
                Glide.with(mContext).load(loadPictureUrl.replace(".mp4", ".thm")).placeholder(R.drawable.img_screenshot).fallback(R.drawable.img_screenshot).into(ivPreview);
            }
        }
    }

    private void playPrevious() {
        int i;
        // Wraps the other way: index 0, or -1 when filePath was not in the list, moves to the last
        // entry.
        if (currentIndex <= 0) {
            i = videoPathArray.size() - 1;
        } else {
            i = currentIndex - 1;
        }

        filePath = videoPathArray.get(i);

        stopTimer();

        stopPlayer(playMode);

        currentIndex = i;

        tvTitle.setText(FileUtil.getFileNameWithType(filePath));
        tvTitleLand.setText(FileUtil.getFileNameWithType(filePath));

        setPreviewImage();
    }

    private void showDownloadDialog() {
        // The screen stays on while the dialog shows, and dismissDownloadDialog clears the flag.
        // Because the dialog is not cancelable, Back does not close it; only its cancel button or
        // the download callbacks do.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mDialog == null) {
            mDialog = new Dialog(this);
            mDialog.setCancelable(false);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_download_with_cancel, null);

            tvDownloadTitle = (TextView) view.findViewById(R.id.tv_download_title);
            tvDownloadTitle.setText(getString(R.string.video_downloading));
            tvDownloadValue = (TextView) view.findViewById(R.id.tv_download_value);
            tvDownloadValue.setText("0%");
            pbDownload = (ProgressBar) view.findViewById(R.id.pb_download);

            view.findViewById(R.id.tv_download_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel stops the HTTP transfer through mCancel, removes the partial _tmp
                    // file and reports the failure, which also re-enables the download button.
                    dismissDownloadDialog();

                    mCancel.cancel();
                    deleteTempFile();

                    downloadFail();
                }
            });
            mDialog.setContentView(view);
        }
        mDialog.show();
    }

    private void dismissDownloadDialog() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private void deleteTempFile() {
        // mDownloadPathMP4 is set in downloadMP4File before the dialog's cancel button can be
        // pressed.
        File file = new File(mDownloadPathMP4);
        if (file.exists()) {
            FileUtil.deleteFile(file);
        }
    }

    private void downloadFail() {
        // Clears the queue entry, broadcasts "download failed" so other screens update, and
        // re-enables the download buttons.
        showToast(mContext, FileUtil.getFileNameIndex(mFileNameWithType) + getString(R.string.download_fail));

        DownloadQueue.isDownloading.remove(mFileNameWithType);

        Intent intent = new Intent();
        intent.setAction("download failed");
        sendBroadcast(intent);

        enableDownloadButton();
    }

    public void downloadMP4File(final String fileUrl, final String localPath) {
        try {
            // Downloads into "<localPath><name>_tmp" and renames the file to its real name only
            // after the size check passes, so a partial file never takes the final name that
            // startPlay looks for.
            showDownloadDialog();

            final String fileNameWithType = FileUtil.getFileNameWithType(fileUrl);
            mFileNameWithType = fileNameWithType;
            HttpUtils http = new HttpUtils();
            mDownloadPathMP4 = localPath + fileNameWithType + "_tmp";
            mCancel = http.download(fileUrl, localPath + fileNameWithType + "_tmp", true, true, new RequestCallBack<File>() {

                @Override
                public void onStart() {
                    DownloadQueue.isDownloading.put(fileNameWithType, 1);
                    disableDownloadButton();

                    showToast(mContext, FileUtil.getFileNameIndex(fileNameWithType) + getString(R.string.download_begin));
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    // The percentage is current / total * 100 computed in double and truncated to
                    // int; 512 of 2048 bytes gives 25.
                    pbDownload.setProgress((int) ((double) current / total * 100));
                    tvDownloadValue.setText((String.valueOf((int) ((double) current / total * 100))) + "%");

                    // the history list's cell shows the same progress on its ring
                    Intent intent = new Intent();
                    intent.setAction("download progress");
                    intent.putExtra("fileName", fileNameWithType);
                    intent.putExtra("progress", pbDownload.getProgress());
                    sendBroadcast(intent);
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    dismissDownloadDialog();

                    // A file shorter than the server's content length counts as failed, and its
                    // _tmp file stays where it is.
                    long fileLength = FileUtil.getFileSize(new File(localPath + fileNameWithType + "_tmp"));
                    long downloadLength = responseInfo.contentLength;
                    if (fileLength < downloadLength) {
                        downloadFail();
                    } else {
                        // After the rename, the thumbnail and GPS files are fetched into the same
                        // folder without waiting, the queue entry is cleared, and listeners get
                        // "download success" with the file name.
                        FileUtil.renameFile(localPath, fileNameWithType + "_tmp", fileNameWithType);
                        showToast(mContext, FileUtil.getFileNameIndex(fileNameWithType) + getString(R.string.download_success));

                        downloadTHMFile(AmbaUtil.getThumbPath(fileUrl), localPath);
                        downloadGPSFile(FileUtil.getGPSPath(fileUrl), localPath);

                        DownloadQueue.isDownloading.remove(fileNameWithType);

                        Intent intent = new Intent();
                        intent.setAction("download success");
                        intent.putExtra("fileName", fileNameWithType);
                        sendBroadcast(intent);

                        //通知图库更新
                        Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(new File(localPath + fileNameWithType));
                        mediaIntent.setData(uri);
                        sendBroadcast(mediaIntent);
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A transport failure re-enables the button and shows a toast but, unlike
                    // downloadFail, sends no "download failed" broadcast.
                    dismissDownloadDialog();
                    DownloadQueue.isDownloading.remove(fileNameWithType);

                    enableDownloadButton();

                    showToast(mContext, FileUtil.getFileNameIndex(fileNameWithType) + getString(R.string.download_fail));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downloadTHMFile(final String fileUrl, final String localPath) {
        // Fire-and-forget: the callbacks ignore the result, so a missing thumbnail does not affect
        // the video download.
        final String fileNameWithType = FileUtil.getFileNameWithType(fileUrl);

        HttpUtils http = new HttpUtils();
        http.download(fileUrl, localPath + fileNameWithType, true, true, new RequestCallBack<File>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {

            }

            @Override
            public void onFailure(HttpException error, String msg) {
            }
        });
    }

    public void downloadGPSFile(final String fileUrl, final String localPath) {
        // Fire-and-forget like downloadTHMFile; its callbacks only log under the "gps" tag.
        final String fileNameWithType = FileUtil.getFileNameWithType(fileUrl);

        HttpUtils http = new HttpUtils();
        http.download(fileUrl, localPath + fileNameWithType, true, true, new RequestCallBack<File>() {
            @Override
            public void onStart() {
                HikLog.debugLog("gps", "onStart " + fileUrl + " " + localPath + fileNameWithType);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                HikLog.debugLog("gps", "onLoading");
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                HikLog.debugLog("gps", "gps success");
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                HikLog.debugLog("gps", msg);
            }
        });
    }

    public void playFileStream() {
        // Plays a file through stream mode. The player opens an empty stream with a 50 MiB
        // (52428800-byte) source buffer, and DataThread pushes the file into it. Each setup step
        // returns on failure, and most of them free the port through resetPlayer first.
        playMode = PLAY_MODE_STREAM;

        player = Player.getInstance();

        port = player.getPort();

        boolean setStreamModeResult = player.setStreamOpenMode(port, 1);

        Log.i(TAG, "set file end callback result is " + setStreamModeResult);
        if (!setStreamModeResult) {
            int errorCode = player.getLastError(port);
            Log.i(TAG, "setStreamModeResult error code is " + errorCode);
            resetPlayer();
            return;
        }

        boolean openStreamResult = player.openStream(port, null, 40, 50 * 1024 * 1024);

        Log.i(TAG, "openStreamResult result is " + openStreamResult);
        if (!openStreamResult) {
            int errorCode = player.getLastError(port);
            Log.i(TAG, "openStreamResult error code is " + errorCode);
            resetPlayer();
            return;
        }

        boolean setHardDecodeResult = player.setHardDecode(port, 1);

        if (!setHardDecodeResult) {
            int errorCode = player.getLastError(port);
            Log.i(TAG, "setHardDecode error code is " + errorCode);
            return;
        }

        long seconds = player.getFileTime(port);

        tvTotalTime.setText(StringUtil.formatLongToTimeStr(seconds));
        tvTotalTimeLand.setText(StringUtil.formatLongToTimeStr(seconds));

        progressBar.setMax((int) player.getFileTime(port));
        progressBarLand.setMax((int) player.getFileTime(port));

        boolean setDisplayCB = player.setDisplayCB(port, displayCB);

        Log.i(TAG, "set display callback result is " + setDisplayCB);
        if (!setDisplayCB) {
            int errorCode = player.getLastError(port);
            Log.i(TAG, "set display callback error code is " + errorCode);
        }

        boolean playResult = player.playEx(port, sv.getSurfaceTexture());
        Log.i(TAG, "play result is " + playResult);
        if (!playResult) {
            int errorCode = player.getLastError(port);
            Log.i(TAG, "play error code is " + errorCode);
            resetPlayer();
            return;
        }
        // DataThread starts only after playEx has succeeded, so the stream is already playing when
        // input arrives.
        dataThread = new DataThread(Config.EXTERNAL_PATH + File.separator + "test.mp4_tmp");
        dataThread.start();
    }


    /**
     * Head handling for online playback: the first NPC_DATA_MULTI chunks collect in headBuffer
     * (2097152 bytes) and reach the player in one inputData call. Once isHeadData is false, every
     * later chunk goes through the temp file.
     */
    private int headByteLength = 0;
    private byte[] headBuffer = new byte[BUFFER_SIZE * 8];
    private boolean isHeadData = true;
    /**
     * Set when the NPC client has handed on the whole stream; the reader thread ends the player's
     * input once it has fed the temp file's last bytes.
     */
    private volatile boolean isStreamClosed;

    public void playOnLine() {
        //创建缓存文件，用于播放
        try {
            // The temp file is recreated empty for every online start. Its streams are opened
            // before npcOpen because onNPCData writes incoming data through tmpFileOutputStream.
            File tmpDir = new File(Config.CACHE_PATH);
            if (!tmpDir.exists()) {
                if (!tmpDir.mkdirs()) {
                    HikLog.debugLog(TAG, "mkdirs() return false");
                }
            }

            tmpFile = new File(tmpPath);
            if (tmpFile.exists()) {
                FileUtil.deleteFile(tmpFile);
            }
            if (!tmpFile.exists()) {
                if (!tmpFile.createNewFile()) {
                    HikLog.debugLog(TAG, "createNewFile() return false");
                }
            }

            if (tmpFileInputStream != null) {
                tmpFileInputStream.close();
                tmpFileOutputStream.close();
            }
            tmpFileInputStream = new FileInputStream(tmpFile);
            tmpFileOutputStream = new FileOutputStream(tmpFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Per-stream state returns to its starting values, so a new video gets a fresh head buffer
        // and a fresh total-time lookup.
        headBuffer = new byte[BUFFER_SIZE * 8];
        headByteLength = 0;
        isHeadData = true;
        isStreamClosed = false;
        isFirstCB = true;
        tryCount = 0;

        playMode = PLAY_MODE_NET;

        player = Player.getInstance();

        npclient = NPClient.getInstance();
        NPCProtocol = new NPClient.NPCSignalProtocol();
        if (player == null || npclient == null || NPCProtocol == null) {
            HikLog.errorLog(TAG, "startPlay player == null  || npclient == null || NPCProtocol == null");
            return;
        }
        clientID = npclient.npcCreate(filePath, NPClient.NPCSignalProtocol.NPC_PRO_AUTO);
        if (clientID < 0) {
            HikLog.errorLog(TAG, "startPlay npcCreate fail clientID=" + clientID);
            return;
        }

        port = player.getPort();

        HikLog.debugLog("portNumber", String.valueOf(port));

        if (port < 0 || port > 15) {
            HikLog.debugLog(TAG, "端口号错误原因 = " + String.valueOf(player.getLastError(port)));
            showToast(this, getString(R.string.port_error));
            return;
        }

        boolean setFileEndCB = player.setFileEndCB(port, playEndCB);

        HikLog.debugLog(TAG, "set file end callback result is " + setFileEndCB);
        if (!setFileEndCB) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set file end callback error code is " + errorCode);
        }

        boolean setStreamModeResult = player.setStreamOpenMode(port, 1);

        HikLog.debugLog(TAG, "set stream mode result is " + setStreamModeResult);

        if (!setStreamModeResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "setStreamModeResult error code is " + errorCode);
            resetPlayer();
            return;
        }

        // The stream source buffer is 20 MiB (20971520 bytes); the file stream path in
        // playFileStream uses 50 MiB.
        boolean openStreamResult = player.openStream(port, null, 40, 20 * 1024 * 1024);

        HikLog.debugLog(TAG, "open stream result is " + openStreamResult);

        if (!openStreamResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "openStreamResult error code is " + errorCode);
            resetPlayer();
            return;
        }

        if (isHardDecode) {
            boolean setHardDecodeResult = player.setHardDecode(port, 1);
            if (!setHardDecodeResult) {
                int errorCode = player.getLastError(port);
                HikLog.errorLog(TAG, "setHardDecode error code is " + errorCode);
            }
        }

        boolean setDisplayCB = player.setDisplayCB(port, displayCB);

        HikLog.debugLog(TAG, "set display callback result is " + setDisplayCB);

        if (!setDisplayCB) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set display callback error code is " + errorCode);
        }

        boolean playSoundResult = player.playSound(port);
        HikLog.debugLog(TAG, "play sound result is " + playSoundResult);
        if (!playSoundResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "play sound error code is " + errorCode);
        }

        // Playback starts on the surface before any data arrives; the first frames follow once
        // onNPCData hands the head to the player.
        boolean playResult = player.playEx(port, sv.getSurfaceTexture());
        Log.i(TAG, "play result is " + playResult);
        if (!playResult) {
            int errorCode = player.getLastError(port);
            Log.i(TAG, "play error code is " + errorCode);
            resetPlayer();
            return;
        }

        // The URL is copied into a NUL-terminated byte array for the native client: "abc" becomes
        // the bytes a, b and c followed by 0, four bytes in all. getBytes uses the platform
        // default charset.
        if (filePath != null) {
            byte[] szUrlOld = filePath.getBytes();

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

        // The reader thread starts only if both the message callback setup and the open return 0;
        // otherwise nothing moves data from the temp file to the player.
        int nRet = this.npclient.npcSetMsgCallBack(clientID, this, szUrl);


        if (nRet != 0) {
            HikLog.errorLog(TAG, "startPlay npcSetMsgCallBack fail nRet=" + nRet);
        } else {
            int nopen = this.npclient.npcOpen(clientID, this, szUrl);
            if (nopen != 0) {
                HikLog.errorLog(TAG, "startPlay npcOpen fail nopen=" + nopen);
            } else {
                //启动读取线程
                readFileBytesThread = new ReadFileBytesThread();
                readFileBytesThread.start();
            }
        }
    }

    public void writeFileSdcardFile(byte[] bytes) {
        try {
            // Called from onNPCData for each chunk after the head. A write error is only printed,
            // and that chunk does not reach the temp file.
            tmpFileOutputStream.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] readFileSdcardFile() {
        byte[] buffer = null;

        try {
            // Reads whatever has been written but not yet read, capped at 524288 bytes; with
            // 800000 bytes available it returns 524288 now and the rest on later calls. With
            // nothing available it returns an empty array, and it returns null only when the read
            // throws.
            int length = tmpFileInputStream.available();
            if (length > BUFFER_SIZE * 2) {
                length = BUFFER_SIZE * 2;
            }
            buffer = new byte[length];
            tmpFileInputStream.read(buffer);
        } catch (Exception e) {
            HikLog.debugLog(TAG, "exception:" + e.toString());
            e.printStackTrace();
        }

        return buffer;
    }

    //更新播放进度值
    private void setProgressValue() {
        // Runs for each displayed frame, reached through displayCB and MyHandler on the main
        // thread.
        if (player != null) {
            if (isFirstCB) {
                fileTotalSeconds = player.getFileTime(port);
                HikLog.debugLog(TAG, "file total seconds = " + fileTotalSeconds);
                String hexStr = Long.toHexString(fileTotalSeconds);
                // The total time is accepted once its hex form differs from
                // Constant.MP4_TIME_ERROR. Until then the label and bar maximum stay unchanged,
                // and the lookup repeats on later frames.
                if (!hexStr.equalsIgnoreCase(Constant.MP4_TIME_ERROR)) {
                    HikLog.debugLog(TAG, "total file length is : " + StringUtil.formatLongToTimeStr(fileTotalSeconds));
                    tvTotalTime.setText(StringUtil.formatLongToTimeStr(fileTotalSeconds));
                    tvTotalTimeLand.setText(StringUtil.formatLongToTimeStr(fileTotalSeconds));
                    progressBar.setMax((int) player.getFileTime(port));
                    progressBarLand.setMax((int) player.getFileTime(port));
                    isFirstCB = false;
                } else {
                    if (tryCount < 10) {
                        tryCount++;
                    } else {
                        HikLog.debugLog(TAG, "get total file length failed!");
                        isFirstCB = false;
                    }
                }
            }

            long value = player.getPlayedTime(port);

            progressBar.setProgress((int) value);
            progressBarLand.setProgress((int) value);
            if (!Long.toHexString(fileTotalSeconds).equalsIgnoreCase(Constant.MP4_TIME_ERROR)) {
                // With a valid total, the shown time is clamped to it: a total of 60 and a played
                // time of 62 show 60. Without a valid total, the raw played time is shown.
                long realTime = value > fileTotalSeconds ? fileTotalSeconds : value;
                tvCurrentTime.setText(StringUtil.formatLongToTimeStr(realTime));
                tvCurrentTimeLand.setText(StringUtil.formatLongToTimeStr(realTime));
            } else {
                tvCurrentTime.setText(StringUtil.formatLongToTimeStr(value));
                tvCurrentTimeLand.setText(StringUtil.formatLongToTimeStr(value));
            }


            // The preview image is hidden as soon as a frame has been displayed.
            ivPreview.setVisibility(View.GONE);
        }
    }

    //重置播放器
    private void resetPlayer() {
        // Used when setup fails before playback began. Only the port is freed, with no stop or
        // close, and player becomes null so later calls treat playback as stopped.
        if (player != null) {
            player.freePort(port);
            port = -1;
            player = null;
        }
    }

    private void playLocal() {
        // Opens filePath as a file on a fresh port, with the end and file-reference callbacks
        // registered before openFile. Failures of openFile or playEx are only logged, and the port
        // stays held until stopPlayer frees it.
        playMode = PLAY_MODE_LOCAL;

        player = Player.getInstance();

        port = player.getPort();

        if (port < 0 || port > 15) {
            HikLog.debugLog(TAG, "端口号错误原因 = " + String.valueOf(player.getLastError(port)));
            showToast(this, getString(R.string.port_error));
            return;
        }

        boolean setFileEndCB = player.setFileEndCB(port, playEndCB);

        HikLog.debugLog(TAG, "set file end callback result is " + setFileEndCB);
        if (!setFileEndCB) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set file end callback error code is " + errorCode);
        }

        boolean setFileRefCB = player.setFileRefCB(port, fileRefCB);

        HikLog.debugLog(TAG, "set file ref callback result is " + setFileRefCB);

        if (!setFileRefCB) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set file ref callback error code is " + errorCode);
        }

        boolean openResult = player.openFile(port, filePath);

        HikLog.debugLog(TAG, "open file result is " + openResult);

        if (!openResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "open file error code is " + errorCode);
        }

        // isHardDecode true means hardware decoding. iv_setting flips it and restarts playback.
        if (isHardDecode) {
            boolean setHardDecodeResult = player.setHardDecode(port, 1);
            if (!setHardDecodeResult) {
                int errorCode = player.getLastError(port);
                HikLog.errorLog(TAG, "setHardDecode error code is " + errorCode);
            }
        }

        // The seek bar works in the units returned by getFileTime; onStopTrackingTouch multiplies
        // its value by 1000 for setPlayedTimeEx.
        long seconds = player.getFileTime(port);

        tvTotalTime.setText(StringUtil.formatLongToTimeStr(seconds));
        tvTotalTimeLand.setText(StringUtil.formatLongToTimeStr(seconds));

        progressBar.setMax((int) player.getFileTime(port));
        progressBarLand.setMax((int) player.getFileTime(port));

        boolean setDisplayCB = player.setDisplayCB(port, displayCB);

        HikLog.debugLog(TAG, "set display callback result is " + setDisplayCB);

        if (!setDisplayCB) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set display callback error code is " + errorCode);
        }

        boolean playSoundResult = player.playSound(port);
        HikLog.debugLog(TAG, "play sound result is " + playSoundResult);
        if (!playSoundResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "play sound error code is " + errorCode);
        }

        boolean playResult = player.playEx(port, sv.getSurfaceTexture());

        HikLog.debugLog(TAG, "play result is " + playResult);
        if (!playResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "play error code is " + errorCode);
        }
    }


    private void stopPlayer(int type) {
        // The play buttons switch to the stopped look even when nothing is open.
        btnPlayback.setVisibility(View.VISIBLE);
        btnPause.setImageResource(R.drawable.btn_play_bg);
        btnPauseLand.setImageResource(R.drawable.btn_play_bg);

        // type must be the mode the player was opened in, because the close call differs:
        // closeFile for local playback and closeStream for the two stream modes. When player is
        // null, no mode does anything.
        switch (type) {
            case PLAY_MODE_LOCAL:
                if (player != null) {
                    // The display callback is removed before stop so that no more progress
                    // messages are posted during teardown. The port is freed last, and player and
                    // port are then reset.
                    player.setDisplayCB(port, null);
                    boolean result = player.stop(port);
                    HikLog.debugLog(TAG, "play end result:" + result);
                    result = player.setHardDecode(port, 0);
                    HikLog.debugLog(TAG, "set hard decode result:" + result);
                    result = player.closeFile(port);
                    HikLog.debugLog(TAG, "play close result:" + result);
                    result = player.freePort(port);
                    HikLog.debugLog(TAG, "free port result:" + result);
                    player = null;
                    port = -1;
                }

                break;
            case PLAY_MODE_STREAM:
                if (player != null) {
                    // The feeder thread is told to stop first, and then the player's buffered
                    // input is dropped.
                    if (dataThread != null) {
                        dataThread.stopData();
                    }

                    boolean resetBufferResult = player.resetBuffer(port, 1);
                    HikLog.debugLog(TAG, "reset buffer result is " + resetBufferResult);

                    player.setDisplayCB(port, null);

                    boolean result = player.stop(port);

                    HikLog.debugLog(TAG, "play end result:" + result);

                    result = player.setHardDecode(port, 0);
                    HikLog.debugLog(TAG, "set hard decode result:" + result);

                    result = player.closeStream(port);
                    HikLog.debugLog(TAG, "play close result:" + result);

                    result = player.freePort(port);
                    HikLog.debugLog(TAG, "free port result:" + result);

                    player = null;
                    port = -1;
                }

                break;
            case PLAY_MODE_NET:
                if (player != null) {
                    // For online playback, the data sources (the reader thread, then the NPC
                    // client) are shut down before the player itself is torn down.
                    if (readFileBytesThread != null) {
                        readFileBytesThread.stopData();
                    }
                    if (npclient != null) {
                        npclient.npcClose(clientID);
                        npclient.npcDestroy(clientID);
                        clientID = -1;
                    }

                    boolean resetBufferResult = player.resetBuffer(port, 1);
                    HikLog.debugLog(TAG, "reset buffer result is " + resetBufferResult);

                    player.setDisplayCB(port, null);

                    boolean result = player.stop(port);

                    HikLog.debugLog(TAG, "play end result:" + result);

                    result = player.setHardDecode(port, 0);
                    HikLog.debugLog(TAG, "set hard decode result:" + result);

                    result = player.closeStream(port);
                    HikLog.debugLog(TAG, "play close result:" + result);

                    result = player.freePort(port);
                    HikLog.debugLog(TAG, "free port result:" + result);

                    player = null;
                    port = -1;
                }

                break;
        }
    }

    private boolean getThumbnailFromWeb(String urlString) {
        // Fetches urlString with a 10-second connect timeout and a 6-second read timeout. On HTTP
        // 200 it reads up to 14 bytes once and hands them to getVideoTime. It returns false only
        // when an IOException occurs; any other status returns true with nothing parsed.
        boolean isSuccess = true;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(TIMEOUT * 10);

            conn.setReadTimeout(TIMEOUT * 6);

            conn.setDoInput(true);

            int code = conn.getResponseCode();
            if (200 == code) {
                try (InputStream is = conn.getInputStream()) {
                    byte[] buffer = new byte[14];
                    int readLength = is.read(buffer);
                    if (readLength > 0) {
                        getVideoTime(buffer);
                    }
                }
            }
        } catch (IOException e) {
            isSuccess = false;
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return isSuccess;
    }

    private void getVideoTime(byte[] data) {
        try {
            // Needs at least 14 bytes. Bytes 3 and 2, in that order, form a 16-bit value that must
            // equal 0xe2ff; for data[2] = 0x12 and data[3] = 0x34 the value read is 0x3412.
            if (data.length < 14) {
                HikLog.errorLog(TAG, "data length is not correct!");
            } else {

                byte[] startByte = {data[3], data[2]};

                int startValue = Integer.valueOf(StringUtil.bytes2HexString(startByte), 16);
                if (startValue != 0xe2ff) {
                    HikLog.errorLog(TAG, "start code is not correct!");
                } else {
                    // Bytes 10 to 13, high byte first, are read as milliseconds and rounded to
                    // whole seconds; 0x0000EA60 is 60000 ms, shown as 60 seconds.
                    byte[] time = {data[10], data[11], data[12], data[13]};
                    final int milliseconds = Integer.valueOf(StringUtil.bytes2HexString(time), 16);
                    HikLog.debugLog(TAG, "video time is " + milliseconds);

                    // The result is applied through runOnUiThread, so the views are updated on the
                    // main thread whichever thread parsed the bytes.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fileTotalSeconds = Math.round(milliseconds / 1000.0);
                            tvTotalTime.setText(StringUtil.formatLongToTimeStr(Math.round(milliseconds / 1000.0)));
                            tvTotalTimeLand.setText(StringUtil.formatLongToTimeStr(Math.round(milliseconds / 1000.0)));
                            progressBar.setMax((int) Math.round(milliseconds / 1000.0));
                            progressBarLand.setMax((int) Math.round(milliseconds / 1000.0));
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any exception here, such as a hex value too large for Integer.valueOf, sets a total
            // of 22 seconds instead.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fileTotalSeconds = Math.round(22.0);
                    tvTotalTime.setText(StringUtil.formatLongToTimeStr(Math.round(22.0)));
                    tvTotalTimeLand.setText(StringUtil.formatLongToTimeStr(Math.round(22.0)));
                    progressBar.setMax((int) Math.round(22.0));
                    progressBarLand.setMax((int) Math.round(22.0));
                }
            });

            e.printStackTrace();
        }
    }

    /**
     * Shows the address of the car's current point; both the Baidu and Google reverse geocode
     * callbacks set it.
     */
    private TextView tvLocation;

    /**
     * Full route line from drawMapView; mBaiduMap.clear() on the next draw removes it.
     */
    private Polyline mPolyline;

    /**
     * This Timer also runs the Google task, but only the Baidu task is kept in mBaiduMapTimerTask.
     */
    private Timer mBaiduMapTimer;

    private TimerTask mBaiduMapTimerTask;

    /**
     * mCarMarker and mCarOverlay hold the car marker and passed-route line from the last tick;
     * each tick removes the old one before adding its replacement.
     */
    private Marker mCarMarker;

    private Overlay mCarOverlay;

    /**
     * Rebuilt on every Baidu tick from the points up to the played time.
     */
    private List<com.baidu.mapapi.model.LatLng> mCarPoints = new ArrayList<>();

    private GeoCoder mSearch = null; // 地址编码搜索模块

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
        //获取地理编码结果
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        //获取反向地理编码结果
        if (result == null || result.getAddress() == null
                || result.error != SearchResult.ERRORNO.NO_ERROR) {
            // A null result, a missing address or any error code shows the "unknown" text instead
            // of keeping the last address.
            tvLocation.setText(getString(R.string.unknown));
        } else {
            tvLocation.setText(result.getAddress());
        }
    }

    /**
     * Google counterpart of mCarPoints, rebuilt on each Google tick.
     */
    private List<LatLng> mGoogleCarPoints = new ArrayList<>();

    private FrameLayout flGoogleMap;

    private GoogleMapHelper mGoogleMapHelper;

    /**
     * Kept apart from the mode codes 0, 1 and 2, which share MyHandler.
     */
    private static final int MSG_SET_PROGRESS_VALUE = 100;

    /**
     * Starts as hardware decoding; playLocal, playOnLine and the surface callbacks read it, and
     * iv_setting flips it.
     */
    private boolean isHardDecode = true;

    private PlayerCallBack.PlayerPlayEndCB playEndCB = new PlayerCallBack.PlayerPlayEndCB() {
        @Override
        public void onPlayEnd(int nPort) {
            // Called on a player thread, so the end-of-play work is posted to MyHandler, in the
            // mode that is playing.
            myHandler.sendEmptyMessage(playMode);
        }
    };

    /**
     * Only logs; playLocal registers it before opening the file.
     */
    private PlayerCallBack.PlayerFileRefCB fileRefCB = new PlayerCallBack.PlayerFileRefCB() {
        @Override
        public void onFileRefDone(int nPort) {
            HikLog.debugLog(TAG, "file ref done with port:" + nPort);
        }
    };

    /**
     * Posts one progress message per displayed frame, so that setProgressValue runs through
     * MyHandler on the main thread, where the views can be changed.
     */
    private PlayerCallBack.PlayerDisplayCB displayCB = new PlayerCallBack.PlayerDisplayCB() {
        @Override
        public void onDisplay(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int nStamp, int nType, int nReserved) {
            myHandler.sendEmptyMessage(MSG_SET_PROGRESS_VALUE);
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            HikLog.debugLog(TAG, "onProgressChanged :" + progress);

            // Only user drags are mirrored to the other bar and the time labels; programmatic
            // updates from setProgressValue are ignored here.
            if (fromUser) {
                progressBar.setProgress(progress);
                progressBarLand.setProgress(progress);
                tvCurrentTime.setText(StringUtil.formatLongToTimeStr((long) progress));
                tvCurrentTimeLand.setText(StringUtil.formatLongToTimeStr((long) progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            HikLog.debugLog(TAG, "onStartTrackingTouch");
            // Touching the bar toggles pause, so playback that was running pauses while the user
            // drags.
            if (player != null) {
                pauseOrResume();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            HikLog.debugLog(TAG, "onStopTrackingTouch");
            boolean result = false;
            if (player != null) {
                if (!filePath.toLowerCase().startsWith("http://")) {
                    int progress = seekBar.getProgress();
                    HikLog.debugLog(TAG, "setPlayedTimeEx: " + progress);
                    result = player.setPlayedTimeEx(port, progress * 1000);
                    HikLog.debugLog(TAG, "setPlayedTimeEx:" + result);

                    if (!result) {
                        int errorCode = player.getLastError(port);
                        HikLog.debugLog(TAG, "setPlayedTimeEx " + errorCode);
                    }

                    pauseOrResume();
                } else if (player != null && npclient != null) {
                    int time = seekBar.getProgress();
                    startPlayOnlineAtTime(time);
                }
            }
        }
    };

    //从某处开始播放线上视频
    private void startPlayOnlineAtTime(int time) {
        // Seeking online restarts the download from a byte offset. The player maps time * 1000 to
        // an offset, the NPC stream is closed and its close flag cleared, and the reader is
        // paused. The temp file is then recreated empty with new streams, the player buffer is
        // dropped, and the stream reopens at that offset.
        int offset = player.getPlayTimeOffset(port, time * 1000);
        HikLog.debugLog(TAG, "time = " + time + " offset = " + offset);
        int npcCloseResult = npclient.npcClose(clientID);
        isStreamClosed = false;
        HikLog.debugLog(TAG, "npcClose result is " + npcCloseResult);

        // The reader is paused before the temp-file streams are swapped, so it stops taking chunks
        // while they are replaced.
        if (readFileBytesThread != null) {
            readFileBytesThread.onThreadPause();
        }

        try {
            tmpFileInputStream.close();
            tmpFileOutputStream.close();
            FileUtil.createNewFile(tmpPath);
            tmpFileOutputStream = new FileOutputStream(new File(tmpPath));
            tmpFileInputStream = new FileInputStream(new File(tmpPath));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // isHeadData is already false from the first start, so after a seek every chunk goes
        // through the temp file, and this buffer reset drops data from the old position.
        player.resetBuffer(port, 1);

        int npcOpenExResult = npclient.npcOpenEx(clientID, this, szUrl, offset);

        // On failure the reader stays paused and playback is not resumed.
        if(npcOpenExResult != 0) {
            HikLog.errorLog(TAG, "npcOpenEx fail npcOpenExResult = " + npcOpenExResult);
        } else {
            if(readFileBytesThread != null) {
                readFileBytesThread.onThreadResume();
            }

            resumePlay();
        }
    }

    //停止播放时设置初始值
    private void setEndValue(int msgMode) {
        // Runs on the main thread when playback ends. It stops the map timer, resets the time
        // labels and bars to zero, and tears down the mode named in the message.
        stopTimer();

        btnPause.setImageResource(R.drawable.btn_play_bg);
        btnPauseLand.setImageResource(R.drawable.btn_play_bg);

        tvCurrentTime.setText(getString(R.string.zero_time));
        tvCurrentTimeLand.setText(getString(R.string.zero_time));
        progressBar.setProgress(0);
        progressBarLand.setProgress(0);

        stopPlayer(msgMode);
    }

    static class MyHandler extends Handler {
        /**
         * Holds the activity weakly so that queued messages do not keep it alive. Codes 0, 1 and 2
         * end playback in that mode, and MSG_SET_PROGRESS_VALUE refreshes progress.
         */
        WeakReference<HikPlayActivity> mActivity;

        MyHandler(HikPlayActivity activity) {
            mActivity = new WeakReference<HikPlayActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HikPlayActivity theActivity = mActivity.get();
            switch (msg.what) {
                case PLAY_MODE_LOCAL:
                    theActivity.setEndValue(msg.what);
                    break;
                case PLAY_MODE_STREAM:
                    theActivity.setEndValue(msg.what);
                    break;
                case MSG_SET_PROGRESS_VALUE:
                    theActivity.setProgressValue();
                    break;
                case PLAY_MODE_NET:
                    theActivity.setEndValue(msg.what);
                    break;
            }
        }
    }

    @Override
    public void onNPCData(int npcID, int dataType, byte[] data, int len, byte[] userParam) {
        // Only NPC_DATA_MULTI data is played; the other known types are logged, and unknown types
        // are logged as errors.
        switch (dataType) {
            case NPC_DATA_SDP:
                HikLog.debugLog(TAG, "NPC_DATA_SDP");
                break;
            case NPC_DATA_VIDEO:
                HikLog.debugLog(TAG, "NPC_DATA_VIDEO");
                break;
            case NPC_DATA_AUDIO:
                HikLog.debugLog(TAG, "NPC_DATA_AUDIO");
                break;
            case NPC_DATA_MULTI:
                if (player != null) {
                    HikLog.infoLog(TAG, "NPC_DATA_MULTI inputData 1 nDataLen=" + len);
                    // Lengths outside 0 to data.length are rejected before any copy.
                    if (data == null || len < 0 || len > data.length) {
                        HikLog.errorLog(TAG, "onNPCData invalid nDataLen=" + len);
                        break;
                    }
                    // In head mode, a chunk that no longer fits in headBuffer ends head mode: what
                    // was collected goes to the player, and the new chunk goes to the temp file.
                    if (isHeadData && len > headBuffer.length - headByteLength) {
                        if (headByteLength > 0 && !player.inputData(port, headBuffer, headByteLength)) {
                            HikLog.infoLog(TAG, "inputData fail nDataLen=" + headByteLength);
                        }

                        isHeadData = false;
                        headBuffer = null;
                        writeFileSdcardFile(data);
                    } else if (isHeadData) {
                        // Otherwise the chunk is added to the head, and once the head passes
                        // 524288 bytes it is sent whole. For example, two 300000-byte chunks make
                        // 600000 bytes, which is sent when the second arrives, and later chunks go
                        // to the temp file.
                        System.arraycopy(data, 0, headBuffer, headByteLength + 0, len);
                        headByteLength += len;
                        HikLog.debugLog(TAG, "byte length = " + headByteLength);

                        if(headByteLength > BUFFER_SIZE * 2) {
                            if (!player.inputData(port, headBuffer, headByteLength)) {
                                HikLog.infoLog(TAG, "inputData fail nDataLen=" + len);
                            }

                            if (player != null) {
                                HikLog.infoLog(TAG, "inputData 1 sourcebuf=" + player.getSourceBufferRemain(port));
                            }

                            isHeadData = false;
                            headBuffer = null;
                        }
                    } else {
                        writeFileSdcardFile(data);
                    }
                }
                break;

            case NPC_DATA_HEAD:
                HikLog.debugLog(TAG, "NPC_DATA_HEAD");
                break;

            default:
                HikLog.errorLog(TAG, "onNPCData nDataType=" + dataType);
        }
    }

    @Override
    public void onNPCMsg(int npcID, int msgType, byte[] msg, int msgLen, byte[] userParam) {
        // isStreamClosed is volatile because the reader thread reads it; the reader sends the end
        // of input once the temp file is drained, then clears the flag.
        switch (msgType)
        {
            case NPC_STREAM_CLOSE:
                HikLog.debugLog(TAG, "NPC_STREAM_CLOSE");
                isStreamClosed = true;
                break;
        }
    }

    //下载播放中使用的本地线程
    class DataThread extends Thread {
        /**
         * Reads a file in 262144-byte chunks and pushes each into the player, retrying every 10 ms
         * while the player refuses input. After end of file it waits until the source buffer is
         * empty, then posts PLAY_MODE_STREAM, which ends playback through setEndValue; after
         * stopData that post is skipped.
         */
        private boolean runFlg = true;

        private String path;

        public DataThread(String path) {
            this.path = path;
        }

        public void stopData() {
            runFlg = false;
        }

        @Override
        public void run() {
            try {
                File file = new File(path);
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
                byte[] b = new byte[BUFFER_SIZE];
                int n;
                while ((n = fis.read(b)) != -1 && runFlg) {
                    total += n;
                    bos.write(b, 0, n);
                    // bos turns each read into an array of exactly n bytes, so a short last read
                    // is not padded.
                    byte[] buffer = bos.toByteArray();

                    bos.reset();

                    //send buffer
                    while (!player.inputData(port, buffer, buffer.length) && runFlg) {
                        sleep(10);
                    }
                }

                int remain = player.getSourceBufferRemain(port);

                while (remain != 0 && runFlg) {
                    sleep(10);
                    remain = player.getSourceBufferRemain(port);
                }

                if (runFlg) {
                    myHandler.sendEmptyMessage(PLAY_MODE_STREAM);
                }

                //close stream
                fis.close();
                bos.close();
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    private OnLineDataThread onLineThread;

    //读取线上视频的线程
    class OnLineDataThread extends Thread {
        /**
         * Uses the same feeding loop as DataThread but reads from an HTTP connection and posts
         * PLAY_MODE_NET once the player has drained. The connection is disconnected in finally
         * whatever the outcome.
         */
        private boolean runFlg = true;

        private boolean isPause = false;

        private String urlString;

        public OnLineDataThread(String url) {
            this.urlString = url;
        }

        public synchronized void onThreadPause() {
            isPause = true;
        }

        private void onThreadWait() {
            try {
                synchronized (this) {
                    wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public synchronized void onThreadResume() {
            isPause = false;
            notify();
        }

        public void stopData() {
            runFlg = false;
        }

        @Override
        public void run() {
            HikLog.debugLog(TAG, "run begin");

            HttpURLConnection conn = null;

            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
                byte[] b = new byte[BUFFER_SIZE];
                int n;
                while ((n = is.read(b)) != -1 && runFlg) {
                    bos.write(b, 0, n);
                    byte[] buffer = bos.toByteArray();

                    bos.reset();

                    while (!player.inputData(port, buffer, buffer.length) && runFlg) {
                        Log.e(TAG, "input data full " + player.getLastError(port));
                        sleep(10);
                    }

                    HikLog.debugLog(TAG, "test nPort=" + port + ",getSourceBufferRemain = " + player.getSourceBufferRemain(port) + "size=" + buffer.length);

                }

                if (player != null) {
                    int remain = player.getSourceBufferRemain(port);

                    while (remain != 0 && runFlg) {
                        sleep(10);
                        if (player != null) {
                            remain = player.getSourceBufferRemain(port);
                        }
                    }
                    if (runFlg) {
                        myHandler.sendEmptyMessage(PLAY_MODE_NET);
                    }
                }

                bos.close();
                is.close();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                    HikLog.debugLog(TAG, "connection disconnect!");
                }
            }
        }
    }

    /**
     * 读取线上视频的线程
     */
    private ReadFileBytesThread readFileBytesThread;

    private class ReadFileBytesThread extends Thread {
        /**
         * Pause, resume and stop all synchronize on the thread object, so their notify calls reach
         * the wait in onThreadWait.
         */
        private boolean runFlg = true;
        private boolean isThreadPause = false;

        synchronized void stopData() {
            runFlg = false;
            notify();
        }

        synchronized void onThreadPause() {
            isThreadPause = true;
        }

        private void onThreadWait() {
            try {
                synchronized (this) {
                    // The condition is checked again while holding the lock, so a resume or stop
                    // that arrived just before cannot be missed and leave the thread waiting.
                    if (runFlg && (player == null || isThreadPause)) {
                        wait();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        synchronized void onThreadResume() {
            isThreadPause = false;
            notify();
        }

        /**
         * While a player exists and no pause is requested, this reads the next chunk of the temp
         * file and retries inputData every 100 ms until the player takes it. When paused or
         * without a player, the thread blocks in onThreadWait until onThreadResume or stopData
         * notifies it.
         */
        @Override
        public void run() {
            while (runFlg) {
                if (player != null && !isThreadPause) {
                    // The flag is read before the file: once closed, an empty read means all was fed.
                    boolean isClosed = isStreamClosed;
                    byte[] readBytes = readFileSdcardFile();
                    if (readBytes != null && readBytes.length > 0) {
                        HikLog.infoLog(TAG, "input data bytes length = " + readBytes.length);

                        /**
                         * 至此数据不为空，循环送入播放器，直到成功
                         */
                        while (!isThreadPause && player != null && !player.inputData(port, readBytes, readBytes.length)) {
                            HikLog.infoLog(TAG, "inputData fail nDataLen = " + readBytes.length);

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        HikLog.infoLog(TAG, "readBytes == null || readBytes length = 0");
                        // The end of input is sent only when the close flag was seen before this
                        // empty read, as inputData with a null buffer and length -1. Clearing the
                        // flag prevents sending it twice.
                        if (isClosed && player != null) {
                            isStreamClosed = false;
                            player.inputData(port, null, -1);
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // After an empty read, the thread polls again in 100 ms while the writer
                        // may still be adding bytes.
                        continue;
                    }
                } else {
                    onThreadWait();
                }
            }
        }
    }

    /**
     * Shows the address that getGoogleAddress finds for the Google map's car position.
     */
    private GoogleMapHelper.OnGetGoogleGeoCoderResultListener mOnGetGoogleGeoCoderResultListener = new GoogleMapHelper.OnGetGoogleGeoCoderResultListener() {
        @Override
        public void onGetGoogleReverseGeoCodeResult(String address) {
            tvLocation.setText(address);
        }
    };
}
