/*
 * Shows the state of a storage card using only values passed in the launching intent: free and
 * total space, a residual-life string and a health-status string. initView reads them once at
 * creation. For the two sentinel space pairs it shows a hint panel; otherwise it shows three
 * status panels. Nothing is fetched or refreshed on this screen.
 */
package com.hikvision.automobile.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.customview.RoundProgressBar;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.StringUtil;

import java.text.DecimalFormat;

public class SDInfoActivity extends BaseActivity {
	private final String TAG = SDInfoActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HikLog.debugLog(TAG, "SDInfoActivity onCreate");
		setContentView(R.layout.activity_sd_info);
		initTitleBar(getString(R.string.sd_card_status));
		
		initView();
	}

	private void initView() {
		// Missing extras default to 0. A 0/0 pair matches neither sentinel pair, so it falls
		// through to the normal panels.
		int freeSpace = getIntent().getIntExtra("free_space", 0);
		int totalSpace = getIntent().getIntExtra("total_space",0);
		// Both values must equal -1 to show the no-card hint; a mixed pair such as -1 and 500 also
		// takes the normal branch.
		if (freeSpace == -1 && totalSpace == -1) {
			findViewById(R.id.ll_no_card).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_usage_status).setVisibility(View.GONE);
			findViewById(R.id.rl_residual_life).setVisibility(View.GONE);
			findViewById(R.id.rl_health_status).setVisibility(View.GONE);

			((TextView) findViewById(R.id.tv_hint)).setText(getString(R.string.no_sd_card));
			((TextView) findViewById(R.id.tv_hint_2)).setText(getString(R.string.no_sd_card_2));
		} else if(freeSpace == -2 && totalSpace == -2){
			// The -2/-2 pair uses the same hint layout as the no-card case, with the too-small
			// texts.
			findViewById(R.id.ll_no_card).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_usage_status).setVisibility(View.GONE);
			findViewById(R.id.rl_residual_life).setVisibility(View.GONE);
			findViewById(R.id.rl_health_status).setVisibility(View.GONE);
			
			((TextView) findViewById(R.id.tv_hint)).setText(getString(R.string.sd_card_small));
			((TextView) findViewById(R.id.tv_hint_2)).setText(getString(R.string.sd_card_small_2));
			
		} else {

			TextView tvUsageStatus = (TextView) findViewById(R.id.tv_usage_status);
			// Used space is total minus free. For example, total 30720 and free 10240 give
			// "20.00GB" of "30.00GB".
			tvUsageStatus.setText(getString(R.string.usage_percent,
					MBToGB(totalSpace - freeSpace), MBToGB(totalSpace)));
			ProgressBar pbUsageStatus = (ProgressBar) findViewById(R.id.pb_usage_status);
			// The bar uses the raw megabyte values, so its fill is used divided by total.
			pbUsageStatus.setMax(totalSpace);
			pbUsageStatus.setProgress(totalSpace - freeSpace);

			String residualLife = getIntent().getStringExtra("residual_life");
			RoundProgressBar rpbResidualLife = (RoundProgressBar) findViewById(R.id.rpb_residual_life);
			TextView tvResidualLife = (TextView) findViewById(R.id.tv_residual_lift);

			// A null, empty or "unknow" value shows a full ring in the neutral colour with unknown
			// text.
			if ("unknow".equals(residualLife) || StringUtil.isEmpty(residualLife)) {
				rpbResidualLife.setCricleColor(Color.parseColor("#BABABA"));
				rpbResidualLife
						.setCricleProgressColor(Color.parseColor("#BABABA"));
				rpbResidualLife.setTextColor(Color.parseColor("#BABABA"));
				rpbResidualLife.setProgressText(getString(R.string.unknown));
				rpbResidualLife.setProgress(100);
				tvResidualLife
						.setText(getString(R.string.residual_life_unknown));

			} else {
			    rpbResidualLife.setCricleColor(Color.parseColor("#BABABA"));
                rpbResidualLife.setCricleProgressColor(Color.parseColor("#FE6942"));
                rpbResidualLife.setTextColor(Color.parseColor("#FE6942"));
				// The value must be an integer with an optional percent sign; for example, "85%"
				// becomes progress 85.
				rpbResidualLife.setProgress(Integer.parseInt(residualLife
						.replace("%", "")));
				tvResidualLife
						.setText(getString(R.string.residual_life_hint));
			}

			String healthStatus = getIntent().getStringExtra("health_status");
			RoundProgressBar rpbHealthStatus = (RoundProgressBar) findViewById(R.id.rpb_health_status);
			TextView tvHealthStatus = (TextView) findViewById(R.id.tv_health_status);

			// The three known health values map to ring fills of 100, 50 and 20.
			if ("good".equals(healthStatus)) {
                rpbHealthStatus.setCricleColor(Color.parseColor("#BABABA"));
                rpbHealthStatus.setCricleProgressColor(Color.parseColor("#48DA33"));
                rpbHealthStatus.setTextColor(Color.parseColor("#48DA33"));
				rpbHealthStatus.setProgressText(getString(R.string.good));
				rpbHealthStatus.setProgress(100);
				tvHealthStatus.setText(getString(R.string.health_status_good));
			} else if ("normal".equals(healthStatus)) {
                rpbHealthStatus.setCricleColor(Color.parseColor("#BABABA"));
                rpbHealthStatus.setCricleProgressColor(Color.parseColor("#FE6942"));
                rpbHealthStatus.setTextColor(Color.parseColor("#FE6942"));
				rpbHealthStatus.setProgressText(getString(R.string.normal));
				rpbHealthStatus.setProgress(50);
				tvHealthStatus.setText(getString(R.string.health_status_normal));
			} else if ("poor".equals(healthStatus)) {
                rpbHealthStatus.setCricleColor(Color.parseColor("#BABABA"));
                rpbHealthStatus.setCricleProgressColor(Color.parseColor("#FF0000"));
                rpbHealthStatus.setTextColor(Color.parseColor("#FF0000"));
				rpbHealthStatus.setProgressText(getString(R.string.poor));
				rpbHealthStatus.setProgress(20);
				tvHealthStatus.setText(getString(R.string.health_status_poor));
			} else {
                // Any other value, including a null extra, is shown as unknown with a full neutral
                // ring.
                rpbHealthStatus.setCricleColor(Color.parseColor("#BABABA"));
                rpbHealthStatus.setCricleProgressColor(Color.parseColor("#BABABA"));
                rpbHealthStatus.setTextColor(Color.parseColor("#BABABA"));
				rpbHealthStatus.setProgressText(getString(R.string.unknown));
				rpbHealthStatus.setProgress(100);
				tvHealthStatus.setText(getString(R.string.health_status_unknown));
			}
		}

	}

	/**
	 * Divides by 1024 in float and formats with at least one integer digit and exactly two
	 * decimals, using DecimalFormat's default half-even rounding. For example, 1536 gives "1.50GB"
	 * and 0 gives "0.00GB".
	 */
	private String MBToGB(int mb) {
		DecimalFormat decimalFormat = new DecimalFormat("##0.00");
		String gb = decimalFormat.format((float) mb / 1024);
		return gb + "GB";
	}

}
