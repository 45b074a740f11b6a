/*
 * Each checkUpdateInfo call runs one check. It reads the installed version name, posts it with the
 * package name, and on the reply either opens a dialog offering the newer version or shows a
 * toast. Every outcome ends in feedback to the user: the offer, the up-to-date message, or an
 * error text from ErrorCodesUtil for a bad code, a parse failure or a network failure. mContext is
 * used directly to show the dialog and start the browser, so it must be a context that can do
 * both.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.customview.CustomDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * App upgrade check. Asks the platform server for the newest app version, as FirmWareUtil asks
 * for firmware: POST {@link Config#PLATFORM_URL}/app/apk/updateApk.go with the body parameters
 * version (this app's versionName) and packageName; the reply is
 * {"result":{"code":"200","data":{"version":"1.1.0","resourceUrl":"http://..."}}}, data being an
 * object or its JSON text. A newer version (compared as text, like the firmware versions) is
 * offered for download in the browser; otherwise the user is told the app is up to date.
 */
public class AppUpgradeManager {
    private static final String TAG = "AppUpgradeManager";
    private static final String CODE_OK = "200";
    private Context mContext;

    public AppUpgradeManager(Context context) {
        mContext = context;
    }

    public void checkUpdateInfo() {
        final String currentVersion = getVersionName();
        RequestParams params = new RequestParams();
        params.addBodyParameter("version", currentVersion);
        params.addBodyParameter("packageName", mContext.getPackageName());

        // 6000 ms connection timeout.
        HttpUtils httpUtils = new HttpUtils(6 * 1000);
        String url = Config.PLATFORM_URL + "/app/apk/updateApk.go";
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.d(TAG, "http get platform app info result: " + responseInfo.result);
                // code stays null if parsing fails before it is read, and ErrorCodesUtil then
                // receives null.
                String code = null;
                try {
                    // A body that is not JSON, or has no result object, throws here or on the next
                    // line and ends in the error toast below.
                    JSONObject objResult = JSON.parseObject(responseInfo.result).getJSONObject("result");
                    code = objResult.getString("code");
                    if (CODE_OK.equals(code)) {
                        // Parsing the string form accepts both shapes, because getString gives an
                        // embedded object's JSON text. A missing data throws next, and the error
                        // toast then uses code "200".
                        JSONObject data = JSON.parseObject(objResult.getString("data"));
                        String version = data.getString("version");
                        // compareTo orders by characters. "1.1.0" against "1.0.9" first differs at
                        // the third character, '1' > '0', so it counts as newer. An equal or
                        // missing version gives the up-to-date toast.
                        if (version != null && version.compareTo(currentVersion) > 0) {
                            showUpgradeDialog(version, data.getString("resourceUrl"));
                        } else {
                            showToast(mContext.getString(R.string.app_upgrade_latest));
                        }
                        // Returning here skips the error toast, which only a non-200 code or an
                        // exception reaches.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showToast(ErrorCodesUtil.getErrorMsg(code, mContext));
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.d(TAG, "http error,error code is " + e.getExceptionCode());
                // The numeric exception code is turned into text so it goes through the same
                // lookup as the server's codes.
                showToast(ErrorCodesUtil.getErrorMsg(String.valueOf(e.getExceptionCode()), mContext));
            }
        });
    }

    private String getVersionName() {
        try {
            // versionName is null when the manifest sets none. That case and a missing package
            // both give "", and any non-empty server version compares greater than "".
            String name = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void showUpgradeDialog(String version, final String url) {
        final CustomDialog dialog = new CustomDialog(mContext, R.style.dialog);
        // Inflated with a null parent because the dialog provides its own window.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_ok_cancel_with_title, null);
        ((TextView) view.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_note);
        ((TextView) view.findViewById(R.id.confirm_content)).setText(mContext.getString(R.string.app_upgrade_new, version));
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The address is opened by whatever app handles ACTION_VIEW for it, usually the
                // browser.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        dialog.setContentView(view);
        // Only the two buttons close it by touch; Back can still cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
