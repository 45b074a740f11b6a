/*
 * Base for the app's fragments: it inflates a layout and hands the view to two abstract setup
 * steps, keeps one reusable Toast, and gives empty defaults for the FragmentListener callbacks and
 * showLayout.
 */
package com.hikvision.automobile.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.hikvision.automobile.listener.FragmentListener;

public abstract class BaseFragment extends Fragment implements FragmentListener {
    private Toast mToast;

    /**
     * An overload with an extra layout id, not an override of Fragment's onCreateView, so a
     * subclass must call it itself; findView runs before initView on the inflated view, which is
     * not attached to container.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState, int layoutResID) {
        View view = inflater.inflate(layoutResID, container, false);
        findView(view);
        initView(view);
        return view;
    }
    
    protected abstract void findView(View view);

    protected abstract void initView(View view);

    protected void showToast(Context context, String content) {
        try {
            if (mToast == null) {
                mToast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(content);
            }
            mToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWifiConnected() {
    }

    @Override
    public void onWifiDisconnected() {
    }

    @Override
    public void onWifiDisabled() {
    }

    @Override
    public void onDeviceDisconnected() {
    }

    public void showLayout(int opt) {
    }
}
