/*
 * Answers Wi-Fi questions through WifiManager and ConnectivityManager, and uploads a file by
 * writing HTTP itself. The camera checks build on one another: isDeviceWifiAvailable needs the
 * Wi-Fi link to be connected and then asks isDeviceWifiConnected, which strips the quotes from the
 * current SSID and matches it with isDeviceWifiSSID. uploadFileViaSocket writes the request line,
 * the headers and the multipart body, then reads the reply until the server closes the socket.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.listener.UploadFileCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

/**
 * The phone's Wi-Fi state as the camera link needs it, and the firmware upload.
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The phone's Wi-Fi IPv4 address, or "0.0.0.0" (any local address) when it has none.
     */
    public static String getLocalWifiIP(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = manager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return "0.0.0.0";
        }
        // The int holds the first octet in its low byte, so it is read low byte first: 0x0101A8C0
        // gives 192.168.1.1. The mask after each shift drops the sign bits that >> brings in when
        // the last octet is 128 or more.
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * Whether the SSID, without quotes, names a camera network.
     */
    public static boolean isDeviceWifiSSID(String ssid) {
        // The constant is searched anywhere in the upper-cased SSID, so the match ignores case
        // only if Config.DEVICE_WIFI_NAME_WITH is itself upper case.
        return ssid != null && ssid.toUpperCase().contains(Config.DEVICE_WIFI_NAME_WITH);
    }

    /**
     * Whether the list already holds the network ssid, ignoring case and quotes.
     */
    public static boolean isSsidAdded(List<ScanResult> list, String ssid) {
        for (ScanResult result : list) {
            // Quotes are stripped on both sides because either name may come quoted. A null ssid
            // makes replace throw.
            if (result.SSID.replace("\"", "").equalsIgnoreCase(ssid.replace("\"", ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the phone is joined to a camera network.
     */
    public static boolean isDeviceWifiConnected(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = manager.getConnectionInfo().getSSID();
        // getSSID() returns a readable name wrapped in double quotes, so the quotes are removed
        // before the match.
        return ssid != null && isDeviceWifiSSID(ssid.replace("\"", ""));
    }

    /**
     * Whether the phone is joined to a camera network and that Wi-Fi link is up.
     */
    public static boolean isDeviceWifiAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Both must hold, because the network name alone does not show that the Wi-Fi link is
        // connected.
        return wifi != null && wifi.isConnected() && isDeviceWifiConnected(context);
    }

    /**
     * Posts the file to url as an HTTP/1.1 multipart/form-data request with one part "file",
     * written over a plain socket. Blocks; progress and the result go to callBack on this thread.
     */
    public static void uploadFileViaSocket(Context context, String filePath, String url,
                                           UploadFileCallBack callBack) {
        File file = new File(filePath);
        // The boundary is built from the clock for each call. The server finds the end of the part
        // by this string.
        String boundary = "----upload" + System.currentTimeMillis();
        byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(UTF8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(UTF8);
        // The file length is read once, before sending. Content-Length below is the head, file and
        // tail bytes together, e.g. 150 + 1000 + 40 = 1190.
        long total = file.length();
        try {
            URL target = new URL(url);
            // URL.getPort() gives -1 when the URL names no port, so HTTP's default 80 is used, and
            // the Host header carries that same port.
            int port = target.getPort() == -1 ? 80 : target.getPort();
            try (Socket socket = new Socket(target.getHost(), port);
                 InputStream in = new FileInputStream(file)) {
                // Every read on the socket, including the wait for the reply, fails with an
                // IOException after 60 s without data, and that ends in onFailure.
                socket.setSoTimeout(60000);
                OutputStream out = socket.getOutputStream();
                // getFile() is the path plus any query string, which is what HTTP puts in the
                // request line.
                out.write(("POST " + target.getFile() + " HTTP/1.1\r\n"
                        + "Host: " + target.getHost() + ":" + port + "\r\n"
                        + "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n"
                        + "Content-Length: " + (head.length + total + tail.length) + "\r\n"
                        + "Connection: close\r\n\r\n").getBytes(UTF8));
                out.write(head);
                byte[] buffer = new byte[64 * 1024];
                long current = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    // Called after each chunk of up to 64 KiB with the bytes sent so far. For an
                    // empty file it is never called.
                    callBack.onUploading(current, total);
                }
                out.write(tail);
                out.flush();

                ByteArrayOutputStream response = new ByteArrayOutputStream();
                InputStream reply = socket.getInputStream();
                // Connection: close lets the server end the stream, so reading until -1 collects
                // the whole reply: the status line, the headers and the body.
                while ((n = reply.read(buffer)) != -1) {
                    response.write(buffer, 0, n);
                }
                String text = new String(response.toByteArray(), UTF8);
                // "HTTP/1.1 200 OK" splits into the version, the code and the reason, so status[1]
                // is the code, and any 2xx code counts as success.
                String[] status = text.split(" ", 3);
                HikLog.debugLog(TAG, "upload reply: " + text);
                if (status.length > 1 && status[1].startsWith("2")) {
                    int body = text.indexOf("\r\n\r\n");
                    // The body is whatever follows the first blank line, and a reply without a
                    // blank line gives an empty body.
                    callBack.onSuccess(body == -1 ? "" : text.substring(body + 4));
                } else {
                    callBack.onFailure(text);
                }
            }
        } catch (IOException e) {
            HikLog.errorLog(TAG, "upload failed: " + e);
            // getMessage() may be null, which String.valueOf turns into "null".
            callBack.onFailure(String.valueOf(e.getMessage()));
        }
    }
}
