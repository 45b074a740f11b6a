/*
 * Shows a device's album as a date-sectioned grid with pull-to-refresh, load-more, an edit mode
 * for multi-select, and batch download through a dialog. Subclasses supply what to subscribe to
 * and how to refresh and load pages; this class owns the shared list, the adapter bound to it, and
 * the edit-mode buffers. While edit mode is on, incoming additions and deletions are held in
 * tmpToAdd and tmpToDelete, and exitEditMode merges them into the list. A broadcast receiver
 * registered for the life of the view ends the download flow by clearing the keep-screen-on flag,
 * dismissing the dialog and showing a result toast.
 */
package com.hikvision.automobile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.hikvision.automobile.R;
import com.hikvision.automobile.adapter.StickyGridAdapter;
import com.hikvision.automobile.base.BaseFragment;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.WeakReferenceHandler;
import com.hikvision.automobile.utils.YMComparator;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses override addSubscribeList, refresh, loadMore, onClickDelete and handleMessage; the
 * defaults here do nothing, so a plain instance shows an empty grid.
 */
public class AlbumBaseFragment extends BaseFragment implements WeakReferenceHandler.IHandler, View.OnClickListener {
    public static final String TAG = "AlbumBaseFragment";

    /**
     * Holds the fragment weakly; subclasses post device callbacks here so they are handled in
     * handleMessage instead of inside the callback.
     */
    protected WeakReferenceHandler<AlbumBaseFragment> mHandler = new WeakReferenceHandler<>(this);

    protected SmartRefreshLayout srlAlbum;
    protected StickyGridHeadersGridView gvAlbum;

    /**
     * hasMore decides whether load-more is turned back on when edit mode ends; index is the paging
     * offset that subclasses send with each request.
     */
    protected boolean hasMore = true;
    protected int index = 0;
    protected List<GridItemModel> mGridItemModels = new ArrayList<>();
    /**
     * Buffers for changes that arrive during edit mode, so positions in the adapter's selection
     * map stay matched to mGridItemModels until the user leaves edit mode.
     */
    protected List<GridItemModel> tmpToAdd = new ArrayList<>();
    protected List<String> tmpToDelete = new ArrayList<>();
    protected StickyGridAdapter mStickyGridAdapter;
    private LinearLayout llBottomOptions;

    /**
     * 错误信息工具类
     */
    protected ErrorInfo mErrorInfo;

    /**
     * 是否正在编辑
     */
    protected boolean isEditMode;
    protected FileDownloadingDialogFragment downloadingDialogFragment;

