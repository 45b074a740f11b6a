/*
 * Stand-in for xUtils 2 HttpHandler: one request done with HttpURLConnection on the thread that
 * runs it. Its callbacks are posted to the main looper in order (onStart, onLoading..., then
 * onSuccess or onFailure); cancel() stops the transfer and drops the callbacks not yet run.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpHandler<T> implements Runnable {
    /**
     * Bytes between two onLoading calls.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final String target;
    private final boolean autoResume;
    private final int timeout;
    private final SSLSocketFactory sslSocketFactory;
    private final RequestCallBack<T> callBack;
    private volatile boolean cancelled = false;

    /**
     * target is the file to download to, or null to hand on the response body as a String.
     */
    public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, String target,
                       boolean autoResume, int timeout, SSLSocketFactory sslSocketFactory,
                       RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.target = target;
        this.autoResume = autoResume;
        this.timeout = timeout;
        this.sslSocketFactory = sslSocketFactory;
        this.callBack = callBack;
    }

    public void cancel() {
        cancelled = true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }
            conn.setRequestMethod(method.name());
            File file = target == null ? null : new File(target);
            long existing = file != null && autoResume && file.exists() ? file.length() : 0;
            if (existing > 0) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            if (method == HttpRequest.HttpMethod.POST && params != null) {
                byte[] body = params.encode().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            if (code >= 300) {
                String msg = conn.getResponseMessage();
                fail(new HttpException(code, msg), msg);
                return;
            }
            long contentLength = conn.getContentLengthLong();
            Object result;
            if (file == null) {
                result = readText(conn.getInputStream());
            } else {
                result = download(conn.getInputStream(), file, code == 206 ? existing : 0, contentLength);
            }
            final ResponseInfo<T> responseInfo = new ResponseInfo<T>((T) result, contentLength);
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(responseInfo);
                }
            });
        } catch (IOException e) {
            fail(new HttpException(e), e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Appends to the bytes already in the file when the server resumed (existing > 0), else
     * writes it anew.
     */
    private File download(InputStream in, File file, long existing, long contentLength) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        final long total = contentLength < 0 ? -1 : existing + contentLength;
        OutputStream out = new FileOutputStream(file, existing > 0);
        try {
            byte[] buffer = new byte[8192];
            long current = existing;
            long reported = existing;
            int n;
            while (!cancelled && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                current += n;
                // Progress is paced by bytes here, while xUtils paces it by time, the callback's
                // rate, 1000 ms by default.
                if (current - reported >= PROGRESS_STEP) {
                    reported = current;
                    loading(total, current);
                }
            }
            loading(total < 0 ? current : total, current);
        } finally {
            out.close();
            in.close();
        }
        return file;
    }

    private void loading(final long total, final long current) {
        post(new Runnable() {
            @Override
            public void run() {
                // isUploading is always false, since no upload progress is reported here; xUtils
                // also reports a request body's upload, with true.
                callBack.onLoading(total, current, false);
            }
        });
    }

    private void fail(final HttpException error, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }

    private void post(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A cancelled request gets no further callbacks here, where xUtils calls the
                // callback's onCancelled.
                if (!cancelled) {
                    callback.run();
                }
            }
        });
    }
}
