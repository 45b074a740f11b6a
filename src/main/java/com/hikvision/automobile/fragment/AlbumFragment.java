/*
 * Hosts the album's three tabs, device events, device captures and local files, in one container
 * and switches them according to the Wi-Fi and device state. Child fragments are created on first
 * use and cached in mChildren under their class name. After that they are only detached and
 * attached, so each instance is kept. mIsWifiConnected decides whether the two device tabs may be
 * shown, and mCurrentTag remembers the chosen tab so it can come back after a reconnect. The edit
 * toggle acts only on a visible AlbumBaseFragment child and hides the radio group and the
 * activity's tab bar while on. Children such as AlbumLocalFragment report selection counts through
 * updateEditNumber.
 */
package com.hikvision.automobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.WifiListActivity;
import com.hikvision.automobile.base.BaseFragment;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 相册主页fragment, 包含相册三个列表的切换
 */
public class AlbumFragment extends BaseFragment implements AmbaListener, View.OnClickListener {
    private final String TAG = AlbumFragment.class.getSimpleName();

    /**
     * Set to true only by enterEditMode and to false only by exitEditMode; both require a visible
     * AlbumBaseFragment in the container.
     */
    private boolean isEditMode = false;
    /**
     * Keyed by fully qualified class name. The same string is the fragment tag and the class that
     * Fragment.instantiate creates.
     */
    private Map<String, Fragment> mChildren = new HashMap<>(3);
    /**
     * Changed only by onWifiConnected and onWifiDisconnected; onWifiDisabled and
     * onDeviceDisconnected leave it as it is.
     */
    private boolean mIsWifiConnected = false;
    /**
     * Fully qualified class name of the chosen tab. It stays null until a tab is picked or a
     * connection path falls back to the event tab.
     */
    private String mCurrentTag;

    private TextView tvEditCount;
    private TextView tvEdit;
    private RadioGroup rgAlbum;

    private View vNotConnected, vConnectedFail;

