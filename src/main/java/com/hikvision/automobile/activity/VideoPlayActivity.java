/*
 * Plays a video from a local path or a URL passed in the intent extra "videoPath", inside a
 * VideoView with a MediaController. When a comma-separated "videoPaths" extra is given, the
 * controller's next and previous buttons step through that list with wrap-around. Each step calls
 * startPlay, which also updates fileUrl and the title. A loading animation runs from each
 * startPlay until the player is prepared or reports an error. For http sources not yet saved in
 * either download folder, the setting icon starts an xUtils download to a temporary name, shows
 * progress in tvSetting and renames the file on success.
 */
package com.hikvision.automobile.activity;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.StringUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoPlayActivity extends BaseActivity {
	
	public static final String TAG = VideoPlayActivity.class.getSimpleName();
	
	private TextView tvTitle;
	private ImageView ivBack;
	private ImageView ivSetting;
	private TextView tvSetting;
	private VideoView videoView;
	private MediaController mediaController;
	private Animation loadingAnim;
	private ImageView ivLoading;
	/**
	 * URL or path of the clip now playing; startPlay keeps it current, so download() fetches the
	 * clip that is currently shown.
	 */
	private String fileUrl;
	
	/**文件路径集合*/
	private List<String> videoPathArray = new ArrayList<String>();
	/**记录当前播放文件在集合中的索引值*/
	private int currentIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		
		// Loaded once here and reused by every startPlay call for the loading spinner.
		loadingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.progress_loading);
		
		fileUrl = getIntent().getStringExtra("videoPath");
		
		findViews();
		
		initViews();
	}
	
	public void findViews() {
		tvTitle = (TextView)findViewById(R.id.top_center_title);
		tvTitle.requestFocus();
		ivBack = (ImageView)findViewById(R.id.iv_back);
		ivSetting = (ImageView)findViewById(R.id.iv_setting);
		tvSetting = (TextView)findViewById(R.id.tv_setting);
		videoView = (VideoView)findViewById(R.id.video_view);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		
	}
	
	public void initViews() {
		mediaController = new MediaController(this);
		// Returning true marks the error as handled, so VideoView does not show its own error
		// dialog; the spinner started in startPlay is removed here instead.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				ivLoading.clearAnimation();
				ivLoading.setVisibility(View.GONE);
				showToast(VideoPlayActivity.this, "该视频无法播放");
				return true;
			}
		});
		
		String path = getIntent().getStringExtra("videoPath");
		String videoPaths = getIntent().getStringExtra("videoPaths");
		
		// Only http URLs offer the download icon; local paths hide it.
		if(path.startsWith("http://")) {
			ivSetting.setVisibility(View.VISIBLE);
		} else {
			ivSetting.setVisibility(View.INVISIBLE);
		}
		
		//判断是否已经存在于本地存储卡中，如果已存在则隐藏下载按钮
		String fileName = FileUtil.getFileNameWithType(path);
		
		String saveFilePath = Config.EVENT_DOWNLOAD_PATH + fileName;
		String fPath = Config.NORMAL_DOWNLOAD_PATH + fileName;
		
		// A file of the same name in either the event or the normal download folder counts as
		// already downloaded. For example, a URL ending in clip.mp4 is checked as both folder
		// paths plus clip.mp4.
		if(FileUtil.fileExists(saveFilePath) || FileUtil.fileExists(fPath)) {
			ivSetting.setVisibility(View.INVISIBLE);
		}
		
		if(!StringUtil.isEmpty(videoPaths)) {
			// The resulting list is fixed-size, and currentIndex is the position of the starting
			// path in it, found by exact string match.
			videoPathArray = Arrays.asList(videoPaths.split(","));
			currentIndex = videoPathArray.indexOf(path);
			
			/**按钮事件监听器外部传入*/
			mediaController.setPrevNextListeners(new View.OnClickListener() {//next按钮
	
				@Override
				public void onClick(View v) {
					int i = 0;
					
					// Wraps forward: with three paths and currentIndex 2, next plays index 0.
					if(currentIndex == videoPathArray.size() - 1) {
						i = 0;
					} else {
						i = currentIndex + 1;
					}
					
					String path = videoPathArray.get(i);
					currentIndex = i;
					startPlay(path);
				}
			}, new View.OnClickListener() {//pre按钮
	
				@Override
				public void onClick(View v) {
					int i = 0;
					
					// Wraps backward: from index 0 with three paths, previous plays index 2.
					if(currentIndex == 0) {
						i = videoPathArray.size() - 1;
					} else {
						i = currentIndex - 1;
					}
					
					String path = videoPathArray.get(i);
					currentIndex = i;
					
					startPlay(path);
				}
			});
		}
		
		
		ivBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ivSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				download();
			}
		});
		
		// Plays the starting path only after every listener is attached.
		startPlay(path);
	}
	
	public void startPlay(String path) {
		
		fileUrl = path;
		tvTitle.setText(FileUtil.getFileNameWithType(path));
		ivLoading.setVisibility(View.VISIBLE);
		ivLoading.startAnimation(loadingAnim);
		
		// A path naming an existing file is played by path; anything else, such as an http URL, is
		// parsed as a URI and streamed.
		File file = new File(path);
		if(file.exists()) {
			videoView.setVideoPath(file.getAbsolutePath());
			videoView.setMediaController(mediaController);
			mediaController.setMediaPlayer(videoView);
			// Playback starts only once the player is prepared, which is also when the spinner is
			// removed; each call replaces the previous listener.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					HikLog.debugLog(TAG, "start play now local");
					videoView.start();
					ivLoading.clearAnimation();
					ivLoading.setVisibility(View.GONE);
				}
			});
		} else {
			videoView.setVideoURI(Uri.parse(path));
			videoView.setMediaController(mediaController);
			mediaController.setMediaPlayer(videoView);
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					HikLog.debugLog(TAG, "start play now remote");
					videoView.start();
					ivLoading.clearAnimation();
					ivLoading.setVisibility(View.GONE);
				}
			});
		}
	}
	
	public boolean isScreenOrientationPortrait(){
		return getResources().getConfiguration().orientation  == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/** 
	 * 开启下载
	 */
	private void download() {
		// Saves into the normal download folder, which initViews checks when deciding whether to
		// show the icon.
		downloadFile(fileUrl,Config.NORMAL_DOWNLOAD_PATH );
	}
	
	/**
     * 开始下载文件
     * @param fileUrl
     * @param localPath
     */
    public void downloadFile (String fileUrl, String localPath ) {
    	final String fileNameWithType = FileUtil.getFileNameWithType(fileUrl);
		HttpUtils http = new HttpUtils();
		// Data is written to the file name plus "_tmp", so a partial download never appears under
		// the final name that initViews looks for.
		http.download(fileUrl, localPath + fileNameWithType + "_tmp", true, true,  
		    new RequestCallBack<File>() {
		
		        @Override  
		        public void onStart() {
		        	// The start, success and failure toasts are shown only for URLs ending in
		        	// .mp4.
		        	if(fileUrl.endsWith(".mp4")) {
		        		showToast(VideoPlayActivity.this, FileUtil.getFileNameIndex(fileNameWithType) + getString(R.string.download_begin));
		        	} 
		        }  
		
		        @Override  
		        public void onLoading(long total, long current, boolean isUploading) {
		        	
		        	tvSetting.setVisibility(View.VISIBLE);
		        	// Percentage done, truncated toward zero: 512 of 2048 bytes gives 25.
		        	int downRate = (int) (((double)current / (double)total) * 100);
		        	tvSetting.setText(downRate + "%");
		        	// The icon is hidden while the progress text is shown, so it cannot be clicked
		        	// again during the download.
		        	ivSetting.setVisibility(View.GONE);
		        }
		
		        @Override  
		        public void onSuccess(ResponseInfo<File> responseInfo) {
		        	//下载完成后,过滤掉文件的 _tmp 后缀
		        	FileUtil.renameFile(localPath, fileNameWithType + "_tmp", fileNameWithType);
		        	
		        	if(fileUrl.endsWith(".mp4")) {
		        		showToast(VideoPlayActivity.this, FileUtil.getFileNameIndex(fileNameWithType) + getString(R.string.download_success));
		        	} 
		        }
		
		        @Override  
		        public void onFailure(HttpException error, String msg) {
		        	// Brings the icon back and hides the progress text so the user can retry.
		        	tvSetting.setVisibility(View.GONE);
		        	ivSetting.setVisibility(View.VISIBLE);
		        	if(fileUrl.endsWith(".mp4")) {
		        		showToast(VideoPlayActivity.this, FileUtil.getFileNameIndex(fileNameWithType) + getString(R.string.download_fail));
		        	} 
		        }
		    });
    }  

}
