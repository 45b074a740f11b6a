/*
 * Stand-in for xUtils 2 HttpRequest, of which the app uses only the method names.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod {
        GET, POST
    }
}