    /**
     * Maps a formatted date string to a section number. Nothing here resets the map or the
     * counter, so a date keeps its number across refreshes and new dates get the next higher
     * number.
     */
    private Map<String, Integer> sectionMap = new HashMap<>();
    private int section = 1;
    /**
     * Lives on the fragment object rather than the view, so autoRefresh runs only for the first
     * view this instance creates, or the next one after AlbumFragment sets it again (connect, retry).
     */
    boolean needToRefresh = true; // 默认需要刷新

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_album_base);
    }

    @Override
    protected void findView(View view) {
        srlAlbum = (SmartRefreshLayout) view.findViewById(R.id.srl_album);
        gvAlbum = (StickyGridHeadersGridView) view.findViewById(R.id.gv_album);
        // The adapter gets this same list object, so later changes to mGridItemModels appear after
        // notifyDataSetChanged; it assumes the parent fragment is an AlbumFragment.
        mStickyGridAdapter = new StickyGridAdapter(getContext(), mGridItemModels, (AlbumFragment) getParentFragment());
        gvAlbum.setAdapter(mStickyGridAdapter);

        llBottomOptions = (LinearLayout) view.findViewById(R.id.ll_bottom_options);
        view.findViewById(R.id.btn_download).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_select_all).setOnClickListener(this);
    }

    @Override
    protected void initView(View view) {
        // 注册广播
        registerDownloadBroadcastReceiver();
        // Created here rather than in findView because it needs the activity; subclasses read it
        // when a device reply carries a nonzero result.
        this.mErrorInfo = new ErrorInfo(getActivity());
        // 禁用自动加载更多
        srlAlbum.setEnableAutoLoadmore(false);
        // Pull-down and load-more gestures go straight to the overridable refresh and loadMore
        // hooks.
        srlAlbum.setOnRefreshLoadmoreListener(new OnRefreshLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                loadMore();
            }

            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refresh();
            }
        });

        // Subscribes before autoRefresh below, so the reply to the first request already has a
        // listener.
        addSubscribeList();
        // 首次创建视图时自动刷新
        if (needToRefresh) {
            needToRefresh = false;
            srlAlbum.autoRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in initView; each new view registers again.
        unregisterDownloadBroadcastReceiver();
    }

    /**
     * Default does nothing; subclasses that post to mHandler override this.
     */
    @Override
    public void handleMessage(@NonNull Message message) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download:
                onClickDownload();
                break;

            case R.id.btn_delete:
                onClickDelete();
                break;

            case R.id.btn_select_all:
                onClickSelectAll();
                break;
        }
    }


    /**
     * Collects the paths of selected positions. The selection map is indexed by list position, so
     * it must match mGridItemModels, which edit-mode buffering keeps true.
     */
    protected void onClickDownload() {
        List<String> fileUrls = new ArrayList<>();
        for (int i = 0; i < mStickyGridAdapter.getIsSelected().size(); i++) {
            if (mStickyGridAdapter.getIsSelected().get(i)) {
                String fileUrl = mGridItemModels.get(i).getPath();
                fileUrls.add(fileUrl);
            }
        }

        // The selection is cleared whether or not anything was chosen, so an empty selection only
        // shows the toast.
        mStickyGridAdapter.initIsSelected();
        if (fileUrls.size() <= 0) {
            showToast(getActivity(), getResources().getString(R.string.select_at_least_one_file));
        } else {
            for (int i = 0; i < fileUrls.size(); i++) {
                String fileUrl = "http://" + AmbaUtil.getInstance().getServerAddress() + "/SMCAR/DOWNLOAD" + fileUrls.get(i);
                fileUrls.set(i, fileUrl);
            }
            // Keeps the screen on during the download; the broadcast receiver clears this flag
            // when any of the four download results arrives.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            downloadingDialogFragment = new FileDownloadingDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("param_url_list", (ArrayList<String>) fileUrls);
            downloadingDialogFragment.setArguments(bundle);
            downloadingDialogFragment.showAllowingStateLoss(getChildFragmentManager());
        }
    }

    protected void onClickDelete() {

    }

    /**
     * Toggles the selection: if every item is selected, all are cleared, otherwise all are
     * selected. For example, with 3 items and only 2 selected, all 3 become selected.
     */
    protected void onClickSelectAll() {
        Map<Integer, Boolean> selected = mStickyGridAdapter.getIsSelected();

        boolean hasSelectedAll = true;
        for (int i = 0; i < mGridItemModels.size(); i++) {
            if (!selected.get(i)) {
                hasSelectedAll = false;
                break;
            }
        }
        if (hasSelectedAll) {
            for (int i = 0; i < mGridItemModels.size(); i++) {
                selected.put(i, false);
            }
        } else {
            for (int i = 0; i < mGridItemModels.size(); i++) {
                selected.put(i, true);
            }
        }
        mStickyGridAdapter.notifyDataSetChanged();
    }

    /**
     * Turns off refresh and load-more so the list cannot change under the user's selection while
     * the bottom options are shown.
     */
    public void enterEditMode() {
        srlAlbum.setEnableRefresh(false);
        srlAlbum.setEnableLoadmore(false);
        llBottomOptions.setVisibility(View.VISIBLE);
        mStickyGridAdapter.initIsSelected();
        mStickyGridAdapter.setIsEditMode(true);
        isEditMode = true;
    }

    public void exitEditMode() {
        srlAlbum.setEnableRefresh(true);
        // Load-more comes back only if the last page reply said more files remain.
        srlAlbum.setEnableLoadmore(hasMore);
        llBottomOptions.setVisibility(View.GONE);
        mStickyGridAdapter.setIsEditMode(false);
        isEditMode = false;

        // Applies the buffered additions first, then removes the buffered paths, matching by
        // case-insensitive path and taking only the first match for each path.
        if (tmpToAdd.size() > 0) {
            mGridItemModels.addAll(tmpToAdd);
            tmpToAdd.clear();
        }
        if (tmpToDelete.size() > 0) {
            for (String path : tmpToDelete) {
                for (GridItemModel item : mGridItemModels) {
                    if (item.getPath().equalsIgnoreCase(path)) {
                        mGridItemModels.remove(item);
                        break;
                    }
                }
            }
            tmpToDelete.clear();
        }
        // Re-sorts and reassigns sections, because the merged items may belong to new or different
        // dates.
        sortList(mGridItemModels);
        mStickyGridAdapter.notifyDataSetChanged();
    }

    protected void addSubscribeList() {
        // nothing
    }

    protected void loadMore() {
        // nothing
    }

    protected void refresh() {
        // nothing
    }

    /**
     * Sorts with YMComparator and then tags each item with a section number by its formatted date.
     * For example, two photos taken on the same day share one section, and items whose time is 0
     * all fall under the unknown-time label.
     */
    protected void sortList(List<GridItemModel> list) {
        Collections.sort(list, new YMComparator());
        for (GridItemModel mGridItemModel : list) {
            String ym;
            if (mGridItemModel.getTime() == 0) {
                ym = getString(R.string.unknown_time);
            } else {
                ym = FileUtil.parseTimeToYMD(mGridItemModel.getTime(), getString(R.string.date_format));
            }

            if (!sectionMap.containsKey(ym)) {
                mGridItemModel.setSection(section);
                sectionMap.put(ym, section);
                section++;
            } else {
                mGridItemModel.setSection(sectionMap.get(ym));
            }
        }
    }

    /**
     * Passes connection failures up to the parent, which must be an AlbumFragment.
     */
    protected void connectFail() {
        ((AlbumFragment) getParentFragment()).onConnectFail();
    }

    /**
     * 注册文件下载完成广播监听
     */
    private void registerDownloadBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("multi_download_finished");
        filter.addAction("multi_download_failed");
        filter.addAction("multi_download_canceled");
        filter.addAction("multi_download_no_space");
        // Listens for the end states of a batch download; each one ends the download flow in
        // mReceiver.
        getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * 取消注册文件下载完成广播监听
     */
    private void unregisterDownloadBroadcastReceiver() {
        // Uses the activity, so it must run before the fragment is detached; onDestroyView calls
        // it after super.
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Every action first clears keep-screen-on, dismisses the dialog if one was shown, and redraws
     * the grid, then chooses a toast by action.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            HikLog.debugLog(TAG, "MyReceiver:" + action);
            // 取消屏幕常亮
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // 下载对话框取消
            if (downloadingDialogFragment != null) downloadingDialogFragment.dismiss();
            // 刷新适配器
            mStickyGridAdapter.notifyDataSetChanged();

            int count;
            // 文件下载完成
            if ("multi_download_finished".equalsIgnoreCase(action)) {
                count = intent.getIntExtra("multi_download_finished_count", 0);
                if (count == 0) {
                    showToast(context, getString(R.string.download_failure_with_photo_count_zero));
                } else {
                    showToast(context, getString(R.string.download_success_with_photo_count, count));
                }
            }

            // 取消下载
            if ("multi_download_canceled".equalsIgnoreCase(action)) {
                // Cancel and failure read the same finished-count extra, so a partly completed
                // batch still reports how many files arrived, e.g. a count of 3 shows the success
                // message with 3.
                count = intent.getIntExtra("multi_download_finished_count", 0);
                if (count == 0) {
                    showToast(context, getString(R.string.download_failure_with_photo_cancel));
                } else {
                    showToast(context, getString(R.string.download_success_with_photo_count, count));
                }
            }

            // 下载失败
            if ("multi_download_failed".equalsIgnoreCase(action)) {
                count = intent.getIntExtra("multi_download_finished_count", 0);
                if (count == 0) {
                    showToast(context, getString(R.string.download_failure_with_photo_count_zero));
                } else {
                    showToast(context, getString(R.string.download_success_with_photo_count, count));
                }

            }

            // 空间满
            if ("multi_download_no_space".equalsIgnoreCase(action)) {
                // No count is read for this action; it only reports that storage is full.
                showToast(context, getString(R.string.download_failure_with_no_space));
            }
        }
    };

}
