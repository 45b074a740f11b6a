/*
 * Shows six camera details that the launching Intent passes in as string extras. onCreate sets the
 * layout and the title, and keeps the Intent. initView then binds each preference row, hides its
 * arrow and sets its summary from the extra of the same name.
 */
package com.hikvision.automobile.activity;

import android.content.Intent;
import android.os.Bundle;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.preference.MyTextPreference;

/**
 * 显示相机的相关信息
 *
 */
public class DeviceInfoActivity extends BaseActivity {

    MyTextPreference camera_type;
    MyTextPreference firm_ver;
    MyTextPreference firm_date;
    MyTextPreference param_version;
    MyTextPreference serial_num;
    MyTextPreference verify_code;

    /**
     * Set in onCreate before initView runs, because initView reads every summary from its extras.
     */
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        initTitleBar(getString(R.string.device_type));
        intent = getIntent();
        initView();
    }

    private void initView() {

        camera_type = (MyTextPreference) findViewById(R.id.camera_type_textpreference);
        firm_ver    = (MyTextPreference) findViewById(R.id.firm_ver_textpreference);
        firm_date = (MyTextPreference) findViewById(R.id.firm_date_textpreference);
        param_version = (MyTextPreference) findViewById(R.id.param_version_textpreference);
        serial_num = (MyTextPreference) findViewById(R.id.serial_num_textpreference);
        verify_code = (MyTextPreference) findViewById(R.id.verify_code_textpreference);
        // No row on this screen gets a click handler, so each row hides its navigation arrow.
        camera_type.hideRightArrow();
        firm_ver.hideRightArrow();
        firm_date.hideRightArrow();
        param_version.hideRightArrow();
        serial_num.hideRightArrow();
        verify_code.hideRightArrow();
        // Each extra key matches the field name. When an extra is absent, getStringExtra returns
        // null, and that null is passed to setSummary.
        camera_type.setSummary(intent.getStringExtra("camera_type"));
        firm_ver.setSummary(intent.getStringExtra("firm_ver"));
        firm_date.setSummary(intent.getStringExtra("firm_date"));
        param_version.setSummary(intent.getStringExtra("param_version"));
        serial_num.setSummary(intent.getStringExtra("serial_num"));
        verify_code.setSummary(intent.getStringExtra("verify_code"));
    }

}
