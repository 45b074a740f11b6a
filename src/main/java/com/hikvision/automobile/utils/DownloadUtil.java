/*
 * Downloads files over HTTP with xUtils HttpUtils and judges each result by comparing the saved
 * file's length with the response's content length. The simple overload only logs. The other
 * overload updates a caller-owned DownloadState and forwards progress to a ProcessListener, so one
 * state shared across a run of downloads gives one overall percentage. When a tracked file arrives
 * complete, its "_tmp" copy is renamed to the given name and a ".thm" thumbnail with the same base
 * URL is fetched into the same folder. Short or failed tracked files are deleted.
 */
package com.hikvision.automobile.utils;

import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class DownloadUtil {    
    private static final String TAG = DownloadUtil.class.getSimpleName();
    
    public static final String EMPTY_STRING = "";
    
    /**
     * Counters for a run of downloads. total sums each file's size as first reported. last sums
     * the sizes of files that finished complete. temp is the current file's size. current is last
     * plus the current file's bytes, result is current/total as a percent, and state tells whether
     * the latest file finished complete. As a non-static inner class it needs an enclosing
     * instance, as in new DownloadUtil().new DownloadState().
     */
    public class DownloadState {
        public long current = 0;
        public long total = 0;
        public long temp = 0;
        public long last = 0;
        
        public boolean state= false;
        public int  result = 0;
        
        public DownloadState() {
            current = 0; result = 0;
            total = 0; last = 0; temp = 0;
        }

        public long getCurrent() {
            return current;
        }

        public void setCurrent(long current) {
            this.current = current;
        }

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public boolean isState() {
            return state;
        }

        public void setState(boolean state) {
            this.state = state;
        }

        public long getTemp() {
            return temp;
        }

        public void setTemp(long temp) {
            this.temp = temp;
        }

        public long getLast() {
            return last;
        }

        public void setLast(long last) {
            this.last = last;
        }
    }

    /**
     * Only logs; nothing is reported to the caller. The logged name is the text after the last
     * "/", so "/sdcard/dvr/a.mp4" logs "a.mp4". An exception thrown while starting is printed and
     * swallowed.
     */
    public static void downloadFile(String url, String filePathName) {
        try {
        String fileName = filePathName.substring(filePathName.lastIndexOf("/") + 1, filePathName.length());
        HttpUtils httpUtils = new HttpUtils();        
            httpUtils.download(url, filePathName, true, true, new RequestCallBack<File>() {
                @Override
                public void onStart() {
                    Log.d(TAG, "start download file: " + fileName);
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    // With total 0 the double division gives NaN, cast to 0, or infinity, cast to
                    // Integer.MAX_VALUE, instead of throwing.
                    int result = (int) (((double) current / (double) total) * 100D);
                    Log.d(TAG, "downloading : " + result+ "%");
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    long filesLength = getFileSize(new File(filePathName));                    
                    long downloalLength = responseInfo.contentLength;
                    // A file shorter on disk than the content length is only logged as failed and
                    // left in place.
                    if(filesLength < downloalLength) {
                        Log.d(TAG, "download file failed: " + fileName);
                    } else {
                        Log.d(TAG, "download file sucess: " + fileName);
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    Log.d(TAG, "download file failed: " + fileName);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Call for one file at a time with the same state, since temp holds a single file's size and
     * concurrent downloads sharing it would mix their counts. listener must not be null, because
     * every callback calls it. fileName serves for logging and for the final rename.
     */
    public static void downloadFile(String url, String filePathName, String fileName, 
                                        final DownloadState state, final ProcessListener listener) {
        try {
            HttpUtils httpUtils = new HttpUtils();        
            httpUtils.download(url, filePathName, true, true, new RequestCallBack<File>() {
                @Override
                public void onStart() {
                    Log.d(TAG, "start download file: " + fileName);
                    // The next onLoading is this file's first, whatever its size.
                    state.temp = 0;
                    listener.onStart();
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    int result = (int) (((double) current / (double) total) * 100D);
                    Log.d(TAG, "result=" + current + "/" + total + " = " + result + " % ");
                    // A file's first report (temp reset in onStart) adds its size to the overall
                    // size. With a 100-byte file already finished (last 100) and a 300-byte second
                    // file 150 bytes in, the result is 250/400, or 62%.
                    if(state.temp != total) {
                        state.temp = total;
                        state.total += total;
                    }
                    state.current = state.last + current;
                    double tempResult = (double)state.current / (double)state.total;
                    state.result = (int)(tempResult * 100);
                    Log.d(TAG, "model result=: " + state.current + "/" + state.total + " = " + state.result + "%");
                    // The listener gets the run's overall percentage, not this file's own.
                    listener.onLoading(state.result);
                }

                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    long filesLength = getFileSize(new File(filePathName));                    
                    long downloalLength = responseInfo.contentLength;
                    // A short file is treated as failed: state is false, last is not advanced and
                    // the file is deleted.
                    if(filesLength < downloalLength) {
                        state.state = false;
                        
                        Log.d(TAG, "download file " + fileName + " failed");

                        deleteFile(filePathName);
                    } else {
                        state.state = true;
                        // Counted once, when the file is complete.
                        state.last += state.temp;
                        // Renames inside filePathName's directory, so this only takes effect when
                        // filePathName's name is fileName + "_tmp"; "/sdcard/dvr/a.mp4_tmp"
                        // becomes "/sdcard/dvr/a.mp4". The result is not checked.
                        renameFile(getFilePath(filePathName), fileName + "_tmp", fileName); //tmp回复为源文件名
                        downloadTHMFile(getThumbPath(url), getFilePath(filePathName));
                    }
                    
                    // Called for short files too, so the listener must read state.state to tell
                    // success from failure.
                    listener.onSuccess(responseInfo);
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    state.state = false;
                    
                    Log.d(TAG, "download file " + fileName + " failed");
                    
                    // delete unsuccessful file
                    deleteFile(filePathName);                    
                    
                    listener.onFailure(error, msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Every callback is empty, so the thumbnail's outcome is neither logged nor reported. filePath
     * must end with "/", as getFilePath's result does, because the name from url is appended
     * directly. Unlike the downloadFile overloads, exceptions are not caught here.
     */
    public static void downloadTHMFile(String url, String filePath) {
        String fileName = FileUtil.getFileNameWithType(url);
        final String filePathName = filePath + fileName;
        HttpUtils httpUtils = new HttpUtils();
        
        httpUtils.download(url, filePathName, true, true, new RequestCallBack<File>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            }
        });
    }
    
    private static boolean isEmpty(String str) {
        if (str == null || EMPTY_STRING.equals(str)) {
            return true;
        }
        return false;
    }
    
    /**
     * Replaces everything from the last "." with ".thm": "/DCIM/a.mp4" gives "/DCIM/a.thm".
     * Returns null when there is no dot.
     */
    public static String getThumbPath(String filePath) {
        String thumbPath;
        int lastDotPos = filePath.lastIndexOf(".");
        if (lastDotPos == -1) {
            Log.i(TAG, "get Thumbnail error with path " + filePath);
            return null;
        }
        
        thumbPath = filePath.substring(0, lastDotPos) + ".thm";
        
        return thumbPath;
    }
    
    /**
     * File.length() returns 0 for a missing file, so a missing file compares as shorter than any
     * positive content length.
     */
    private static long getFileSize(File f) {
        long size = 0;

        size = f.length();

        return size;
    }
    
    /**
     * Keeps everything up to and including the last "/": "/sdcard/dvr/a.mp4" gives "/sdcard/dvr/".
     * A string with no slash gives "", because -1 + 1 is 0.
     */
    private static String getFilePath(String url) {
        String path;
        path = url.substring(0, url.lastIndexOf("/") + 1);
        return path;
    }
    
    /**
     * Returns false for a null or empty path, a directory, a failed delete or an exception.
     */
    private static boolean deleteFile(String filePathName) {
        if (!TextUtils.isEmpty(filePathName)) {
            try {
                File file = new File(filePathName);
                if (file.isDirectory()) {
                    return false;
                }
                return file.delete();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else
            return false;
    }
    
    /**
     * Receives the tracked downloadFile overload's events. onLoading gets DownloadState.result.
     */
    public interface ProcessListener {
        void onStart();

        void onLoading(int progress);

        void onSuccess(ResponseInfo<File> responseInfo);

        void onFailure(HttpException error, String msg);
    }
    
    /**
     * Returns true only when both names are non-empty, they differ, the old file exists in path
     * and renameTo succeeds. The result of deleting an existing target is ignored.
     */
    public static boolean renameFile(String path, String oldname, String newname) {
        if (!isEmpty(oldname) && !isEmpty(newname)) {
            if (!oldname.equals(newname)) {//新的文件名和以前文件名不同时,才有必要进行重命名
                File oldfile = new File(path, oldname);
                if (oldfile.exists()) {
                    File newfile = new File(path, newname);
                    if (newfile.exists())//若在该目录下已经有一个文件和新文件名相同，则先删除该文件
                        newfile.delete();
                    return oldfile.renameTo(newfile);
                }
            }
            return false;
        }
        return false;
    }
}
