/*
 * Splash screen that runs two timed stages before opening the main screen. loadingCover asks the
 * server for a cover image sized to the display, shows it with the date for two seconds, then
 * sends message 1. The handler answers 1 by starting loadingAdvertisement, which shows a
 * full-screen ad, opens its link on a tap when one is given, and after three seconds sends message
 * 0. On message 0 the handler opens SelfMainViewActivty and finishes. A failed request or missing
 * image sends the next message without delay. onStop drops pending messages, and onRestart sends 0
 * at once.
 */
package com.weldenia.gq;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenia.gq.db.DatabaseHelper;
import com.weldenia.util.Global;
import com.weldenia.util.VeDate;
import com.weldenia.util.http.AsyncImageLoader;
import com.weldenia.util.http.ManagerHttp;

import java.text.MessageFormat;
import java.util.Map;

public class LoadingViewActivty extends SubActivity {

    private ImageView loadingView;
    private ImageView loadingDefaultView;
    private DatabaseHelper db;
    private TextView textView;
    private RelativeLayout calinda;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.loadingview);
        // Screen width in pixels is saved to the shared Global field before the views are set up.
        Global.displayWidth = getResources().getDisplayMetrics().widthPixels;
        initView();
    }

    private void initView() {
        db = DatabaseHelper.getHelper(this);
        loadingView = (ImageView) findViewById(R.id.loadingimg);
        loadingDefaultView = (ImageView) findViewById(R.id.loadingDefaultimg);
        textView = (TextView) findViewById(R.id.loading_textview);
        calinda=(RelativeLayout) findViewById(R.id.calinda);
        // The date text uses a font read from the app's assets.
        Typeface face = Typeface.createFromAsset(textView.getContext().getAssets(), "fonts/PFDinDisplayPro-Light.ttf");
        textView.setTypeface(face);
        // The date text, the calinda block and the default image stay hidden until a cover image
        // arrives.
        textView.setVisibility(View.GONE);
        calinda.setVisibility(View.GONE);
        loadingDefaultView.setVisibility(View.GONE);
        loadingCover();
    }

    /*
     * 封面广告
     */
    public void loadingCover() {
        ManagerHttp managerHttp = new ManagerHttp();
        // MessageFormat puts the date from VeDate into {0}; the result is the query handed to
        // ManagerHttp.
        String pathImage = MessageFormat.format("action=bookCover_android&date={0}",
                VeDate.getStringDateShort());
        managerHttp.connectNetwork(this, pathImage, new ManagerHttp.ManagerHttpCallBack() {
            @SuppressLint("UseValueOf")
            @Override
            public void getJsonData(Object obj) {
                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap = (Map<String, Object>) obj;
                WindowManager manage = getWindowManager();
                Display display = manage.getDefaultDisplay();
                // Boolean(String) is true only when the text equals "true" ignoring case, so any
                // other value takes the failure branch.
                Boolean bl = new Boolean(resultMap.get("isSuccess").toString());
                if (bl) {
                    // Example: a 720 by 1280 display looks up "bookCover_720x1280"; if the reply
                    // has no such key, the 480x800 entry is used.
                    String key = "bookCover_" + display.getWidth() + "x" + display.getHeight();
                    String defaultKey= "bookCover_480x800";
                    String imageUrl;
                    if (resultMap.containsKey(key)) {
                        imageUrl = resultMap.get(key).toString();
                    } else {
                        imageUrl = resultMap.get(defaultKey).toString();
                    }
                    Log.v("gqTAG","image->"+imageUrl);
                    AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
                    asyncImageLoader.loadLoadingDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
                        public void imageLoaded(final Bitmap mBitmap, String imageUrl) {
                            if (mBitmap != null) {
                                loadingView.setImageBitmap(mBitmap);
                                textView.setVisibility(View.VISIBLE);
                                calinda.setVisibility(View.VISIBLE);
                                loadingDefaultView.setVisibility(View.VISIBLE);
                                textView.setText(VeDate.getStringMDDateShort());
                                // Cover shown: the ad stage starts after 2000 ms.
                                handler.sendEmptyMessageDelayed(1, 2000);
                            } else {
                                // No bitmap: go to the ad stage at once.
                                handler.sendEmptyMessage(1);
                            }
                        }
                    });
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
            @Override
            public void getJsonErrorData(Object obj) {
                // A failed cover request moves on to the ad stage at once.
                handler.sendEmptyMessage(1);
            }
        });
    }

    /*
     * 广告图片
     */
    public void loadingAdvertisement() {
        ManagerHttp managerHttp = new ManagerHttp();
        String pathImage = MessageFormat.format("action=advertisement_android&&date={0}",
                VeDate.getStringDateShort());
        managerHttp.connectNetwork(this, pathImage, new ManagerHttp.ManagerHttpCallBack() {
            @SuppressLint("UseValueOf")
            @Override
            public void getJsonData(Object obj) {
                @SuppressWarnings("unchecked")
                final Map<String, Object> resultMap = (Map<String, Object>) obj;
                Boolean bl = new Boolean(resultMap.get("isSuccess").toString());
                if (bl) {
                    WindowManager manage = getWindowManager();
                    Display display = manage.getDefaultDisplay();
                    // The ad stage reads the same bookCover_ keys, with the same 480x800 fallback,
                    // as the cover stage.
                    String key = "bookCover_" + display.getWidth() + "x" + display.getHeight();
                    String defaultKey= "bookCover_480x800";
                    String imageUrl;
                    if (resultMap.containsKey(key)) {
                        imageUrl = resultMap.get(key).toString();
                    } else {
                        imageUrl = resultMap.get(defaultKey).toString();
                    }
                    Log.v("gqTAG","ad image->"+imageUrl);
                    AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
                    asyncImageLoader.loadLoadingDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {
                        public void imageLoaded(final Bitmap mBitmap, String imageUrl) {
                            DisplayMetrics dm=getResources().getDisplayMetrics();
                            if (mBitmap != null) {
                                loadingDefaultView.setVisibility(View.GONE);
                                // Scaling to the exact screen pixels ignores aspect ratio; a
                                // 480x800 image on a 1080x1920 screen is stretched to 1080x1920.
                                Bitmap fullBitmap = Bitmap.createScaledBitmap(mBitmap, dm.widthPixels, dm.heightPixels, true);
                                loadingView.setImageBitmap(fullBitmap);
                                Object linkValue = resultMap.get("link");
                                // A missing or empty link leaves the image without a click
                                // handler.
                                final String link = linkValue != null ? linkValue.toString() : null;
                                if(link!=null && !link.equals("")){
                                    loadingView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent =new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(link));
                                            startActivity(intent);
                                        }
                                    });
                                }
                                // The main screen opens after 3000 ms unless onStop clears the
                                // message first.
                                handler.sendEmptyMessageDelayed(0, 3000);
                            }else {
                                // No ad bitmap: open the main screen at once.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    });
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
            @Override
            public void getJsonErrorData(Object obj) {
                // A failed ad request also goes straight to the main screen.
                handler.sendEmptyMessage(0);
            }
        });
    }
    
    
    /**
     * Created on the main thread during field setup. Message 1 starts the ad stage and message 0
     * opens the main screen; the cover stage's branches all send 1, and the ad stage's branches
     * all send 0.
     */
    private Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    startActivity(new Intent(LoadingViewActivty.this, SelfMainViewActivty.class));
                    // The transition is set right after startActivity so it applies to this
                    // switch.
                    LoadingViewActivty.this.overridePendingTransition(R.anim.loading_page_apha_in,
                            R.anim.loading_page_apha_out);
                    // Finishing removes the splash from the back stack, so Back from the main
                    // screen does not return here.
                    LoadingViewActivty.this.finish();
                    break;
                case 1:
                    loadingAdvertisement();
                    break;
            }
        }
    };

    /**
     * Leaving the splash (Back, the ad's link, Home) drops the pending step, so nothing opens over
     * what the user went to; coming back to the splash moves on to the main screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A null token removes every pending message and callback of this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handler.sendEmptyMessage(0);
    }
}
