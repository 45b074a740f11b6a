/*
 * Base broadcast receiver that registers itself for the actions its subclasses collect in
 * mActionSet. start builds the filter from the set as it is at that moment, so actions added later
 * take effect only on a later start. stop unregisters only after a start, and a null context makes
 * both calls do nothing.
 */
package com.hikvision.automobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

public abstract class AbsReceiver extends BroadcastReceiver {

    protected final Context mContext;

    protected final Set<String> mActionSet = new HashSet<>();

    private boolean mIsRegister;


    public AbsReceiver(Context context) {
        mContext = context;
    }


    public void start() {
        if (mContext != null) {
            final IntentFilter intentFilter = new IntentFilter();
            for (final String action : mActionSet) {
                intentFilter.addAction(action);
            }

            mContext.registerReceiver(this, intentFilter);
            mIsRegister = true;
        }
    }


    public void stop() {
        if (mContext != null) {
            if (mIsRegister) {
                mContext.unregisterReceiver(this);
                mIsRegister = false;
            }
        }
    }

}
