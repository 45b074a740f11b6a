/*
 * Lets the user enter the password for the Wi-Fi network named by the PARAM_SSID extra, whose
 * security type comes from PARAM_CIPHER. On open it pre-fills a password saved earlier under that
 * SSID, but only when WifiManagerHelper also reports an existing configuration for it. The login
 * button checks the PSK length, builds a configuration through WifiManagerHelper and connects. The
 * callback shows a progress dialog on start; on success it saves the password under the SSID key,
 * returns RESULT_OK and closes the screen. Failures and authentication errors dismiss the dialog
 * and show a toast, and the help text opens HelpActivity.
 */
package com.hikvision.automobile.activity;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.WifiManagerHelper;

/**
 * WifiConnectActivity.java : 处理输入网络密码的连接
 */
public class WifiConnectActivity extends BaseActivity implements View.OnClickListener {
	
	public static final String TAG = WifiConnectActivity.class.getSimpleName();
	
	/**
	 * Intent extra keys: PARAM_SSID carries the network name string, and PARAM_CIPHER carries an
	 * int that is compared against WifiListActivity's SECURITY_ constants.
	 */
	public static final String PARAM_SSID = "param:ssid";
	public static final String PARAM_CIPHER = "param:cipher";
	
	private Context context;
	private String ssid; // 用来连接的路由器的ssid
    private int cipher;  // 网络加密类型

	private EditText etWifiPassword; // 密码输入框
	private Button btnLogin; // 进入按钮
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_connect);
		//设置标题栏
		initTitleBar(getResources().getString(R.string.wifi_connect));
        
        // Kept so the anonymous callbacks below can show toasts and write preferences with this
        // activity.
        context = this;
        
        //接收wifi网络名称
        ssid = getIntent().getStringExtra(PARAM_SSID);
        //接收wifi网络加密类型
        cipher = getIntent().getIntExtra(PARAM_CIPHER, 0);
        
        

        HikLog.debugLog(TAG, "ssid: " + ssid);
		findView();
		initToDo();

	}
	
	/**
	 * 获得布局中的控件实例
	 */
	private void findView() {
		TextView tvWifiName = (TextView) findViewById(R.id.tv_wifi_name);// 对应的wifi名称
        tvWifiName.setText(ssid);
        etWifiPassword = (EditText) findViewById(R.id.et_wifi_password);// 输入对应密码
        
        btnLogin = (Button) findViewById(R.id.btn_login);/**连接按钮 */
        btnLogin.setOnClickListener(this);
        
        TextView tvHelp = (TextView) findViewById(R.id.tv_help); /**帮助界面 */
        tvHelp.setOnClickListener(this);
	}

	/**
	 * 初始化待完成事件
	 */
	private void initToDo(){
		// Passwords are stored in preferences keyed by the SSID itself, which is the same key
		// onWifiConnected writes.
		String pwd = PreferencesUtils.getString(context, ssid);//读取已保存的密码

		WifiConfiguration wifiConfiguration = WifiManagerHelper.getInstance().isExist(ssid);
		/**list中存在已连接成功的wifi网络*/
		if((!StringUtil.isEmpty(pwd)) && wifiConfiguration != null){
			if(etWifiPassword != null) {
				etWifiPassword.setText(pwd);
			}
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
        case R.id.btn_login:
        	connectWifi(); //WiFi连接方法
            break;
        case R.id.tv_help:
        	Intent helpIt = new Intent(this, HelpActivity.class);
        	startActivity(helpIt);
        	break;
        default:
            break;
		}
	}
	
	/**
	 * WiFi连接
	 */
	private void connectWifi() {
		// Only PSK networks enforce the 8-character minimum. The check counts the untrimmed text,
		// while the configuration and the saved copy use the trimmed text.
		if(cipher == WifiListActivity.SECURITY_PSK && etWifiPassword.getText().toString().length() < 8) {//密码最少是8位
			Toast.makeText(context, getString(R.string.wifi_password_too_short), Toast.LENGTH_SHORT).show();
		} else {
			try {
				// The profile follows the network's security: open, WEP or WPA.
				WifiManagerHelper.WifiCipherType cipherType = cipher == WifiListActivity.SECURITY_NONE ? WifiManagerHelper.WifiCipherType.WIFICIPHER_NOPASS
						: cipher == WifiListActivity.SECURITY_WEP ? WifiManagerHelper.WifiCipherType.WIFICIPHER_WEP : WifiManagerHelper.WifiCipherType.WIFICIPHER_WPA;
				// Any cipher other than SECURITY_NONE or SECURITY_WEP, PSK included, maps to
				// WIFICIPHER_WPA. The typed text is passed as the password even for open networks.
				WifiConfiguration wifiConfiguration = WifiManagerHelper.getInstance().createConfiguration(ssid, etWifiPassword.getText()
						.toString().trim(), cipherType);
				WifiManagerHelper.getInstance().connect(wifiConfiguration, new WifiManagerHelper.WifiConnectCallback() {

					@Override
					public void onWifiDisconnected(NetworkInfo info) {

					}

					@Override
					public void onWifiConnected(NetworkInfo info) {
						HikLog.debugLog(Constant.TAG, "------wifi connect success");
						//无线网络名称，无线网络密码
						PreferencesUtils.putString(context, ssid, etWifiPassword.getText().toString().trim());
		                dismissCustomDialog();
		                // RESULT_OK is set before finish so the calling screen receives it.
		                setResult(RESULT_OK);
		                runOnUiThread(new Runnable() {
		                    
		                    public void run() {
		                    	Toast.makeText(context, getString(R.string.wifi_already_connected), Toast.LENGTH_SHORT).show();                            
		                    }
		                });
						WifiConnectActivity.this.finish();
					}

					@Override
					public void onConnectStart() {
						showCustomProgressDialog(getString(R.string.connect_to_device));

						HikLog.debugLog(Constant.TAG, "------wifi connect start");
					}

					@Override
					public void onConnectFailure(int errorCode) {
						dismissCustomDialog();
						
						String str = "";

		                // Any code not listed here falls back to the generic connection-failure
		                // message.
		                switch (errorCode) {
		                case OPEN_WIFI_FAILURE:
		                	str = getString(R.string.wifi_open_failure);
		                    break;
		                case ADD_NETWORK_FAILURE:
		                	str = getString(R.string.wifi_add_network_failure);
		                    break;
		                case ENABLE_NETWORK_FAILURE:
		                	str = getString(R.string.wifi_enable_network_failure);
		                    break;
		                case TIMEOUT:
		                	str = getString(R.string.wifi_connect_timeout);
		                    break;
		                default:
		                	str = getString(R.string.wifi_connect_failure);
		                    break;
		                }
		                Toast.makeText(context, str, Toast.LENGTH_SHORT).show();

						HikLog.debugLog(Constant.TAG, "------wifi connect fail");
					}

					@Override
					public void onWifiAuthError() {
						// Closes the progress dialog opened in onConnectStart before the
						// authentication failure toast is shown.
						dismissCustomDialog();
						
						runOnUiThread(new Runnable() {
		                    
		                    public void run() {
		                    	Toast.makeText(context, getString(R.string.wifi_connect_failed), Toast.LENGTH_SHORT).show();                            
		                    }
		                });
					}

				});
			} catch (Exception e) {
				// Exceptions from building the configuration or connecting are only printed, and
				// no message reaches the user.
				e.printStackTrace();
			}
		}
	}
	
}
