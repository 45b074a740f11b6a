/*
 * Stand-in for xUtils 2 HttpUtils (com.lidroid.xutils), which no registry serves: starts each
 * request or download on its own thread (see HttpHandler); callbacks arrive on the main thread.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

import javax.net.ssl.SSLSocketFactory;

public class HttpUtils {
    private final int timeout;
    private SSLSocketFactory sslSocketFactory;

    public HttpUtils() {
        this(15 * 1000);
    }

    public HttpUtils(int connTimeout) {
        timeout = connTimeout;
    }

    public HttpUtils configSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
        return this;
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    /**
     * The response body goes to onSuccess as a String.
     */
    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
                                   RequestCallBack<T> callBack) {
        return start(new HttpHandler<T>(method, url, params, null, false, timeout, sslSocketFactory, callBack));
    }

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
        return download(url, target, false, false, callBack);
    }

    public HttpHandler<File> download(String url, String target, boolean autoResume, RequestCallBack<File> callBack) {
        return download(url, target, autoResume, false, callBack);
    }

    /**
     * autoResume continues a partly downloaded target with a Range request. autoRename (renaming
     * to a Content-Disposition file name) is not done: the hosts here send no such header.
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callBack) {
        return start(new HttpHandler<File>(HttpRequest.HttpMethod.GET, url, null, target, autoResume, timeout,
                sslSocketFactory, callBack));
    }

    private <T> HttpHandler<T> start(HttpHandler<T> handler) {
        new Thread(handler, "HttpUtils").start();
        return handler;
    }
}
