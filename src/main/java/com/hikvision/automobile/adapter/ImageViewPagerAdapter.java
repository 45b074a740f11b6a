/*
 * Pages full-screen, zoomable images from a list of URLs, which is kept by reference rather than
 * copied. instantiateItem builds a PhotoView for each position and loads the URL with Glide. The
 * view itself serves as the page key, so isViewFromObject compares identity and destroyItem
 * removes that view.
 */
package com.hikvision.automobile.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.hikvision.automobile.R;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.StringUtil;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImageViewPagerAdapter extends PagerAdapter {
	private final String TAG = ImageViewPagerAdapter.class.getSimpleName();
	private List<String> list;

	public ImageViewPagerAdapter(List<String> list) {

		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		String url = list.get(position);
		HikLog.debugLog(TAG, url);

		PhotoView photoView = new PhotoView(container.getContext());

		// An empty URL leaves a blank PhotoView. Otherwise black shows while the image loads, and
		// the default image shows when the model is null.
		if (!StringUtil.isEmpty(url)) {
			photoView = new PhotoView(container.getContext());

			Glide.with(container.getContext()).load(url)
					.placeholder(R.color.black)
					.fallback(R.drawable.img_default_image).into(photoView);
		}
		container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return photoView;
	}
}
