/*
 * Fills the album grid with images listed by the device and keeps it in step with device
 * notifications. refresh and loadMore send paged list requests; replies come back through
 * receiverMessage, go through the handler, and are parsed in handleMessage. Page replies append
 * items and re-section the grid. Deletion and capture notifications remove or insert items, or are
 * buffered while edit mode is on. Card removal or error empties the grid, and card insertion
 * triggers a full refresh.
 */
package com.hikvision.automobile.fragment;

import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;

import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.AmbaConstant;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.DeviceFileModel;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The delete button is hidden for this tab, so only download and select-all apply here.
 */
public class AlbumCaptureFragment extends AlbumBaseFragment implements AmbaListener {
    public static final String TAG = AlbumCaptureFragment.class.getSimpleName();

    @Override
    protected void findView(View view) {
        super.findView(view);
        view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
    }

    @Override
    protected void addSubscribeList() {
        // Registers under TAG for listing, image list, send-failure and notification messages, so
        // handleMessage sees only these message ids.
        List<Integer> subscribeList = new ArrayList<>();
        subscribeList.add(AmbaConstant.AMBA_LS);
        subscribeList.add(AmbaConstant.AMBA_GET_MEDIA_FILE_LIST_IMG);
        subscribeList.add(AmbaConstant.AMBA_SEND_FAILED);
        subscribeList.add(AmbaConstant.AMBA_NOTIFICATION);
        AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
    }

    @Override
    protected void refresh() {
        // Resets the offset and empties the list so the first page reply rebuilds the grid from
        // scratch.
        index = 0;
        mGridItemModels.clear();
        requestFileList();
    }

    @Override
    protected void loadMore() {
        requestFileList();
    }

    private void requestFileList() {
        AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_MEDIA_FILE_LIST_IMG, String.valueOf(index), null);
    }



    /**
     * Builds a grid item for a newly captured photo; file type 2 marks it as an image, and its
     * time is parsed from the file name so sortList can section it.
     */
    private GridItemModel getImageItem(String param) {
        GridItemModel item = new GridItemModel();
        item.setRemoteType(AmbaUtil.getInstance().getImgType());
        item.setPath(param);
        item.setFileType(2);
        item.setTime(AmbaUtil.getFileTime(FileUtil.getFileNameWithType(param)));
        return item;
    }

    /**
     * 接收Amba回调数据
     */
    @Override
    public void receiverMessage(int msgID, String msg) {
        // Wraps the raw reply in a Message and posts it to mHandler instead of handling it inside
        // the callback.
        Message message = Message.obtain();
        message.what = msgID;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    @Override
    public void handleMessage(@NonNull Message message) {
        // Replies can arrive after the fragment is detached; getActivity and resources would not
        // be usable then.
        if (!isAdded()) {
            return;
        }
        // Ends both spinners before any checks, so a failed or empty reply still stops the refresh
        // animation.
        srlAlbum.finishRefresh(true);
        srlAlbum.finishLoadmore(true);

        String msg = (String) message.obj;
        if (StringUtil.isEmpty(msg)) {
            return;
        }

        if (msg.equals("amba_send_failed")) {
            HikLog.debugLog(TAG, "amba_send_failed");
            connectFail();
        } else {
            // A nonzero result reports failure to the parent and shows a reason looked up from
            // that code through ErrorInfo.
            int result = AnalysicResult.getRval(msg);
            if (result != 0) {
                connectFail();
                getActivity().runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        int errorPosition = mErrorInfo.getErrorPositon(result);
                        showToast(getActivity(), mErrorInfo.getErrorReason
                                (errorPosition));
                    }
                });
            } else {
                int msgId = AnalysicResult.getMsgId(msg);
                GridItemModel item;
                switch (msgId) {
                    case AmbaConstant.AMBA_GET_MEDIA_FILE_LIST_IMG:
                        DeviceFileModel model = AmbaUtil.getInstance().getDeviceFileList(msg, AmbaUtil.getInstance()
                                .getImgType());
                        // Pages are 20 files. For example, with a total of 45: offset 0 gives
                        // hasMore true, 20 gives true, and 40 gives false because 45 is not above
                        // 60.
                        hasMore = model.getTotal() > index + 20;
                        index += 20;

                        srlAlbum.setEnableLoadmore(hasMore);
                        List<GridItemModel> list = model.getFileList();
                        mGridItemModels.addAll(list);
                        sortList(mGridItemModels);
                        // The selection map is rebuilt after each page so it covers the new
                        // positions.
                        mStickyGridAdapter.initIsSelected();
                        mStickyGridAdapter.notifyDataSetChanged();
                        break;

                    case AmbaConstant.AMBA_NOTIFICATION:
                        NotificationJson notif = AmbaUtil.getNotificationJSON(msg);
                        if ("file_del".equals(notif.getType())) {
                            HikLog.debugLog(TAG, "file_del:" + notif.getParam());
                            // History files are ignored; otherwise the path is buffered in edit
                            // mode, or the first case-insensitive match is removed right away.
                            if (!AmbaUtil.isHistoryFile(notif.getParam())) {
                                if (isEditMode) {
                                    tmpToDelete.add(notif.getParam());
                                } else {
                                    for (GridItemModel tmp : mGridItemModels) {
                                        if (tmp.getPath().equalsIgnoreCase(notif.getParam())) {
                                            mGridItemModels.remove(tmp);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if ("photo_taken".equals(notif.getType())) {
                            HikLog.debugLog(TAG, "photo_taken:" + notif.getParam());
                            // Only image files are added; in normal mode the item is inserted and
                            // then the whole list is re-sorted, so its final position comes from
                            // sortList.
                            if (AmbaUtil.isImageFile(notif.getParam())) {
                                item = getImageItem(notif.getParam());
                                if (isEditMode) {
                                    tmpToAdd.add(item);
                                } else {
                                    mGridItemModels.add(0, item);
                                    sortList(mGridItemModels);
                                    mStickyGridAdapter.initIsSelected();
                                    mStickyGridAdapter.notifyDataSetChanged();
                                }
                            }
                        } else if ("auto_file_delete".equals(notif.getType())) {
                            HikLog.debugLog(TAG, "auto_file_delete:" + notif.getParam());
                            if (!AmbaUtil.isHistoryFile(notif.getParam())) {
                                if (isEditMode) {
                                    tmpToDelete.add(notif.getParam());
                                } else {
                                    for (GridItemModel tmp : mGridItemModels) {
                                        if (tmp.getPath().equalsIgnoreCase(notif.getParam())) {
                                            mGridItemModels.remove(tmp);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if ("SD_rm".equalsIgnoreCase(notif.getType())) {
                            // Card removal and card error both empty the grid; unlike deletions,
                            // this is not buffered during edit mode.
                            mGridItemModels.clear();
                            mStickyGridAdapter.notifyDataSetChanged();
                        } else if ("SD_err".equalsIgnoreCase(notif.getType())) {
                            mGridItemModels.clear();
                            mStickyGridAdapter.notifyDataSetChanged();
                        } else if ("SD_insert".equalsIgnoreCase(notif.getType())) {
                            // Card insertion reloads from offset 0 by way of refresh.
                            refresh();
                        }
                        // Runs after every notification type so removals done in the branches
                        // above are drawn.
                        mStickyGridAdapter.notifyDataSetChanged();
                        break;

                }
            }

        }
    }


}
