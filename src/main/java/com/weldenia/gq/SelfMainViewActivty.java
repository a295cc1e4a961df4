/*
 * Hosts the app's main screen: it places SelfMainViewFragment inside a TouchScrollFrameLayout and
 * slides that layout to open or close a menu when a "gq.selectMenu" broadcast arrives. While the
 * menu is open, a SelfFullTouchView is laid on top of the layout's children so the content below
 * cannot be touched; the layout's listener and the animation end callbacks add and remove it. The
 * menu receiver unregisters itself for each animation and registers again at its end, and
 * menuReceiverRegistered and destroyed keep onDestroy's unregister in step with that. A
 * "gq.setting" broadcast opens SettingViewActivity, and a connect-error broadcast shows an image
 * toast while the screen is started.
 */
package com.weldenia.gq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.umeng.analytics.MobclickAgent;
import com.weldenia.gq.fragment.SelfMainViewFragment;
import com.weldenia.gq.fragment.SubViewFragment;
import com.weldenia.gq.view.SelfFullTouchView;
import com.weldenia.gq.view.TouchScrollFrameLayout;
import com.weldenia.util.Contants;
import com.weldenia.util.UpdateManager;

/**
 * 主要的界面，用于显示各种子界面的view。
 *
 */
public class SelfMainViewActivty extends FragmentActivity{

    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    /**
     * Holds the fragment and any overlay; its width sets how far each menu animation slides.
     */
    private TouchScrollFrameLayout moveFrameLayout;
    private MainBroadReciever broadReciever;
    /** 菜单广播接收器是否已注册（动画进行中为 false），以及界面是否已销毁 */
    private boolean menuReceiverRegistered, destroyed;
    private SettingBroadReciever settingBroadReciever;
    private ConnectErrorBroadReciever connectErrorBroadcastReceiver;
    /**
     * Last connect-error toast, kept so the next error can cancel it before showing a new one.
     */
    private Toast toast;
    /** 是否禁止处理触摸事件 */
    private boolean unEnableTouch = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        /** 初始化分析统计工具 */
        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker(getString(R.string.ga_trackingId));

