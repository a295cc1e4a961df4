/*
 * Runs one HTTP exchange per execute call on a new background thread, then posts the answer text
 * to the Api listener on the main looper, tagged with the task's type. Subclasses give the address
 * through getUrl and may give a form body through getBody, which turns the request into a POST.
 * Addresses built with tokenUrl read the token only when the request starts.
 */
package com.netease.microblog.http.blogapi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.netease.microblog.oauth2.Oauth2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shared part of the blog api tasks: sends one request on its own thread and hands the answer
 * text (null on failure or a non-200 answer) to Api's listener on the main looper.
 */
abstract class BlogTask {

    /**
     * Returned by execute and passed back with the result, so the listener can tell answers apart.
     */
    private final int mType;

    BlogTask(int type) {
        mType = type;
    }

    /** The address to ask. */
    abstract String getUrl();

    /** The POST body, or null for a GET. */
    String getBody() {
        return null;
    }

    /** NETEASE_HOST + path + the current access token. */
    static String tokenUrl(String path) {
        // No separator is added before access_token, so the path must already end with its query
        // separator.
        return ConstUrl.NETEASE_HOST + path + "access_token=" + Oauth2.getInstance().getAccessToken();
    }

    public int execute() {
        // Bound to the main looper, so the result reaches the listener on the UI thread whichever
        // thread calls execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                final String result = request();
                handler.post(new Runnable() {
                    public void run() {
                        // The listener is looked up at delivery time; if none is set then, the
                        // result is dropped.
                        Api.ApiListener listener = Api.getInstance().getListener();
                        if (listener != null) {
                            listener.onResult(mType, result);
                        }
                    }
                });
            }
        }.start();
        return mType;
    }

    private String request() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getUrl()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            String body = getBody();
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // A status other than 200, a 10 s connect or read timeout, or any exception all end as
            // null.
            if (conn.getResponseCode() != 200) {
                Log.e("BlogTask", "answer " + conn.getResponseCode() + " for type " + mType);
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
