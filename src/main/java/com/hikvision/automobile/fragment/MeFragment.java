/*
 * Builds the Me tab from fragment_me through BaseFragment and sends taps on its two rows to their
 * screens. The fragment is itself the click listener for both rows, and onClick picks the target
 * by view id.
 */
package com.hikvision.automobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.GeneralActivity;
import com.hikvision.automobile.activity.HelpActivity;
import com.hikvision.automobile.base.BaseFragment;

/**
 * The Me tab: opens the general settings and the help screen.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_me);
    }

    @Override
    protected void findView(View view) {
        view.findViewById(R.id.rl_general).setOnClickListener(this);
        view.findViewById(R.id.rl_help).setOnClickListener(this);
    }

    /**
     * Empty because the tab has no state to set up.
     */
    @Override
    protected void initView(View view) {
    }

    @Override
    public void onClick(View v) {
        // Any id other than these two does nothing.
        switch (v.getId()) {
            case R.id.rl_general:
                // getActivity() is the Intent's context, so the fragment must be attached when a
                // row is tapped.
                startActivity(new Intent(getActivity(), GeneralActivity.class));
                break;
            case R.id.rl_help:
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
        }
    }
}
