/*
 * Shows a paged grid of the device's normal-type media files and keeps it in step with device
 * notifications, Wi-Fi state and download broadcasts. Requests go out through AmbaUtil.sendRequest
 * with a file offset, and replies come back through receiverMessage. That method parses them,
 * updates the adapter and posts codes to MyHandler. MyHandler switches between the loading, error,
 * empty and grid layouts, shows toasts and closes the pull indicators. The shared fields index and
 * totalCount drive paging in steps of 20 files. MyReceiver repaints individual grid cells by view
 * tag as downloads progress.
 */
package com.hikvision.automobile.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hikvision.automobile.R;
import com.hikvision.automobile.adapter.DeviceFileGridAdapter;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.AmbaConstant;
import com.hikvision.automobile.customview.RoundProgressBar;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.DeviceFileModel;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorCodesUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.StringUtil;
import com.tonicartos.widget.stickygridheaders.PullToRefreshLayout;
import com.tonicartos.widget.stickygridheaders.RefreshListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens as an AmbaListener for file-list replies, send failures and device notifications, and
 * handles grid taps and the status button's retry.
 */
public class HistoryActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, AmbaListener, View.OnClickListener {

	/**
	 * Also serves as the key under which this screen registers and later removes its AmbaUtil
	 * listener, so it must stay the same between addSubscribeList and onDestroy.
	 */
	private final String TAG = HistoryActivity.class.getSimpleName();

	/**
	 * For this code, arg1 carries the layout code to show, and obj carries optional toast text.
	 */
	private final int MSG_LAYOUT = 1;

	private final int MSG_SEND_FAILED = 2;

	private final int MSG_DEVICE_DISCONNECTED = 3;

	private final int MSG_FILE_ADDED = 4;
	private final int MSG_FILE_DELETED = 5;
	private final int MSG_FILE_DELETED_AUTO = 7;
	private final int MSG_LOAD_MORE_FINISH = 6;
	private final int MSG_REFRESH_FINISH = 8;
	/**
	 * Has the same value as ERROR_NET_DISCONNECT, so showLayout(ERROR_NET_DISCONNECT) in
	 * getHistoryList lands on the error case.
	 */
	private final int LAYOUT_ERROR = -1;

	private final int LAYOUT_EMPTY = -2;

	private final int LAYOUT_NORMAL = 1;

	private final int LAYOUT_LOADING = 2;

	public final int ERROR_NET_DISCONNECT = -1;

	private final int ERROR_DEVICE_DISCONNECTED = -2;

	private StickyGridHeadersGridView historyGrid;

	private DeviceFileGridAdapter adapter;

	private LinearLayout loadingLayout;

	private LinearLayout statusLayout;

	private ImageView statusImg;

	private TextView statusTxt;

	private Button statusBtn;

	/**
	 * Offset of the last page loaded, taken from the reply's current index. The next page is
	 * requested at index + 20.
	 */
	private int index;

	/**
	 * Total file count reported by the device. It is compared with index + 20 to decide whether
	 * another page exists.
	 */
	private int totalCount;

	/**
	 * Set when a request is sent and cleared on any reply, whether it succeeded or not.
	 */
	private boolean isLoadingData;

	private boolean noMoredata = false;

	private MyReceiver myReceiver;

	private final Handler mHandler;

	private PullToRefreshLayout refreshLayout;

