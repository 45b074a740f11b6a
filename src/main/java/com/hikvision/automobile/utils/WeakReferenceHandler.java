/*
 * A Handler that passes each message to an IHandler held only through a WeakReference, so pending
 * messages do not keep the callback alive. Once the callback has been collected, messages are
 * dropped without notice.
 */
package com.hikvision.automobile.utils;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * 通过弱引用持有回调，弱引用不会阻止回收，
 * 避免Handler持有外部类的引用导致的内存泄漏
 */
public class WeakReferenceHandler<C extends WeakReferenceHandler.IHandler> extends Handler {

    private final WeakReference<C> mWeakReference;

    public WeakReferenceHandler(@NonNull C callback) {
        mWeakReference = new WeakReference<C>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        IHandler callback = mWeakReference.get();
        if (callback != null) {
            callback.handleMessage(msg); // 在 IHandler 中实现
        }
    }

    public interface IHandler {
        void handleMessage(@NonNull Message msg);
    }

}
