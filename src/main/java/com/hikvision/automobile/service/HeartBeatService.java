/*
 * Every five seconds, this background service builds a JSON request for the "date_time" setting,
 * carrying the current token, and sends it through the shared client. A loop thread posts each
 * JSON string to a handler on the main looper. The handler submits it to a single-thread pool,
 * whose task passes the bytes to MainActivity.client. The token comes from the start intent and
 * the loop thread reads it, so both it and the running flag are volatile.
 */
package com.hikvision.automobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.constant.AmbaConstant;
import com.hikvision.automobile.model.SendParamsJson;
import com.hikvision.automobile.utils.HikLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * 用来定时触发一次socket发送用的，不阻塞主线程
 * */
public class HeartBeatService extends Service {
    ExecutorService pool ;
    /**
     * Stays 0 until a start intent supplies it, and a missing extra also yields 0, so early
     * requests carry token 0.
     */
    volatile int tokenNumber;
    volatile boolean isRuning=true;

    @Override
    public void onCreate() {
        super.onCreate();
        pool=Executors.newSingleThreadExecutor();
        initHandle();
        // Started last so that pool and sendHandler already exist when its first getDateTime call
        // runs.
        new HeartBeatThread().start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 系统重启服务时intent可能为null
        if (intent != null) {
            tokenNumber = intent.getIntExtra("tokenNumber", 0);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pool.shutdown();
        // The loop notices this only after its current sleep, so one more request may be posted.
        // The handler then skips it because the pool is already shut down.
        isRuning=false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    //构建接收handler，用来将IO流放在线程里执行
    Handler sendHandler;
    /**
     * The handler runs on the main looper, so it only hands each message to the single-thread
     * pool, which keeps socket writes off the main thread and sends them one at a time, in order.
     * A message still queued when onDestroy has shut the pool down is dropped.
     */
    private void initHandle() {
        sendHandler=new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                String content =(String) msg.obj;
                HikLog.d("发送的指令为："+content);
                if (!pool.isShutdown()) {
                    pool.submit(new SendTask(content.getBytes()));
                }
            }
        };
    }
    //发送线程
    class SendTask implements Runnable {
        byte bytes[];
        public SendTask(byte[] bytes){
            this.bytes=bytes;
        }
        @Override
        public void run() {
            MainActivity.client.addSendData(bytes);
        }
    }
    class HeartBeatThread extends Thread {
        @Override
        public void run() {
            while (isRuning){
                getDateTime();
                try {
                    // An interrupt is only logged and the loop carries on, so only isRuning ends
                    // it.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public String getTime(){
        return "";
    }

    /**
     * 自动获取时间和日期
     */
    private void getDateTime() {
        SendParamsJson sendParamsJson = new SendParamsJson();
        sendParamsJson.setToken(tokenNumber);
        sendParamsJson.setMsg_id(AmbaConstant.AMBA_GET_SETTING);
        sendParamsJson.setType("date_time");

        String jsString = JSON.toJSONString(sendParamsJson);
        Message message = new Message();
        message.obj = jsString;
        sendHandler.sendMessage(message);
    }
}
