/*
 * Keeps one shared link to a device that takes JSON commands over an RTSPClient socket, and hands
 * the device's replies to listeners that subscribed to message ids. initClient starts an
 * InitThread, which opens the socket, retries once a second and sends start-session once
 * connected; later requests carry the token stored through setTokenNumber. A HeartBeatThread asks
 * for the device time every four seconds. Unless clearBeatTime is called in time, it closes and
 * reopens the link through a CloseThread. Each incoming chunk goes through the callback, which
 * splits messages that arrive glued together, holds an incomplete one until the next chunk
 * arrives, and passes each parsed message to sendClientResult. Static helpers parse device file
 * listings and file names, build thumbnail and download paths, and map error codes to text.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.AmbaConstant;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.listener.CallBack;
import com.hikvision.automobile.model.ChangeWIFIJson;
import com.hikvision.automobile.model.DeviceFileModel;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.model.SendParamsJson;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance is shared through getInstance. Its connection fields are read and written by the
 * caller's thread, InitThread, CloseThread and HeartBeatThread, so the order in which those
 * threads run decides which client and initThread a call sees.
 */
public class AmbaUtil {
    private static final String TAG = AmbaUtil.class.getSimpleName();
    private static AmbaUtil util;
    /**
     * Device host for both the command socket and getHTTPUrl; setServerAddress only affects links
     * opened later, because InitThread reads it when it builds the client.
     */
    private String serverAddress = Config.DEVICE_IP;
    private RTSPClient client;
    private HeartBeatThread heartBeatThread;
    // 服务器给的token码，心跳维持需要携带
    private int tokenNumber;
    /**
     * Counts connect attempts across InitThread runs. Only initClient, restartInitThread and a
     * successful connect reset it, so an InitThread started by CloseThread goes on from the count
     * the previous run left.
     */
    private int initCount;
    private int beatTime;// 心跳超时时间计时，10s为超时关闭
    /**
     * Folder and type pairs: a listing's type is compared with the type fields to pick the folder
     * in getDeviceFilePath and the file type in getDeviceFileList; the folders are also saved in
     * preferences.
     */
    private String normalPath;
    private String normalType;
    private String imgPath;
    private String imgType;
    private String eventPath;
    private String eventType;
    /**
     * Cleared by endClient and destroyClient and set again by each InitThread; while it is false
     * the connect loop stops and no start-session is sent.
     */
    private boolean isRun = true;
    //这个标志位用于决定是否改变本地端口，每次重连改变一次
    public boolean changeLocalPort = false;

    /**
     * Saved by initClient and restartInitThread. InitThread uses it to look up the local Wi-Fi
     * address, and the path setters use it for preferences.
     */
    private Context context;

    // 所有监听者; registered and removed on the UI thread and in callbacks while the link's thread
    // dispatches to them
    private Map<String, SubscribeEntity> listenerMap = new ConcurrentHashMap<>();

    /**
     * Latest connect thread. initClient refuses to start another while this one reports
     * isConnecting, and CloseThread either replaces it with a new thread or sets it to null.
     */
    private InitThread initThread;

    private AmbaUtil() {

    }

    /**
     * Creates the instance on first use, and again after destroyClient's CloseThread has set util
     * to null.
     */
    public static AmbaUtil getInstance() {
        if (util == null) {
            util = new AmbaUtil();
        }
        return util;
    }

    public boolean isClientEnable() {
        return client != null && client.isConnected();
    }

    /**
     * 清除所有数据,需要外部断开连接
     */
    public void clearAll() {
        // Listeners are dropped here and again by the CloseThread that destroyClient starts, which
        // also sets util to null so the next getInstance builds a fresh instance.
        listenerMap.clear();
        initCount = 0;
        // 停止所有线程
        stopHeartBeat();
        destroyClient();
    }

    /**
     * 初始化连接
     */
    public void initClient(Context context) {
        if (context == null || callback == null) {
            HikLog.errorLog(TAG, "param can not be null!");
            return;
        }
        // A second call while the first InitThread is still trying is ignored instead of starting
        // a competing thread over the same client field.
        if (initThread != null && initThread.isConnecting) {
            HikLog.infoLog(TAG, "client is connecting,please wait the connecting finish");
            return;
        }
        this.context = context;
        initCount = 0;
        initThread = new InitThread();
        initThread.start();
    }

    public void setTokenNumber(int token) {
        this.tokenNumber = token;
    }

    public int getTokenNumber() {
        return tokenNumber;
    }

    public RTSPClient getClient() {
        return client;
    }

