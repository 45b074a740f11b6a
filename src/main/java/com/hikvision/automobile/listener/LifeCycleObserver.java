/*
 * Callback contract through which support-library fragments report their start, stop, resume and
 * pause, and through which the observer exposes its list of started fragments.
 */
package com.hikvision.automobile.listener;

import android.support.v4.app.Fragment;

import java.util.List;

public interface LifeCycleObserver {
    public void onFragmentStart(Fragment fragment);

    public void onFragmentStop(Fragment fragment);

    public void onFragmentResume(Fragment fragment);

    public void onFragmentPause(Fragment fragment);

    public List<Fragment> getStartedFragmentList();
}
