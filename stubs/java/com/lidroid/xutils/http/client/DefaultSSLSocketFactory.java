/*
 * Stand-in for the xUtils 2 DefaultSSLSocketFactory the app configures its https requests with:
 * getSocketFactory_2 gives the platform's default socket factory.
 */
package com.lidroid.xutils.http.client;

import javax.net.ssl.SSLSocketFactory;

public class DefaultSSLSocketFactory {

    public static SSLSocketFactory getSocketFactory_2() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