    public void startHeartBeat() {
        //必须要暂停
        if (heartBeatThread != null) {
            // Stops the old timer so only one thread adds to beatTime and sends time requests;
            // otherwise two threads would each add one per second.
            heartBeatThread.interrupt();
        }
        heartBeatThread = new HeartBeatThread();
        heartBeatThread.start();
    }

    /**
     * 接收到了心跳包，清空超时计时
     */
    public void clearBeatTime() {
        HikLog.infoLog(TAG, "clear beat time");
        // HeartBeatThread adds one each second and reconnects once the count passes 10, so a
        // heartbeat reply has to reset it within about eleven seconds.
        beatTime = 0;
    }

    /**
     * 停止心跳并断开连接
     */
    public void stopClient() {
        // The heartbeat stops first, so its timeout cannot start a reconnecting CloseThread after
        // endClient has begun closing.
        stopHeartBeat();
        endClient();
    }

    public void stopHeartBeat() {
        if (heartBeatThread != null) {
            // HeartBeatThread overrides interrupt to clear its loop flag, so the thread leaves its
            // loop once the cut-short sleep returns.
            heartBeatThread.interrupt();
            heartBeatThread = null;
        }
    }

    /**
     * 断开后重新连接，不应停止HeartBeat线程
     */
    public void restartInitThread(Context context) {
        // Each restart flips the local port between the two that InitThread binds, and resetting
        // the count gives the new InitThread its full set of tries.
        changeLocalPort = !changeLocalPort;
        initCount = 0;
        this.context = context;
        HikLog.debugLog(TAG, "restartInitThread close thread");
        new CloseThread(true, false).start();
    }

    /**
     * 断开连接，不重新连接
     */
    public void endClient() {
        // Clearing isRun first makes a running InitThread leave its connect loop without sending
        // start-session; CloseThread then sends stop-session and drops the client without
        // reconnecting.
        isRun = false;
        HikLog.debugLog(TAG, "endClient close thread");
        new CloseThread(false, false).start();
    }

    /**
     * 销毁连接
     */
    public void destroyClient() {
        // Same close as endClient, but the CloseThread also forgets all listeners and the
        // singleton itself.
        isRun = false;
        HikLog.debugLog(TAG, "destroyClient close thread");
        new CloseThread(false, true).start();
    }

    /**
     * Sends stop-session with the token held at that moment, then closes and drops the client. It
     * then either starts a new InitThread or clears initThread, and with isFinish it also clears
     * the listeners and the singleton.
     */
    private class CloseThread extends Thread {
        //标志是否需要发送disconnect命令后立即重新连接
        private boolean isReconnect = false;
        private boolean isFinish;

        public CloseThread(boolean reconnect, boolean isFinish) {
            isReconnect = reconnect;
            this.isFinish = isFinish;
        }

        @Override
        public void run() {
            SendParamsJson m = new SendParamsJson();
            m.setToken(tokenNumber);
            m.setMsg_id(AmbaConstant.AMBA_STOP_SESSION);
            String str = JSON.toJSONString(m);
            HikLog.debugLog(TAG, "disconnect command:" + str);
            if (AmbaUtil.this.client != null) {
                // Queued requests are dropped so the stop-session message is queued without
                // earlier requests ahead of it.
                AmbaUtil.this.client.clearQueue();
                AmbaUtil.this.client.addSendData(str.getBytes(Charset.forName("UTF-8")));
                HikLog.debugLog(TAG, "close rtsp in close thread");
                // Checked again because InitThread, running on another thread, also closes the
                // client and sets it to null.
                if (AmbaUtil.this.client != null) {
                    client.closeRtsp();
                }
                AmbaUtil.this.client = null;
            }
            // Starting InitThread only after the old client is closed is how heartbeat timeouts
            // and the halfway retry reopen the link on the flipped port.
            if (isReconnect) {
                initThread = new InitThread();
                initThread.start();
            }
            if (!isReconnect) {
                initThread = null;
            }
            if (isFinish) {
                listenerMap.clear();
                // With util null the next getInstance call creates a new instance, and this one is
                // left with no listeners.
                util = null;
            }
        }
    }

    /**
     * Opens the socket and waits for it to connect, once per second. It either reports
     * amba_connect_failed, hands off to a reconnecting CloseThread at the halfway mark, or sends
     * start-session.
     */
    private class InitThread extends Thread {
        boolean isConnecting = true;
        /**
         * Compared with initCount, which goes up by two on every pass of the connect loop.
         */
        static final int MAX_TRY_COUNT = 10;

