/*
 * Shows and edits a camera's settings over the request/reply channel reached through AmbaUtil.
 * Requests go out through AmbaUtil, and each reply for a subscribed id comes back in
 * receiverMessage, which either updates views through runOnUiThread or forwards the raw JSON to
 * MyHandler. Option settings take a round trip: a tap asks for the option list, setParmas opens
 * ParamsListActivity, and onActivityResult sends the choice while param, previousPosition and
 * tbSettingItem keep what setFail restores on an error reply. Switches, SD lock, password and
 * format, Wi-Fi, reset and the clock each run their own dialog flow. The listener is registered in
 * onStart and removed in onStop.
 */
package com.hikvision.automobile.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.AmbaConstant;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.ChangeWIFIJson;
import com.hikvision.automobile.model.GetAllParamsJson;
import com.hikvision.automobile.model.GetDeviceInfoJson;
import com.hikvision.automobile.model.GetOptionsJson;
import com.hikvision.automobile.model.GetSDInfoJson;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.preference.MySwitchPreference;
import com.hikvision.automobile.preference.MyTextPreference;
import com.hikvision.automobile.utils.ActivityManager;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.ProhibitForInput;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.TranslateUtil;
import com.hikvision.automobile.utils.WifiManagerHelper;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 参数设置界面
 */
public class SettingActivity extends BaseActivity implements AmbaListener
{
	/**
	 * Key under which this activity registers with AmbaUtil and later removes itself, so
	 * registration and removal must use this same value.
	 */
	private final String TAG = SettingActivity.class.getSimpleName();

	/**
	 * Text rows whose summary shows the translated current value. onActivityResult, setFail and
	 * setParmas read and write these summaries, so the summary doubles as the remembered current
	 * value. park_monitor_threshold is the same kind of row but is declared further down.
	 */
	private MyTextPreference video_resolution, video_aspectratio, date_time, video_encodemode,encode_mode, video_quality, video_standard,
					device_type, video_log_duration, clean_sd, sd_card_status, device_upgrade, g_sensor_sensitity, sd_card_lock, sd_card_reset, language,
					powerOff_delay, lcd_autopoweroff, reset_status, resv, intelligent_detec, change_wifi_mode, small_video_duration,
					small_video_clip, small_video_speed, ev_bias_idx, overSpeed_alarm, hidden_line;

	/**
	 * Switch rows. Each one's status ToggleButton gets an Integer tag from Constant in
	 * setListener, and changeSwitchClickListener turns that tag into a settings key.
	 */
	private MySwitchPreference small_video_control, speed_limit, green_light, front_start, front_crash, lane_departure, gps, sound_switch,
					fatigue_driving_tip, rec_cyclecover, motion_detect, wdr_switch, turn_on_light_tip, dist_corr, park_monitor, speaker_voice, press_voice,
					link_capture, lcd_auto_rotate, mobile_data_switchpreference;

	/**
	 * Settings key of the option change sent from onActivityResult and not yet answered. setFail
	 * uses it to pick which summary to restore, and both the success and the error path set it
	 * back to null. The listeners declare local variables with the same name, which hide this
	 * field inside them.
	 */
	private String param;

	/**
	 * Raw option values from the latest options reply, index-aligned with optionLabels.
	 * onActivityResult sends optionslist.get(position), so both lists must come from the same
	 * reply as the position returned by ParamsListActivity.
	 */
	private List<String> optionslist = new ArrayList<String>();

	/**
	 * Translated labels of optionslist, same order and size, used for display in the list screen
	 * and for summaries in onActivityResult and setFail.
	 */
	private List<String> optionLabels = new ArrayList<String>();

	/**
	 * Checkbox of the time dialog. The TimerTask reads it from the timer thread to decide whether
	 * to keep ticking the pickers.
	 */
	private CheckBox synSystemTime;

	/**
	 * 是否同一系统时间
	 */
	private Boolean synTime = true;

	/**
	 * Pickers of the time dialog. They are assigned only in showTimeChangeDialog, and timeHandler
	 * writes to them, so its messages may only come from the timer started there.
	 */
	private NumberPicker hour, minute, second;

	/**
	 * Date picker of the time dialog; timeHandler re-initialises it to today when its hour count
	 * wraps past 23.
	 */
	private DatePicker date;

	/**
	 * 是否修改过时间
	 */
	private boolean isTimeModified = false;

	/**
	 * Index into optionLabels of the value shown before the pending change, returned by
	 * ParamsListActivity; setFail restores the summary from it.
	 */
	private int previousPosition;

	/**
	 * SD卡密码
	 */
	private String sdPassword = "";

	/**
	 * 当前SD卡状态
	 */
	private String currentStatus;

	/**
	 * SD卡强制解锁
	 */
	private boolean forceUnlock;

	/**
	 * Read once in init and passed to ResvActivity as the "tokenNumber" extra.
	 */
	private int tokenNumber;

	private Context mContext = null;

	/**
	 * ToggleButton of the switch whose change is still pending. setFail inverts it on an error
	 * reply to undo the visual toggle; it is cleared on success and before option changes so
	 * nothing else gets flipped.
	 */
	private ToggleButton tbSettingItem;

	/**
	 * Local codes for myHandler. They share one switch with AmbaConstant ids, so a value equal to
	 * one of those ids would not compile.
	 */
	private static final int TOAST_HINT = -1;

	private static final int CONNECT_BROKEN = -2;

	private static final int FORMAT_ERROR = -3;

	private static final int FORMAT_SUCCESS = 3;

	private static final int SD_ERROR = -4;

	private static final int SD_INSERT = 4;

	private static final int SD_FULL = 5;

	private static final int WIFI_RESTART = 6;

	/**
	 * SSID of the phone's current Wi-Fi without quotes, read when the Wi-Fi dialog opens; after a
	 * successful change its stored preference entry is emptied.
	 */
	private String currentSsid = "";

	/**
	 * Static so the static MyHandler can reach it. Captured in onCreate; quotes are stripped
	 * whenever it is used to disable the network.
	 */
	private static String mSSID;

	/**
	 * Created during field initialisation with Handler's no-argument constructor, so it is bound
	 * to the looper of the thread building the activity. It holds the activity only weakly.
	 */
	MyHandler myHandler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Views must exist before setupView looks them up, and setupView must run before
		// setListener attaches listeners to them.
		setContentView(R.layout.activity_setting);
		ActivityManager.getInstance().addActivity(this);
		initTitleBar(getResources().getString(R.string.camera_manager));

		mContext = this;

		init();
		setupView();
		setListener();
		// The SSID is saved now so the disconnect paths can still disable this network after the
		// connection is gone.
		mSSID = WifiManagerHelper.getInstance().getCurrentWifiInfo().getSSID();

