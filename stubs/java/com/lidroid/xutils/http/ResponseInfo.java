/*
 * Stand-in for xUtils 2 ResponseInfo: the result of a finished request (the body as a String, or
 * the downloaded File) and the length of the response body (-1 when not sent).
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;
    public final long contentLength;

    ResponseInfo(T result, long contentLength) {
        this.result = result;
        this.contentLength = contentLength;
    }
}