        @Override
        public void run() {
            isRun = true;
            try {
                // A client left from an earlier link is closed before a new socket pair is built.
                if (AmbaUtil.this.client != null) {
                    HikLog.debugLog(TAG, "close rtsp in init thread");
                    client.closeRtsp();
                    client = null;
                }
                // A piece of a reply held from the old link never completes on the new one.
                heldPiece = "";
                HikLog.debugLog(TAG, "change local port " + changeLocalPort);
                // Connects to port 7878 on the device from local port 9696 or 9695, chosen by
                // changeLocalPort, on this device's Wi-Fi address.
                client = new RTSPClient(new InetSocketAddress(serverAddress, 7878),
                        new InetSocketAddress(NetworkUtil.getLocalWifiIP(context),
                                changeLocalPort ? 9696 : 9695));
                // The listener is set before start, so replies and failures from the first read
                // reach callback.
                client.setCallBackListener(callback);//注册监听
                client.start();//开始连接服务器
                HikLog.infoLog(TAG, " --->InitThread run");
                // Each pass reads and increments initCount twice. From 0, pass one checks 0 and 1,
                // pass two checks 2 and 3, and pass three finds 5 at the halfway test, flips the
                // port and hands over to a reconnecting CloseThread. That next run starts at 6
                // and, if it never connects, finds 12 at the limit test on its fourth pass and
                // reports amba_connect_failed.
                while (isRun && !client.isConnected()) {
                    if (initCount++ > MAX_TRY_COUNT) {
                        HikLog.errorLog(TAG, "init count is max than MAX_TRY_COUNT");
                        isConnecting = false;
                        // Goes through callback, which forwards the marker to listeners subscribed
                        // to AMBA_CONNECT_FAILED.
                        callback.getMessage("amba_connect_failed", AmbaConstant.AMBA_CONNECT_FAILED);
                        return;
                    }
                    if (initCount++ == MAX_TRY_COUNT / 2) {
                        HikLog.errorLog(TAG, "init count is max than half of MAX_TRY_COUNT");
                        changeLocalPort = !changeLocalPort;
                        new CloseThread(true, false).start();
                        return;
                    }
                    sleep(1000);
                }

                // Skipped when endClient or destroyClient cleared isRun in the meantime, so no
                // session starts on a link being closed. Start-session goes out with token 0
                // rather than the stored token.
                if (isRun) {
                    // Zeroed after success so a later reconnect after a heartbeat timeout gets its
                    // full tries.
                    initCount = 0;
                    HikLog.debugLog(TAG, "InitThread Connected success");
                    isConnecting = false;
                    // 初始化完成，发送登录指令
                    sendRequest(0, AmbaConstant.AMBA_START_SESSION, null, null);
                }
            } catch (InterruptedException e) {
                HikLog.errorLog(TAG, "InterruptedException ");
                // An interrupted sleep ends this attempt without any failure message; isConnecting
                // is cleared so initClient may start again.
                isConnecting = false;
            }
        }
    }


    /**
     * 每秒计时一次，每4秒获取一次设备时间，超时后关闭并重连
     */
    class HeartBeatThread extends Thread {
        /**
         * Seconds since the last time request. The request goes out on the pass that finds 4, so
         * the first one comes after four seconds and the rest follow every four seconds.
         */
        private int getTime = 0;
        private boolean isRuning = true;

        @Override
        public void interrupt() {
            // The flag is cleared before interrupting because run catches the InterruptedException
            // itself and would otherwise loop again.
            isRuning = false;
            super.interrupt();
        }

        @Override
        public void run() {
            while (isRuning) {
                try {
                    if (getTime == 4) {
                        // Uses the stored token. With no connected client, sendRequest reports
                        // amba_send_failed to subscribers of AMBA_GET_SETTING.
                        sendRequest(getInstance().getTokenNumber(), AmbaConstant.AMBA_GET_SETTING, null, "date_time");
                        getTime = 0;
                    }
                    getTime++;
                    beatTime++;
                    sleep(1000);
                } catch (InterruptedException e) {
                    // The swallowed interrupt still ends the loop, because interrupt already
                    // cleared isRuning.
                    e.printStackTrace();
                }

                // The isRuning check keeps a stopped thread from starting a reconnect.
                if (isRuning && beatTime > 10) {
                    HikLog.debugLog(TAG, "heartbeatthread close thread");
                    new CloseThread(true, false).start();
                    // One timeout starts one CloseThread and ends this thread; nothing here starts
                    // a new heartbeat, so startHeartBeat has to be called again.
                    isRuning = false;
                }
            }
        }
    }

