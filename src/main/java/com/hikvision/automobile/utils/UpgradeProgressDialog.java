/*
 * Wraps a Dialog that shows upgrade progress as a percentage label and a ProgressBar.
 * initUpdateDialog must run first to build the dialog from its layout. Each later updateDialogInfo
 * call either shows the hidden dialog or updates both views, and can then dismiss it.
 */
package com.hikvision.automobile.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hikvision.automobile.R;

/**
 * 升级时显示进度的弹框
 */
public class UpgradeProgressDialog {

    private Dialog updateDialog = null;   /* 显示升级进度对话框 */
    private TextView tvProgress = null;
    private ProgressBar upgradePb = null;

    /**
     * 初始化更新对话框
     */
    public void initUpdateDialog(Context mContext) {
        if (mContext != null) {
            updateDialog = new Dialog(mContext);
            View v = LayoutInflater.from(mContext).inflate(R.layout
                    .dialog_upgrade_progress, null);
            tvProgress = (TextView) v.findViewById(R.id.tv_progress);
            upgradePb = (ProgressBar) v.findViewById(R.id.progress_update);
            // A maximum of 100 makes the progress argument a direct percentage that matches the
            // "%" text, so 42 fills the bar to 42 of 100.
            upgradePb.setMax(100);
            updateDialog.setContentView(v);
        }
    }

    /**
     * 更新进度条
     */
    public void updateDialogInfo(int progress, boolean isDismiss) {
        if (null != updateDialog) {
            // A call made while the dialog is hidden only shows it, so the value passed in that
            // call appears only from the next call on.
            if (updateDialog.isShowing()) {
                String progressStr = String.valueOf(progress) + "%";
                if (null != tvProgress) {
                    tvProgress.setText(progressStr);
                }
                if (null != upgradePb) {
                    upgradePb.setProgress(progress);
                }
            } else {
                updateDialog.show();
            }
            // Dismissal is checked after the show-or-update step, so isDismiss true on a hidden
            // dialog shows it and dismisses it at once.
            if (isDismiss) {
                updateDialog.dismiss();
            }
        }
    }

}