    private boolean mIsCreate = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_album);
    }

    @Override
    protected void findView(View v) {
        v.findViewById(R.id.dev_connect).setOnClickListener(this);
        v.findViewById(R.id.status_btn).setOnClickListener(this);
        tvEditCount = (TextView) v.findViewById(R.id.tv_edit_count);
        tvEdit = (TextView) v.findViewById(R.id.tv_edit);
        tvEdit.setOnClickListener(this);
        rgAlbum = (RadioGroup) v.findViewById(R.id.rg_album);
        vNotConnected = v.findViewById(R.id.dev_not_connect_layout);
        vConnectedFail = v.findViewById(R.id.his_status_layout);
    }

    @Override
    protected void initView(View v) {
        // The device tabs attach nothing while Wi-Fi is down, but mCurrentTag still records them
        // so they can be shown once connected. The local tab is always attached.
        rgAlbum.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_event:
                        mCurrentTag = AlbumEventFragment.class.getName();
                        showFragment(mIsWifiConnected ? mCurrentTag : null);
                        break;
                    case R.id.rb_image:
                        mCurrentTag = AlbumCaptureFragment.class.getName();
                        showFragment(mIsWifiConnected ? mCurrentTag : null);
                        break;
                    case R.id.rb_local:
                        mCurrentTag = AlbumLocalFragment.class.getName();
                        showFragment(mCurrentTag);
                        break;
                }
            }
        });
    }

    @Override
    public void receiverMessage(int msgID, String msg) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dev_connect:
                connectDevice();
                break;
            case R.id.status_btn:
                reconnect();
                break;
            case R.id.tv_edit:
                enterOrExitEditMode(!isEditMode);
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Restores the remembered tab, or the event tab by default, when Wi-Fi is up. Otherwise it
        // shows the not-connected view and leaves the container as it is.
        if (isVisibleToUser) {
            if (mIsWifiConnected) {
                if (mCurrentTag == null) {
                    mCurrentTag = AlbumEventFragment.class.getName();
                }
                showFragment(mCurrentTag);
                vNotConnected.setVisibility(View.GONE);
                vConnectedFail.setVisibility(View.GONE);
            } else {
                vNotConnected.setVisibility(View.VISIBLE);
                vConnectedFail.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onWifiConnected() {
        super.onWifiConnected();
        // Only records the flag; the tab itself is shown later by setUserVisibleHint or
        // onDeviceConnected.
        mIsWifiConnected = true;
    }

    /**
     * Once the camera's session is up (MainActivity's MSG_DEVICE_CONNECTED) the list is asked for:
     * one asked for before the login is refused. If the client is not enabled, the view stays
     * unchanged until reconnect; a fragment not attached shows its tab once selected.
     */
    public void onDeviceConnected() {
        if (isAdded() && AmbaUtil.getInstance().isClientEnable()) {
            if (mCurrentTag == null) {
                mCurrentTag = AlbumEventFragment.class.getName();
            }
            showFragmentRefreshed(mCurrentTag);
            vNotConnected.setVisibility(View.GONE);
            vConnectedFail.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
        mIsWifiConnected = false;
        // Edit mode is left before the child is detached. exitEditMode only acts on a visible
        // child, so doing it after showFragment(null) would leave isEditMode true.
        if (isAdded()) {
            if (isEditMode) {
                exitEditMode();
            }
            // null detaches whatever is in the container and attaches nothing.
            showFragment(null);
            vNotConnected.setVisibility(View.VISIBLE);
            vConnectedFail.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWifiDisabled() {
        // Unlike onWifiDisconnected, this leaves mIsWifiConnected and the connection-failure view
        // unchanged.
        HikLog.debugLog(TAG, "onWifiDisabled");
        if (isAdded()) {
            if (isEditMode) {
                exitEditMode();
            }
            showFragment(null);
            vNotConnected.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDeviceDisconnected() {
        HikLog.debugLog(TAG, "onDeviceDisconnected");
        if (isAdded()) {
            if (isEditMode) {
                exitEditMode();
            }
            showFragment(null);
            vNotConnected.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handler for the button on the connection-failure view. It restores the last tab, or the
     * event tab by default, and loads its list again.
     */
    private void reconnect() {
        // Without a client, the activity's failure dialog is shown and the failure view stays.
        if (!AmbaUtil.getInstance().isClientEnable()) {
            ((MainActivity) getActivity()).showConnectFailedDialog();
        } else {
            if (mCurrentTag == null) {
                mCurrentTag = AlbumEventFragment.class.getName();
            }
            showFragmentRefreshed(mCurrentTag);
            vConnectedFail.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the tab as showFragment does and has it load its list again.
     */
    private void showFragmentRefreshed(String currentTag) {
        // The flag is set before showFragment attaches the child. A tab that was never created is
        // not in mChildren, so it gets no flag.
        if (mChildren.get(currentTag) instanceof AlbumBaseFragment) {
            ((AlbumBaseFragment) mChildren.get(currentTag)).needToRefresh = true;
        }
        showFragment(currentTag);
    }

    private void showFragment(@Nullable String currentTag) {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.fragment_container);
        // Whatever occupies fragment_container is detached first, so at most one tab is attached
        // at a time. Detach keeps the instance so it can be attached again later.
        if (fragment != null) {
            manager.beginTransaction()
                    .detach(fragment)
                    .commitAllowingStateLoss();
        }
        if (currentTag != null) {
            Fragment childFragment = mChildren.get(currentTag);
            if (childFragment == null) {
                // Created by class name. The tag equals the map key, so onConnectFail can recover
                // the tab with getTag().
                childFragment = Fragment.instantiate(getContext(), currentTag);
                mChildren.put(currentTag, childFragment);
                manager.beginTransaction()
                        .add(R.id.fragment_container, childFragment, currentTag)
                        .commitAllowingStateLoss();
            } else {
                manager.beginTransaction().attach(childFragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    public void onConnectFail() {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            // Remembers the tab that was showing, through its tag, so reconnect can restore it.
            mCurrentTag = fragment.getTag();
            manager.beginTransaction()
                    .detach(fragment)
                    .commitAllowingStateLoss();
        }
        vNotConnected.setVisibility(View.GONE);
        vConnectedFail.setVisibility(View.VISIBLE);
    }

    private void connectDevice() {
        if (getActivity() != null) {
            WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo curConnection = manager.getConnectionInfo();
            // The SSID test is a case-insensitive substring match, so the quotes Android puts
            // around SSIDs do not affect it. Any other network sends the user to WifiListActivity.
            if (curConnection.getSSID().toUpperCase().contains("RS-DVR")) {
                // If the device network is not usable, nothing happens and no dialog is shown.
                if (NetworkUtil.isDeviceWifiAvailable(getContext())) {
                    ((MainActivity) getActivity()).showConnectingDialog();
                    // The first connection creates the client; later ones restart its init thread.
                    if (!AmbaUtil.getInstance().isClientEnable()) {
                        HikLog.debugLog(TAG, "onCreate initClient");
                        AmbaUtil.getInstance().initClient(getContext());
                    } else {
                        AmbaUtil.getInstance().restartInitThread(getContext());
                    }
                }
            } else {
                Intent intent = new Intent(getActivity(), WifiListActivity.class);
                startActivity(intent);
            }
        }

    }

    private void enterOrExitEditMode(boolean enter) {
        if (enter) {
            enterEditMode();
        } else {
            exitEditMode();
        }
    }

    private void enterEditMode() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // Without a visible AlbumBaseFragment child, the click does nothing and the label stays as
        // it is.
        if (fragment != null && fragment.isVisible() && fragment instanceof AlbumBaseFragment) {
            isEditMode = true;
            rgAlbum.setVisibility(View.GONE);
            tvEditCount.setVisibility(View.VISIBLE);
            tvEditCount.setText(getString(R.string.edit_choose));
            tvEdit.setText(getString(R.string.cancel));
            ((AlbumBaseFragment) fragment).enterEditMode();
            ((MainActivity) getActivity()).hideTabLayout();
        }
    }

    private void exitEditMode() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null && fragment.isVisible() && fragment instanceof AlbumBaseFragment) {
            isEditMode = false;
            rgAlbum.setVisibility(View.VISIBLE);
            tvEditCount.setVisibility(View.GONE);
            tvEdit.setText(getString(R.string.edit));
            ((AlbumBaseFragment) fragment).exitEditMode();
            ((MainActivity) getActivity()).showTabLayout();
        }
    }

    public void updateEditNumber(int count) {
        // A count of 0 shows the plain prompt; any other count is formatted into edit_count, e.g.
        // 3.
        if (count == 0) {
            tvEditCount.setText(getString(R.string.edit_choose));
        } else {
            tvEditCount.setText(getString(R.string.edit_count, count));
        }
    }
}
