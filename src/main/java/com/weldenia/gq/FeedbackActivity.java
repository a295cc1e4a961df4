/*
 * Shows the server's feedback page in a WebView under a loading overlay and records a page view
 * with Google Analytics. The overlay is added at creation. When loading progress reaches 100 the
 * activity sends a gq.loadingView broadcast, which is how the overlay is told to go away. The
 * tracker is created in onCreate and used in onStart, which the activity lifecycle runs
 * afterwards.
 */
package com.weldenia.gq;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.weldenia.gq.view.LoadingView;
import com.weldenia.util.Contants;

/**
 * 意见反馈：在 WebView 中打开服务器的反馈页面
 *
 */
public class FeedbackActivity extends SubActivity {

    private WebView webView;
    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ImageView backButton = (ImageView) findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FeedbackActivity.this.finish();
            }
        });

        // 加载中视图盖在 WebView 上，页面加载完后通过 gq.loadingView 广播移除
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.feedback_frame_layout);
        LoadingView loadingView = new LoadingView(this);
        // Added as the frame's last child, so it draws above children added earlier.
        frameLayout.addView(loadingView);

        webView = (WebView) findViewById(R.id.feedback_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // 表单提交后的页面也留在本 WebView 中
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Every page load that stays in this WebView, such as one after a form submit,
                // reaches 100 again, so the broadcast can be sent more than once.
                if (newProgress >= 100) {
                    Intent intent = new Intent("gq.loadingView");
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    sendBroadcast(intent);
                }
            }
        });
        webView.loadUrl(Contants.SERVER_BASEURL + "?action=feedback");

        /** 初始化分析统计工具 */
        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker(getString(R.string.ga_trackingId));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, so returning to this screen counts as a new view.
        mGaTracker.sendView(getString(R.string.setting_feedback_page));
    }
}
