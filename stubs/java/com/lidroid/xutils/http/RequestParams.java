/*
 * Stand-in for xUtils 2 RequestParams: body parameters, sent form-urlencoded with a POST.
 */
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private final List<String[]> bodyParams = new ArrayList<>();

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new String[]{name, value});
    }

    String encode() throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        for (String[] param : bodyParams) {
            if (body.length() > 0) {
                body.append('&');
            }
            // A null value goes out as "name=" here, while the form encoding of the real xUtils
            // sends only the bare name.
            body.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                    .append(param[1] == null ? "" : URLEncoder.encode(param[1], "UTF-8"));
        }
        return body.toString();
    }
}
