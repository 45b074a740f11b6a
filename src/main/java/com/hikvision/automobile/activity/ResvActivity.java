/*
 * Lets the user view and edit sixteen reserved text settings on the device behind the AmbaUtil
 * connection. The rows are filled from the shared strings Constant.resv1 to Constant.resv16.
 * Tapping a row opens a dialog whose confirm button sends the trimmed text through the AmbaUtil
 * singleton, tagged with a type string. Replies arrive asynchronously in receiverMessage. On
 * success it closes the dialog, shows the sent value and writes it back into the matching Constant
 * field, so later screens built from those fields see it. A lost Wi-Fi link, a failed connection
 * or a remote shutdown notification finishes the activity.
 */
package com.hikvision.automobile.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.AmbaConstant;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.preference.MyTextPreference;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements AmbaListener so that this same instance receives the replies to its own requests; it
 * stays subscribed from onCreate until onDestroy.
 */
public class ResvActivity extends BaseActivity implements View.OnClickListener,
		AmbaListener {
	private final String TAG = ResvActivity.class.getSimpleName();

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		super.addContentView(view, params);
	}

	int tokenNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resv);
		// The launching intent must carry an extras bundle; if the tokenNumber key is absent,
		// Bundle.getInt returns 0.
		tokenNumber = getIntent().getExtras().getInt("tokenNumber");
		initTitleBar(getString(R.string.resv));
		// initView must run before addOnClickListener, which dereferences the row fields. It must
		// also run before the listener is registered, because the error path of receiverMessage
		// uses mErrorInfo, which is created there.
		initView();
		// These ids must match the cases handled in receiverMessage: 2 is the reply to a resv
		// change, 7 is a notification packet, -9 a failed connect; any other id is ignored there.
		List<Integer> subscribeList = new ArrayList<Integer>();
		subscribeList.add(AmbaConstant.AMBA_SET_SETTING_RESV); // 改变resv的值
		subscribeList.add(AmbaConstant.AMBA_NOTIFICATION); // 通知包
		subscribeList.add(AmbaConstant.AMBA_CONNECT_FAILED); // connect failed
		// Registered under TAG, and onDestroy removes it with the same key, so replies stop
		// reaching this screen once it is destroyed.
		AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
		addOnClickListener();
		// A Wi-Fi drop reaches onWifiDisconnected, which closes this screen.
		registerWifiReceiver(null, null);

	}

	@Override
	public void onWifiDisconnected() {
		super.onWifiDisconnected();
		finish();
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AmbaUtil.getInstance().removeAmbaListener(TAG);
	}

	MyTextPreference resv1, resv2, resv3, resv4, resv5, resv6, resv7,
			resv8, resv9, resv10, resv11, resv12, resv13, resv14, resv15,
			resv16;

	private void initView() {
		resv1 = findViewById(R.id.resv_1_textpreference);
		resv2 = findViewById(R.id.resv_2_textpreference);
		resv3 = findViewById(R.id.resv_3_textpreference);
		resv4 = findViewById(R.id.resv_4_textpreference);
		resv5 = findViewById(R.id.resv_5_textpreference);
		resv6 = findViewById(R.id.resv_6_textpreference);
		resv7 = findViewById(R.id.resv_7_textpreference);
		resv8 = findViewById(R.id.resv_8_textpreference);
		resv9 = findViewById(R.id.resv_9_textpreference);
		resv10 = findViewById(R.id.resv_10_textpreference);
		resv11 = findViewById(R.id.resv_11_textpreference);
		resv12 = findViewById(R.id.resv_12_textpreference);
		resv13 = findViewById(R.id.resv_13_textpreference);
		resv14 = findViewById(R.id.resv_14_textpreference);
		resv15 = findViewById(R.id.resv_15_textpreference);
		resv16 = findViewById(R.id.resv_16_textpreference);
		// This is a lexicographic String comparison, not a numeric one. Protocols ordering after
		// "v1.0.0" store each setting as "name:...,param:..." and get title and value from it.
		// Older ones store only the value, which becomes the summary, and the titles are left as
		// they are.
		if (Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0) {
			setTitleAndSummary(resv1, Constant.resv1);
			setTitleAndSummary(resv2, Constant.resv2);
			setTitleAndSummary(resv3, Constant.resv3);
			setTitleAndSummary(resv4, Constant.resv4);
			setTitleAndSummary(resv5, Constant.resv5);
			setTitleAndSummary(resv6, Constant.resv6);
			setTitleAndSummary(resv7, Constant.resv7);
			setTitleAndSummary(resv8, Constant.resv8);
			setTitleAndSummary(resv9, Constant.resv9);
			setTitleAndSummary(resv10, Constant.resv10);
			setTitleAndSummary(resv11, Constant.resv11);
			setTitleAndSummary(resv12, Constant.resv12);
			setTitleAndSummary(resv13, Constant.resv13);
			setTitleAndSummary(resv14, Constant.resv14);
			setTitleAndSummary(resv15, Constant.resv15);
			setTitleAndSummary(resv16, Constant.resv16);
		} else {
			resv1.setSummary(Constant.resv1);
			resv2.setSummary(Constant.resv2);
			resv3.setSummary(Constant.resv3);
			resv4.setSummary(Constant.resv4);
			resv5.setSummary(Constant.resv5);
			resv6.setSummary(Constant.resv6);
			resv7.setSummary(Constant.resv7);
			resv8.setSummary(Constant.resv8);
			resv9.setSummary(Constant.resv9);
			resv10.setSummary(Constant.resv10);
			resv11.setSummary(Constant.resv11);
			resv12.setSummary(Constant.resv12);
			resv13.setSummary(Constant.resv13);
			resv14.setSummary(Constant.resv14);
			resv15.setSummary(Constant.resv15);
			resv16.setSummary(Constant.resv16);
		}

		// Created before any request can be sent; receiverMessage uses it to turn a non-zero rval
		// into a message.
		mErrorInfo = new ErrorInfo(this);
	}

	/**
	 * Splits at the first ",param:". For example, "name:Mode,param:on" gives title "Mode"
	 * (substring from 5, past "name:") and summary "on" (from the match plus 7, past ",param:"). A
	 * value that does not start with "name:" or lacks ",param:" hides the whole row.
	 */
	private void setTitleAndSummary(MyTextPreference resv, String resvStr) {
		if (resvStr.startsWith("name:") && resvStr.contains(",param:")) {
			String resvName = resvStr.substring(5, resvStr.indexOf(",param:"));
			resv.setTitle(resvName);
			resv.setSummary(resvStr.substring(resvStr.indexOf(",param:") + 7,
					resvStr.length()));
		} else {
			resv.setVisibility(View.GONE);
		}
	}

	private void addOnClickListener() {
		resv1.setOnClickListener(this);
		resv2.setOnClickListener(this);
		resv3.setOnClickListener(this);
		resv4.setOnClickListener(this);
		resv5.setOnClickListener(this);
		resv6.setOnClickListener(this);
		resv7.setOnClickListener(this);
		resv8.setOnClickListener(this);
		resv9.setOnClickListener(this);
		resv10.setOnClickListener(this);
		resv11.setOnClickListener(this);
		resv12.setOnClickListener(this);
		resv13.setOnClickListener(this);
		resv14.setOnClickListener(this);
		resv15.setOnClickListener(this);
		resv16.setOnClickListener(this);
	}

	/**
	 * Each row maps to a type string sent with the request: row 1 sends "resv" and row n sends
	 * "resv" + (n-1), so row 16 sends "resv15". receiverMessage uses the same mapping to find the
	 * row to update, so the two switches must change together.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resv_1_textpreference:
			showAlertDialog("resv", resv1);
			break;
		case R.id.resv_2_textpreference:
			showAlertDialog("resv1", resv2);
			break;
		case R.id.resv_3_textpreference:
			showAlertDialog("resv2", resv3);
			break;
		case R.id.resv_4_textpreference:
			showAlertDialog("resv3", resv4);
			break;
		case R.id.resv_5_textpreference:
			showAlertDialog("resv4", resv5);
			break;
		case R.id.resv_6_textpreference:
			showAlertDialog("resv5", resv6);
			break;
		case R.id.resv_7_textpreference:
			showAlertDialog("resv6", resv7);
			break;
		case R.id.resv_8_textpreference:
			showAlertDialog("resv7", resv8);
			break;
		case R.id.resv_9_textpreference:
			showAlertDialog("resv8", resv9);
			break;
		case R.id.resv_10_textpreference:
			showAlertDialog("resv9", resv10);
			break;
		case R.id.resv_11_textpreference:
			showAlertDialog("resv10", resv11);
			break;
		case R.id.resv_12_textpreference:
			showAlertDialog("resv11", resv12);
			break;
		case R.id.resv_13_textpreference:
			showAlertDialog("resv12", resv13);
			break;
		case R.id.resv_14_textpreference:
			showAlertDialog("resv13", resv14);
			break;
		case R.id.resv_15_textpreference:
			showAlertDialog("resv14", resv15);
			break;
		case R.id.resv_16_textpreference:
			showAlertDialog("resv15", resv16);
			break;

		default:
			break;
		}
	}

	/**
	 * Holds the edit field of the most recently opened dialog.
	 */
	EditText resv_cotent;

	/** The value last sent, which the success reply writes back. */
	private String sentResv;

	/**
	 * Builds a new dialog view on every tap and prefills it with the row's current summary. The
	 * dialog stays open after confirm; it is closed only by cancel or by a success reply in
	 * receiverMessage.
	 */
	private void showAlertDialog(final String type,
			final MyTextPreference resv) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_chang_resv_alert, null);
		// Replaces the field from any earlier dialog; the confirm listener reads this field, not a
		// local variable.
		resv_cotent = (EditText) view.findViewById(R.id.resv_cotent);
		resv_cotent.setText(resv.getSummary());

		view.findViewById(R.id.dialog_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissCustomDialog();
					}
				});
		view.findViewById(R.id.dialog_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The limit applies to the trimmed text, so 33 characters plus surrounding
						// spaces still pass if the trimmed text has 32 or fewer. Overlong input
						// only shows a toast, and the dialog stays open for correction.
						if (resv_cotent.getText().toString().trim().length() > 32) {
							showToast(ResvActivity.this,
									getString(R.string.resv_toomuch));
						} else {
							// Saved before sending so the success reply can show exactly this
							// value; the reply carries back only the type, which selects the row.
							sentResv = resv_cotent.getText().toString().trim();
							AmbaUtil.getInstance().sendRequest(
									AmbaConstant.AMBA_SET_SETTING_RESV,
									sentResv,
									type);
						}
					}
				});
		showCustomDialog(view, R.style.dialog, null, null, null, true);

	}

	ErrorInfo mErrorInfo;

	@Override
	public void receiverMessage(int msgID, final String msg) {
		if ("amba_connect_failed".equals(msg)) {
			// tcp 连接失败
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		} else if (AnalysicResult.getRval(msg) != 0) {
			// 请求报错
			runOnUiThread(new Thread() {
				public void run() {
					// The rval is parsed a second time inside the UI task and mapped to an
					// ErrorInfo position and then to reason text. The dialog stays open, so the
					// user can retry.
					int errorPosition = mErrorInfo.getErrorPositon(AnalysicResult.getRval(msg));
					showToast(ResvActivity.this, mErrorInfo.getErrorReason(errorPosition));
				}
			});
		} else {
			int msgId = AnalysicResult.getMsgId(msg);
			switch (msgId) {
			case AmbaConstant.AMBA_SET_SETTING_RESV:
				// The Thread is used only as a Runnable: runOnUiThread calls its run method on the
				// UI thread, and no new thread is started.
				runOnUiThread(new Thread() {
					public void run() {
						showToast(ResvActivity.this,
								getString(R.string.success));
						dismissCustomDialog();
						// The value that was sent, whatever the still-open dialog holds now.
						String input = sentResv;
						// Reverses the mapping in onClick. For example, type "resv3" updates row 4
						// and Constant.resv4. An unknown type only shows the toast and closes the
						// dialog.
						switch (AnalysicResult.getType(msg)) {
						case "resv":
							resv1.setSummary(input);
							// Rebuilds the string in the same format setTitleAndSummary parses.
							// For example, title "Mode" and input "off" give
							// "name:Mode,param:off", so reopening the screen shows the new value.
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv1 = "name:" + resv1.getTitle() + ","
									+ "param:" + input;
							else
								Constant.resv1 = input;
							
							
							break;
						case "resv1":
							resv2.setSummary(input);
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv2 = "name:" + resv2.getTitle() + ","
									+ "param:" + input;
							else
								Constant.resv2 = input;
						
							break;
						case "resv2":
							resv3.setSummary(input);
						
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv3 = "name:" + resv3.getTitle() + ","
									+ "param:" + input;
							else
								Constant.resv3 = input;
							
							break;
						case "resv3":
							resv4.setSummary(input);
						
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv4 = "name:" + resv4.getTitle() + ","
									+ "param:" + input;
							else
								Constant.resv4 = input;
						
							break;
						case "resv4":
							resv5.setSummary(input);
						
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv5 = "name:" + resv5.getTitle() + ","
									+ "param:" + input;
							else
								Constant.resv5 = input;
							break;
						case "resv5":
							resv6.setSummary(input);
						
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv6 = "name:" + resv6.getTitle() + ","
									+ "param:" + input;
							else
								Constant.resv6 = input;
							break;
						case "resv6":
							resv7.setSummary(input);
							
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv7 = "name:" + resv7.getTitle() + ","
									+ "param:" + input;
							else
								Constant.resv7 = input;
							break;
						case "resv7":
							resv8.setSummary(input);
						
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv8 = "name:" + resv8.getTitle() + ","
									+ "param:" + input;
							else
								Constant.resv8 = input;
							
							break;
						case "resv8":
							resv9.setSummary(input);
						
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv9 = "name:" + resv9.getTitle() + ","
									+ "param:" + input;
							else
								Constant.resv9 = input;
							break;
						case "resv9":
							resv10.setSummary(input);
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv10 = "name:" + resv10.getTitle()
									+ "," + "param:" + input;
							else
								Constant.resv10 = input;
						
							break;
						case "resv10":
							resv11.setSummary(input);
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv11 = "name:" + resv11.getTitle()
									+ "," + "param:" + input;
							else
								Constant.resv11 = input;
							
							break;
						case "resv11":
							resv12.setSummary(input);
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv12 = "name:" + resv12.getTitle()
									+ "," + "param:" + input;
							else
								Constant.resv12 = input;
							
							break;
						case "resv12":
							resv13.setSummary(input);
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv13 = "name:" + resv13.getTitle()
									+ "," + "param:" + input;
							else
								Constant.resv13 = input;
							
							break;
						case "resv13":
							resv14.setSummary(input);
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv14 = "name:" + resv14.getTitle()
									+ "," + "param:" + input;
							else
								Constant.resv14 = input;
							
							break;
						case "resv14":
							resv15.setSummary(input);
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv15 = "name:" + resv15.getTitle()
									+ "," + "param:" + input;
							else
								Constant.resv15 = input;
		
							break;
						case "resv15":
							resv16.setSummary(input);
							if(Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0)
								Constant.resv16 = "name:" + resv16.getTitle()
									+ "," + "param:" + input;
							else
								Constant.resv16 = input;
							break;
						default:
							break;
						}
					}
				});
				break;
			// 通知包
			case AmbaConstant.AMBA_NOTIFICATION:
				// Notifications of any type other than the two checked below are ignored here.
				NotificationJson notificationJson = AmbaUtil
						.getNotificationJSON(msg);
				if ("disconnect_shutdown"
						.equalsIgnoreCase(notificationJson.getType())
						|| "wifi_shutdown"
								.equalsIgnoreCase(notificationJson.getType())) // 远程关闭连接
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
				break;
			}
		}
	}
}
