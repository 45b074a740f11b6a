/*
 * Backs a sticky-header grid of files held on the device, grouped into day sections. addList and
 * addItem append items, sort the whole list with YMComparator, then give each item a section
 * number for its day string, with time 0 using the unknown-time label. sectionMap and the section
 * counter survive across calls, so a day keeps its number. getHeaderId returns that number, and
 * getHeaderView labels the section and counts its items. getView loads thumbnails with Glide from
 * the device's HTTP download path and overlays lock, downloaded and DownloadQueue states.
 */
package com.hikvision.automobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.customview.RoundProgressBar;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.DownloadQueue;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.YMComparator;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceFileGridAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {
	private Context context;
	private List<GridItemModel> list;
	private LayoutInflater mInflater;
	/**
	 * Maps each day string to its section number; no method here ever removes entries from it.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	/**
	 * Next section number to hand out, starting at 1 and only ever increasing.
	 */
	private int section = 1;
	/**
	 * Used by getView for the time-of-day caption under each cell.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("HH:mm",
			Locale.getDefault());

	public DeviceFileGridAdapter(Context context, List<GridItemModel> list) {
		this.context = context;
		// Items are copied into a private list, so later changes to the caller's list do not show
		// here.
		this.list = new ArrayList<GridItemModel>();
		if (list != null && list.size() > 0) {
			this.list.addAll(list);
		}
		mInflater = LayoutInflater.from(context);
		sectionMap = new HashMap<String, Integer>();
	}

	public void addList(List<GridItemModel> list) {
		if (list != null && list.size() > 0) {
			this.list.addAll(list);
			Collections.sort(this.list, new YMComparator());
			// New days are numbered in sorted order. For example, a first call with days A and B
			// gives A=1 and B=2; a later call adding day C and more of day A keeps A=1 and gives
			// C=3.
			for (GridItemModel mGridItemModel : this.list) {
				String period = null;
				if (mGridItemModel.getTime() == 0) {
					period = context.getString(R.string.unknown_time);
				} else {
					period = FileUtil.parseTimeToYMD(
							mGridItemModel.getTime(),
							context.getString(R.string.date_format));
				}
				if (!sectionMap.containsKey(period)) {
					mGridItemModel.setSection(section);
					sectionMap.put(period, section);
					section++;
				} else {
					mGridItemModel.setSection(sectionMap.get(period));
				}
			}
		}
	}

	/**
	 * A null item is skipped, but the list is still re-sorted and every section reassigned.
	 */
	public void addItem(GridItemModel item) {
		if (item != null) {
			list.add(item);
		}
		Collections.sort(list, new YMComparator());
		for (GridItemModel mGridItemModel : list) {
			String period = null;
			if (mGridItemModel.getTime() == 0) {
				period = context.getString(R.string.unknown_time);
			} else {
				period = FileUtil.parseTimeToYMD(mGridItemModel.getTime(),
						context.getString(R.string.date_format));
			}
			if (!sectionMap.containsKey(period)) {
				mGridItemModel.setSection(section);
				sectionMap.put(period, section);
				section++;
			} else {
				mGridItemModel.setSection(sectionMap.get(period));
			}
		}
	}

	/**
	 * Paths match case-insensitively and only the first match is removed. Sections are not
	 * recomputed, but header counts are, each time a header is drawn.
	 */
	public boolean deleteItem(String path) {
		boolean result = false;
		for (int i = 0; i < list.size(); i++) {
			GridItemModel item = list.get(i);
			if (item.getPath().equalsIgnoreCase(path)) {
				list.remove(i);
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * A null or empty argument leaves the current list in place. Items added this way keep
	 * whatever section they already carry, since no sectioning runs.
	 */
	public void setList(List<GridItemModel> list) {
		if (list != null && list.size() > 0) {
			this.list.clear();
			this.list.addAll(list);
		}
	}

	public List<GridItemModel> getList() {
		return this.list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		list.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.grid_item, parent, false);
			mViewHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.grid_item);
			mViewHolder.btnPlay = (ImageView) convertView
					.findViewById(R.id.btn_play);
			mViewHolder.rpbDownload = (RoundProgressBar) convertView
					.findViewById(R.id.rpb_download);
			mViewHolder.imgDownloaded = (ImageView) convertView
					.findViewById(R.id.img_downloaded);
			mViewHolder.imgLock = (ImageView) convertView
					.findViewById(R.id.img_file_lock);
			mViewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		// Guards against a position past the end of the list, in which case the recycled view is
		// returned unchanged.
		if (position < list.size()) {
			GridItemModel item = list.get(position);

			Date date = new Date(item.getTime());
			mViewHolder.tvName.setText(format.format(date));
			String fileName = FileUtil.getFileNameWithType(item.getPath());
			// Each view gets a tag made of a prefix and the file name, for example "rpb_clip.mp4",
			// so the views for one file can be found by tag.
			mViewHolder.btnPlay.setTag("img_" + fileName);
			mViewHolder.rpbDownload.setTag("rpb_" + fileName);
			mViewHolder.rpbDownload.setVisibility(View.GONE);
			mViewHolder.imgDownloaded.setTag("img2_" + fileName);
			// A path containing "L_" shows the lock icon.
			if (item.getPath().contains("L_")) {
				mViewHolder.imgLock.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.imgLock.setVisibility(View.GONE);
			}
			// 如果是视频文件
			if (item.getFileType() == 3) {
				mViewHolder.mImageView
						.setImageResource(R.drawable.img_default_video);
				mViewHolder.btnPlay.setVisibility(View.VISIBLE);
				mViewHolder.btnPlay.setImageResource(R.drawable.btn_play_small_bg);
				Glide.with(context).load(getThumbUrl(item.getThumbPath()))
				.placeholder(R.drawable.img_default_video).fallback(R.drawable.img_default_video)
				.into(mViewHolder.mImageView);
				// 如果此视频已经下载到本地，显示下载标志
				String localPath = Config.NORMAL_DOWNLOAD_PATH + fileName;
				if (FileUtil.fileExists(localPath)) {
					mViewHolder.imgDownloaded.setVisibility(View.VISIBLE);
				} else {
					mViewHolder.imgDownloaded.setVisibility(View.GONE);
				}
			} else {
				mViewHolder.mImageView
						.setImageResource(R.drawable.img_default_image);
				mViewHolder.btnPlay.setVisibility(View.GONE);
				// Non-video items load the file itself as the thumbnail, rather than a separate
				// thumbnail path.
				Glide.with(context).load(getThumbUrl(item.getPath()))
				.placeholder(R.drawable.img_default_image).fallback(R.drawable.img_default_image)
				.into(mViewHolder.mImageView);
			}
			// -1 shows the waiting icon and 1 the progress ring in place of the play button. Other
			// values keep the file-type state set above.
			if (DownloadQueue.isDownloading.get(fileName) != null) {
				if (DownloadQueue.isDownloading.get(fileName).intValue() == -1) { // 等待下载
					mViewHolder.btnPlay.setVisibility(View.VISIBLE);
					mViewHolder.btnPlay.setImageResource(R.drawable.img_downloading);
					mViewHolder.rpbDownload.setVisibility(View.GONE);
				}
				if (DownloadQueue.isDownloading.get(fileName).intValue() == 1) {
					mViewHolder.btnPlay.setVisibility(View.GONE);
					mViewHolder.rpbDownload.setVisibility(View.VISIBLE);
				}
			}
		}
		return convertView;
	}

	public static class ViewHolder {
		public ImageView mImageView;
		public ImageView btnPlay;
		public RoundProgressBar rpbDownload;
		public ImageView imgDownloaded;
		public TextView tvName;
		public ImageView imgLock;
	}

	public static class HeaderViewHolder {
		public TextView mTextView;
		public TextView mCount;
	}

	@Override
	public long getHeaderId(int position) {
		return list.get(position).getSection();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder mHeaderHolder;
		if (convertView == null) {
			mHeaderHolder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.grid_header, parent, false);
			mHeaderHolder.mTextView = (TextView) convertView
					.findViewById(R.id.header);
			mHeaderHolder.mCount = (TextView) convertView
					.findViewById(R.id.header_count);
			convertView.setTag(mHeaderHolder);
		} else {
			mHeaderHolder = (HeaderViewHolder) convertView.getTag();
		}

		// The label follows the item at this position; all items in a section share one day
		// string, so any of them gives the same text.
		if (list.size() > 0 && list.get(position).getTime() != 0) {
			mHeaderHolder.mTextView.setText(FileUtil.parseTimeToYMD(list.get(
					position).getTime(), context.getString(R.string.date_format)));
		} else if (list.size() > 0 && list.get(position).getTime() == 0) {
			mHeaderHolder.mTextView.setText(context
					.getString(R.string.unknown_time));
		}
		// Counts by scanning the whole list, so a section with 5 items fills the video_count text
		// with "5".
		int groupId = (int) getHeaderId(position);
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSection() == groupId) {
				count++;
			}
		}
		mHeaderHolder.mCount.setText(String.format(
				context.getString(R.string.video_count), count + ""));
		return convertView;
	}

	private String getThumbUrl(String filePath) {
		String url = "http://" + AmbaUtil.getInstance().getServerAddress()
				+ "/SMCAR/DOWNLOAD" + filePath;
		return url;
	}

	/**
	 * Uses the same URL form as getThumbUrl, applied to the item's full path.
	 */
	public String getPlayUrl(int position) {
		GridItemModel item = list.get(position);
		String playUrl = "http://" + AmbaUtil.getInstance().getServerAddress()
				+ "/SMCAR/DOWNLOAD" + item.getPath();
		return playUrl;
	}
}
