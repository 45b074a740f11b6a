/*
 * Lists the event files stored on the device in the album grid, 20 entries per page, and keeps
 * that list in step with the device's notifications. addSubscribeList registers four message ids
 * with AmbaUtil. receiverMessage posts each reply to mHandler, and handleMessage processes it
 * there. A send failure or a non-zero rval counts as a connection failure; any other reply is
 * dispatched on its message id. refresh clears the list and asks for the page at index 0, loadMore
 * asks for the page at the current index, and each list reply moves index forward by 20. While
 * edit mode is on, files announced as added or deleted are queued in tmpToAdd or tmpToDelete
 * instead of changing mGridItemModels.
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

public class AlbumEventFragment extends AlbumBaseFragment implements AmbaListener {
    /**
     * Used as the key for the listener registration in AmbaUtil and as the log tag.
     */
    public static final String TAG = AlbumEventFragment.class.getSimpleName();

    @Override
    protected void findView(View v) {
        super.findView(v);
        // 紧急事件不需要删除按钮
        v.findViewById(R.id.btn_delete).setVisibility(View.GONE);
    }

    @Override
    protected void addSubscribeList() {
        // Only these four ids reach receiverMessage. A successful AMBA_LS reply is ignored in
        // handleMessage, but a non-zero rval on it still triggers connectFail.
        List<Integer> list = new ArrayList<>();
        list.add(AmbaConstant.AMBA_LS);
        list.add(AmbaConstant.AMBA_GET_MEDIA_FILE_LIST_EVENT);
        list.add(AmbaConstant.AMBA_SEND_FAILED);
        list.add(AmbaConstant.AMBA_NOTIFICATION);
        AmbaUtil.getInstance().registerAmbaListener(TAG, list, this);
    }

    @Override
    protected void refresh() {
        // Resetting index and clearing the list before the request means the reply rebuilds the
        // grid from the first page instead of appending to stale items.
        index = 0;
        mGridItemModels.clear();
        AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_MEDIA_FILE_LIST_EVENT, String.valueOf(index), null);
    }

    @Override
    protected void loadMore() {
        // index is not changed here; it already points past the last page received, e.g. 40 after
        // two replies.
        AmbaUtil.getInstance().sendRequest(AmbaConstant.AMBA_GET_MEDIA_FILE_LIST_EVENT, String.valueOf(index), null);
    }

    /**
     * Builds a grid item from nothing but a path announced by a file_new notification, so one new
     * file can be shown without asking for the list again. The file type is fixed at 3, and the
     * thumbnail path and time are derived from the path.
     */
    private GridItemModel getEventItem(String path) {
        GridItemModel item = new GridItemModel();
        item.setRemoteType(AmbaUtil.getInstance().getEventType());
        item.setPath(path);
        item.setFileType(3);
        item.setThumbPath(AmbaUtil.getThumbPath(item.getPath()));
        item.setTime(AmbaUtil.getFileTime(FileUtil.getFileNameWithType(path)));
        return item;
    }

    @Override
    public void receiverMessage(int msgID, String msg) {
        // The message id and text are posted to mHandler, so handleMessage runs on the handler's
        // thread instead of inside the listener callback.
        Message message = Message.obtain();
        message.what = msgID;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    @Override
    public void handleMessage(@NonNull Message message) {
        // Replies that arrive after the fragment is detached are dropped, because the body uses
        // getActivity() and the views.
        if(isAdded()) {
            // Both spinners are stopped for every message, so a failure or notification also ends
            // a pending pull-to-refresh or load-more.
            srlAlbum.finishRefresh(true);
            srlAlbum.finishLoadmore(true);
            String msg = (String) message.obj;
            if (StringUtil.isEmpty(msg)) {
                return;
            }
            // This literal marks a request that never reached the device, as opposed to a reply
            // that carries an error code.
            if (msg.equals("amba_send_failed")) {
                HikLog.debugLog(TAG, "amba_send_failed");
                connectFail();
            } else {
                // An rval of 0 means success. Any other value is an error code, mapped through
                // mErrorInfo to a reason that is shown as a toast.
                final int result = AnalysicResult.getRval(msg);
                if (result != 0) {
                    connectFail();
                    getActivity().runOnUiThread(new Thread(){
                        @Override
                        public void run() {
                            int errorPosition = mErrorInfo.getErrorPositon(result);
                            showToast(getActivity(), mErrorInfo.getErrorReason(errorPosition));
                        }
                    });
                } else {
                    switch (AnalysicResult.getMsgId(msg)) {
                        case AmbaConstant.AMBA_LS:
                            break;
                        // 查询事件文件列表
                        case AmbaConstant.AMBA_GET_MEDIA_FILE_LIST_EVENT:
                            DeviceFileModel model = AmbaUtil.getInstance().getDeviceFileList(msg, AmbaUtil.getInstance().getEventType());
                            // With a total of 45, the reply at index 0 gives 45 > 20 and the reply
                            // at 20 gives 45 > 40, so hasMore is true both times. The reply at 40
                            // gives 45 > 60, which is false, so load-more is switched off.
                            hasMore = model.getTotal() > index + 20;
                            index += 20;
                            srlAlbum.setEnableLoadmore(hasMore);
                            List<GridItemModel> list = model.getFileList();
                            // The page is appended and then the whole list is sorted, so the order
                            // in which the device sends entries does not matter.
                            mGridItemModels.addAll(list);
                            sortList(mGridItemModels);
                            // 重置已选标志位
                            mStickyGridAdapter.initIsSelected();
                            mStickyGridAdapter.notifyDataSetChanged();
                            break;
                        // 设备通知
                        case AmbaConstant.AMBA_NOTIFICATION:
                            NotificationJson notification = AmbaUtil.getNotificationJSON(msg);
                            if ("file_new".equals(notification.getType())) {
                                HikLog.debugLog(TAG, "file_new:" + notification.getParam());
                                // 如果是事件文件也添加到事件文件列表
                                if (AmbaUtil.isEventFile(notification.getParam())) {
                                    GridItemModel item = getEventItem(notification.getParam());
                                    // Exact path match, so a file already fetched in a page is not
                                    // listed twice.
                                    boolean isExist = false;
                                    for (int i = 0; i < mGridItemModels.size(); i++) {
                                        if (mGridItemModels.get(i).getPath().equals(item.getPath())) {
                                            isExist = true;
                                        }
                                    }
                                    if (!isExist) {
                                        if (isEditMode) {
                                            tmpToAdd.add(item);
                                        } else {
                                            // Inserting at 0 is followed by sortList, so the final
                                            // position comes from the sort, not from the insert.
                                            mGridItemModels.add(0, item);
                                            sortList(mGridItemModels);
                                        }
                                    }
                                }
                            } else if ("file_del".equals(notification.getType())) {
                                // 移除文件
                                HikLog.debugLog(TAG, "file_del:" + notification.getParam());
                                // Paths accepted by AmbaUtil.isHistoryFile are ignored by this
                                // tab.
                                if (!AmbaUtil.isHistoryFile(notification.getParam())) {
                                    if (isEditMode) {
                                        tmpToDelete.add(notification.getParam());
                                    } else {
                                        // The match ignores case, unlike the exact match used for
                                        // file_new. The break right after remove stops the
                                        // for-each before its iterator is advanced on the changed
                                        // list.
                                        for (GridItemModel item : mGridItemModels) {
                                            if (item.getPath().equalsIgnoreCase(notification.getParam())) {
                                                mGridItemModels.remove(item);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else if ("auto_file_delete".equals(notification.getType())) {
                                // 移除文件
                                HikLog.debugLog(TAG, "auto_file_delete:" + notification.getParam());
                                if (!AmbaUtil.isHistoryFile(notification.getParam())) {
                                    if (isEditMode) {
                                        tmpToDelete.add(notification.getParam());
                                    } else {
                                        for (GridItemModel item : mGridItemModels) {
                                            if (item.getPath().equalsIgnoreCase(notification.getParam())) {
                                                mGridItemModels.remove(item);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else if ("SD_rm".equalsIgnoreCase(notification.getType())) {
                                // A removed or failing card empties the grid at once, with no
                                // request to the device.
                                mGridItemModels.clear();
                                mStickyGridAdapter.notifyDataSetChanged();

                            } else if ("SD_err".equalsIgnoreCase(notification.getType())) {
                                mGridItemModels.clear();
                                mStickyGridAdapter.notifyDataSetChanged();

                            } else if ("SD_insert".equalsIgnoreCase(notification.getType())) {
                                // When a card is inserted, the list is reloaded from page 0.
                                refresh();
                            }
                            // A single repaint covers every notification type, including ones that
                            // changed nothing.
                            mStickyGridAdapter.notifyDataSetChanged();
                            break;
                    }
                }
            }
        }
    }
}