		registerWifiReceiver(null, null);
		// Registration comes before getAllParams so the reply to that first request has a listener
		// to reach.
		addSubscribeList();
		// Starts the load chain: all settings, then SD status when a card is present, then the SD
		// password when the card is locked; the progress dialog shown here is dismissed at
		// whichever step ends the chain.
		getAllParams();
	}
	@Override
	public void onWifiDisconnected()
	{
		// On losing Wi-Fi the screen leaves and disables the camera network; getSSID reports the
		// name in double quotes, hence the replace.
		super.onWifiDisconnected();
		showToast(SettingActivity.this, getString(R.string.connection_failed_and_finish_setting));
		WifiManagerHelper.getInstance().disableCertainNetwork(mSSID.replace("\"", ""));
		finish();
	}
	/**
	 * 添加监听列表---添加监听获取Json
	 */
	private void addSubscribeList()
	{
		// Every id that receiverMessage handles must appear here, or its replies never reach this
		// activity. Connection failure is subscribed too, although receiverMessage spots it by its
		// raw text.
		List<Integer> subscribeList = new ArrayList<Integer>();
		subscribeList.add(AmbaConstant.AMBA_GET_ALL_CURRENT_SETTINGS);
		subscribeList.add(AmbaConstant.AMBA_GET_SINGLE_SETTING_OPTIONS);
		subscribeList.add(AmbaConstant.AMBA_SET_SETTING);
		subscribeList.add(AmbaConstant.GET_SD_INFO);
		subscribeList.add(AmbaConstant.AMBA_GET_DEVICE_INFO);
		subscribeList.add(AmbaConstant.SET_STA_PARAM);
		subscribeList.add(AmbaConstant.SET_AP_PARAM);
		subscribeList.add(AmbaConstant.AMBA_WIFI_RESTART);
		subscribeList.add(AmbaConstant.AMBA_FORMAT);
		subscribeList.add(AmbaConstant.AMBA_BOSS_RESET_DEFAULT);
		subscribeList.add(AmbaConstant.AMBA_BOSS_REBOOT_SYSTEN);
		subscribeList.add(AmbaConstant.GET_AP_PARAM);
		subscribeList.add(AmbaConstant.AMBA_GET_SETTING);
		subscribeList.add(AmbaConstant.AMBA_GET_SD_STATUS);
		subscribeList.add(AmbaConstant.AMBA_SET_SD_STATUS);
		subscribeList.add(AmbaConstant.AMBA_GET_SD_PASSWD);
		subscribeList.add(AmbaConstant.AMBA_SET_SD_PASSWD);
		subscribeList.add(AmbaConstant.AMBA_NOTIFICATION);
		subscribeList.add(AmbaConstant.AMBA_CONNECT_FAILED);
		AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
	}

	/**
	 * 初始化
	 */
	private void init()
	{
		// Captured once, so ResvActivity gets the token that was current when this screen opened.
		tokenNumber = AmbaUtil.getInstance().getTokenNumber();
	}
	/**
	 * 获取所有的参数
	 */
	public void getAllParams()
	{
		// This dialog stays up until the load chain started by the reply finishes; see
		// showParamsThread and MyHandler's SD cases.
		showCustomProgressDialog(getString(R.string.get_param_loading));
		AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_ALL_CURRENT_SETTINGS, null, null);
	}
	@Override
	protected void onStart()
	{
		// before onActivityResult, whose request's reply must find the listener
		super.onStart();
		// Runs on every return to the foreground, putting back the registration that onStop
		// removed.
		addSubscribeList();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// While another screen covers this one, such as ParamsListActivity or DeviceInfoActivity,
		// replies are not delivered here.
		AmbaUtil.getInstance().removeAmbaListener(TAG);
	}
	@Override
	protected void onDestroy()
	{
		// The timer thread and the once-per-second updateTime callback would otherwise keep
		// running and posting to the main looper after the screen is gone.
		canerTimerTask();
		timeHandler.removeCallbacks(updateTime);
		AmbaUtil.getInstance().removeAmbaListener(TAG);
		super.onDestroy();
	}
	/**
	 * 增加控件
	 */
	public void setupView()
	{
		small_video_control = (MySwitchPreference)findViewById(R.id.small_video_control_switchpreference);
		small_video_duration = (MyTextPreference)findViewById(R.id.small_video_duration_textpreference);
		small_video_clip = (MyTextPreference)findViewById(R.id.small_video_clip_textpreference);
		small_video_speed = (MyTextPreference)findViewById(R.id.small_video_speed_textpreference);
		hidden_line = (MyTextPreference)findViewById(R.id.show_gone_line_textpreference);
		// Starts from the locally stored value, default 50; showParamsThread later overwrites it
		// with the device's "horizonline" value, and HiddenLineSettingActivity's result replaces
		// it again.
		hidden_line.setSummary(String.valueOf(PreferencesUtils.getInt(this, PreferencesUtils.KEY_HIDDEN_LINE_SET, 50)));

		speed_limit = (MySwitchPreference)findViewById(R.id.speed_limit_switchpreference);
		green_light = (MySwitchPreference)findViewById(R.id.green_light_switchpreference);
		front_start = (MySwitchPreference)findViewById(R.id.front_start_switchpreference);
		front_crash = (MySwitchPreference)findViewById(R.id.front_crash_switchpreference);
		lane_departure = (MySwitchPreference)findViewById(R.id.lane_departure_switchpreference);

		date_time = (MyTextPreference)findViewById(R.id.date_time_textpreference);
		video_resolution = (MyTextPreference)findViewById(R.id.video_resolution_textpreference);
		video_aspectratio = (MyTextPreference)findViewById(R.id.video_aspectratio_textpreference);
		video_encodemode = (MyTextPreference)findViewById(R.id.video_encodemode_textpreference);
		encode_mode = (MyTextPreference)findViewById(R.id.video_encodemode2_textpreference);
		video_quality = (MyTextPreference)findViewById(R.id.video_quality_textpreference);
		video_standard = (MyTextPreference)findViewById(R.id.video_standard_textpreference);
		sound_switch = (MySwitchPreference)findViewById(R.id.sound_switch_switchpreference);
		video_log_duration = (MyTextPreference)findViewById(R.id.video_log_duration_textpreference);
		sd_card_status = (MyTextPreference)findViewById(R.id.sd_card_status_textpreference);
		sd_card_lock = (MyTextPreference)findViewById(R.id.sd_card_lock_textpreference);
		sd_card_reset = (MyTextPreference)findViewById(R.id.sd_card_reset_textpreference);
		g_sensor_sensitity = (MyTextPreference)findViewById(R.id.g_sensor_sensitity_textpreference);
		ev_bias_idx = (MyTextPreference)findViewById(R.id.ev_bias_idx_textpreference);
		language = (MyTextPreference)findViewById(R.id.language_textpreference);
		fatigue_driving_tip = (MySwitchPreference)findViewById(R.id.fatigue_driving_tip_switchpreference);
		rec_cyclecover = (MySwitchPreference)findViewById(R.id.rec_cyclecover_switchpreference);
		motion_detect = (MySwitchPreference)findViewById(R.id.motion_detect_switchpreference);
		wdr_switch = (MySwitchPreference)findViewById(R.id.wdr_switch_switchpreference);
		turn_on_light_tip = (MySwitchPreference)findViewById(R.id.turn_on_light_tip_switchpreference);
		gps = (MySwitchPreference)findViewById(R.id.gps_switchpreference);
		park_monitor = (MySwitchPreference)findViewById(R.id.park_monitor_switchpreference);
		intelligent_detec = (MyTextPreference)findViewById(R.id.intelligent_detec_switchpreference);
		overSpeed_alarm = (MyTextPreference)findViewById(R.id.overspeed_alarm_textpreference);
		dist_corr = (MySwitchPreference)findViewById(R.id.dist_corr_switchpreference);
		powerOff_delay = (MyTextPreference)findViewById(R.id.poweroff_delay_textpreference);
		lcd_autopoweroff = (MyTextPreference)findViewById(R.id.lcd_autopoweroff_textpreference);
		device_type = (MyTextPreference)findViewById(R.id.device_type_textpreference);
		device_upgrade = (MyTextPreference)findViewById(R.id.device_upgrade_textpreference);
		change_wifi_mode = (MyTextPreference)findViewById(R.id.change_wifi_mode_textpreference);
		resv = (MyTextPreference)findViewById(R.id.resv_textpreference);
		// Assigned here although the field is declared after showTimeChangeDialog.
		park_monitor_threshold = (MyTextPreference)findViewById(R.id.park_monitor_threshold_textpreference);
		speaker_voice = (MySwitchPreference)findViewById(R.id.speaker_voice_switchpreference);
		press_voice = (MySwitchPreference)findViewById(R.id.press_voice_switchpreference);
		link_capture = (MySwitchPreference)findViewById(R.id.link_capture_switchpreference);
		lcd_auto_rotate = (MySwitchPreference)findViewById(R.id.lcd_auto_rotate_switchpreference);
		clean_sd = (MyTextPreference)findViewById(R.id.clean_sd_textpreference);
		reset_status = (MyTextPreference)findViewById(R.id.reset_status_textpreference);

		mobile_data_switchpreference = (MySwitchPreference)findViewById(R.id.mobile_data_switchpreference);

		// Created here because receiverMessage's error path needs it, so setupView must run before
		// any reply arrives.
		mErrorInfo = new ErrorInfo(this);
	}
	/**
	 * @param p
	 *            控件
	 * @param params
	 *            参数
	 * @param key
	 *            参数键值
	 */
	public void setSwitchChecked(MySwitchPreference p, JSONArray params, String key)
	{
		// The settings array is a list of objects, each holding some keys. The first object with
		// the key decides: "off" unchecks, any other value checks, e.g. "on" or "1" both give
		// checked. If no object has the key, including an empty array, the row is hidden, so
		// switches the device doesn't report disappear.
		for (int i = 0; i < params.size(); i++)
		{
			p.setVisibility(View.VISIBLE);
			if (params.getJSONObject(i).containsKey(key))
			{
				if (params.getJSONObject(i).getString(key).equals("off"))
				{
					p.setCheck(false);
				}
				else
				{
					p.setCheck(true);
				}
				return;
			}
		}
		p.setVisibility(View.GONE);
	}
	/**
	 * 设置监听器
	 */
	public void setListener()
	{
		// Option rows share getOptionsListener, which maps the view id to a settings key and asks
		// the device for that key's options.
		small_video_duration.setOnClickListener(getOptionsListener);
		small_video_clip.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSmallVideoClip();
			}
		});
		small_video_speed.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSmallVideoSpeed();
			}
		});
		video_resolution.setOnClickListener(getOptionsListener);
		video_aspectratio.setOnClickListener(getOptionsListener);
		video_encodemode.setOnClickListener(getOptionsListener);
		encode_mode.setOnClickListener(getOptionsListener);
		video_quality.setOnClickListener(getOptionsListener);
		ev_bias_idx.setOnClickListener(getOptionsListener);
		video_standard.setOnClickListener(getOptionsListener);
		g_sensor_sensitity.setOnClickListener(getOptionsListener);
		video_log_duration.setOnClickListener(getOptionsListener);
		powerOff_delay.setOnClickListener(getOptionsListener);
		lcd_autopoweroff.setOnClickListener(getOptionsListener);
		language.setOnClickListener(getOptionsListener);
		intelligent_detec.setOnClickListener(getOptionsListener);
		// The overspeed value is typed in a dialog instead of chosen from an option list.
		overSpeed_alarm.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAlertDialog();
			}
		});
		// The listener goes on the inner ToggleButton, not the row, and changeSwitchClickListener
		// unboxes the tag as Integer, so every status given that listener needs its tag set here
		// first.
		small_video_control.status.setTag(Constant.SMALL_VIDEO_CONTROL);
		small_video_control.status.setOnClickListener(changeSwitchClickListener);
        speed_limit.status.setTag(Constant.SPEED_LIMIT);
		speed_limit.status.setOnClickListener(changeSwitchClickListener);
        green_light.status.setTag(Constant.GREEN_LIGHT);
		green_light.status.setOnClickListener(changeSwitchClickListener);
        front_start.status.setTag(Constant.FRONT_START);
		front_start.status.setOnClickListener(changeSwitchClickListener);
        front_crash.status.setTag(Constant.FRONT_CRASH);
		front_crash.status.setOnClickListener(changeSwitchClickListener);
        lane_departure.status.setTag(Constant.LANE_DEPARTURE);
		lane_departure.status.setOnClickListener(changeSwitchClickListener);
		gps.status.setTag(Constant.GPS);
		sound_switch.status.setTag(Constant.SOUND_SWITCH);
		fatigue_driving_tip.status.setTag(Constant.FATIGUE_DRIVING_TIP);
		rec_cyclecover.status.setTag(Constant.REC_CYCLECOVER);
		motion_detect.status.setTag(Constant.MOTION_DETECT);
		wdr_switch.status.setTag(Constant.WDR_SWITCH);
		turn_on_light_tip.status.setTag(Constant.TURN_ON_LIGHT_TIP);
        mobile_data_switchpreference.status.setTag(Constant.MOBILE_DATA);
		dist_corr.status.setTag(Constant.DIST_CORR);
		park_monitor.status.setTag(Constant.PARK_MONITOR);
		speaker_voice.status.setTag(Constant.SPEAKER_VOICE);
		press_voice.status.setTag(Constant.PRESS_VOICE);
		link_capture.status.setTag(Constant.LINK_CAPTURE);
		lcd_auto_rotate.status.setTag(Constant.LCD_AUTO_ROTATE);
		gps.status.setOnClickListener(changeSwitchClickListener);
		sound_switch.status.setOnClickListener(changeSwitchClickListener);
		fatigue_driving_tip.status.setOnClickListener(changeSwitchClickListener);
		rec_cyclecover.status.setOnClickListener(changeSwitchClickListener);
		motion_detect.status.setOnClickListener(changeSwitchClickListener);
		wdr_switch.status.setOnClickListener(changeSwitchClickListener);
		turn_on_light_tip.status.setOnClickListener(changeSwitchClickListener);
		mobile_data_switchpreference.status.setOnClickListener(changeSwitchClickListener);
		dist_corr.status.setOnClickListener(changeSwitchClickListener);
		park_monitor.status.setOnClickListener(changeSwitchClickListener);
		speaker_voice.status.setOnClickListener(changeSwitchClickListener);
		press_voice.status.setOnClickListener(changeSwitchClickListener);
		link_capture.status.setOnClickListener(changeSwitchClickListener);
		lcd_auto_rotate.status.setOnClickListener(changeSwitchClickListener);
		// showDetailListener tells these rows apart by view id.
		sd_card_status.setOnClickListener(showDetailListener);
		device_type.setOnClickListener(showDetailListener);
		device_upgrade.setOnClickListener(showDetailListener);
		hidden_line.setOnClickListener(showDetailListener);

		change_wifi_mode.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showWIFIAlertDialog(SettingActivity.this);
			}
		});
		resv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(SettingActivity.this,ResvActivity.class);
				Bundle params = new Bundle();
				// ResvActivity receives the token captured in init.
				params.putInt("tokenNumber", tokenNumber);
				intent.putExtras(params);
				startActivity(intent);
			}
		});
		clean_sd.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The lock state is judged from the lock row's translated summary, so formatting a
				// locked card first asks for the password.
				if (TranslateUtil.translate("locked").equals(sd_card_lock.getSummary()))
				{
					View view = LayoutInflater.from(SettingActivity.this).inflate(R.layout.dialog_input_sd_psd, null);
					final EditText etPsd = (EditText)view.findViewById(R.id.et_psd);
					view.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dismissCustomDialog();
						}
					});
					view.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							String psd = etPsd.getText().toString();
							// An empty entry only produces a hint toast through myHandler; the
							// dialog stays open.
							if (StringUtil.isEmpty(psd))
							{
								Message message = Message.obtain();
								message.what = TOAST_HINT;
								message.obj = getString(R.string.psd_enter_hint);
								myHandler.sendMessage(message);
							}
							else if (!psdEncrypt(psd).equals(sdPassword))
							{
								Message message = Message.obtain();
								message.what = TOAST_HINT;
								message.obj = getString(R.string.psd_error_hint_2);
								myHandler.sendMessage(message);
							}
							else
							{
								showCleanSDAlertDialog();
							}
						}
					});
					showCustomDialog(view, R.style.dialog, null, null, null, true);
				}
				else
				{
					showCleanSDAlertDialog();
				}
			}
		});

		reset_status.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				showResetAlertDialog();
			}
		});
		date_time.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTimeChangeDialog();
			}
		});

  		// The lock row's summary chooses the action: unlocked starts setting a password, which
  		// then locks the card; locked asks for the password to unlock. Any other summary, such as
  		// the empty text set after a card error, does nothing.
  		sd_card_lock.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (TranslateUtil.translate("unlocked").equals(sd_card_lock.getSummary()))
				{
					setSDPassword();
				}
				else if (TranslateUtil.translate("locked").equals(sd_card_lock.getSummary()))
				{
					unlockSDCard(sdPassword);
				}
			}
		});
		sd_card_reset.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Skips showing a dialog while the activity is finishing.
				if (!isFinishing())
				{
					View view = LayoutInflater.from(SettingActivity.this).inflate(R.layout.dialog_ok_cancel_with_title, null);
					((TextView)view.findViewById(R.id.confirm_title)).setText(R.string.is_reset_sd);
					((TextView)view.findViewById(R.id.confirm_content)).setText(R.string.is_reset_sd_tip);
					view.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dismissCustomDialog();
						}
					});
					view.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Pretending the state is locked and flagging a forced unlock makes
							// MyHandler treat the coming AMBA_SET_SD_STATUS reply as an unlock
							// and, on protocols above v1.0.0, reboot without asking.
							currentStatus = "locked";
							forceUnlock = true;
							AmbaUtil.getInstance().sendRequestForStatus("unlocked", "true");
							dismissCustomDialog();
						}
					});
					showCustomDialog(view, R.style.dialog, null, null, null, true);
				}
			}
		});
		park_monitor_threshold.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSetParkMonitorThreshold();
			}
		});
	}

    /**
     * Overspeed value dialog: accepts whole numbers 0 to 255 inclusive, so "120" is sent under
     * "overSpeed_alarm" while "300" or "abc" only shows the limit toast. The summary changes
     * immediately, and param is not set, so setFail has nothing to restore for this row.
     */
    private void showAlertDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_chang_speed_alert, null);
		final EditText resv_cotent= (EditText)view.findViewById(R.id.resv_cotent);
		view.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				dismissCustomDialog();
			}
		});
		view.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				String content = resv_cotent.getText().toString();
				try {
					if(Integer.parseInt(content)>=0 && Integer.parseInt(content)<=255){
						AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_SET_SETTING, content,"overSpeed_alarm");
						overSpeed_alarm.setSummary(content);
					}
					else{
						showToast(SettingActivity.this, getString(R.string.speed_limit));
					}
				}
				catch (NumberFormatException e) {
					showToast(SettingActivity.this, getString(R.string.speed_limit));
				}
			}
		});
		showCustomDialog(view, R.style.dialog, null, null, null, true);
	}

	/**
	 * 获取SD卡状态
	 */
	private void getSDStatus()
	{
		// The reply is forwarded to MyHandler's AMBA_GET_SD_STATUS case, which updates the lock
		// and reset rows.
		AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_SD_STATUS, null, null);
	}
	/**
	 * 获取SD卡密码
	 */
	private void getSDPassword()
	{
		// The reply is forwarded to MyHandler, which caches the encoded password and closes the
		// progress dialog.
		AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_SD_PASSWD, null, null);
	}
	/**
	 * 设置SD卡密码
	 */
	private void setSDPassword()
	{
		// New password dialog: both entries must be exactly 6 characters and equal. Failures show
		// a hint toast and leave the dialog open.
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_set_sd_psd, null);
		final EditText etPsd = (EditText)v.findViewById(R.id.et_psd);
		final EditText etPsd2 = (EditText)v.findViewById(R.id.et_psd_2);
		v.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissCustomDialog();
			}
		});
		v.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String psd = etPsd.getText().toString();
				String psd2 = etPsd2.getText().toString();
				if (StringUtil.isEmpty(psd) || psd.length() != 6)
				{
					Message message = Message.obtain();
					message.what = TOAST_HINT;
					message.obj = getString(R.string.psd_enter_hint);
					myHandler.sendMessage(message);
				}
				else if (StringUtil.isEmpty(psd2) || psd2.length() != 6)
				{
					Message message = Message.obtain();
					message.what = TOAST_HINT;
					message.obj = getString(R.string.psd_enter_again_hint);
					myHandler.sendMessage(message);
				}
				else if (!psd.equals(psd2))
				{
					Message message = Message.obtain();
					message.what = TOAST_HINT;
					message.obj = getString(R.string.psd_different_hint);
					myHandler.sendMessage(message);
				}
				else
				{
					// The encoded form is both sent and cached, keeping sdPassword in the same
					// form that later checks produce.
					String psdEncrypted = psdEncrypt(psd);
					sdPassword = psdEncrypted;// 缓存密码
					AmbaUtil.getInstance().sendRequestForPassword(psdEncrypted);
					// 设置之后自动加密
					currentStatus = "unlocked";
					// Marks the state before locking, so MyHandler reads the eventual
					// AMBA_SET_SD_STATUS reply as a successful lock.
					dismissCustomDialog();
				}
			}
		});
		showCustomDialog(v, R.style.dialog, null, null, null, true);
	}
	/**
	 * 解锁SD卡
	 */
	private void unlockSDCard(final String password)
	{
		// password is the cached encoded value; the typed digits are encoded before the
		// comparison.
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_input_sd_psd, null);
		final EditText etPsd = (EditText)v.findViewById(R.id.et_psd);
		v.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissCustomDialog();
			}
		});
		v.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String psd = etPsd.getText().toString();
				if (StringUtil.isEmpty(psd))
				{
					Message message = Message.obtain();
					message.what = TOAST_HINT;
					message.obj = getString(R.string.psd_enter_hint);
					myHandler.sendMessage(message);
				}
				else if (!psdEncrypt(psd).equals(password))
				{
					Message message = Message.obtain();
					message.what = TOAST_HINT;
					message.obj = getString(R.string.psd_error_hint);
					myHandler.sendMessage(message);
				}
				else
				{
					// State before the request is locked and the unlock is not forced, so on newer
					// protocols the reply leads to the reboot question rather than an immediate
					// reboot.
					currentStatus = "locked";
					forceUnlock = false;
					AmbaUtil.getInstance().sendRequestForStatus("unlocked","false");
					dismissCustomDialog();
				}
			}
		});
		showCustomDialog(v, R.style.dialog, null, null, null, true);
	}

	/**
	 * 显示重启对话框
	 */
	private void showRebootDialog()
	{
		// Asks before rebooting; the AMBA_BOSS_REBOOT_SYSTEN reply finishes this activity in
		// receiverMessage.
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
		((TextView)v.findViewById(R.id.confirm_title)).setText(R.string.is_restart_now);
		((TextView)v.findViewById(R.id.confirm_content)).setText(R.string.need_to_root);
		v.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissCustomDialog();
			}
		});
		v.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_BOSS_REBOOT_SYSTEN, null, null);
				dismissCustomDialog();
			}
		});
		showCustomDialog(v, R.style.dialog, null, null, null, true);
	}

	/**
	 * SD卡密码加密
	 * 
	 * @param psd
	 *            密码
	 */
	private String psdEncrypt(String psd)
	{
		// Turns decimal digits into a 12-digit string: bitwise NOT, XOR with the key, then the low
		// 32 bits as four bytes, highest first, each written as three decimal digits. For example
		// bytes 7, 45, 200 and 12 give "007045200012".
		BigInteger key = new BigInteger("EA280B59", 16);
		// psd must be decimal digits; BigInteger rejects anything else with NumberFormatException.
		BigInteger number = new BigInteger(psd, 10);
		// NOT of a non-negative n is -n-1, which is negative, and XOR with the positive key keeps
		// the sign negative.
		BigInteger masked = number.not().xor(key);// 异或
		long longValue = masked.longValue();// 转换成long
		// A negative long prints as 16 hex digits, so the substrings below, which reach back 8
		// digits, are always in range.
		String hex = Long.toHexString(longValue);// 得到hex
		// byte1 is the lowest byte, byte4 the highest; each is 0 to 255.
		int byte1 = Integer.parseInt(hex.substring(hex.length() - 2, hex.length()), 16);
		int byte2 = Integer.parseInt(hex.substring(hex.length() - 4, hex.length() - 2), 16);
		int byte3 = Integer.parseInt(hex.substring(hex.length() - 6, hex.length() - 4), 16);
		int byte4 = Integer.parseInt(hex.substring(hex.length() - 8, hex.length() - 6), 16);
		String result = appendZero(byte4) + appendZero(byte3) + appendZero(byte2) + appendZero(byte1);
		return result;
	}

	/**
	 * 补零
	 * 
	 * @param i
	 *            传入的int
	 */
	private String appendZero(int i)
	{
		// Left-pads to three digits: 5 becomes "005", 42 becomes "042", 200 stays as it is. Inputs
		// here are 0 to 255, so no string is longer than three.
		String str = String.valueOf(i);
		switch (str.length())
		{
			case 1:
				str = "00" + str;
				break;
			case 2:
				str = "0" + str;
				break;
			default:
				break;
		}
		return str;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Two screens return here: HiddenLineSettingActivity with "key_hidden_summary", and
		// ParamsListActivity with position, param and previous_position. The request code is not
		// checked; the presence of that extra tells them apart.
		if (data != null && resultCode == RESULT_OK)
		{
			String summaryText = data.getStringExtra("key_hidden_summary");
			if (summaryText != null)
			{
				hidden_line.setSummary(summaryText);
			}
			else
			{
				// Closed by the AMBA_SET_SETTING reply or by the error path in receiverMessage.
				showCustomProgressDialog(getString(R.string.set_param_loading));
				// An option change has no toggle, so setFail must not flip one left over from an
				// earlier switch tap.
				tbSettingItem = null;
				int position = data.getIntExtra("position",0);
				param = data.getStringExtra("param");
				previousPosition = data.getIntExtra("previous_position",0);
				String key = null;
				// The raw value is sent while the summary shows the translated label: with options
				// "1080P" and "720P" and position 1, "720P" goes to the device and
				// translate("720P") is displayed.
				String value = optionslist.get(position);
				switch (param)
				{
					case "frame_record_time":
						small_video_duration.setSummary(optionLabels.get(position));
						key = "frame_record_time";
						break;

					case "video_resolution":
						video_resolution.setSummary(optionLabels.get(position));
						key = "video_resolution";
						break;

					case "video_aspectratio":
						video_aspectratio.setSummary(optionLabels.get(position));
						key = "video_aspectratio";
						break;

					case "video_encodemode":
						video_encodemode.setSummary(optionLabels.get(position));
						key = "video_encodemode";
						break;

					case "encode_mode":
						encode_mode.setSummary(optionLabels.get(position));
						key = "encode_mode";
						break;

					case "video_quality":
						video_quality.setSummary(optionLabels.get(position));
						key = "video_quality";
						break;

					case "video_standard":
						video_standard.setSummary(optionLabels.get(position));
						key = "video_standard";
						break;

					case "video_log_duration":
						video_log_duration.setSummary(optionLabels.get(position));
						key = "video_log_duration";
						break;

					case "g_sensor_sensitity":
						g_sensor_sensitity.setSummary(optionLabels.get(position));
						key = "g_sensor_sensitity";
						break;

					case "ev_bias_idx":
						ev_bias_idx.setSummary(optionLabels.get(position));
						key = "ev_bias_idx";
						break;

					case "poweroff_delay":
						powerOff_delay.setSummary(optionLabels.get(position));
						key = "poweroff_delay";
						break;

					case "lcd_autopoweroff":
						lcd_autopoweroff.setSummary(optionLabels.get(position));
						key = "lcd_autopoweroff";
						break;

					case "language":
						language.setSummary(optionLabels.get(position));
						key = "language";
						break;

					case "intelligent_detec":
						intelligent_detec.setSummary(optionLabels.get(position));
						key = "intelligent_detec";
						break;

					case "overSpeed_alarm":
						overSpeed_alarm.setSummary(optionLabels.get(position));
						key = "overSpeed_alarm";
						break;

					default:
						break;
				}
				// A param not listed above sends nothing.
				if (!TextUtils.isEmpty(key))
				{
					AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_SET_SETTING, value, key);
				}
			}
		}
	}

	/**
	 * 重启WIFI
	 */
	public void restartWIFI()
	{
		// The reply posts WIFI_RESTART to myHandler, which shows a toast and finishes the screen.
		AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_WIFI_RESTART, null, null);
	}

	/**
	 * 设置连接的AP
	 */
	private void showWIFIAlertDialog(final Context context)
	{
		// Access point dialog, prefilled with the phone's current Wi-Fi name. After trimming, the
		// name must be 1 to 32 characters and the password 8 to 32 characters and typed the same
		// twice; only then is SET_AP_PARAM sent.
		if (!isFinishing())
		{
			View view = LayoutInflater.from(SettingActivity.this).inflate(R.layout.dialog_wifi_alert, null);
			final EditText wifi_name = (EditText)view.findViewById(R.id.wifi_name);
			TextView wifiName = (TextView)view.findViewById(R.id.tv_wifi_name);
			WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = manager.getConnectionInfo();
			// getSSID returns the name in double quotes, which are removed before display and
			// before use as a preference key.
			currentSsid = wifiInfo.getSSID().replace("\"", "");
			HikLog.debugLog(TAG, "currentSsid: " + currentSsid);
			wifi_name.setText(currentSsid);
			wifiName.setText(currentSsid);
			ProhibitForInput.prohibitForSSID(wifi_name);
			final EditText wifi_password = (EditText)view.findViewById(R.id.wifi_password);
			final EditText wifi_password_second = (EditText)view.findViewById(R.id.wifi_password_second);
			ProhibitForInput.prohibitForWIFIPasswords(wifi_password);
			ProhibitForInput.prohibitForWIFIPasswords(wifi_password_second);

			view.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissCustomDialog();
				}
			});
			view.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String wifiName = wifi_name.getText().toString().trim();
					String passwd = wifi_password.getText().toString().trim();
					String passwd_2 = wifi_password_second.getText().toString().trim();
					// For example name "Cam" with "12345678" twice is sent; a 7-character password
					// shows password_less, and mismatched entries show password_different.
					if (wifiName.length() > 0 && wifiName.length() <= 32)
					{
						if (passwd.length() >= 8 && passwd.length() <= 32)
						{
							if (!passwd.equals(passwd_2))
							{
								showToast(context, getString(R.string.password_different));
							}
							else
							{
								AmbaUtil.getInstance().sendRequestForWifi(AmbaConstant.SET_AP_PARAM, wifiName, passwd);
							}
						}
						else
						{
							showToast(context, getString(R.string.password_less));
						}
					}
					else
					{
						showToast(context, getString(R.string.wifi_less));
					}
				}
			});
			showCustomDialog(view, R.style.dialog, null, null, null, true);
		}
	}
	/**
	 * 设置失败
	 */
	private void setFail()
	{
		// Undoes the pending change shown on screen. The summary for param goes back to
		// optionLabels[previousPosition], e.g. previousPosition 0 with labels "1080P","720P"
		// restores "1080P". This relies on optionLabels still being the list from that change's
		// options reply.
		if(param != null){
			switch (param)
			{
				case "frame_record_time":
					small_video_duration.setSummary(optionLabels.get(previousPosition));
					break;

				case "video_resolution":
					video_resolution.setSummary(optionLabels.get(previousPosition));
					break;

				case "video_aspectratio":
					video_aspectratio.setSummary(optionLabels.get(previousPosition));
					break;

				case "video_encodemode":
					video_encodemode.setSummary(optionLabels.get(previousPosition));
					break;

				case "encode_mode":
					encode_mode.setSummary(optionLabels.get(previousPosition));
					break;

				case "video_quality":
					video_quality.setSummary(optionLabels.get(previousPosition));
					break;

				case "video_standard":
					video_standard.setSummary(optionLabels.get(previousPosition));
					break;

				case "video_log_duration":
					video_log_duration.setSummary(optionLabels.get(previousPosition));
					break;

				case "g_sensor_sensitity":
					g_sensor_sensitity.setSummary(optionLabels.get(previousPosition));
					break;

				case "ev_bias_idx":
					ev_bias_idx.setSummary(optionLabels.get(previousPosition));
					break;

				case "poweroff_delay":
					powerOff_delay.setSummary(optionLabels.get(previousPosition));
					break;

				case "lcd_autopoweroff":
					lcd_autopoweroff.setSummary(optionLabels.get(previousPosition));
					break;

				case "language":
					language.setSummary(optionLabels.get(previousPosition));
					break;

				case "intelligent_detec":
					intelligent_detec.setSummary(optionLabels.get(previousPosition));
					break;
				case "overSpeed_alarm":
					overSpeed_alarm.setSummary(optionLabels.get(previousPosition));
					break;

				default:
					break;
			}
		}
		
		if (tbSettingItem != null)
		{
			// The ToggleButton already switched itself when tapped, so inverting it returns it to
			// the state before the tap.
			tbSettingItem.setChecked(!tbSettingItem.isChecked());
		}
		// Clearing both means a second error reply restores nothing further.
		param = null;
		tbSettingItem = null;
	}

	@Override
	public void receiverMessage(int msgID, final String msg)
	{
		HikLog.debugLog(TAG, "receive msg: " + msg);
		// Connection failure arrives as this plain text rather than JSON, so it is checked before
		// any parsing.
		if ("amba_connect_failed".equals(msg))
		{
			HikLog.errorLog(TAG, "connect failed");
			myHandler.sendEmptyMessage(CONNECT_BROKEN);
			return;
		}
		HikLog.debugLog(TAG, "receive msg: " + msg);
		// Any nonzero rval is treated as a failure of the pending request: the dialog closes, the
		// mapped reason is shown and setFail undoes the pending change. The Thread objects passed
		// to runOnUiThread are only used as Runnables; no thread is started.
		if (AnalysicResult.getRval(msg) != 0)
		{
			runOnUiThread(new Thread()
			{
				public void run()
				{
					dismissCustomDialog();
					int errorPosition = mErrorInfo.getErrorPositon(AnalysicResult.getRval(msg));
					showToast(SettingActivity.this, mErrorInfo.getErrorReason(errorPosition));
					setFail();
				}
			});
			return;
		}
		final int msgId = AnalysicResult.getMsgId(msg);
		switch (msgId)
		{
			case AmbaConstant.AMBA_GET_SETTING:
				// Device time replies matter only after the user sent a new time; MyHandler then
				// compares them with the displayed clock.
				if (isTimeModified)
				{
					sendMessage(msgId, msg);
				}
				break;

			case AmbaConstant.AMBA_GET_SINGLE_SETTING_OPTIONS:
				GetOptionsJson resultJson = JSON.parseObject(msg, GetOptionsJson.class);
				// setParmas opens the option list, and the chosen entry comes back in
				// onActivityResult.
				setParmas(resultJson);
				// 选项有返回,请求到的网络数据和窗口对应.
				break;

			case AmbaConstant.AMBA_SET_SETTING:
				HikLog.debugLog(TAG, "single setting");
				runOnUiThread(new Thread()
				{
					public void run()
					{
						dismissCustomDialog();
						// the change is done: a later error rolls nothing back
						param = null;
						tbSettingItem = null;
						// After a video_standard change myHandler reloads all settings; after a
						// resolution change the new summary is copied into the shared
						// Constant.RESOLUTION.
						String type = AnalysicResult.getType(msg);
						if ("video_standard".equals(type))
						{
						    sendMessage(msgId, msg);
						}
						else if ("video_resolution".equals(type))
						{
							if(video_resolution != null) {
								Constant.RESOLUTION = video_resolution.getSummary();
								HikLog.debugLog(Constant.TAG, Constant.RESOLUTION);
							}
						}
						showToast(SettingActivity.this, getString(R.string.success));
					}
				});

				break;

			case AmbaConstant.AMBA_GET_ALL_CURRENT_SETTINGS:
				GetAllParamsJson json = JSON.parseObject(msg, GetAllParamsJson.class);
				// Parsed on the calling thread, applied to views on the main thread.
				runOnUiThread(new Thread(new showParamsThread(json)));
				break;

			case AmbaConstant.AMBA_GET_DEVICE_INFO:
				HikLog.debugLog(TAG, "device info result:" + msg);
				Intent deviceintent = new Intent(this, DeviceInfoActivity.class);
				GetDeviceInfoJson deviceInfoJson = JSON.parseObject(msg, GetDeviceInfoJson.class);
				deviceintent.putExtra("camera_type", deviceInfoJson.getCamera_type());
				deviceintent.putExtra("firm_ver", deviceInfoJson.getFirm_ver());
				deviceintent.putExtra("firm_date", deviceInfoJson.getFirm_date());
				deviceintent.putExtra("param_version", deviceInfoJson.getParam_version());
				deviceintent.putExtra("serial_num", deviceInfoJson.getSerial_num());
				deviceintent.putExtra("verify_code", deviceInfoJson.getVerify_code());
				startActivity(deviceintent);

				break;

			case AmbaConstant.GET_SD_INFO:

				// Acted on only when showDetailListener cleared the flag before asking, so SD info
				// requested with the flag set opens nothing here.
				if (!Constant.GET_SD_INFO_ON_START)
				{
					dismissCustomDialog();
					HikLog.debugLog(TAG, "SD result:" + msg);
					Intent sdintent = new Intent(this, SDInfoActivity.class);
					GetSDInfoJson sdInfoJson = JSON.parseObject(msg, GetSDInfoJson.class);
					sdintent.putExtra("total_space", sdInfoJson.getTotal_space());
					sdintent.putExtra("free_space", sdInfoJson.getFree_space());
					sdintent.putExtra("residual_life", sdInfoJson.getResidual_life());
					sdintent.putExtra("health_status", sdInfoJson.getHealth_status());
					startActivity(sdintent);
				}
				break;
			case AmbaConstant.AMBA_FORMAT:
				// 发格式化指令,返回信息
				HikLog.debugLog(TAG, "sd卡  格式化成功");
				// Success reply to the format request; format_success and format_error
				// notifications are handled separately through myHandler.
				runOnUiThread(new Thread()
				{
					@Override
					public void run()
					{
						dismissCustomDialog();
						showToast(SettingActivity.this, getString(R.string.sd_clean_success));
					}
				});
				break;

			case AmbaConstant.AMBA_BOSS_RESET_DEFAULT:
				HikLog.debugLog(TAG, "reset  成功开始重启");
				runOnUiThread(new Thread()
				{
					@Override
					public void run()
					{
						showToast(SettingActivity.this, getString(R.string.reset_success));
					}
				});
				// Reset is followed straight away by a reboot request; that reply finishes this
				// activity.
				AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_BOSS_REBOOT_SYSTEN, null, null);
				HikLog.debugLog(TAG, "重启指令发送完毕");
				break;

			case AmbaConstant.AMBA_BOSS_REBOOT_SYSTEN:
				finish();
				break;

			case AmbaConstant.SET_STA_PARAM:
				HikLog.debugLog(TAG, "wifi  sta  设置成功");
				// 获取设置wifi之后的返回在此处.
				HikLog.debugLog(TAG, "设置wifi后返回result:" + msg);
				ChangeWIFIJson staWIFIjson = JSON.parseObject(msg, ChangeWIFIJson.class);
				HikLog.debugLog(TAG, "son.getRval():" + staWIFIjson.getRval());
				// STA and AP replies share restartWIFIThread, which offers a Wi-Fi restart when
				// rval is 0.
				runOnUiThread(new Thread(new restartWIFIThread(staWIFIjson)));
				break;

			case AmbaConstant.SET_AP_PARAM:
				HikLog.debugLog(TAG, "wifi  ap  设置成功");
				// 获取设置wifi之后的返回在此处.
				HikLog.debugLog(TAG, "设置wifi后返回result:" + msg);
				ChangeWIFIJson apWIFIjson = JSON.parseObject(msg, ChangeWIFIJson.class);
				HikLog.debugLog(TAG, "son.getRval():" + apWIFIjson.getRval());
				runOnUiThread(new Thread(new restartWIFIThread(apWIFIjson)));
				break;

			case AmbaConstant.AMBA_WIFI_RESTART:
				HikLog.debugLog(TAG, "wifi  重启成功");
				myHandler.sendEmptyMessage(WIFI_RESTART);
				break;

			case AmbaConstant.GET_AP_PARAM:
				ChangeWIFIJson wifiParam = JSON.parseObject(msg, ChangeWIFIJson.class);
				// Stores the device's access point name in the shared Constant.WIFI_NAME.
				Constant.WIFI_NAME = wifiParam.getSsid();
				HikLog.debugLog(TAG, "wifi name: " + wifiParam.getSsid());
				break;

			case AmbaConstant.AMBA_GET_SD_STATUS:
				// The SD cases forward the raw JSON to myHandler with the AmbaConstant id as what,
				// so MyHandler's switch handles them on its looper.
				sendMessage(msgId, msg);
				break;
			case AmbaConstant.AMBA_SET_SD_STATUS:
				sendMessage(msgId, msg);
				break;
			case AmbaConstant.AMBA_GET_SD_PASSWD:
				sendMessage(msgId, msg);
				break;
			case AmbaConstant.AMBA_SET_SD_PASSWD:
				sendMessage(msgId, msg);
				break;
			case AmbaConstant.AMBA_NOTIFICATION:
				NotificationJson notificationJson = AmbaUtil.getNotificationJSON(msg);
				// Notification types are compared ignoring case; types not listed here are
				// ignored.
				if ("disconnect_shutdown".equalsIgnoreCase(notificationJson.getType()) || "wifi_shutdown".equalsIgnoreCase(notificationJson.getType()))
				{
					myHandler.sendEmptyMessage(CONNECT_BROKEN);
				}
				else if ("format_success".equalsIgnoreCase(notificationJson.getType()))
				{
					myHandler.sendEmptyMessage(FORMAT_SUCCESS);
				}
				else if ("format_error".equalsIgnoreCase(notificationJson.getType()))
				{
					myHandler.sendEmptyMessage(FORMAT_ERROR);
				}
				else if ("SD_rm".equalsIgnoreCase(notificationJson.getType()) || "SD_err".equalsIgnoreCase(notificationJson.getType()))
				{
					myHandler.sendEmptyMessage(SD_ERROR);
				}
				else if ("SD_insert".equalsIgnoreCase(notificationJson.getType()))
				{
					myHandler.sendEmptyMessage(SD_INSERT);
				}
				else if ("SD_full".equalsIgnoreCase(notificationJson.getType()))
				{
					myHandler.sendEmptyMessage(SD_FULL);
				}
				break;
		}
	}
	/**
	 * 发送消息
	 * 
	 * @param id
	 *            消息id
	 */
	private void sendMessage(int id, String msg)
	{
		// what carries the reply id and obj the raw JSON, which MyHandler parses again.
		Message message = Message.obtain();
		message.what = id;
		message.obj = msg;
		myHandler.sendMessage(message);
	}
	/**
	 * 设置Text的summary
	 * 
	 * @param text
	 *            TextPreference
	 * @param params
	 *            参数
	 * @param key
	 *            参数对应的键值
	 */
	private void setTextSummary(MyTextPreference text, JSONArray params, String key)
	{
		// Same scan as setSwitchChecked: the first object with the key sets the translated
		// summary; if none has it, or the array is empty, the row is hidden.
		for (int i = 0; i < params.size(); i++)
		{
			text.setVisibility(View.VISIBLE);
			if (params.getJSONObject(i).containsKey(key))
			{
				text.setSummary(TranslateUtil.translate(params.getJSONObject(i).getString(key)));
				return;
			}
		}
		text.setVisibility(View.GONE);
	}

	/**
	 * Returns "" when no object has the key, so callers can call equals on the result; a missing
	 * "sd_card_status" therefore reads as not "no card".
	 */
	private String getParamValue(JSONArray params, String key)
	{
		for (int i = 0; i < params.size(); i++)
		{
			if (params.getJSONObject(i).containsKey(key))
			{
				return params.getJSONObject(i).getString(key);
			}
		}
		return "";
	}

	public void setParmas(GetOptionsJson resultJson)
	{
		// The current summary is sent along so the list screen can mark the current choice; a
		// param not listed leaves it null.
		String choosenStr = null;
		switch (resultJson.getParam())
		{
			case "frame_record_time":
				choosenStr = small_video_duration.getSummary();
				break;
			case "video_resolution":
				choosenStr = video_resolution.getSummary();
				break;

			case "video_aspectratio":
				choosenStr = video_aspectratio.getSummary();
				break;

			case "video_encodemode":
				choosenStr = video_encodemode.getSummary();
				break;

			case "encode_mode":
				choosenStr = encode_mode.getSummary();
				break;

			case "video_quality":
				choosenStr = video_quality.getSummary();
				break;

			case "video_standard":
				choosenStr = video_standard.getSummary();
				break;

			case "video_log_duration":
				choosenStr = video_log_duration.getSummary();
				break;

			case "ev_bias_idx":
				choosenStr = ev_bias_idx.getSummary();
				break;

			case "g_sensor_sensitity":
				choosenStr = g_sensor_sensitity.getSummary();
				break;

			case "poweroff_delay":
				choosenStr = powerOff_delay.getSummary();
				break;

			case "lcd_autopoweroff":
				choosenStr = lcd_autopoweroff.getSummary();
				break;

			case "language":
				choosenStr = language.getSummary();
				break;

			case "intelligent_detec":
				choosenStr = intelligent_detec.getSummary();
				break;
			case "overSpeed_alarm":
				choosenStr = overSpeed_alarm.getSummary();
				break;
			default:
				break;
		}
		// Both lists are rebuilt together so their indices stay aligned with the position
		// ParamsListActivity returns.
		optionslist.clear();
		optionLabels.clear();
		for (int i = 0; i < resultJson.getOptions().size(); i++)// 将返回的信息和窗口菜单上的选项对应
		{
			optionslist.add(resultJson.getOptions().getString(i));
			optionLabels.add(TranslateUtil.translate(resultJson.getOptions().getString(i)));
		}

		/**
		 * 将搜索到的项传递到参数列表进行显示
		 */
		CharSequence[] options = optionLabels.toArray(new CharSequence[optionLabels.size()]);
		Bundle bundle = new Bundle();
		bundle.putCharSequenceArray("key", options);
		bundle.putString("choosen", TranslateUtil.translate(choosenStr));
		bundle.putString("param", resultJson.getParam());
		bundle.putString("permission", resultJson.getPermission());
		Intent intent = new Intent(this, ParamsListActivity.class);
		intent.putExtras(bundle);
		// Request code 0; the result lands in onActivityResult, whose "position" indexes these
		// lists.
		startActivityForResult(intent, 0);
	}
	OnClickListener getOptionsListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A view id not listed leaves param null, and the request is still sent with it.
			String param = null;
			switch (v.getId())
			{
				case R.id.language_textpreference:
					param = "language";
					break;

				case R.id.poweroff_delay_textpreference:
					param = "poweroff_delay";
					break;

				case R.id.lcd_autopoweroff_textpreference:
					param = "lcd_autopoweroff";
					break;

				case R.id.video_resolution_textpreference:
					param = "video_resolution";
					break;

				case R.id.video_aspectratio_textpreference:
					param = "video_aspectratio";
					break;

				case R.id.video_encodemode_textpreference:
					param = "video_encodemode";
					break;

				case R.id.video_encodemode2_textpreference:
					param = "encode_mode";
					break;

				case R.id.video_quality_textpreference:
					param = "video_quality";
					break;

				case R.id.video_standard_textpreference:
					param = "video_standard";
					break;

				case R.id.ev_bias_idx_textpreference:
					param = "ev_bias_idx";
					break;

				case R.id.video_log_duration_textpreference:
					param = "video_log_duration";
					break;

				case R.id.g_sensor_sensitity_textpreference:
					param = "g_sensor_sensitity";
					break;

				case R.id.intelligent_detec_switchpreference:
					param = "intelligent_detec";
					break;
				case R.id.small_video_duration_textpreference:
					param = "frame_record_time";
					break;
			}
			AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_SINGLE_SETTING_OPTIONS, param, null);
		}
	};

	OnClickListener showDetailListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			HikLog.debugLog(TAG, String.valueOf(v.getId()));
			switch (v.getId())
			{
				case R.id.sd_card_status_textpreference:
					showCustomProgressDialog(getString(R.string.sd_info_loading));
					// Clearing the flag makes receiverMessage open SDInfoActivity for this reply.
					Constant.GET_SD_INFO_ON_START = false;
					AmbaUtil.getInstance().sendRequest(AmbaConstant.GET_SD_INFO, null, null);
					break;

				case R.id.device_type_textpreference:
					AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_DEVICE_INFO, null, null);
					// 获取设备信息
					break;

				case R.id.device_upgrade_textpreference:
					Intent intent = new Intent(SettingActivity.this, DeviceUpgradeActivity.class);
					startActivity(intent);
					break;
				case R.id.show_gone_line_textpreference:
					// Request code 10; this screen returns "key_hidden_summary", which
					// onActivityResult puts straight into the row.
					startActivityForResult(new Intent(SettingActivity.this, HiddenLineSettingActivity.class), 10);
					break;
				default:
					break;

			}
		}
	};

	OnClickListener changeSwitchClickListener = new OnClickListener()
	{

		@Override
		public void onClick(final View v)
		{
			String key = null;
			String param = null;
			// The tag set in setListener decides the key. Keys are the device's names, not the
			// Constant names, e.g. SPEAKER_VOICE sends "speaker_switch"; they match the keys
			// showParamsThread reads back.
			int id = (Integer)v.getTag();
			// Remembered so setFail can flip the button back if the device rejects the change.
			tbSettingItem = (ToggleButton)v;
			switch (id)
			{
				case Constant.SPEED_LIMIT:
					key = "speed_limit_recognition";
					param = speed_limit.getChecked();
					break;

				case Constant.GREEN_LIGHT:
					key = "traffic_light_remind";
					param = green_light.getChecked();
					break;

				case Constant.FRONT_START:
					key = "front_start_remind";
					param = front_start.getChecked();
					break;

				case Constant.FRONT_CRASH:
					key = "front_car_collision_warning";
					param = front_crash.getChecked();
					break;

				case Constant.LANE_DEPARTURE:
					key = "lane_departure_warning";
					param = lane_departure.getChecked();
					break;

				case Constant.GPS:
					key = "gps";
					param = gps.getChecked();
					break;

				case Constant.SOUND_SWITCH:
					key = "sound_switch";
					param = sound_switch.getChecked();
					break;

				case Constant.FATIGUE_DRIVING_TIP:
					key = "fatigue_driving_tip";
					param = fatigue_driving_tip.getChecked();
					break;

				case Constant.REC_CYCLECOVER:
					key = "rec_cyclecover";
					param = rec_cyclecover.getChecked();
					break;

				case Constant.MOTION_DETECT:
					key = "motion_detect";
					param = motion_detect.getChecked();
					break;

				case Constant.WDR_SWITCH:
					key = "wdr_switch";
					param = wdr_switch.getChecked();
					break;

				case Constant.TURN_ON_LIGHT_TIP:
					key = "turn_on_light_tip";
					param = turn_on_light_tip.getChecked();
					break;

                case Constant.MOBILE_DATA:
                    key = "mobile_data";
                    param = mobile_data_switchpreference.getChecked();
                    break;

				case Constant.DIST_CORR:
					key = "dist_corr";
					param = dist_corr.getChecked();
					break;

				case Constant.PARK_MONITOR:
					key = "park_monitor";
					param = park_monitor.getChecked();
					break;

				case Constant.SPEAKER_VOICE:
					key = "speaker_switch";
					param = speaker_voice.getChecked();
					break;

				case Constant.PRESS_VOICE:
					key = "btn_press_tip";
					param = press_voice.getChecked();
					break;

				case Constant.LINK_CAPTURE:
					key = "linkage_rec";
					param = link_capture.getChecked();
					break;

				case Constant.LCD_AUTO_ROTATE:
					key = "lcd_auto_rotate";
					param = lcd_auto_rotate.getChecked();
					break;

				case Constant.SMALL_VIDEO_CONTROL:
					key = "frame_record_enable";
					param = small_video_control.getChecked();
					break;
				default:
					break;
			}

			// An unknown tag sends nothing and shows no progress dialog.
			if (!TextUtils.isEmpty(key))
			{
				AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_SET_SETTING, param, key);
				showCustomProgressDialog(getString(R.string.set_param_loading));
			}
			
		}
	};
	
	/**
	 * Runs on the main thread through runOnUiThread. With rval 0 it asks whether to restart Wi-Fi,
	 * and confirming sends AMBA_WIFI_RESTART; otherwise it shows the error code.
	 */
	class restartWIFIThread implements Runnable
	{
		ChangeWIFIJson json;

		public restartWIFIThread(ChangeWIFIJson json)
		{
			this.json  = json;
		}

		@Override
		public void run()
		{
			if (json.getRval() == 0)
			{
				View v = LayoutInflater.from(SettingActivity.this).inflate(R.layout.dialog_ok_cancel, null);
				((TextView)v.findViewById(R.id.confirm_title)).setText(R.string.wifi_restart_hint);
				v.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismissCustomDialog();
					}
				});
				v.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						restartWIFI();
						dismissCustomDialog();
					}
				});
				showCustomDialog(v, R.style.dialog, null, null, null, true);
				// Empties the stored entry keyed by the SSID read when the Wi-Fi dialog opened.
				PreferencesUtils.putString(mContext, currentSsid, "");
			}
			else
			{
				showToast(SettingActivity.this, getString(R.string.wifi_wrong) + json.getRval());
			}
		}

	}
	class showParamsThread implements Runnable
	{
		GetAllParamsJson json;
		
		public showParamsThread(GetAllParamsJson json)
		{
			this.json = json;
		}
		@Override
		public void run()
		{
			// Without a param array no row changes, but the clock restart below still runs.
			JSONArray params = json.getParam();
			if (params != null)
			{
				setTextSummary(date_time, params, "date_time");
				setTextSummary(video_resolution, params, "video_resolution");
				setTextSummary(video_aspectratio, params, "video_aspectratio");
				setTextSummary(video_encodemode, params, "video_encodemode");
				setTextSummary(encode_mode, params, "encode_mode");
				setTextSummary(video_quality, params, "video_quality");
				setTextSummary(video_standard, params, "video_standard");
				setTextSummary(video_log_duration, params, "video_log_duration");
				setTextSummary(g_sensor_sensitity, params, "g_sensor_sensitity");
				setTextSummary(language, params, "language");
				setTextSummary(ev_bias_idx, params, "ev_bias_idx");
				setTextSummary(powerOff_delay, params, "poweroff_delay");
				setTextSummary(lcd_autopoweroff, params, "lcd_autopoweroff");
				setTextSummary(intelligent_detec, params, "intelligent_detec");
				setTextSummary(overSpeed_alarm, params, "overSpeed_alarm");
				setTextSummary(park_monitor_threshold, params, "park_monitor_threshold");
				setTextSummary(hidden_line, params, "horizonline");
				setTextSummary(small_video_duration, params, "frame_record_time");
				setTextSummary(small_video_clip, params, "frame_record_interval");
				setTextSummary(small_video_speed, params, "frame_record_play_speed");
				setSwitchChecked(gps, params, "gps");
				setSwitchChecked(fatigue_driving_tip, params, "fatigue_driving_tip");
				setSwitchChecked(rec_cyclecover, params, "rec_cyclecover");
				setSwitchChecked(motion_detect, params, "motion_detect");
				setSwitchChecked(wdr_switch, params, "wdr_switch");
				setSwitchChecked(turn_on_light_tip, params, "turn_on_light_tip");
				setSwitchChecked(sound_switch, params, "sound_switch");
				setSwitchChecked(mobile_data_switchpreference, params, "mobile_data");
				setSwitchChecked(dist_corr, params, "dist_corr");
				setSwitchChecked(park_monitor, params, "park_monitor");
				setSwitchChecked(speaker_voice, params, "speaker_switch");
				setSwitchChecked(press_voice, params, "btn_press_tip");
				setSwitchChecked(link_capture, params, "linkage_rec");
				setSwitchChecked(lcd_auto_rotate, params, "lcd_auto_rotate");
				setSwitchChecked(small_video_control, params, "frame_record_enable");
				setSwitchChecked(speed_limit, params, "speed_limit_recognition");
				setSwitchChecked(green_light, params, "traffic_light_remind");
				setSwitchChecked(front_start, params, "front_start_remind");
				setSwitchChecked(front_crash, params, "front_car_collision_warning");
				setSwitchChecked(lane_departure, params, "lane_departure_warning");
				// Without a card the SD rows are greyed out and the load dialog closes here;
				// otherwise getSDStatus continues the chain and MyHandler closes the dialog.
				if (getParamValue(params, "sd_card_status").equals("no card"))
				{
					clean_sd.setEnabled(false);
					clean_sd.setTitleColorGray();
					sd_card_lock.setEnabled(false);
					sd_card_lock.setTitleColorGray();
					sd_card_lock.setSummaryColorGray();
					sd_card_reset.setEnabled(false);
					sd_card_reset.setTitleColorGray();
					dismissCustomDialog();
				}
				else
				{
					getSDStatus();
				}
				// Names are offset by one: Constant.resv1 takes "resv", resv2 takes "resv1", up to
				// resv16 from "resv15". Missing keys become "".
				Constant.resv1 = getParamValue(params, "resv");
				Constant.resv2 = getParamValue(params, "resv1");
				Constant.resv3 = getParamValue(params, "resv2");
				Constant.resv4 = getParamValue(params, "resv3");
				Constant.resv5 = getParamValue(params, "resv4");
				Constant.resv6 = getParamValue(params, "resv5");
				Constant.resv7 = getParamValue(params, "resv6");
				Constant.resv8 = getParamValue(params, "resv7");
				Constant.resv9 = getParamValue(params, "resv8");
				Constant.resv10 = getParamValue(params, "resv9");
				Constant.resv11 = getParamValue(params, "resv10");
				Constant.resv12 = getParamValue(params, "resv11");
				Constant.resv13 = getParamValue(params, "resv12");
				Constant.resv14 = getParamValue(params, "resv13");
				Constant.resv15 = getParamValue(params, "resv14");
				Constant.resv16 = getParamValue(params, "resv15");
			}
			// Removing first keeps repeated loads, such as the reload after a video_standard
			// change, from stacking several once-per-second callbacks.
			timeHandler.removeCallbacks(updateTime);
			timeHandler.post(updateTime);
			date_time.setVisibility(View.GONE);
		}
	}
	/**
	 * Moves the date_time summary forward one second and reposts itself every 1000 ms on
	 * timeHandler's main looper.
	 */
	Runnable updateTime = new Runnable()
	{
		@Override
		public void run()
		{
			date_time.setSummary(timeAddBeatTime(date_time.getSummary()));
			timeHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Handles the time dialog's tick messages; posted Runnables such as updateTime run directly
	 * and never reach handleMessage. arg1 is the new second, and a 0 carries into the minute and
	 * hour: 23:59:59 ticking to 0 gives minute 0, hour 0, and the date picker reset to today.
	 */
	Handler timeHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!isFinishing())
			{
				second.setValue(msg.arg1);
				if (msg.arg1 == 0)
				{
					minuteNow++;
					if (minuteNow == 60)
					{
						minuteNow = 0;
						hourNow++;
						if (hourNow == 24)
						{
							hourNow = 0;
							Calendar c = Calendar.getInstance();
							date.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
						}
						hour.setValue(hourNow);
					}
					minute.setValue(minuteNow);
				}
			}
		}
	};
	/**
	 * Static with a weak reference so queued messages do not keep a destroyed activity alive;
	 * messages arriving after the activity is collected are dropped.
	 */
	private static class MyHandler extends Handler
	{
		WeakReference<SettingActivity> mActivity;

		public MyHandler(SettingActivity activity)
		{
			mActivity = new WeakReference<SettingActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg)
		{
			final SettingActivity theActivity = mActivity.get();
			// 界面已被回收时不再处理
			if (theActivity == null)
			{
				return;
			}
			switch (msg.what)
			{
				case AmbaConstant.AMBA_SET_SETTING:
					// Sent after a successful video_standard change: all settings are reloaded to
					// refresh the rows.
					AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_ALL_CURRENT_SETTINGS, null, null);
					break;

				case AmbaConstant.AMBA_GET_SETTING:
					// Compares the device's reported time with the ticking summary. A difference
					// above 12000 ms takes the device's time and stops further comparisons, e.g.
					// device 10:00:20 against shown 10:00:05 is 15 s and replaces the summary; 10
					// s would not.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try
					{
						long time1 = sdf.parse(AnalysicResult.getParam(msg.obj.toString())).getTime();
						long time2 = sdf.parse(theActivity.date_time.getSummary()).getTime();
						if (Math.abs(time1 - time2) > 12000)
						{
							theActivity.date_time.setSummary(AnalysicResult.getParam(msg.obj.toString()));
							theActivity.isTimeModified = false;
						}
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
					break;

				case FORMAT_SUCCESS:
					// After a format result the AmbaUtil heartbeat is started again.
					AmbaUtil.getInstance().startHeartBeat();
					theActivity.dismissCustomDialog();
					theActivity.showToast(theActivity, theActivity.getString(R.string.sd_clean_success));
					break;

				case FORMAT_ERROR:
					AmbaUtil.getInstance().startHeartBeat();
					theActivity.dismissCustomDialog();
					theActivity.showToast(theActivity, theActivity.getString(R.string.sd_clean_error));
					break;

				case SD_ERROR:
					theActivity.clean_sd.setEnabled(false);
					theActivity.clean_sd.setTitleColorGray();
					theActivity.sd_card_lock.setEnabled(false);
					theActivity.sd_card_lock.setTitleColorGray();
					theActivity.sd_card_lock.setSummaryColorGray();
					// An empty lock summary matches neither "locked" nor "unlocked", so the lock
					// row's click does nothing.
					theActivity.sd_card_lock.setSummary("");
					theActivity.sd_card_reset.setEnabled(false);
					theActivity.sd_card_reset.setTitleColorGray();
					break;

				case SD_INSERT:
					theActivity.clean_sd.setEnabled(true);
					theActivity.clean_sd.setTitleColorNormal();
					theActivity.sd_card_lock.setEnabled(true);
					theActivity.sd_card_lock.setTitleColorNormal();
					theActivity.sd_card_lock.setSummaryColorNormal();
					// A new card is queried for its lock state, which sets the lock and reset
					// rows.
					theActivity.getSDStatus();
					break;

				case SD_FULL:
					theActivity.clean_sd.setEnabled(true);
					theActivity.clean_sd.setTitleColorNormal();
					theActivity.sd_card_lock.setEnabled(true);
					theActivity.sd_card_lock.setTitleColorNormal();
					theActivity.getSDStatus();
					theActivity.showToast(theActivity, theActivity.getString(R.string.sd_full));
					break;

				case TOAST_HINT:
					theActivity.showToast(theActivity, msg.obj.toString());
					break;

				case CONNECT_BROKEN:
					theActivity.showToast(theActivity, theActivity.getString(R.string.connection_failed_and_finish_setting));
					WifiManagerHelper.getInstance().disableCertainNetwork(mSSID.replace("\"", ""));
					theActivity.finish();
					break;

				case WIFI_RESTART:
					theActivity.showToast(theActivity, theActivity.getString(R.string.wifi_restart_success));
					theActivity.finish();
					break;

				case AmbaConstant.AMBA_GET_SD_STATUS:
					// Locked cards need the stored password for unlocking and formatting, so it is
					// fetched and the dialog closes when it arrives; the other states close it
					// here.
					String status = JSON.parseObject(msg.obj.toString()).getString("sd_status");
					theActivity.sd_card_lock.setSummary(TranslateUtil.translate(status));
					if ("unlocked".equals(status))
					{
						theActivity.sd_card_lock.setEnabled(true);
						theActivity.sd_card_lock.setTitleColorNormal();
						theActivity.sd_card_lock.setSummaryColorNormal();
						theActivity.sd_card_reset.setTitleColorGray();
						theActivity.sd_card_reset.setEnabled(false);
						theActivity.dismissCustomDialog();
					}
					else if ("locked".equals(status))
					{
						theActivity.sd_card_lock.setEnabled(true);
						theActivity.sd_card_lock.setTitleColorNormal();
						theActivity.sd_card_lock.setSummaryColorNormal();
						theActivity.sd_card_reset.setTitleColorNormal();
						theActivity.sd_card_reset.setEnabled(true);
						theActivity.getSDPassword();
					}
					else if ("nonsupport".equals(status))
					{
						theActivity.sd_card_lock.setTitleColorGray();
						theActivity.sd_card_lock.setSummaryColorGray();
						theActivity.sd_card_lock.setEnabled(false);
						theActivity.sd_card_reset.setTitleColorGray();
						theActivity.sd_card_reset.setEnabled(false);
						theActivity.dismissCustomDialog();
					}
					break;

				case AmbaConstant.AMBA_SET_SD_STATUS:
					// The state before the request decides what succeeded: "unlocked" before means
					// it is now locked.
					if ("unlocked".equals(theActivity.currentStatus))
					{
						theActivity.sd_card_lock.setSummary(TranslateUtil.translate("locked"));
						// 解锁->锁定成功
						theActivity.sd_card_reset.setTitleColorNormal();
						theActivity.sd_card_reset.setEnabled(true);
						theActivity.showToast(theActivity, theActivity.getString(R.string.sd_lock_success));
					}
					else if ("locked".equals(theActivity.currentStatus))
					{
						// 锁定->解锁
						if (Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
						{
							if (theActivity.forceUnlock)
							{
								AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_BOSS_REBOOT_SYSTEN, null, null);
								theActivity.dismissCustomDialog();
							}
							else
							{
								theActivity.showRebootDialog();
							}
						}
						else
						{
							theActivity.sd_card_lock.setSummary(TranslateUtil.translate("unlocked"));
							theActivity.sd_card_reset.setTitleColorGray();
							theActivity.sd_card_reset.setEnabled(false);
							theActivity.showToast(theActivity, theActivity.getString(R.string.sd_unlock_success));
						}
					}
					break;

				case AmbaConstant.AMBA_GET_SD_PASSWD:
					String psd = JSON.parseObject(msg.obj.toString()).getString("sd_passwd");
					// Kept in the device's encoded form for comparison with psdEncrypt output.
					theActivity.sdPassword = psd;// 取出来之后,解锁时使用.
					theActivity.dismissCustomDialog();
					break;

				case AmbaConstant.AMBA_SET_SD_PASSWD:
					// On older protocols setting a password is followed by an explicit lock
					// request; newer ones ask for a reboot instead.
					if (Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
					{
						theActivity.showRebootDialog();
					}
					else
					{
						theActivity.forceUnlock = false;
						AmbaUtil.getInstance().sendRequestForStatus("locked", "false");
					}
					break;
				default:
					break;
			}
		}
	}
	/**
	 * 将时间加1秒
	 */
	private String timeAddBeatTime(String time)
	{
		String s;
		try
		{
			// The format comes from the date_time_format resource with Locale.CHINA; adding one
			// second rolls fields over, so 23:59:59 becomes the next day's 00:00:00.
			SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_time_format), Locale.CHINA);
			Date date = sdf.parse(time);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.add(Calendar.SECOND, 1);
			Date newDate = calendar.getTime();
			s = sdf.format(newDate);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			// An unparsable summary is replaced with this fixed text.
			s = "0000-00-00 00:00:00";
		}
		return s;
	}

	/**
	 * 清空SD卡对话框
	 */
	private void showCleanSDAlertDialog()
	{
		if (!isFinishing())
		{
			View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
			((TextView)v.findViewById(R.id.confirm_title)).setText(R.string.is_clean_sd);
			((TextView)v.findViewById(R.id.confirm_content)).setText(R.string.is_clean_sd_tip);
			v.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissCustomDialog();
				}
			});
			v.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Confirming starts the format; the result arrives as the AMBA_FORMAT reply or
					// as a format notification.
					cleanSD();
				}
			});
			showCustomDialog(v, R.style.dialog, null, null, null, true);
		}
	}
	/**
	 * 恢复出厂设置对话框
	 */
	private void showResetAlertDialog()
	{
		if (!isFinishing())
		{
			View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel, null);
			((TextView)v.findViewById(R.id.confirm_title)).setText(R.string.tip);
			v.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissCustomDialog();
				}
			});
			v.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The reset reply in receiverMessage sends the reboot request.
					reset();
					dismissCustomDialog();
				}
			});
			showCustomDialog(v, R.style.dialog, null, null, null, true);
		}
	}
	/**
	 * 恢复出厂设置
	 */
	private void reset()
	{
		AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_BOSS_RESET_DEFAULT, null, null);
	}
	/**
	 * 清空SD卡
	 */
	private void cleanSD()
	{
		// The progress dialog gets a 30000 ms argument, and the format request carries "D:" as its
		// value.
		showCustomProgressDialog(getString(R.string.sd_formatting), 30000);
		AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_FORMAT, "D:", null);
	}

	/**
	 * Created anew each time the time dialog opens and stopped by canerTimerTask on confirm,
	 * cancel, back or destroy.
	 */
	private Timer mTimer;
	private TimerTask mTask;

	/**
	 * Clock state of the time dialog: secondNow is advanced on the timer thread, minuteNow and
	 * hourNow in timeHandler on the main thread.
	 */
	private int hourNow;

	private int minuteNow;

	private int secondNow;

	private ErrorInfo mErrorInfo;

	private void showTimeChangeDialog()
	{
		if (!isFinishing())
		{
			View timeView = LayoutInflater.from(this).inflate(R.layout.change_time_layout, null);
			date = ((DatePicker)timeView.findViewById(R.id.date));
			Calendar mCalendar = Calendar.getInstance();
			// Calendar months are zero-based, so 11 is the last month and 0 the first; the picker
			// is bounded to this range.
			mCalendar.set(2037, 11, 31);
			date.setMaxDate(mCalendar.getTimeInMillis());
			mCalendar.set(2008, 0, 1);
			date.setMinDate(mCalendar.getTimeInMillis());
			hour = ((NumberPicker)timeView.findViewById(R.id.hour));
			minute = ((NumberPicker)timeView.findViewById(R.id.minute));
			second = ((NumberPicker)timeView.findViewById(R.id.second));
			// The pickers can be edited only when not syncing with the phone's clock.
			date.setEnabled(!synTime);
			hour.setEnabled(!synTime);
			minute.setEnabled(!synTime);
			second.setEnabled(!synTime);
			synSystemTime = (CheckBox)timeView.findViewById(R.id.syn_system_time);
			synSystemTime.setChecked(synTime);
			synSystemTime.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Turning sync on reloads the pickers from the phone's current time; turning
					// it off leaves the last ticked values for editing.
					synTime = isChecked;
					hour.setEnabled(!synTime);
					minute.setEnabled(!synTime);
					second.setEnabled(!synTime);
					date.setEnabled(!synTime);
					if (isChecked)
					{
						Calendar c = Calendar.getInstance();
						hourNow = c.get(Calendar.HOUR_OF_DAY);
						minuteNow = c.get(Calendar.MINUTE);
						secondNow = c.get(Calendar.SECOND);
						hour.setValue(hourNow);
						minute.setValue(minuteNow);
						second.setValue(secondNow);
						date.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), null);
					}
				}
			});
			date.setCalendarViewShown(false);
			hour.setMaxValue(23);
			minute.setMaxValue(59);
			second.setMaxValue(59);
			Calendar c = Calendar.getInstance();
			hourNow = c.get(Calendar.HOUR_OF_DAY);
			minuteNow = c.get(Calendar.MINUTE);
			secondNow = c.get(Calendar.SECOND);
			hour.setValue(hourNow);
			minute.setValue(minuteNow);
			second.setValue(secondNow);
			// Ticks every 1000 ms from the start on the timer thread. Only while sync is checked
			// it advances secondNow, wrapping 59 to 0, and hands it to timeHandler, which carries
			// minutes and hours.
			mTimer = new Timer();
			mTask = new TimerTask()
			{
				@Override
				public void run()
				{
					if (synSystemTime.isChecked())
					{
						Message message = new Message();
						secondNow++;
						if (secondNow == 60)
						{
							secondNow = 0;
						}
						message.arg1 = secondNow;
						timeHandler.sendMessage(message);
					}
				}
			};
			mTimer.schedule(mTask, 0, 1000);
			timeView.findViewById(R.id.btn_sure).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String timeNow;
					DecimalFormat decimalFormat = new DecimalFormat("00");
					// With sync on, the date comes from the phone clock and the time from the
					// ticking pickers; otherwise everything comes from the pickers, month plus one
					// because DatePicker months start at 0. DecimalFormat "00" pads, so 7 becomes
					// "07".
					if (synTime)
					{
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						timeNow = formatter.format(new java.util.Date(System.currentTimeMillis()));
						Log.d(Constant.TAG, timeNow);
					}
					else
					{
						timeNow = date.getYear() + "-" + decimalFormat.format(date.getMonth() + 1) + "-" + decimalFormat.format(date.getDayOfMonth());
					}
					timeNow = timeNow + " " + decimalFormat.format(hour.getValue()) + ":" + decimalFormat.format(minute.getValue()) + ":" + decimalFormat.format(second.getValue());
					HikLog.debugLog(TAG, "time:" + timeNow + "month:" + date.getMonth());
					// Sent as "yyyy-MM-dd HH:mm:ss" under "date_time".
					AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_SET_SETTING, timeNow, "date_time");
					canerTimerTask();
					// The summary starts ticking from the sent time one second later, and
					// isTimeModified makes later device time replies get compared with it.
					date_time.setSummary(timeNow);
					timeHandler.removeCallbacks(updateTime);
					timeHandler.postDelayed(updateTime, 1000);
					isTimeModified = true;
					Constant.HAS_SYNC_TIME = false;
					dismissCustomDialog();
				}
			});
			timeView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					canerTimerTask();
					dismissCustomDialog();
				}
			});
			showCustomDialog(timeView, R.style.dialog, null, null, null, false);
		}
	}

	/**
	 * Row for the parking monitor threshold, assigned in setupView like the others.
	 */
	private MyTextPreference park_monitor_threshold;

	/**
	 * 停车监控阈值设置
	 */
	private void showSetParkMonitorThreshold()
	{
		// Threshold dialog: accepts 0 or 160 to 255. "0" and "200" are sent, "100" or "300" show
		// the limit toast, and empty or non-numeric text fails parsing with the same toast.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_set_input_info, null);
		TextView tvTitle = (TextView)view.findViewById(R.id.tv_input_title);
		tvTitle.setText(getString(R.string.set_park_monitor_threshold));
		final EditText tvContent = (EditText)view.findViewById(R.id.tv_input_content);
		tvContent.setText(park_monitor_threshold.getSummary());
		tvContent.requestFocus();
		tvContent.setHint(getString(R.string.park_monitor_threshold_hint));
		tvContent.setInputType(InputType.TYPE_CLASS_NUMBER);
		view.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissCustomDialog();
			}
		});
		view.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String content = tvContent.getText().toString();
				try
				{
					if ((Integer.parseInt(content) != 0) && ((Integer.parseInt(content) < 160) || (Integer.parseInt(content) > 255)))
					{
						showToast(SettingActivity.this, getString(R.string.park_monitor_threshold_limit));
						return;
					}
				}
				catch (Exception e)
				{
					showToast(SettingActivity.this, getString(R.string.park_monitor_threshold_limit));
					return;
				}
				AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_SET_SETTING, content, "park_monitor_threshold");
				// The summary changes as soon as the request is sent; param is not set, so an
				// error reply does not restore it.
				park_monitor_threshold.setSummary(content);
			}
		});
		showCustomDialog(view, R.style.dialog, null, null, null, true);
	}

	/**
	 * 微视频录像间隔设置
	 */
	private void showSmallVideoClip()
	{
		// Interval dialog: accepts 0 or 1 to 10, so 0 to 10 in all; "-1", "11" or empty text show
		// the hint toast.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_set_input_info, null);
		TextView tvTitle = (TextView)view.findViewById(R.id.tv_input_title);
		tvTitle.setText(getString(R.string.small_video_clip));
		final EditText tvContent = (EditText)view.findViewById(R.id.tv_input_content);
		tvContent.setText(small_video_clip.getSummary());
		tvContent.requestFocus();
		tvContent.setHint(getString(R.string.small_video_clip_hint));
		tvContent.setInputType(InputType.TYPE_CLASS_NUMBER);
		view.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissCustomDialog();
			}
		});
		view.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String content = tvContent.getText().toString();
				try
				{
					if ((Integer.parseInt(content) != 0) && ((Integer.parseInt(content) < 1) || (Integer.parseInt(content) > 10)))
					{
						showToast(SettingActivity.this, getString(R.string.small_video_clip_hint));
						return;
					}
				}
				catch (Exception e)
				{
					showToast(SettingActivity.this, getString(R.string.small_video_clip_hint));
					return;
				}
				AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_SET_SETTING, content, "frame_record_interval");
				small_video_clip.setSummary(content);
			}
		});
		showCustomDialog(view, R.style.dialog, null, null, null, true);
	}

	/**
	 * 微视频播放速度设置
	 */
	private void showSmallVideoSpeed()
	{
		// Speed dialog: accepts 0 or 1 to 40, so 0 to 40 in all; other numbers and empty or
		// non-numeric text show the hint toast.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_set_input_info, null);
		TextView tvTitle = (TextView)view.findViewById(R.id.tv_input_title);
		tvTitle.setText(getString(R.string.small_video_speed));
		final EditText tvContent = (EditText)view.findViewById(R.id.tv_input_content);
		tvContent.setText(small_video_speed.getSummary());
		tvContent.requestFocus();
		tvContent.setHint(getString(R.string.small_video_speed_hint));
		tvContent.setInputType(InputType.TYPE_CLASS_NUMBER);
		view.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissCustomDialog();
			}
		});
		view.findViewById(R.id.dialog_confirm).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String content = tvContent.getText().toString();
				try
				{
					if ((Integer.parseInt(content) != 0) && ((Integer.parseInt(content) < 1) || (Integer.parseInt(content) > 40)))
					{
						showToast(SettingActivity.this, getString(R.string.small_video_speed_hint));
						return;
					}
				}
				catch (Exception e)
				{
					showToast(SettingActivity.this, getString(R.string.small_video_speed_hint));
					return;
				}
				AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_SET_SETTING, content, "frame_record_play_speed");
				small_video_speed.setSummary(content);
			}
		});
		showCustomDialog(view, R.style.dialog, null, null, null, true);
	}
	/**
	 * 释放定时器
	 */
	private void canerTimerTask()
	{
		// Can be called any number of times: the task is cancelled, then the timer is cancelled
		// and purged, and both are set to null so later calls skip them.
		HikLog.debugLog(TAG, "canerTimerTask");
		if (mTask != null)
		{
			mTask.cancel();
			mTask = null;
		}
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	@Override
	public void onBackPressed()
	{
		// The timer is stopped before leaving because the time dialog may still be ticking.
		canerTimerTask();
		finish();
	}

}
