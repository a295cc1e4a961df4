/*
 * A dialog that loads an authorization page in a WebView and inspects the URL of each page as it
 * starts. When the URL carries a code, it stores the code and grant settings on the shared Oauth2
 * singleton, fetches the access token on a background thread and saves the parsed expiry, refresh
 * and access tokens. It then posts message 0, and the handler clears cookies and closes the
 * dialog. Token values found directly in a URL are stored by analyzeString.
 */
package com.netease.microblog.oauth2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.androidsdk.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class OauthExchangeActivity extends Dialog {

    private WebView mWebView;
    private String mUrl;
    /**
     * Theme handed to Dialog by both two-argument constructors.
     */
    private static final int mTheme = R.style.Theme_Dialog;
    private Context mContext;
    private WebViewClient mClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("onPageStarted", "" + url);
            // getValue returns an empty string when the name is absent, so a non-empty result
            // means the URL carries an authorization code.
            String code = getValue(url, "code");
            if (code.length() > 0) {
                Oauth2.getInstance().setCode(code);
                Log.e("code", "received");
                // These values are stored on the shared singleton before the thread below asks it
                // for the token URL.
                Oauth2.getInstance().setClientSecret(Oauth2.getInstance().getConsumerSecret());
                Oauth2.getInstance().setGrantType("authorization_code");
                Log.e("access_token\u951f\u63a5\u5321\u62f7", "requested");
                // The token request runs off the main thread, where Android rejects network calls.
                new Thread() {
                    public void run() {
                        // access_token连接
                        String url = Oauth2.getInstance().getAccessTokenUrl();
                        InputStream is;

                        try {
                            URL myurl = new URL(url);
                            HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
                            conn.setDoInput(true);
                            conn.connect();
                            /* 得到输入流 */

                            is = conn.getInputStream();
                            BufferedReader in = new BufferedReader(new InputStreamReader(is));
                            StringBuffer buffer = new StringBuffer();
                            String line = "";
                            while ((line = in.readLine()) != null) {
                                buffer.append(line);
                            }
                            JSONObject json = new JSONObject(buffer.toString());
                            // getString throws when a key is missing, so a reply lacking any of
                            // uid, expires_in, refresh_token or access_token jumps to the catch
                            // before any setter runs, and nothing from that reply is stored.
                            json.getString("uid");
                            String expires_in = json.getString("expires_in");
                            String refresh_token = json.getString("refresh_token");
                            String access_token = json.getString("access_token");
                            Oauth2.getInstance().setExpiresIn(expires_in);
                            Oauth2.getInstance().setRefreshToken(refresh_token);
                            Oauth2.getInstance().setAccessToken(access_token);
                            // Message 0 goes to the handler, which clears cookies and closes the
                            // dialog on its own thread.
                            handler.obtainMessage(0).sendToTarget();
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismiss();
                        }
                    }
                }.start();
            }
            analyzeString(url);
        }
    };

    /**
     * Built with no looper argument, so it handles messages on the thread that created the dialog.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Removes every WebView cookie, so a later authorization page does not start
                    // with this session.
                    CookieManager.getInstance().removeAllCookie();
                    dismiss();
                    break;

                default:
                    break;
            }
        }
    };

    public OauthExchangeActivity(Context context) {
        super(context);
        mContext = context;

    }

    private float getDensity(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.density;
    }

    public OauthExchangeActivity(Context context, int theme) {

        super(context, mTheme);
        mContext = context;

    }

    public OauthExchangeActivity(Context context, String url) {

        super(context, mTheme);
        mUrl = url;
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.oauth);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        float density = getDensity(mContext);
        // The window is 300 by 400 density-independent units turned into pixels; at density 1.5
        // this gives 450 by 600 pixels.
        int width = (int) (300 * density);
        params.width = width;

        int height = (int) (400 * density);
        params.height = height;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        mWebView = (WebView) findViewById(R.id.webView1);
        mWebView.setWebViewClient(mClient);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);

    }

    /**
     * Each of the three values is stored only when present, so a URL carrying one of them leaves
     * the other two unchanged on the singleton.
     */
    private void analyzeString(String url) {

        String access_token = getValue(url, "access_token");
        if (access_token.length() > 0) {
            Oauth2.getInstance().setAccessToken(access_token);
            Log.e("access_token", "received");
        }
        String refresh_token = getValue(url, "refresh_token");
        if (refresh_token.length() > 0) {
            Oauth2.getInstance().setRefreshToken(refresh_token);
            Log.e("refresh_token", "received");
        }
        String expires_in = getValue(url, "expires_in");
        if (expires_in.length() > 0) {
            Oauth2.getInstance().setExpiresIn(expires_in);
            Log.e("expires_in", "" + expires_in);
        }
        if (access_token.length() > 0 && refresh_token.length() > 0 && expires_in.length() > 0) {

        }

    }

    private String getValue(String url, String name) {
        int start = url.indexOf(name + "=");
        String string = "";
        // Only a match after index 0 is read; otherwise, including when indexOf returns -1, the
        // empty string is returned.
        if (start > 0) {
            string = url.substring(start + name.length() + 1, url.length());
            int end = string.indexOf("&");

            // Without a later '&' the value runs to the end of the URL.
            if (end > 0) {
                string = string.substring(0, string.indexOf("&"));
            }
        }
        return string;
    }

}
