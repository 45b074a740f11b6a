/*
 * Lets the user place a horizontal line over a live camera preview and save its position to the
 * camera as a percent of the preview height. onCreate shows a hint dialog and attaches a surface
 * callback that starts playback when the surface is created. It also builds the player with a
 * callback that shows or hides a retry button. onResume sizes the preview to 16:9 of the screen
 * width, loads the saved percent (default 50), places the line and subscribes to camera messages.
 * Save only sends AMBA_SET_SETTING with type horizonline. The value is stored, returned to the
 * caller and the screen closed only when the camera's horizonline reply arrives.
 */
package com.hikvision.automobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.AmbaConstant;
import com.hikvision.automobile.fragment.HorizontalLineHintDialogFragment;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.HikMediaPlayer;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class HiddenLineSettingActivity extends BaseActivity implements AmbaListener, View.OnClickListener {

    public static final String TAG = HiddenLineSettingActivity.class.getSimpleName();

    private SurfaceView svPreview;
    private HikMediaPlayer mPlayer;
    private HikMediaPlayer.PlayCallback mPlayCallback;
    private TextView tvValue;

    private View vHiddenLine;

    /**
     * Line position as a percent of the preview height, kept within 35 to 75 by
     * updateLinePosition.
     */
    private int mLineValue;
    /**
     * Preview height in pixels, set by initSurfaceView and used to turn the percent into a top
     * margin.
     */
    private int mSurfaceHeight;

    private Button btnRetryPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hidden_line_setting);

        HorizontalLineHintDialogFragment hintDialogFragment = new HorizontalLineHintDialogFragment();
        // The hint dialog is shown each time onCreate runs.
        hintDialogFragment.show(getSupportFragmentManager(), hintDialogFragment.obtTag());

        svPreview = (SurfaceView) findViewById(R.id.hidden_line_surfaceView);
        svPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startPlay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Fixes the holder's buffer to the size the surface reports.
                holder.setFixedSize(width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        vHiddenLine = findViewById(R.id.hidden_line_line);

        findViewById(R.id.ib_minus).setOnClickListener(this);
        tvValue = (TextView) findViewById(R.id.tv_value);
        findViewById(R.id.ib_plus).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.text_save).setOnClickListener(this);
        btnRetryPreview = (Button) findViewById(R.id.camera_play);
        btnRetryPreview.setOnClickListener(this);

        // Title
        TextView tvTitle = (TextView) findViewById(R.id.top_center_title);
        tvTitle.setText(R.string.red_line_position);

        mPlayer = new HikMediaPlayer();
        // onError and onStop show the retry button, and onStart hides it. Each change is posted
        // through runOnUiThread.
        mPlayer.setCallback(mPlayCallback = new HikMediaPlayer.PlayCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(String info, int errorID) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRetryButton();
                    }
                });
            }

            @Override
            public void onStart() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideRetryButton();
                    }
                });
            }

            @Override
            public void onStop() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRetryButton();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must run before updateLinePosition, which needs mSurfaceHeight. While the height is 0,
        // every computed margin is 0.
        initSurfaceView();
        // Reread from preferences on every resume, so +/- changes that were never saved are lost
        // once the activity resumes.
        mLineValue = PreferencesUtils.getInt(this, PreferencesUtils.KEY_HIDDEN_LINE_SET, 50);

        updateLinePosition();

        // Called on every resume with the same TAG, while removal happens only in onDestroy.
        addSubscribeList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is released and nulled here. startPlay creates a new one, with the same
        // callback, when the surface comes back.
        if (mPlayer != null) {
            mPlayer.stopPlay();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AmbaUtil.getInstance().removeAmbaListener(TAG);
    }

    @Override
    public void receiverMessage(int msgID, String msg) {
        // The connection-failure signal arrives as plain text and closes the screen on the UI
        // thread.
        if ("amba_connect_failed".equals(msg)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            int msgId = AnalysicResult.getMsgId(msg);
            switch (msgId) {
                case AmbaConstant.AMBA_SET_SETTING:
                    // Only a reply of type horizonline counts as the save result, and only here is
                    // the value stored and the screen closed.
                    if (AnalysicResult.getType(msg).equalsIgnoreCase("horizonline")) {
                        Intent intent = new Intent();
                        // The caller receives the percent as text, for example "50", under
                        // key_hidden_summary.
                        intent.putExtra("key_hidden_summary", String.valueOf(mLineValue));
                        setResult(RESULT_OK, intent);
                        PreferencesUtils.putInt(this,PreferencesUtils.KEY_HIDDEN_LINE_SET,mLineValue);
                        finish();
                    }
                    break;
                case AmbaConstant.AMBA_NOTIFICATION:
                    NotificationJson notify = AmbaUtil.getNotificationJSON(msg);
                    // A shutdown notice of either type closes the screen.
                    if ("disconnect_shutdown".equalsIgnoreCase(notify.getType())
                            || "wifi_shutdown".equalsIgnoreCase(notify.getType())) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Back returns RESULT_CANCELED and nothing is sent or stored.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.text_save:
                // Only sends the value. Storing it and finishing happen in receiverMessage once
                // the camera answers.
                AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_SET_SETTING, String.valueOf(mLineValue), "horizonline");
                break;
            case R.id.camera_play:
                // Restarts the preview on the current holder, and startPlay makes a new player if
                // onStop released the old one.
                startPlay(svPreview.getHolder());
                break;
            case R.id.ib_minus:
                // Moves in steps of 1 percent. updateLinePosition clamps the value, so pressing
                // minus at 35 keeps it at 35.
                mLineValue--;
                updateLinePosition();
                break;
            case R.id.ib_plus:
                mLineValue++;
                updateLinePosition();
                break;
            default:
                break;
        }
    }

    private void startPlay(SurfaceHolder holder) {
        hideRetryButton();
        if (mPlayer == null) {
            mPlayer = new HikMediaPlayer();
            mPlayer.setCallback(mPlayCallback);
        }
        mPlayer.startPlay(holder);
    }

    private void stopPlay() {
        showRetryButton();
        if (mPlayer != null) {
            mPlayer.stopPlay();
        }
    }

    private void showRetryButton() {
        if (btnRetryPreview != null) {
            btnRetryPreview.setVisibility(View.VISIBLE);
        }
    }

    private void hideRetryButton() {
        if (btnRetryPreview != null) {
            btnRetryPreview.setVisibility(View.GONE);
        }
    }

    private void addSubscribeList() {
        //订阅瞬时智行发过来的状态改变信息
        List<Integer> subscribeList = new ArrayList<>();
        subscribeList.add(AmbaConstant.AMBA_SET_SETTING);
        subscribeList.add(AmbaConstant.AMBA_NOTIFICATION);
        subscribeList.add(AmbaConstant.AMBA_CONNECT_FAILED);
        AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
    }

    private void initSurfaceView() {
        int width = ScreenUtil.getScreenWidth(this);
        // Gives a 16:9 height from the screen width. For example, a width of 1080 gives 1080 * 9.0
        // / 16 = 607.5, which is cast down to 607.
        mSurfaceHeight = (int) (width * 9.0 / 16);
        ViewGroup.LayoutParams params = svPreview.getLayoutParams();
        params.height = mSurfaceHeight;
        svPreview.setLayoutParams(params);
    }

    private void updateLinePosition() {
        // Clamps the value before use, so saved or stepped values outside 35 to 75 are pulled back
        // into range.
        if (mLineValue < 35) {
            mLineValue = 35;
        }
        if (mLineValue > 75) {
            mLineValue = 75;
        }

        // Uses integer math. For example, a height of 607 and a value of 50 give 30350 / 100 = 303
        // pixels of top margin.
        int marginTop = mSurfaceHeight * mLineValue / 100;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vHiddenLine.getLayoutParams();
        // The margin and the percent text are updated only when the line view has layout params.
        if (params != null) {
            params.topMargin = marginTop;
            vHiddenLine.setLayoutParams(params);
            tvValue.setText(getString(R.string.line_percent, mLineValue));
        }
    }


}
