package com.hikvision.automobile.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's dialog fragments: a subclass builds its view in the four-argument
 * onCreateView, which gets the view it built last time (or null) as convertView, and can be shown
 * after the host's state is saved.
 */
public abstract class AbsDialogFragment extends DialogFragment {
    private View mContentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = onCreateView(mContentView, inflater, container, savedInstanceState);
        return mContentView;
    }

    public abstract View onCreateView(@Nullable View convertView, LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    /**
     * The fragment tag: the class name.
     */
    public String obtTag() {
        return getClass().getSimpleName();
    }

    public void showAllowingStateLoss(FragmentManager manager) {
        manager.beginTransaction().add(this, obtTag()).commitAllowingStateLoss();
    }
}
