/*
 * Shows the media files that ImageScanner finds on the phone and lets the user delete the selected
 * ones together with their thumbnails. Every refresh, including the one in each onResume, rescans
 * and rebuilds mGridItemModels inside the scan callback, keeping only file types 2 and 3. Deletion
 * takes the selected paths from the adapter's flags, asks for confirmation in the activity's
 * custom dialog, then deletes the files, rescans and resets the parent's count label.
 */
package com.hikvision.automobile.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.ImageScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumLocalFragment extends AlbumBaseFragment {
    public static final String TAG = AlbumLocalFragment.class.getSimpleName();

    @Override
    protected void initView(View v) {
        super.initView(v);
        // The scan has no pages: load-more stays off, also after edit mode.
        hasMore = false;
        srlAlbum.setEnableLoadmore(false);
        // The download button is hidden on this tab.
        v.findViewById(R.id.btn_download).setVisibility(View.GONE);
    }

    @Override
    protected void refresh() {
        // There are no pages here, so a refresh is always a full rescan.
        initLocalMedia();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Files may have been downloaded or deleted meanwhile: on the other tabs, in the viewer or
        // the player.
        refresh();
    }


    private void initLocalMedia() {
        // An exception thrown while the scan is being started is only printed, and the list keeps
        // its old content.
        try {
            HikLog.debugLog(TAG, "init local media");
            ImageScanner mScanner = new ImageScanner(getContext());
            mScanner.scanMedia(new ImageScanner.ScanMediaCompleteCallBack() {
                @Override
                public void scanComplete(List<File> files) {
                    // Only finishRefresh is needed, because load-more is disabled on this tab.
                    srlAlbum.finishRefresh(true);
                    // The list is cleared inside the callback, so the old items stay visible until
                    // the scan completes.
                    mGridItemModels.clear();
                    for (File file : files) {
                        String path = file.getAbsolutePath();
                        long times = file.lastModified();
                        GridItemModel mGridItemModel = new GridItemModel(path, times);
                        // Items of any other file type are dropped.
                        if (mGridItemModel.getFileType() == 3 || mGridItemModel.getFileType() == 2) {
                            mGridItemModels.add(mGridItemModel);
                        }
                    }
                    sortList(mGridItemModels);
                    //重绘已选小图标
                    mStickyGridAdapter.initIsSelected();
                    mStickyGridAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClickDelete() {
        List<String> filePaths = new ArrayList<>();
        //获取所有选中文件路径
        for (int i = 0; i < mStickyGridAdapter.getIsSelected().size(); i++) {
            if (mStickyGridAdapter.getIsSelected().get(i)) {
                String filePath = mGridItemModels.get(i).getPath();
                filePaths.add(filePath);
            }
        }

        // With nothing selected, a toast is shown and no dialog opens.
        if (filePaths.size() <= 0) {
            //弹出提示信息
            showToast(getActivity(), getResources().getString(R.string.select_at_least_one_file));
            return;
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ok_cancel, null);
        TextView deleteText = (TextView) view.findViewById(R.id.confirm_title);
        deleteText.setText(R.string.delete_file_sure);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).dismissCustomDialog();
            }
        });
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each file is handled on its own. A failed delete shows a toast with the file's
                // name and continues with the next file, and the thumbnail delete is attempted
                // either way, with a failure only logged.
                for (int i = 0; i < filePaths.size(); i++) {
                    String filePath = filePaths.get(i);
                    File file = new File(filePath);
                    boolean isDeleted = file.delete();
                    if (!isDeleted) {
                        showToast(getActivity(), FileUtil.getFileNameIndex(filePath) + getResources().getString(R.string.delete_file_failed));
                    }
                    //尝试删除对应的缩略图
                    String thumbnailPath = AmbaUtil.getThumbPath(filePaths.get(i));
                    File thumbnail = new File(thumbnailPath);
                    boolean isThumbDeleted = thumbnail.delete();
                    if (!isThumbDeleted) {
                        HikLog.debugLog(TAG, "delete thumbnail failed");
                    }
                }
                //刷新列表
                initLocalMedia();
                ((AlbumFragment) getParentFragment()).updateEditNumber(0);

                ((MainActivity) getActivity()).dismissCustomDialog();
            }
        });
        ((MainActivity) getActivity()).showCustomDialog(view, R.style.dialog, null, null, null, true);
    }
}
