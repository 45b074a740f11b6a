/*
 * Binds a list of GridItemModel entries to a sticky-header grid, with one cell per item and one
 * header per section value. getView picks one of five display branches, plus a fallback, from each
 * item's file type and remote type. It loads the thumbnail with Glide from a local file or from an
 * HTTP URL built by AmbaUtil. It also installs a click handler that toggles the selection checkbox
 * in edit mode, or otherwise opens HikPlayActivity or ImageViewActivity with the tapped item and a
 * comma-joined playlist rebuilt at that moment. Selection lives in a position-keyed map that the
 * checkbox listener updates and reports to the AlbumFragment as a count, while download state
 * comes from the shared DownloadQueue map and from files already present in the download folders.
 */
package com.hikvision.automobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.HikPlayActivity;
import com.hikvision.automobile.activity.ImageViewActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.customview.RoundProgressBar;
import com.hikvision.automobile.fragment.AlbumFragment;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.DownloadQueue;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.StringUtil;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * StickyGrid适配器
 */
public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private final String TAG = StickyGridAdapter.class.getSimpleName();

    private Context context;
    /**
     * Held by reference, not copied: every method reads the caller's list, so after the caller
     * changes it, the selection map and path strings only match again once the init methods run.
     */
    private List<GridItemModel> list;
    private LayoutInflater mInflater;
    /**
     * Selection state is keyed by list position, not by path. The count loop in the checkbox
     * listener reads keys 0 to size-1, which is exactly what initIsSelected leaves in the map.
     */
    private HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
    private boolean isEditMode;
    /**
     * Comma-joined playlist handed to HikPlayActivity; every entry is followed by a comma, so two
     * items give "a,b,".
     */
    private String videoPaths = "";
    private String imagePaths = "";
    /**
     * Cell captions show only hour and minute in the device locale; the day is shown by the
     * section header instead.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private AlbumFragment mFragment;

    public StickyGridAdapter(Context context, List<GridItemModel> list, AlbumFragment fragment) {
        this.context = context;
        mFragment = fragment;
        this.list = list;

        mInflater = LayoutInflater.from(context);
        // The three calls can run in any order, since each only reads list and writes its own
        // field.
        initIsSelected();
        initVideoPaths();
        initImagePaths();
    }

    /**
     * Marks every current position unselected; keys beyond a shrunken list are dropped.
     */
    public void initIsSelected() {
        isSelected.clear();
        for (int i = 0; i < list.size(); i++) {
            isSelected.put(i, false);
        }
    }


    /**
     * Rebuilds videoPaths from scratch. An item adds its local path when fileType is 3 and it has
     * no remote type, or its HTTP URL when its remote type equals the device event type, ignoring
     * case; any other item adds nothing, including remote items of the normal type. Example: local
     * /a/1.mp4 followed by event clip X gives "/a/1.mp4," + getHTTPUrl(X) + ",".
     */
    public void initVideoPaths() {
        videoPaths = "";
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getFileType() == 3 && StringUtil.isEmpty(list.get(i).getRemoteType())) {
                videoPaths = videoPaths + list.get(i).getPath() + ",";
            } else {
                // The emptiness check comes first, so while AmbaUtil has no event type set, no
                // remote item is added.
                if (!StringUtil.isEmpty(AmbaUtil.getInstance().getEventType())
                        && AmbaUtil.getInstance().getEventType().equalsIgnoreCase(list.get(i).getRemoteType())) {
                    videoPaths = videoPaths + AmbaUtil.getHTTPUrl(list.get(i).getPath()) + ",";
                }
            }
        }
    }

    /**
     * Same scheme as initVideoPaths, applied to the image list: fileType 2 with no remote type
     * adds the local path, a remote type equal to the device image type adds the HTTP URL, and
     * everything else is skipped.
     */
    public void initImagePaths() {
        imagePaths = "";
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getFileType() == 2 && StringUtil.isEmpty(list.get(i).getRemoteType())) {
                imagePaths = imagePaths + list.get(i).getPath() + ",";
            } else {
                if (!StringUtil.isEmpty(AmbaUtil.getInstance().getImgType())
                        && AmbaUtil.getInstance().getImgType().equalsIgnoreCase(list.get(i).getRemoteType())) {
                    imagePaths = imagePaths + AmbaUtil.getHTTPUrl(list.get(i).getPath()) + ",";
                }
            }
        }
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
        // The id is the position itself, so an item's id changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder mViewHolder;
        // New cells start with the default image. Recycled cells carry their holder in the view
        // tag, so findViewById runs only once per cell.
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.grid_item, parent, false);
            mViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.grid_item);
            mViewHolder.mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_default_image));
            mViewHolder.imgPlay = (ImageView) convertView.findViewById(R.id.btn_play);
            mViewHolder.cbChosen = (CheckBox) convertView.findViewById(R.id.cb_chosen);
            mViewHolder.rpbDownload = (RoundProgressBar) convertView.findViewById(R.id.rpb_download);
            mViewHolder.imgDownloaded = (ImageView) convertView.findViewById(R.id.img_downloaded);
            mViewHolder.imgLock = (ImageView) convertView.findViewById(R.id.img_file_lock);
            mViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // A position the grid still asks for after the list shrank is skipped here, and the cell
        // is returned without being rebound.
        if (position < list.size()) {
            GridItemModel model = list.get(position);
            String itemPath = model.getPath();
            // Takes the name after the last slash; with no slash, lastIndexOf gives -1 and the
            // whole path is kept. E.g. /sd/EV/ABC.MP4 gives ABC.MP4, and Date reads the value from
            // AmbaUtil.getFileTime as milliseconds.
            String itemName = itemPath.substring(itemPath.lastIndexOf("/") + 1);
            Date date = new Date(AmbaUtil.getFileTime(itemName));
            mViewHolder.tvName.setText(mDateFormat.format(date));

            final String path = list.get(position).getPath();
            String name = FileUtil.getFileNameWithType(path);
            int type = list.get(position).getFileType();

            final String remoteType = list.get(position).getRemoteType();
            final String thumbPath = list.get(position).getThumbPath();

            // Each widget gets a tag made of its own prefix plus the file name with extension, so
            // the three widgets of one item never share a tag, and rebinding retags a recycled
            // cell with the current item.
            mViewHolder.imgPlay.setTag("img_" + FileUtil.getFileNameWithType(path));
            mViewHolder.cbChosen.setTag(path);
            mViewHolder.rpbDownload.setTag("rpb_" + FileUtil.getFileNameWithType(path));
            // The progress bar is hidden on every bind and only shown again by the download check
            // at the end, so a recycled cell never keeps another file's progress.
            mViewHolder.rpbDownload.setVisibility(View.GONE);
            mViewHolder.imgDownloaded.setTag("img2_" + FileUtil.getFileNameWithType(path));

            // Locked files carry "L_" in their path
            if (path.contains("L_")) {
                mViewHolder.imgLock.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.imgLock.setVisibility(View.GONE);
            }

            // Branches are tried in order and the first match wins. Items with an empty remote
            // type are treated as local; the others are compared with the type strings AmbaUtil
            // holds for the device.
            if (type == 3 && StringUtil.isEmpty(remoteType)) {
                // The local thumbnail is read from the file AmbaUtil derives from the path; Glide
                // shows the placeholder while loading and the fallback when the model is null.
                Glide.with(context)
                        .load(new File(AmbaUtil.getThumbPath(path)))
                        .placeholder(R.drawable.img_default_video)
                        .fallback(R.drawable.img_default_video)
                        .into(mViewHolder.mImageView);
                mViewHolder.imgPlay.setVisibility(View.VISIBLE);
                mViewHolder.imgPlay.setImageResource(R.drawable.btn_play_small_bg);
                mViewHolder.imgDownloaded.setVisibility(View.GONE);
                // A new listener is set on every bind because the recycled cell's previous
                // listener captured another item's path.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEditMode) {
                            mViewHolder.cbChosen.setChecked(!mViewHolder.cbChosen.isChecked());
                        } else {
                            // The playlist is rebuilt at tap time so it reflects the list as it is
                            // now, not as it was at construction.
                            initVideoPaths();
                            Intent intent = new Intent(context, HikPlayActivity.class);
                            HikLog.debugLog(TAG, path);
                            intent.putExtra("videoPath", path);
                            intent.putExtra("videoPaths", videoPaths);
                            intent.putExtra("isLocal", true);
                            context.startActivity(intent);
                        }
                    }
                });
            } else if (!StringUtil.isEmpty(remoteType) && remoteType.equals(AmbaUtil.getInstance().getEventType())) {
                mViewHolder.imgPlay.setVisibility(View.VISIBLE);
                mViewHolder.imgPlay.setImageResource(R.drawable.btn_play_small_bg);
                // The cell is marked downloaded when a file with the same name and extension
                // already exists in the event download folder.
                if (FileUtil.fileExists(Config.EVENT_DOWNLOAD_PATH + FileUtil.getFileNameWithType(path))) {
                    mViewHolder.imgDownloaded.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.imgDownloaded.setVisibility(View.GONE);
                }
                // Both the clip and its thumbnail are fetched over HTTP, using URLs that AmbaUtil
                // builds from the remote paths.
                final String fileUrl = AmbaUtil.getHTTPUrl(path);
                final String thumbnailPath = AmbaUtil.getHTTPUrl(thumbPath);
                Glide.with(context)
                        .load(thumbnailPath)
                        .placeholder(R.drawable.img_default_video)
                        .fallback(R.drawable.img_default_video)
                        .into(mViewHolder.mImageView);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEditMode) {
                            mViewHolder.cbChosen.setChecked(!mViewHolder.cbChosen.isChecked());
                        } else {
                            initVideoPaths();
                            Intent intent = new Intent(context, HikPlayActivity.class);
                            intent.putExtra("videoPath", fileUrl);
                            intent.putExtra("videoPaths", videoPaths);
                            intent.putExtra("isLocal", false);
                            HikLog.debugLog(TAG, "device:" + fileUrl);
                            context.startActivity(intent);
                        }
                    }
                });
            } else if (!StringUtil.isEmpty(remoteType) && remoteType.equals(AmbaUtil.getInstance().getNormalType())) {
                // Same handling as the event branch, except that the downloaded check looks in the
                // normal download folder.
                mViewHolder.imgPlay.setVisibility(View.VISIBLE);
                mViewHolder.imgPlay.setImageResource(R.drawable.btn_play_small_bg);
                if (FileUtil.fileExists(Config.NORMAL_DOWNLOAD_PATH + FileUtil.getFileNameWithType(path))) {
                    mViewHolder.imgDownloaded.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.imgDownloaded.setVisibility(View.GONE);
                }
                final String fileUrl = AmbaUtil.getHTTPUrl(path);
                final String thumbnailPath = AmbaUtil.getHTTPUrl(thumbPath);
                Glide.with(context)
                        .load(thumbnailPath)
                        .placeholder(R.drawable.img_default_video)
                        .fallback(R.drawable.img_default_video)
                        .into(mViewHolder.mImageView);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEditMode) {
                            mViewHolder.cbChosen.setChecked(!mViewHolder.cbChosen.isChecked());
                        } else {
                            initVideoPaths();
                            Intent intent = new Intent(context, HikPlayActivity.class);
                            intent.putExtra("videoPath", fileUrl);
                            intent.putExtra("videoPaths", videoPaths);
                            intent.putExtra("isLocal", false);
                            HikLog.debugLog(TAG, "device:" + fileUrl);
                            context.startActivity(intent);
                        }
                    }
                });
            } else if (type == 2 && StringUtil.isEmpty(remoteType)) {
                // Local image branch: it shows no play icon, and a tap opens ImageViewActivity
                // with the path under the "videoPath" extra plus the rebuilt imagePaths list.
                Glide.with(context)
                        .load(new File(AmbaUtil.getThumbPath(path)))
                        .placeholder(R.drawable.img_default_image)
                        .fallback(R.drawable.img_default_image)
                        .into(mViewHolder.mImageView);
                mViewHolder.imgPlay.setVisibility(View.GONE);
                mViewHolder.imgDownloaded.setVisibility(View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEditMode) {
                            mViewHolder.cbChosen.setChecked(!mViewHolder.cbChosen.isChecked());
                        } else {
                            initImagePaths();
                            Intent intent = new Intent(context, ImageViewActivity.class);
                            intent.putExtra("videoPath", path);
                            intent.putExtra("imagePaths", imagePaths);
                            intent.putExtra("isLocal", true);
                            context.startActivity(intent);
                        }
                    }
                });
            } else if (!StringUtil.isEmpty(remoteType) && remoteType.equals(AmbaUtil.getInstance().getImgType())) {
                // The cell loads the remote thumbnail's URL, not the full image.
                String fileUrl = AmbaUtil.getHTTPUrl(AmbaUtil.getThumbPath(path));
                HikLog.debugLog(TAG, "img:" + fileUrl);
                Glide.with(context)
                        .load(fileUrl)
                        .placeholder(R.drawable.img_default_image)
                        .fallback(R.drawable.img_default_image)
                        .into(mViewHolder.mImageView);
                mViewHolder.imgPlay.setVisibility(View.GONE);
                String filePath = Config.IMG_DOWNLOAD_PATH + FileUtil.getFileNameWithType(path);
                if (FileUtil.fileExists(filePath)) {
                    mViewHolder.imgDownloaded.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.imgDownloaded.setVisibility(View.GONE);
                }
                final String url = fileUrl;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEditMode) {
                            mViewHolder.cbChosen.setChecked(!mViewHolder.cbChosen.isChecked());
                        } else {
                            initImagePaths();
                            Intent intent = new Intent(context, ImageViewActivity.class);
                            // The full-image URL is derived from the thumbnail URL by replacing
                            // every ".thm" with ".jpg", e.g. .../IMG_1.thm becomes .../IMG_1.jpg.
                            intent.putExtra("videoPath", url.replace(".thm", ".jpg"));
                            intent.putExtra("imagePaths", imagePaths);
                            intent.putExtra("isLocal", false);
                            context.startActivity(intent);
                        }
                    }
                });
            } else {
                // Any other combination of file type and remote type gets a toast naming the path.
                // This runs on each bind, so the toast appears again whenever the cell scrolls
                // back into view.
                HikLog.debugLog(TAG, path);
                Toast.makeText(context, context.getString(R.string.file_not_recognized) + path, Toast.LENGTH_SHORT).show();
                // Nothing of the file the recycled view showed before stays, nor opens on a tap.
                Glide.clear(mViewHolder.mImageView);
                mViewHolder.mImageView.setImageResource(R.drawable.img_default_image);
                mViewHolder.imgPlay.setVisibility(View.GONE);
                mViewHolder.imgDownloaded.setVisibility(View.GONE);
                convertView.setOnClickListener(null);
            }

            // The checkbox only appears in edit mode; setIsEditMode triggers a rebind, so this
            // line runs again for every visible cell.
            mViewHolder.cbChosen.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            // The listener is replaced before the stored state is restored below, so that
            // setChecked call records state under this position. In the other order, the recycled
            // cell's previous listener would fire and write the state under its old position.
            mViewHolder.cbChosen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isEditMode) {
                        isSelected.put(position, isChecked);
                        int count = 0;
                        // Recounts every entry instead of keeping a running total, so the number
                        // sent to the fragment always matches the map, even when one cell reports
                        // the same state twice. E.g. {0:true, 1:false, 2:true} gives 2.
                        for (int i = 0; i < isSelected.size(); i++) {
                            if (isSelected.get(i)) {
                                count++;
                            }
                        }
                        mFragment.updateEditNumber(count);
                    }
                }
            });
            // State is only restored in edit mode; outside it, the checkbox may keep the recycled
            // cell's old state, but it is hidden then.
            if (isSelected.size() > 0 && isEditMode) {
                mViewHolder.cbChosen.setChecked(isSelected.get(position));
            }
            // DownloadQueue.isDownloading is keyed by file name with extension. A value of -1
            // swaps the play icon for the downloading icon, and a value of 1 hides the play icon
            // and shows the progress bar. Any other value, or no entry, leaves the icons the
            // branch above set.
            if (DownloadQueue.isDownloading.get(name) != null) {
                if (DownloadQueue.isDownloading.get(name) == -1) {
                    mViewHolder.imgPlay.setVisibility(View.VISIBLE);
                    mViewHolder.imgPlay.setImageResource(R.drawable.img_downloading);
                    mViewHolder.rpbDownload.setVisibility(View.GONE);
                }
                if (DownloadQueue.isDownloading.get(name) == 1) {
                    mViewHolder.imgPlay.setVisibility(View.GONE);
                    mViewHolder.rpbDownload.setVisibility(View.VISIBLE);
                }
            }
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder mHeaderHolder;
        if (convertView == null) {
            mHeaderHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.grid_header, parent, false);
            mHeaderHolder.mTextView = (TextView) convertView.findViewById(R.id.header);
            mHeaderHolder.mCount = (TextView) convertView.findViewById(R.id.header_count);
            convertView.setTag(mHeaderHolder);
        } else {
            mHeaderHolder = (HeaderViewHolder) convertView.getTag();
        }
        // The header shows the time of the item at this position, formatted with the date_format
        // string; a time of 0 shows the unknown-time text instead.
        if (list.size() > 0 && list.get(position).getTime() != 0) {
            mHeaderHolder.mTextView.setText(FileUtil.parseTimeToYMD(list.get(position).getTime(), context.getString(R.string.date_format)));
        } else if (list.size() > 0 && list.get(position).getTime() == 0) {
            mHeaderHolder.mTextView.setText(context.getString(R.string.unknown_time));
        }
        // Counts every item with the same section anywhere in the list, taking one full pass per
        // header. E.g. sections [4,4,7] give 2 for the header at position 0.
        if (list.size() > 0) {
            int section = list.get(position).getSection();
            int sectionCount = 0;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getSection() == section) {
                    sectionCount++;
                }
            }
            mHeaderHolder.mCount.setText(context.getString(R.string.album_count, String.valueOf(sectionCount)));
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The sticky grid library puts adjacent items that share this id under one header, so a
        // section split by other items gets more than one header.
        return list.get(position).getSection();
    }

    public static class HeaderViewHolder {
        public TextView mTextView;
        public TextView mCount;
    }

    public static class ViewHolder {
        public ImageView mImageView;
        public ImageView imgPlay;
        public ImageView imgDownloaded;
        public ImageView imgLock;
        public CheckBox cbChosen;
        public RoundProgressBar rpbDownload;
        public TextView tvName;
    }

    /**
     * Returns the live map, so any change the caller makes alters the adapter's selection state
     * directly.
     */
    public HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    /**
     * The rebind through notifyDataSetChanged is what shows or hides the checkboxes and restores
     * their checked states.
     */
    public void setIsEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        this.notifyDataSetChanged();
    }
}
