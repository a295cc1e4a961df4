/*
 * Builds the settings screen: it wires touch handlers on the account and feedback rows, a
 * clear-cache entry and a back button, then asks ManagerHttp for "action=recommands_android" and
 * turns the JSON reply into one tappable row per recommended app. Each row and its icon open the
 * entry's URL through an ACTION_VIEW intent. SubActivity supplies the connect-error toast and
 * lifecycle analytics, while onStart here reports the setting page view with the tracker created
 * at the end of onCreate.
 */
package com.weldenia.gq;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.weldenia.gq.db.CacheService;
import com.weldenia.util.http.AsyncImageLoader;
import com.weldenia.util.http.ManagerHttp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面的控件
 *
 */
public class SettingViewActivity extends SubActivity{
    
    /**
     * Row that opens AccontSettingActivity; its text and arrow icon change look while pressed.
     */
    private LinearLayout accont;
    /**
     * Container that receives one inflated app_item row per entry of the recommendation reply.
     */
    private LinearLayout appLinearLayout;
    private LinearLayout feedBack;
    private ImageView feedbackImg;
    private ImageView accontImg;
    private TextView accontText;
    private TextView feedbackText;
    /**
     * Tapping it asks for confirmation before clearing the cache.
     */
    private TextView clearMemory;
    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingactivty);
        ImageView backButton = (ImageView) findViewById(R.id.backbutton);
        accont = (LinearLayout) findViewById(R.id.accont);
        feedBack = (LinearLayout) findViewById(R.id.feed_back);
        accontText = (TextView) findViewById(R.id.accont_text);
        feedbackText = (TextView) findViewById(R.id.feedback_text);
        accontImg = (ImageView) findViewById(R.id.accont_img);
        feedbackImg = (ImageView) findViewById(R.id.feedback_img);
        clearMemory = (TextView) findViewById(R.id.clear_memory);
        // Listeners are attached after every view field is found, since each handler reads those
        // fields.
        addAccontListener();
        addFeedbackListener();
        addClearMemoryListener();
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SettingViewActivity.this.finish();
            }
        });

        appLinearLayout = (LinearLayout) findViewById(R.id.app_layout);
        // Rows are added to appLinearLayout from ManagerHttp's callback.
        initData();
        /** 初始化分析统计工具 */
        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker(getString(R.string.ga_trackingId));
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has completed before onStart, so mGaTracker is set here; the page view is
        // reported on every start, including returns from the screens opened from this one.
        mGaTracker.sendView(getString(R.string.setting_page));
    }
    
    public void addAccontListener() {
        accont.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN shows the pressed look: white text, the item background and the
                // pressed arrow.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    accontText.setTextColor(Color.WHITE);
                    accont.setBackgroundResource(R.drawable.setting_page_setting_item_background);
                    accontImg.setBackgroundResource(R.drawable.setting_page_to_next_page_press);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // ACTION_UP restores the normal look and opens the account screen; other
                    // actions such as ACTION_MOVE change nothing.
                    accontText.setTextColor(Color.rgb(0,0,0));
                    accont.setBackgroundResource(R.drawable.setting_page_setting_item_transparent);
                    accontImg.setBackgroundResource(R.drawable.setting_page_to_next_page);
                    Intent intent = new Intent(SettingViewActivity.this, AccontSettingActivity.class);
                    startActivity(intent);
                }
                // Returning true for ACTION_DOWN is what makes Android deliver the later ACTION_UP
                // to this listener.
                return true;
            }
        });
    }

    public void initData() {
        ManagerHttp managerHttp = new ManagerHttp();
        managerHttp.connectNetwork(this, true, "action=recommands_android", new ManagerHttp.ManagerHttpCallBack() {

            @Override
            public void getJsonData(Object obj) {
                Log.e("gqTAG","obj" + obj);
                try {
                    // The reply must be a JSON array of objects with "name", "imageURL" and "url";
                    // a missing key or a non-array reply throws JSONException, which ends the loop
                    // and leaves any rows already added in place. An empty array adds nothing.
                    JSONArray jsonArray = new JSONArray(obj.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String name = jsonObject.getString("name");
                        String imageUrl = jsonObject.getString("imageURL");
                        // final so the icon's click listener can capture it.
                        final String pageUrl = jsonObject.getString("url");
                        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.app_item, null); 
                        TextView textView = (TextView) linearLayout.findViewById(R.id.textView);
                        textView.setText(name);
                        final ImageView imageView = (ImageView) linearLayout.findViewById(R.id.imageView);
                        // A new loader per row; the loaded bitmap is set on this row's own icon.
                        AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
                        asyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
                            
                            @Override
                            public void imageLoaded(Bitmap mBitmap, String imageUrl) {
                                imageView.setImageBitmap(mBitmap);
                            }
                        });
                        
                        // The last row hides its separator: with 3 entries only i = 2 matches, so
                        // rows 0 and 1 keep theirs.
                        if (i == jsonArray.length() - 1) {
                            linearLayout.findViewById(R.id.line).setVisibility(View.INVISIBLE);
                        }

                        imageView.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(pageUrl));
                                startActivity(intent);
                            }
                        });
                        
                        // The row's listener reads its URL back from this tag instead of capturing
                        // pageUrl.
                        linearLayout.setTag(pageUrl);
                        linearLayout.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                String pageUrl = (String) v.getTag();
                                // ACTION_VIEW with the parsed URL lets the system choose an app to
                                // open it.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(pageUrl));
                                startActivity(intent);
                            }
                        });
                        appLinearLayout.addView(linearLayout);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void getJsonErrorData(Object obj) {
                
            }
        });
    }

    /**
     * Same press-state handling as the account row, but ACTION_UP opens FeedbackActivity.
     */
    public void addFeedbackListener() {
        feedBack.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    feedbackText.setTextColor(Color.WHITE);
                    feedBack.setBackgroundResource(R.drawable.setting_page_setting_item_background);
                    feedbackImg.setBackgroundResource(R.drawable.setting_page_to_next_page_press);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    feedbackText.setTextColor(Color.rgb(0,0,0));
                    feedBack.setBackgroundResource(R.drawable.setting_page_setting_item_transparent);
                    feedbackImg.setBackgroundResource(R.drawable.setting_page_to_next_page);
                    Intent intent = new Intent(SettingViewActivity.this, FeedbackActivity.class);
                    startActivity(intent);
                }
                // Consumes every event, as the account row does, so the ACTION_UP that opens the
                // feedback screen is delivered.
                return true;
            }
        });
    }
    
    public void addClearMemoryListener() {
        clearMemory.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The negative button has no listener, so it only closes the dialog.
                new AlertDialog.Builder(SettingViewActivity.this).setTitle("提示")
                        .setMessage("你确定要清除缓存吗？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On the positive button both stores are cleared: the CacheService
                                // cache and the files kept by AsyncImageLoader.
                                CacheService cacheService = CacheService.getInstance(SettingViewActivity.this);
                                cacheService.deleteCache();
                                AsyncImageLoader.deleteAllImageFile();
                            }

                        }).setNegativeButton("否", null).show();
            }
        });
    }

}