	/**
	 * The handler is created here because the field is final. It binds to the looper of the thread
	 * that constructs the activity.
	 */
	public HistoryActivity() {
		mHandler = new MyHandler(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		initTitleBar(getResources().getString(R.string.history));

		historyGrid = (StickyGridHeadersGridView) findViewById(R.id.history_grid);
		adapter = new DeviceFileGridAdapter(this, null);
		historyGrid.setAdapter(adapter);
		historyGrid.setOnItemClickListener(this);
		historyGrid.setCanPullDown(true);

		loadingLayout = (LinearLayout) findViewById(R.id.his_loading_layout)
				.findViewById(R.id.loading_layout);
		statusLayout = (LinearLayout) findViewById(R.id.his_status_layout)
				.findViewById(R.id.status_layout);
		statusImg = (ImageView) statusLayout.findViewById(R.id.status_img);
		statusTxt = (TextView) statusLayout.findViewById(R.id.status_txt);
		statusBtn = (Button) statusLayout.findViewById(R.id.status_btn);
		statusBtn.setOnClickListener(this);

		((TextView) findViewById(R.id.loading_txt))
				.setText(getText(R.string.loading_history_file_list));

		refreshLayout = (PullToRefreshLayout) findViewById(R.id.history_refresh);
		refreshLayout.setOnRefreshListener(refreshListener);

		// The listener is registered and the loading layout shown before the first request. A
		// reply therefore cannot be missed, and getHistoryList can still replace the layout with
		// the error layout at once.
		index = 0;
		showLayout(LAYOUT_LOADING);
		addSubscribeList();
		getHistoryList(index);

		IntentFilter filter = new IntentFilter();
		filter.addAction("download waiting");
		filter.addAction("download progress");
		filter.addAction("download success");
		// Created once per activity instance. The same object is unregistered in onDestroy.
		if (myReceiver == null) {
			myReceiver = new MyReceiver();
		}
		registerReceiver(myReceiver, filter);
		// BaseActivity unregisters it in onDestroy.
		registerWifiReceiver(null, new WifiReceiver());
	}

	/**
	 * receiverMessage only receives the three message IDs subscribed here.
	 */
	private void addSubscribeList() {
		List<Integer> subscribeList = new ArrayList<Integer>();
		// history file list
		subscribeList.add(AmbaConstant.AMBA_GET_MEDIA_FILE_LIST_NORMAL);
		// request send failure
		subscribeList.add(AmbaConstant.AMBA_SEND_FAILED);
		// device notification
		subscribeList.add(AmbaConstant.AMBA_NOTIFICATION);
		AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
	}

	/**
	 * Removing the listener and receiver stops late replies and broadcasts from touching this
	 * destroyed screen's views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AmbaUtil.getInstance().removeAmbaListener(TAG);
		unregisterReceiver(myReceiver);
	}

	/**
	 * The offset is sent as a decimal string, for example "20" for the second page. If the client
	 * is not enabled, no request is sent and the error layout is shown directly.
	 */
	private void getHistoryList(int index) {
		if (AmbaUtil.getInstance().isClientEnable()) {
			AmbaUtil.getInstance().sendRequest(
					AmbaConstant.AMBA_GET_MEDIA_FILE_LIST_NORMAL, String.valueOf(index),
					null);
			isLoadingData = true;
		} else {
			statusTxt.setText(R.string.get_history_file_failed);
			showLayout(ERROR_NET_DISCONNECT);
		}
	}

	/**
	 * Passes the tapped file's HTTP URL, plus every loaded file's URL each followed by a comma.
	 * Two files give "u1,u2,".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		GridItemModel item = (GridItemModel) (adapter.getItem(position));
		Intent playIntent = new Intent(this, HikPlayActivity.class);
		playIntent
				.putExtra("videoPath", AmbaUtil.getHTTPUrl(item.getPath()));
		String videoPaths = "";
		List<GridItemModel> list = adapter.getList();
		for (GridItemModel model : list) {
			videoPaths += AmbaUtil.getHTTPUrl(model.getPath())+",";
		}
		playIntent
				.putExtra("videoPaths", videoPaths);
		startActivity(playIntent);
	}

	/**
	 * An empty reply or a nonzero rval shows the error layout with a toast. Only a reply whose
	 * rval is 0 is dispatched by message ID, and that includes send-failure and notification
	 * messages.
	 */
	@Override
	public void receiverMessage(int msgID, String msg) {
		HikLog.infoLog(TAG, "get file list is" + msg);
		isLoadingData = false;
		if (StringUtil.isEmpty(msg)) {
			sendMessage(MSG_LAYOUT, LAYOUT_ERROR, 0,
					getResources().getString(R.string.get_data_failed));
		} else {
			int result = AnalysicResult.getRval(msg);
			HikLog.infoLog(TAG, "get history list result is " + result);
			if (result != 0) {
				String errorMsg = ErrorCodesUtil
						.getErrorMsg(String.valueOf(result),this);
				sendMessage(MSG_LAYOUT, LAYOUT_ERROR, 0, errorMsg);
			} else {
				switch (msgID) {
				case AmbaConstant.AMBA_SEND_FAILED:
					sendMessage(MSG_SEND_FAILED, 0, 0, null);
					break;
				case AmbaConstant.AMBA_NOTIFICATION:
					setNotificationResult(msg);
					break;
				case AmbaConstant.AMBA_GET_MEDIA_FILE_LIST_NORMAL:
					setHistoryListResult(msg);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Worked example: with total 45, a reply at current index 40 gives 40+20=60>45, so pull-up is
	 * disabled. At index 20, 40<45 keeps it on.
	 */
	private void setHistoryListResult(String msg) {
		DeviceFileModel model = AmbaUtil
				.getInstance()
				.getDeviceFileList(msg, AmbaUtil.getInstance().getNormalType());
		totalCount = model.getTotal();
		index = model.getCurrIndex();
		if(index+20>totalCount){
			historyGrid.setCanPullUp(false);
		}
		List<GridItemModel> list = model.getFileList();
		HikLog.infoLog(TAG, "get history list size is " + list.size());
		// An empty first page means no files, so the empty layout is shown. An empty later page
		// keeps the loaded grid, shows a toast and closes the load-more indicator.
		if (list.size()==0&&index == 0) {
			sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0, null);
		}else if(list.size()==0&&index!=0){
			sendMessage(MSG_LAYOUT, LAYOUT_NORMAL, 0, getResources().getString(R.string.get_data_failed));
			sendMessage(MSG_LOAD_MORE_FINISH, 0, 0, null);
		} else {
			// A first page replaces the grid's contents and ends the pull-down refresh. A later
			// page is appended and ends load-more.
			if(index ==0){
				adapter.clear();
				sendMessage(MSG_REFRESH_FINISH, 0, 0, null);
			}
			adapter.addList(list);
			sendMessage(MSG_LAYOUT, LAYOUT_NORMAL, 0, null);
			HikLog.infoLog(TAG, "index is " + index);
			if (index != 0) {
				
				sendMessage(MSG_LOAD_MORE_FINISH, 0, 0, null);
			}
		}
	}

	/**
	 * Maps each notification type to a grid change. Device shutdown types go to the disconnected
	 * path, and new or deleted files edit the adapter in place. Removal or error of the SD card
	 * shows the empty layout, and insertion of a card triggers a full reload through code 100.
	 */
	private void setNotificationResult(String msg) {
		NotificationJson notifyJson = AmbaUtil.getNotificationJSON(msg);
		if ("disconnect_shutdown".equalsIgnoreCase(notifyJson.getType())
				|| "wifi_shutdown".equalsIgnoreCase(notifyJson.getType())) {
			sendMessage(MSG_DEVICE_DISCONNECTED, 0, 0, null);
		} else if (notifyJson.getType().equalsIgnoreCase("file_new")) {
			// A new file is added only if it is a history file.
			if (AmbaUtil.isHistoryFile(notifyJson.getParam())) {
				GridItemModel item = getFileItem(notifyJson.getParam());
				adapter.addItem(item);
				sendMessage(MSG_FILE_ADDED, LAYOUT_NORMAL, 0, null);
			}
		} else if (notifyJson.getType().equalsIgnoreCase("file_del")) {
			GridItemModel item = getFileItem(notifyJson.getParam());
			// The layout is only refreshed when a matching path was actually removed. If that
			// removal empties the adapter, the empty layout is chosen.
			if (adapter.deleteItem(item.getPath())) {
				if (adapter.getCount() != 0) {
					sendMessage(MSG_FILE_DELETED, LAYOUT_NORMAL, 0, null);
				} else {
					sendMessage(MSG_FILE_DELETED, LAYOUT_EMPTY, 0, null);
				}
			}
		} else if (notifyJson.getType().equalsIgnoreCase("auto_file_delete")) {
			GridItemModel item = getFileItem(notifyJson.getParam());
			if (adapter.deleteItem(item.getPath())) {
				if (adapter.getCount() != 0) {
					// Differs from the file_del branch only in arg2 = 1, and MyHandler does not
					// read arg2.
					sendMessage(MSG_FILE_DELETED, LAYOUT_NORMAL, 1, null);
				} else {
					sendMessage(MSG_FILE_DELETED, LAYOUT_EMPTY, 1, null);
				}
			}
		}else if ("SD_rm".equalsIgnoreCase(notifyJson.getType())) {
			sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0, null);
		}  else if ("SD_err".equalsIgnoreCase(notifyJson.getType())) {
			sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0, null);
		}  else if ("SD_insert".equalsIgnoreCase(notifyJson.getType())) {
			sendMessage(100, 0, 0, null);
		}
	}

	/**
	 * Builds a grid item from a remote path alone. The name after the last '/' gives the time, so
	 * "/a/b/X.MP4" yields "X.MP4". A path with no '/' uses the whole string, because lastIndexOf
	 * returns -1.
	 */
	private GridItemModel getFileItem(String path) {
		GridItemModel item = new GridItemModel();
		item.setRemoteType(AmbaUtil.getInstance().getNormalType());
		item.setPath(path);
		item.setFileType(3);
		item.setThumbPath(AmbaUtil.getThumbPath(item.getPath()));
		int index = path.lastIndexOf("/");
		String name = path.substring(index + 1, path.length());
		item.setTime(AmbaUtil.getFileTime(name));
		return item;
	}

	/**
	 * Routes every UI change through mHandler. The toast argument becomes msg.obj and may be null.
	 */
	private void sendMessage(int what, int arg1, int arg2, String toast) {
		Message msg = Message.obtain(mHandler, what, arg1, arg2, toast);
		mHandler.sendMessage(msg);
	}

	/**
	 * Each case makes one region visible among loading, status and grid. Codes that match no case
	 * change nothing.
	 */
	private void showLayout(int type) {
		HikLog.infoLog(TAG, "show type is " + type);
		switch (type) {
		case LAYOUT_LOADING:
			loadingLayout.setVisibility(View.VISIBLE);
			historyGrid.setVisibility(View.GONE);
			statusLayout.setVisibility(View.GONE);
			refreshLayout.setVisibility(View.GONE);
			break;
		case LAYOUT_ERROR:
			loadingLayout.setVisibility(View.GONE);
			historyGrid.setVisibility(View.GONE);
			statusLayout.setVisibility(View.VISIBLE);
			statusTxt.setText(R.string.get_history_file_failed);
			statusImg.setImageResource(R.drawable.img_data_error);
			statusBtn.setVisibility(View.VISIBLE);
			refreshLayout.setVisibility(View.GONE);
			break;
		case LAYOUT_EMPTY:
			loadingLayout.setVisibility(View.GONE);
			historyGrid.setVisibility(View.GONE);
			statusLayout.setVisibility(View.VISIBLE);
			statusTxt.setText(R.string.no_history_file);
			statusImg.setImageResource(R.drawable.img_history_empty);
			statusBtn.setVisibility(View.GONE);
			refreshLayout.setVisibility(View.GONE);
			break;
		case LAYOUT_NORMAL:
			loadingLayout.setVisibility(View.GONE);
			historyGrid.setVisibility(View.VISIBLE);
			statusLayout.setVisibility(View.GONE);
			refreshLayout.setVisibility(View.VISIBLE);
			// Needed so items added to the adapter by addList, addItem or deleteItem are redrawn.
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The retry button restarts from offset 0. The index field is then set from the reply's
		// current index.
		case R.id.status_btn:
			showLayout(LAYOUT_LOADING);
			getHistoryList(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Resets paging so that the next load starts from the first page, then always shows the error
	 * layout. Both cases set the same text.
	 */
	private void clearDeviceData(int type) {
		index = 0;
		totalCount = 0;
		switch (type) {
		case ERROR_DEVICE_DISCONNECTED:
			statusTxt.setText(R.string.get_history_file_failed);
			break;
		case ERROR_NET_DISCONNECT:
			statusTxt.setText(R.string.get_history_file_failed);
			break;
		default:
			break;
		}
		showLayout(LAYOUT_ERROR);
	}

	/**
	 * Either Wi-Fi being switched off or the Wi-Fi network reaching DISCONNECTED resets paging and
	 * shows the error layout.
	 */
	class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				int wifiState = intent
						.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_DISABLED:
					clearDeviceData(ERROR_NET_DISCONNECT);
					break;
				default:
					break;
				}
			}
			if (intent.getAction().equals(
					WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = (NetworkInfo) intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// The network info comes from the broadcast's extra and is read without a null
				// check.
				if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
					clearDeviceData(ERROR_NET_DISCONNECT);
				}
			}
		}
	}

	/**
	 * Keeps only a weak reference to the activity for the layout cases. Other cases reach the
	 * outer instance's fields directly.
	 */
	class MyHandler extends Handler {
		private final WeakReference<Activity> mActivity;

		public MyHandler(HistoryActivity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_FAILED:
				Toast.makeText(HistoryActivity.this,
						getResources().getString(R.string.send_data_failed), Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_DEVICE_DISCONNECTED:
				clearDeviceData(ERROR_DEVICE_DISCONNECTED);
				break;
			case MSG_LAYOUT:
				// The toast is shown first. The layout change then follows, whether or not a toast
				// was present.
				if (msg.obj != null) {
					Toast.makeText(HistoryActivity.this, (String) msg.obj, Toast.LENGTH_SHORT)
							.show();
				}
				((HistoryActivity) mActivity.get()).showLayout(msg.arg1);
				break;
			case MSG_FILE_ADDED:
				((HistoryActivity) mActivity.get()).showLayout(msg.arg1);
				break;
			case MSG_FILE_DELETED:
				((HistoryActivity) mActivity.get()).showLayout(msg.arg1);
				break;
			case MSG_LOAD_MORE_FINISH:
				refreshLayout.loadmoreFinish(0);
				break;
			case MSG_REFRESH_FINISH:
				refreshLayout.refreshFinish(0);
				break;
			// Code 100 is posted when an SD card is inserted. The handler clears the grid and
			// reloads the first page, the same way onCreate does.
			case 100:
				adapter.clear();
				index = 0;
				// The new card's pages may go on past the first: the page decides again.
				historyGrid.setCanPullUp(true);
				showLayout(LAYOUT_LOADING);
				getHistoryList(index);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Pull-down reloads from offset 0, and pull-up fetches the next 20-file offset. When the
	 * client is disabled, the indicator is closed at once, and getHistoryList then shows the error
	 * layout.
	 */
	private RefreshListener refreshListener = new RefreshListener() {
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			HikLog.infoLog(TAG, "refresh data");
			if (!AmbaUtil.getInstance().isClientEnable()) {
				HikLog.infoLog(TAG, "client is disconnected");
				pullToRefreshLayout.refreshFinish(0);
			}
			// Pull-up is re-enabled only when the total exceeds one page, for example 21 or more
			// files.
			if(20 < totalCount){
				historyGrid.setCanPullUp(true);
			}
			index = 0;
			getHistoryList(index);
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			HikLog.infoLog(TAG, "load more data");
			if (!AmbaUtil.getInstance().isClientEnable()) {
				HikLog.infoLog(TAG, "client is disconnected");
				pullToRefreshLayout.loadmoreFinish(0);
			}
			// Worked example: with index 20 and total 45, 40<45 requests offset 40. At index 40,
			// 60 is not below 45, so paging stops and pull-up is disabled.
			int currCount = index;
			if (currCount+ 20 < totalCount) {
				HikLog.infoLog(TAG, "get " + (index + 1) + " page data");
				getHistoryList(index + 20);
			} else {
				HikLog.infoLog(TAG, "no more data exist");
				noMoredata = true;
				historyGrid.setCanPullUp(false);
				refreshLayout.loadmoreFinish(0);
			}
		}
	};

	/**
	 * Updates grid cells for the three download actions registered in onCreate. Cells are found by
	 * tag ("img_", "img2_" or "rpb_" plus the file name). A cell that currently has no view is
	 * skipped through the null checks.
	 */
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			HikLog.debugLog(TAG, "MyReceiver:" + action);
			// Waiting shows the downloading icon and hides the progress ring.
			if ("download waiting".equals(action)) {
				String fileName = intent.getExtras().getString("fileName");
				ImageView img = (ImageView) historyGrid.findViewWithTag("img_"
						+ fileName);
				if (img != null) {
					img.setVisibility(View.VISIBLE);
					img.setImageResource(R.drawable.img_downloading);
				}

				RoundProgressBar rpb = (RoundProgressBar) historyGrid
						.findViewWithTag("rpb_" + fileName);
				if (rpb != null) {
					rpb.setVisibility(View.GONE);
				}
			}

			// On success the "img2_" view is shown. A .mp4 file gets the play icon, a .jpg hides
			// the icon, and the ring is hidden.
			if ("download success".equals(action)) {

				String fileName = intent.getExtras().getString("fileName");
				View view = historyGrid.findViewWithTag("img2_"
						+ fileName);
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				ImageView img = (ImageView) historyGrid.findViewWithTag("img_"
						+ fileName);
				if (img != null && !StringUtil.isEmpty(fileName)
						&& fileName.endsWith(".mp4")) {
					img.setVisibility(View.VISIBLE);
					img.setImageResource(R.drawable.btn_play_small_bg);
				} else if (img != null && !(StringUtil.isEmpty(fileName))
						&& fileName.endsWith(".jpg")) {
					img.setVisibility(View.GONE);
				}
				RoundProgressBar rpb = (RoundProgressBar) historyGrid
						.findViewWithTag("rpb_" + fileName);
				if (rpb != null) {
					rpb.setVisibility(View.GONE);
				}
			}

			// During progress the icon is hidden and the ring is set to the broadcast's progress
			// value.
			if ("download progress".equals(action)) {
				String fileName = intent.getExtras().getString("fileName");
				int progress = intent.getExtras().getInt("progress");

				ImageView img = (ImageView) historyGrid.findViewWithTag("img_"
						+ fileName);
				if (img != null) {
					img.setVisibility(View.GONE);
				}
				RoundProgressBar rpb = (RoundProgressBar) historyGrid
						.findViewWithTag("rpb_" + fileName);
				if (rpb != null) {
					rpb.setProgress(progress);
				}
			}
		}

	}

}
