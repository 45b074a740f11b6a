/*
 * Lists the option values of one setting, marks the current one, and returns the picked index to
 * the caller through setResult. The entries, current value, parameter name and permission all come
 * from the intent extras. It subscribes through AmbaUtil to notifications and connect failures
 * under its TAG, and removes that subscription in onDestroy. Connect failures, shutdown
 * notifications and Wi-Fi loss close it, while record start and stop notifications toggle
 * mStopRecord, which decides whether a "readonly:" setting may be changed.
 */
package com.hikvision.automobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.adapter.MyAdapter;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.AmbaConstant;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.model.OptionsModel;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.TranslateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings parameters options
 */
public class ParamsListActivity extends BaseActivity implements AmbaListener {

    private final String TAG = ParamsListActivity.class.getSimpleName();

    Context mContext = null;
    ListView mList;
    CharSequence[] mEntries;
    String param;
    List<CharSequence> data;
    List<OptionsModel> optionList = new ArrayList<OptionsModel>();
    /**
     * Stays 0 when no entry matches the current value.
     */
    int choosenPostion;
    String choosenStr;
    // 记录录像状态，如果是录像状态，则不能修改参数值
    private boolean mStopRecord = false;
    /**
     * Only the exact value "readonly:" is checked.
     */
    String permission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_params_list);
        mContext = this;
        mList = (ListView) findViewById(R.id.param_list);
        Bundle b = getIntent().getExtras();
        mEntries = b.getCharSequenceArray("key");
        choosenStr = b.getString("choosen");
        param = b.getString("param");
        permission = b.getString("permission");
        initTitleBar(TranslateUtil.translate(param));


        HikLog.d("choosen:" + choosenStr);
        data = Arrays.asList(mEntries);
        for (CharSequence e : mEntries) {
            optionList.add(new OptionsModel(e));
        }
        // If several entries match, all are marked and the last one's index is kept.
        for (int i = 0; i < optionList.size(); i++) {
            if (optionList.get(i).getOptionName().equals(choosenStr)) {
                choosenPostion = i;
                optionList.get(i).setStatus(true);
            }
        }
        final MyAdapter myAdaper = new MyAdapter(this, optionList);
        mList.setAdapter(myAdaper);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A read-only setting is refused until a stop_record notification has set
                // mStopRecord, since it starts as false.
                if (("readonly:").equals(permission) && !mStopRecord) {
                    showToast(mContext, getString(R.string.read_only_tip));
                } else {
                    // The marks are swapped and redrawn before the activity closes.
                    optionList.get(choosenPostion).setStatus(false);
                    optionList.get(position).setStatus(true);
                    myAdaper.notifyDataSetChanged();
                    Intent intent = new Intent();
                    // The caller gets the new index, the parameter name and the previous index, so
                    // it can tell whether the value changed.
                    intent.putExtra("position", position);
                    intent.putExtra("param", param);
                    intent.putExtra("previous_position", choosenPostion);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // Called with null arguments; a Wi-Fi loss reaches onWifiDisconnected below, which closes
        // the activity.
        registerWifiReceiver(null, null);
        addSubscribeList();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same TAG key as registerAmbaListener in addSubscribeList.
        AmbaUtil.getInstance().removeAmbaListener(TAG);
    }

    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
        finish();
    }

    private void addSubscribeList() {
        List<Integer> idList = new ArrayList<Integer>();
        // Message id 7, the notifications, and -9, a failed connect, handled in receiverMessage.
        idList.add(AmbaConstant.AMBA_NOTIFICATION);
        idList.add(AmbaConstant.AMBA_CONNECT_FAILED);
        AmbaUtil.getInstance().registerAmbaListener(TAG, idList, this);
    }

    @Override
    public void receiverMessage(int msgID, String msg) {
        // A connect failure arrives as this literal text rather than as a parsed message id.
        if ("amba_connect_failed".equals(msg)) {
            // finish is posted to the UI thread rather than called from this callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //这里只关闭本 activity 即可
                    finish();
                }
            });
        } else {
            // Other messages are parsed for their id; only notifications are acted on and any
            // other id is ignored.
            int msgId = AnalysicResult.getMsgId(msg);
            switch (msgId) {
                case AmbaConstant.AMBA_NOTIFICATION:
                    //处理通知
                    NotificationJson notificationJson = AmbaUtil.getNotificationJSON(msg);
                    // Either shutdown type closes the screen, compared without regard to case.
                    if ("disconnect_shutdown".equalsIgnoreCase(notificationJson.getType())
                            || "wifi_shutdown".equalsIgnoreCase(notificationJson.getType())) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    } else if ("start_record".equalsIgnoreCase(notificationJson.getType())) {//开始录像，修改状态（不可修改参数状态）
                        mStopRecord = false;
                    } else if ("stop_record".equalsIgnoreCase(notificationJson.getType())) {//停止录像，修改状态（可修改参数状态）
                        mStopRecord = true;
                    }
                    break;
            }
        }
    }
}