        new UpdateManager(this).checkUpdateInfo();
    }

    /**
     * Returning true without calling super consumes every event at the window level, so no view,
     * the overlay included, receives touches while a menu animation runs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        /** 如果不可以处理触摸事件，返回true */
        return !unEnableTouch ? super.dispatchTouchEvent(ev):true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        // Registered in onStart and unregistered in onStop, so network errors show a toast only
        // while the screen is visible; a fresh receiver each start keeps the pair matched.
        IntentFilter intentFilter = new IntentFilter(Contants.CONNECT_ERROR);
        connectErrorBroadcastReceiver = new ConnectErrorBroadReciever();
        registerReceiver(connectErrorBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
        unregisterReceiver(connectErrorBroadcastReceiver);
    }

    private void initView() {
        /** 首先向线性帧布局添加主界面 */
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        //新建一个目录界面
        SubViewFragment subViewFragment = new SelfMainViewFragment();//创建一个目录子面板
        // R.id.mainfragment is both the fragment container and the sliding layout looked up below,
        // so the fragment's view goes into the same layout that later holds the overlay.
        ft.add(R.id.mainfragment, subViewFragment);
        ft.commit();
        //注册广播，接收菜单的显示和返回动画
        IntentFilter intentFilter = new IntentFilter("gq.selectMenu");
        broadReciever = new MainBroadReciever();
        registerReceiver(broadReciever, intentFilter);
        // Records the registration so onDestroy unregisters this receiver only while it is
        // actually registered.
        menuReceiverRegistered = true;

        IntentFilter settingIntentFilter = new IntentFilter("gq.setting");
        settingBroadReciever = new SettingBroadReciever();
        registerReceiver(settingBroadReciever, settingIntentFilter);

        moveFrameLayout = (TouchScrollFrameLayout) findViewById(R.id.mainfragment);
        moveFrameLayout.setDisplayMenuChangeListener(new TouchScrollFrameLayout.DisplayMenuChangeListener() {
            @Override
            public void startDisplayMenuChange(boolean menuIsDisplayed) {
                // The overlay is added when an opening change starts so the content is covered
                // before it moves; nothing happens at the start of a closing change.
                if (menuIsDisplayed) {
                    //生成透明层，并添加事件处理
                    addSelfFullTouchView();
                }
            }
            @Override
            public void displayMenuChange(boolean menuIsDisplayed) {
                // At the end the overlay matches the final state, and touch input is let through
                // again whatever the direction.
                if (menuIsDisplayed) {
                    addSelfFullTouchView();
                } else {
                    removeSelfFullTouchView();
                }
                unEnableTouch = false;
            }
        });
    }

    /**
     * 打开设置界面
     */
    private void addSettingActivity() {
        // Started from SettingBroadReciever; the "name" extra is the only data passed along.
        Intent it = new Intent(SelfMainViewActivty.this, SettingViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("name","This is from MainActivity!");
        it.putExtras(bundle);
        startActivity(it);
    }

    /**
     * 主要是生成一个透明层覆盖的内容部分，用以点击处理.
     */
    private void addSelfFullTouchView() {
        /** 设置一个判断条件，避免生成几个全屏事件监听 */
        if (moveFrameLayout.getChildCount() > 0) {
            // Only the topmost child is checked, so repeated calls while the menu is open add a
            // single overlay, and the menu-page view goes to analytics only when an overlay is
            // actually added.
            View view = moveFrameLayout.getChildAt(moveFrameLayout.getChildCount() - 1);
            if (!(view instanceof SelfFullTouchView)){
                SelfFullTouchView fullTouchView = new SelfFullTouchView(SelfMainViewActivty.this);
                // 添加触盖layout，防止内容可触事件
                moveFrameLayout.addView(fullTouchView);
                moveFrameLayout.setTag(fullTouchView);
                mGaTracker.sendView(getString(R.string.menu_page));
            }
        } else {
            // An empty layout has no top child to test, so the overlay is added straight away.
            SelfFullTouchView fullTouchView = new SelfFullTouchView(SelfMainViewActivty.this);
            moveFrameLayout.addView(fullTouchView);
            moveFrameLayout.setTag(fullTouchView);
            mGaTracker.sendView(getString(R.string.menu_page));
        }
    }
    /**
     * 移除最上层的透明触摸层
     */
    protected void removeSelfFullTouchView() {
        if (moveFrameLayout.getChildCount() > 0) {
            // Removes the overlay only when it is the topmost child; if another view is on top,
            // nothing is removed.
            View view = moveFrameLayout.getChildAt(moveFrameLayout.getChildCount() - 1);
            if (view instanceof SelfFullTouchView) {
                moveFrameLayout.removeView(view);
            }
        }
    }

    /**
     * 动画结束后重新接收菜单广播；界面已销毁时不再注册。
     */
    private void registerMenuReceiver() {
        // An animation can end after onDestroy; registering then would leave a receiver that
        // nothing unregisters.
        if (!destroyed) {
            registerReceiver(broadReciever, new IntentFilter("gq.selectMenu"));
            menuReceiverRegistered = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the two registrations made in initView; the menu receiver is off while a
        // menu animation runs.
        destroyed = true;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a receiver that is off during an animation is skipped.
        if (menuReceiverRegistered) {
            unregisterReceiver(broadReciever);
        }
        // The setting receiver is registered once in initView and unregistered nowhere else, so it
        // is always unregistered here.
        unregisterReceiver(settingBroadReciever);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking; onResume and onPause are called in pairs.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 通知SettingViewActivity打开
     *
     */
    private class SettingBroadReciever extends BroadcastReceiver {

        /**
         * 接受广播消息，打开设置Activty
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            addSettingActivity();
        }

    }

    /**
     * 接收菜单切换的广播消息，执行对应的移动动画。
     */
    public class MainBroadReciever extends BroadcastReceiver {

        /**
         * 接受广播消息，暂停接收，并按参数执行动画，动画结束后重新接收
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //停止接受广播
            SelfMainViewActivty.this.unregisterReceiver(broadReciever);
            // Every case below calls registerMenuReceiver, either at once or from the animation's
            // end callback, so broadcasts sent during an animation are dropped rather than handled
            // twice.
            menuReceiverRegistered = false;
            // A missing key gives -1, which matches no case and listens again at once.
            // START_ANIMATION_TAG opens the menu, BACK_ANIMATION_TAG restores the left view,
            // TOUCH_BACK_ANIMATION_TAG returns to the main view.
            int isAnimationMenu = intent.getExtras().getInt("isAnimationBundle", -1);
            switch (isAnimationMenu) {
                // Touch is blocked and the overlay added before the slide starts. The slide
                // distance uses integer steps: a 1080-pixel-wide layout gives 1080/5 = 216, times
                // 2 = 432 pixels, and a 1083-pixel width gives the same 432.
                case Contants.START_ANIMATION_TAG:

                    //防止动画停留时间不足时，再次点击时，出现错误。
                    unEnableTouch = true;
                    //生成透明层，并添加事件处理
                    addSelfFullTouchView();
                    // 先让 frameLayout 向右移动宽度的五分之二
                    moveFrameLayout.showLeftView(moveFrameLayout.getWidth()/5* 2, new TouchScrollFrameLayout.AnimationEndCallback() {
                        @Override
                        public void endAnimation() {
                            // Touch is let through again only here, once the slide is done, and
                            // the menu receiver listens again.
                            unEnableTouch = false;
                            registerMenuReceiver();
                        }
                    });
                    break;
                case Contants.BACK_ANIMATION_TAG:

                    //恢复左边界面
                    moveFrameLayout.backLeftView(moveFrameLayout.getWidth()/5* 2, new TouchScrollFrameLayout.AnimationEndCallback() {
                        @Override
                        public void endAnimation() {
                            // The overlay is removed only after the slide back ends, so the
                            // content cannot be touched partway.
                            removeSelfFullTouchView();
                            registerMenuReceiver();
                        }

                    });
                    break;
                // Uses the same two-fifths distance; afterwards the overlay is removed as in the
                // previous case.
                case Contants.TOUCH_BACK_ANIMATION_TAG:

                    //返回Main主界面
                    moveFrameLayout.backView(moveFrameLayout.getWidth()/5* 2, new TouchScrollFrameLayout.AnimationEndCallback() {
                        @Override
                        public void endAnimation() {
                            removeSelfFullTouchView();
                            registerMenuReceiver();
                        }
                    });
                    break;

                default:
                    registerMenuReceiver();
                    break;
            }
        }

    }

    /**
     * Shows a centered network-failure image each time the CONNECT_ERROR broadcast arrives.
     */
    public class ConnectErrorBroadReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancelling the previous toast first makes a burst of errors replace the image on
            // screen instead of queuing one toast after another.
            ImageView imageView = new ImageView(SelfMainViewActivty.this);
            imageView.setImageResource(R.drawable.failed_network);
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(SelfMainViewActivty.this);
            // Gravity.CENTER_VERTICAL with zero offsets places the image in the vertical middle of
            // the screen.
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setView(imageView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }

    }

}
