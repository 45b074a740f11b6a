package com.hikvision.automobile.activity;

import android.os.Bundle;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;

/**
 * How to connect the phone to the camera's Wi-Fi.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initTitleBar(getString(R.string.help));
    }
}