    /**************************连接设备发送指令接口_start**************************/

    /**
     * 发送请求
     *
     * @param token     令牌
     * @param messageID 请求id
     * @param param     参数
     * @param type      类型
     */
    public void sendRequest(int token, int messageID, String param, String type) {
        // Takes the token from the caller, as InitThread does with 0 for start-session.
        SendParamsJson spjson = new SendParamsJson();
        spjson.setToken(token);
        spjson.setMsg_id(messageID);
        spjson.setParam(param);
        spjson.setType(type);

        String str = JSON.toJSONString(spjson);
        HikLog.infoLog(TAG, "send json is " + str);
        if (client != null && client.isConnected()) {
            client.addSendData(str.getBytes(Charset.forName("UTF-8")));
        } else {
            // The request is dropped and callback passes the literal amba_send_failed to listeners
            // subscribed to messageID, so the screen that asked learns the send failed.
            callback.getMessage("amba_send_failed", messageID);
        }
    }

    /**
     * Same as the four-argument form, but with the token stored by setTokenNumber.
     */
    public void sendRequest(int messageID, String param, String type) {
        SendParamsJson spjson = new SendParamsJson();
        spjson.setToken(tokenNumber);
        spjson.setMsg_id(messageID);
        spjson.setParam(param);
        spjson.setType(type);

        String str = JSON.toJSONString(spjson);
        HikLog.infoLog(TAG, "send json is " + str);
        if (client != null && client.isConnected()) {
            client.addSendData(str.getBytes(Charset.forName("UTF-8")));
        } else {
            callback.getMessage("amba_send_failed", messageID);
        }
    }

    public void sendRequestForWifi(int messageID, String wifiName, String passwd) {
        ChangeWIFIJson json = new ChangeWIFIJson();
        json.setToken(tokenNumber);
        json.setSsid(wifiName);
        json.setPasswd(passwd);
        json.setMsg_id(AmbaConstant.SET_AP_PARAM);
        String str = JSON.toJSONString(json);
        HikLog.infoLog(TAG, "send wifi json, msg_id 1554");
        // Unlike sendRequest, this sender and the settings senders below drop the message with no
        // failure report when no client is connected.
        if (client != null && client.isConnected()) {
            client.addSendData(str.getBytes(Charset.forName("UTF-8")));
        }
    }

    public void sendRequestForSta(String ssid, String psd) {
        // Built from a JSONObject rather than a model class, so these keys are the whole request.
        JSONObject json = new JSONObject();
        json.put("token", tokenNumber);
        json.put("msg_id", AmbaConstant.SET_STA_PARAM);
        json.put("ssid", ssid);
        json.put("passwd", psd);
        String str = JSON.toJSONString(json);
        HikLog.infoLog(TAG, "send sta json, msg_id 1552");
        if (client != null && client.isConnected()) {
            client.addSendData(str.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * 设置wifi模式
     */
    public void sendRequestForWifiMode(String param) {
        JSONObject json = new JSONObject();
        json.put("token", tokenNumber);
        json.put("msg_id", AmbaConstant.AMBA_SET_SETTING);
        json.put("chan_no", "1");
        json.put("type", "wifi_mode");
        json.put("param", param);
        String str = JSON.toJSONString(json);
        HikLog.infoLog(TAG, "send json is " + str);
        if (client != null && client.isConnected()) {
            client.addSendData(str.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * 发送SD卡状态及格式
     */
    public void sendRequestForStatus(String status, String format) {
        JSONObject json = new JSONObject();
        json.put("token", tokenNumber);
        json.put("msg_id", AmbaConstant.AMBA_SET_SD_STATUS);
        json.put("sd_status", status);
        json.put("format", format);
        String str = JSON.toJSONString(json);
        HikLog.infoLog(TAG, "send json is " + str);
        if (client != null && client.isConnected()) {
            client.addSendData(str.getBytes(Charset.forName("UTF-8")));
        }
    }


    //设置sd卡密码
    public void sendRequestForPassword(String password) {
        // Only the message id is logged, never the password.
        JSONObject json = new JSONObject();
        json.put("token", tokenNumber);
        json.put("msg_id", AmbaConstant.AMBA_SET_SD_PASSWD);
        json.put("sd_passwd", password);
        String str = JSON.toJSONString(json);
        HikLog.infoLog(TAG, "send sd password json, msg_id 104");
        if (client != null && client.isConnected()) {
            client.addSendData(str.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**************************连接设备发送指令内部接口_end**************************/

    /**************************处理结果返回客户端接口及监听注册的实现部分_start********************/

    /**
     * 发送处理结果(发送给客户端处理)
     */
    public void sendClientResult(int msgID, String msg) {
        // The map's iterator is weakly consistent, so listeners added or removed on other threads,
        // or inside receiverMessage, do not break the loop. Each listener whose list holds msgID
        // is called on the calling thread.
        Iterator<Map.Entry<String, SubscribeEntity>> iter = listenerMap.entrySet().iterator();
        Map.Entry<String, SubscribeEntity> entry;
        while (iter.hasNext()) {
            entry = iter.next();
            List<Integer> subscribeList = entry.getValue().subscribeList;
            if (subscribeList.contains(msgID)) {
                entry.getValue().listener.receiverMessage(msgID, msg);
            }
        }
    }

    /**
     * 处理类监听
     *
     * @param key       监听者key值，尽量使用activity的simpleName作为key
     * @param subscribe 需要监听的消息列表
     * @param lis       监听的回调
     */
    public void registerAmbaListener(String key, List<Integer> subscribe, AmbaListener lis) {
        // An empty subscription could never match, so it is refused along with null arguments.
        if (subscribe == null || lis == null || subscribe.size() == 0) {
            Log.e(TAG,
                    "register param should not be null and list should contain values");
            return;
        }
        // With an existing key the old entry is updated and then replaced by the new entity, so
        // registering again under one key swaps the listener and list instead of adding a second
        // entry. A null key throws NullPointerException from the ConcurrentHashMap.
        if (listenerMap.containsKey(key)) {
            listenerMap.get(key).listener = lis;
            listenerMap.get(key).subscribeList = subscribe;
        }
        listenerMap.put(key, new SubscribeEntity(lis, subscribe));
    }

    /**
     * 移除监听
     */
    public void removeAmbaListener(String key) {
        // Removing an absent key does nothing; a null key throws NullPointerException from the
        // ConcurrentHashMap.
        if (listenerMap.containsKey(key)) {
            listenerMap.remove(key);
        }
    }

    /**
     * Pairs a listener with the message ids it receives; registerAmbaListener may overwrite both
     * fields in place.
     */
    private static class SubscribeEntity {
        public AmbaListener listener;
        public List<Integer> subscribeList;

        SubscribeEntity(AmbaListener listener, List<Integer> subscribeList) {
            this.listener = listener;
            this.subscribeList = subscribeList;
        }
    }

    /**
     * 客户端监听回调
     */
    String heldPiece = "";
    /**
     * Receives every chunk from the client it is registered on, plus the connect and send failure
     * markers this class raises. heldPiece is shared with InitThread, which empties it for each
     * new link.
     */
    private CallBack callback = new CallBack() {
        @Override
        public void getMessage(String msg, int msgID) {
            HikLog.infoLog(TAG, "get result is " + msg);
            String result = msg;
            // A piece that failed to parse in an earlier call is kept in heldPiece and put in front
            // of this chunk, so a message cut across two reads is rebuilt before it is parsed. The
            // failure markers below come from other threads and are never glued to it.
            if (!StringUtil.isEmpty(heldPiece) && !"amba_connect_failed".equals(msg)
                    && !"amba_send_failed".equalsIgnoreCase(msg)) {
                result = heldPiece + result;
                //使用后清空
                heldPiece = "";
            }
            // Splitting on }{ removes the braces at each seam. For {"msg_id":1}{"msg_id":2}{"rval
            // the pieces become {"msg_id":1}, {"msg_id":2} and {"rval, and the last one fails to
            // parse and is held.
            if (result.contains("}{")) {
                // 多条消息粘连，拆分后逐条处理
                String[] strs = result.split("\\}\\{");
                HikLog.debugLog(TAG, "split " + strs.length);
                for (int i = 0; i < strs.length; i++) {
                    // The first piece lost only its closing brace, the last only its opening one,
                    // and middle pieces both.
                    if (i == 0) {
                        String piece = strs[i] + "}";
                        HikLog.debugLog(TAG, "split " + i + piece);
                        try {
                            // Parsed only as a check; listeners receive the text itself.
                            JSON.parseObject(piece);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A piece that does not parse is kept in heldPiece for the next chunk
                            // rather than delivered. The loop then goes on with the remaining
                            // pieces.
                            heldPiece = piece;
                            continue;
                        }
                        // AnalysicResult reads the message id that chooses which listeners get the
                        // piece.
                        int msgId = AnalysicResult.getMsgId(piece);
                        sendClientResult(msgId, piece);
                    } else if (i == strs.length - 1) {
                        String piece = "{" + strs[i];
                        HikLog.debugLog(TAG, "split " + i + piece);
                        try {
                            JSON.parseObject(piece);
                        } catch (Exception e) {
                            e.printStackTrace();
                            heldPiece = piece;
                            continue;
                        }
                        int msgId = AnalysicResult.getMsgId(piece);
                        sendClientResult(msgId, piece);
                    } else {
                        String piece = "{" + strs[i] + "}";
                        HikLog.debugLog(TAG, "split " + i + piece);
                        try {
                            JSON.parseObject(piece);
                        } catch (Exception e) {
                            e.printStackTrace();
                            heldPiece = piece;
                            continue;
                        }
                        int msgId = AnalysicResult.getMsgId(piece);
                        sendClientResult(msgId, piece);
                    }
                }
            } else {
                // Failure markers are matched before parsing because they are not JSON.
                if ("amba_connect_failed".equals(result)) {
                    sendClientResult(AmbaConstant.AMBA_CONNECT_FAILED, "amba_connect_failed");
                } else if ("amba_send_failed".equalsIgnoreCase(result)) {
                    sendClientResult(msgID, "amba_send_failed");
                } else {
                    try {
                        JSON.parseObject(result);
                    } catch (Exception e) {
                        HikLog.debugLog(TAG, e.getMessage());
                        // A lone chunk that does not parse is held whole and joined with the next
                        // chunk; for example {"rval":0, followed by "msg_id":3} becomes one
                        // message.
                        heldPiece = result;
                        return;
                    }
                    int msgId = AnalysicResult.getMsgId(result);
                    sendClientResult(msgId, result);
                }
            }
        }
    };


    /**************************处理结果返回客户端接口及监听注册的实现部分_end********************/

    public String getNormalPath() {
        // An empty in-memory folder falls back to the one setNormalPath saved in preferences, so
        // it survives an app restart; the default is an empty string.
        return StringUtil.isEmpty(normalPath) ?
                PreferencesUtils.getString(MyApplication.getAppContext(), "normalPath", "")
                : normalPath;
    }

    public void setNormalPath(String normalPath) {
        this.normalPath = normalPath;
        // Saved with the context from initClient or restartInitThread, while the getters read with
        // the application context.
        PreferencesUtils.putString(context, "normalPath", normalPath);
    }

    public String getNormalType() {
        return normalType;
    }

    public void setNormalType(String normalType) {
        this.normalType = normalType;
    }

    public String getEventPath() {
        return StringUtil.isEmpty(eventPath) ?
                PreferencesUtils.getString(MyApplication.getAppContext(), "eventPath", "")
                : eventPath;
    }

    public void setEventPath(String eventPath) {
        this.eventPath = eventPath;
        PreferencesUtils.putString(context, "eventPath", eventPath);
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getImgPath() {
        return StringUtil.isEmpty(imgPath) ?
                PreferencesUtils.getString(MyApplication.getAppContext(), "imgPath", "")
                : imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
        PreferencesUtils.putString(context, "imgPath", imgPath);
    }

    public String getImgType() {
        return imgType;
    }

    public void setImgType(String imgType) {
        this.imgType = imgType;
    }

    public void setServerAddress(String address) {
        this.serverAddress = address;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    /**
     * 获取设备文件列表
     */
    public DeviceFileModel getDeviceFileList(String str, String type) {
        // str is a listing reply: totalFileNum becomes the total and param the current index, and
        // getIntValue yields 0 for a missing key.
        DeviceFileModel model = new DeviceFileModel();
        List<GridItemModel> list = new ArrayList<GridItemModel>();
        // 解析固定属性
        JSONObject obj = JSON.parseObject(str);
        model.setTotal(obj.getIntValue("totalFileNum"));
        model.setCurrIndex(obj.getIntValue("param"));

        JSONObject itemObj;
        GridItemModel item;
        String name;

        // 解析文件列表
        JSONArray objArray = obj.getJSONArray("listing");
        // A missing or empty listing yields a model with an empty file list.
        if (objArray != null && objArray.size() > 0) {
            for (int i = 0, size = objArray.size(); i < size; i++) {
                itemObj = objArray.getJSONObject(i);
                item = new GridItemModel();
                item.setRemoteType(type);

                name = itemObj.getString("name");
                // The full device path is the folder for this type joined with the name.
                item.setPath(getDeviceFilePath(type, name));

                // Normal and event files get file type 3 and every other type gets 2; both
                // branches derive the thumbnail path the same way.
                if (type.equals(normalType)
                        || type.equals(eventType)) {
                    item.setFileType(3);
                    item.setThumbPath(getThumbPath(item.getPath()));
                } else {
                    item.setFileType(2);
                    item.setThumbPath(getThumbPath(item.getPath()));
                }

                //获取时间戳
                item.setTime(getFileTime(name));

                list.add(item);
            }
        }
        model.setFileList(list);
        return model;
    }

    /**
     * Part 1 after splitting on underscores is yyyyMMdd and part 2 starts with HHmm. For
     * X_yyyyMMdd_HHmm_N, seconds and milliseconds are zeroed and the result is epoch milliseconds
     * in the default time zone. Fewer than four parts, or a date or time part that is too short,
     * gives 0.
     */
    public static long getFileTime(String fileName) {
        long time;
        Calendar cal = Calendar.getInstance();
        // When the name contains L_, its first two characters are cut, which keeps the date in the
        // second part for names that start with L_.
        if (fileName.contains("L_")) {
            fileName = fileName.substring(2);
        }
        String[] subs = fileName.split("_");
        if (subs.length < 4) {
            time = 0;
            Log.e(TAG, "get device file time error:" + fileName);
        } else {
            if (subs[1].length() < 8 || subs[2].length() < 4) {
                HikLog.errorLog(TAG, "time format is error");
                return 0;
            }
            int year = StringUtil.str2Int(subs[1].substring(0, 4));
            // Calendar months start at 0, so 03 in a name becomes 2.
            int month = StringUtil.str2Int(subs[1].substring(4, 6)) - 1;
            int day = StringUtil.str2Int(subs[1].substring(6, 8));
            int hour = StringUtil.str2Int(subs[2].substring(0, 2));
            int min = StringUtil.str2Int(subs[2].substring(2, 4));

            cal.set(year, month, day, hour, min, 0);
            cal.set(Calendar.MILLISECOND, 0);
            time = cal.getTimeInMillis();
        }
        return time;
    }

    /**
     * Replaces the text after the last dot with thm, so /a/b.MP4 gives /a/b.thm; a path with no
     * dot gives an empty string.
     */
    public static String getThumbPath(String path) {
        int index = path.lastIndexOf(".");
        String s;
        if (index == -1) {
            Log.i(TAG, "get Thumbnail error with path " + path);
            s = "";
        } else {
            s = path.substring(0, index) + ".thm";
        }
        return s;
    }

    /**
     * Joins the folder for the matching type and the name with the platform separator; a type that
     * matches none of them gives null.
     */
    public String getDeviceFilePath(String type, String name) {
        if (type.equals(normalType)) {
            return normalPath + File.separator + name;
        } else if (type.equals(eventType)) {
            return eventPath + File.separator + name;
        } else if (type.equals(imgType)) {
            return imgPath + File.separator + name;
        }
        return null;
    }

    public static NotificationJson getNotificationJSON(String msg) {
        // fastjson maps the notification text onto NotificationJson by field name.
        return JSON.parseObject(msg, NotificationJson.class);
    }

    /**
     * Any code not listed falls to the check_connect text.
     */
    public static String getErrorStr(Resources res, int errorType) {
        String str;
        switch (errorType) {
            case AmbaConstant.EMERGENCY_RECORDING_STOP_ERR:
                str = res.getString(R.string.emergency_recording_stop_err);
                break;

            case AmbaConstant.DEVICE_NOT_AT_PREVIEW:
                str = res.getString(R.string.not_preview_state);
                break;

            case AmbaConstant.UNKNOWN_ERROR:
                str = res.getString(R.string.unknown_error);
                break;
            case AmbaConstant.SESSION_START_FAIL:
                str = res.getString(R.string.session_start_fail);
                break;
            case AmbaConstant.INVALID_TOKEN:
                str = res.getString(R.string.invalid_token);
                break;
            case AmbaConstant.REACH_MAX_CLNT:
                str = res.getString(R.string.reach_max_clnt);
                break;
            case AmbaConstant.JSON_PACKAGE_ERROR:
                str = res.getString(R.string.json_package_error);
                break;
            case AmbaConstant.JSON_PACKAGE_TIMEOUT:
                str = res.getString(R.string.json_package_timeout);
                break;
            case AmbaConstant.JSON_SYNTAX_ERROR:
                str = res.getString(R.string.json_syntax_error);
                break;
            case AmbaConstant.INVALID_OPTION_VALUE:
                str = res.getString(R.string.invalid_option_value);
                break;
            case AmbaConstant.INVALID_OPERATION:
                str = res.getString(R.string.invalid_operation);
                break;
            case AmbaConstant.HDMI_INSERTED:
                str = res.getString(R.string.hdmi_inserted);
                break;
            case AmbaConstant.NO_MORE_SPACE:
                str = res.getString(R.string.no_more_space);
                break;
            case AmbaConstant.CARD_PROTECTED:
                str = res.getString(R.string.card_protected);
                break;
            case AmbaConstant.NO_MORE_MEMORY:
                str = res.getString(R.string.no_more_memory);
                break;
            case AmbaConstant.PIV_NOT_ALLOWED:
                str = res.getString(R.string.piv_not_allowed);
                break;
            case AmbaConstant.SYSTEM_BUSY:
                str = res.getString(R.string.system_busy);
                break;
            case AmbaConstant.APP_NOT_READY:
                str = res.getString(R.string.app_not_ready);
                break;
            case AmbaConstant.OPERATION_UNSUPPORTED:
                str = res.getString(R.string.operation_unsupported);
                break;
            case AmbaConstant.INVALID_TYPE:
                str = res.getString(R.string.invalid_type);
                break;
            case AmbaConstant.INVALID_PARAM:
                str = res.getString(R.string.invalid_param);
                break;
            case AmbaConstant.INVALID_PATH:
                str = res.getString(R.string.invalid_path);
                break;
            case AmbaConstant.SD_STS_NOT_READY:
                str = res.getString(R.string.sd_not_ready);
                break;
            case AmbaConstant.SD_FORMAT_ERR:
                str = res.getString(R.string.sd_format_err);
                break;
            case AmbaConstant.SD_FULL:
                str = res.getString(R.string.sd_full);
                break;
            default:
                str = res.getString(R.string.check_connect);
                break;
        }
        return str;
    }

    /**
     * param carries the code in parentheses, so text(3) yields 3, and the matching reason is
     * appended to the upgrade_fail prefix.
     */
    public static String getUpgradeErr(Resources res, String param) {
        String str = res.getString(R.string.upgrade_fail);
        int code = 0;
        try {
            code = Integer.parseInt(param.substring(param.indexOf("(") + 1, param.indexOf(")")));
        } catch (Exception e) {
            // Missing parentheses or a non-number leave code at 0, which adds a reason only if an
            // upgrade constant equals 0.
            e.printStackTrace();
        }
        switch (code) {
            case AmbaConstant.AMBA_UPGRADE_OEMC_ERR:
                str += res.getString(R.string.oem_code_err);
                break;
            case AmbaConstant.AMBA_UPGRADE_TYPE_ERR:
                str += res.getString(R.string.type_err);
                break;
            case AmbaConstant.AMBA_UPGRADE_LANG_ERR:
                str += res.getString(R.string.language_err);
                break;
            case AmbaConstant.AMBA_UPGRADE_FILE_ERR:
                str += res.getString(R.string.file_err);
                break;
            case AmbaConstant.AMBA_UPGRADE_SYST_ERR:
                str += res.getString(R.string.system_err);
                break;
            default:
                break;
        }
        return str;
    }

    /**
     * path is appended as it is, so it should start with a slash; the result is the device
     * address, then /SMCAR/DOWNLOAD, then path, and a null path gives null.
     */
    public static String getHTTPUrl(String path) {
        String url = null;
        if (path != null) {
            url = "http://" + AmbaUtil.getInstance().getServerAddress() +
                    "/SMCAR/DOWNLOAD" + path;
        }
        return url;
    }

    /**
     * An empty folder gives false, since contains with an empty string is true for every path.
     */
    public static boolean isHistoryFile(String path) {
        return !StringUtil.isEmpty(path)
                && !StringUtil.isEmpty(util.getNormalPath())
                && path.contains(util.getNormalPath());
    }

    /**
     * Same test against the image folder, including the one saved in preferences.
     */
    public static boolean isImageFile(String path) {
        return !StringUtil.isEmpty(path)
                && !StringUtil.isEmpty(util.getImgPath())
                && path.contains(util.getImgPath());
    }

    /**
     * Same test against the event folder, including the one saved in preferences.
     */
    public static boolean isEventFile(String path) {
        return !StringUtil.isEmpty(path)
                && !StringUtil.isEmpty(util.getEventPath())
                && path.contains(util.getEventPath());
    }
}
