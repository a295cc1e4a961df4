/*
 * Loading overlay that keeps older copies off screen: each new instance broadcasts gq.loadingView,
 * inflates allloadingview into itself, then registers its own receiver for that action. An
 * instance that receives the broadcast removes itself from its parent. Each receiver is released
 * once, either on the first broadcast it handles or when the view is detached from its window,
 * whichever comes first.
 */
package com.weldenia.gq.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.weldenia.gq.R;

public class LoadingView extends RelativeLayout {

    private Context mContext;

    public LoadingView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }
    
    private void initView() {
        
        // 通知已显示的加载视图移除自身
        Intent intent = new Intent("gq.loadingView");
        // The bundle is empty; receivers act on the action alone.
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        mContext.sendBroadcast(intent);
        
        LayoutInflater.from(mContext).inflate(R.layout.allloadingview, this, true);
        IntentFilter f = new IntentFilter(
                "gq.loadingView");
        broadReciever = new MainBroadReciever();
        mContext.registerReceiver(broadReciever, f);

    }

    MainBroadReciever broadReciever;
    public class MainBroadReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ViewGroup parentView = (ViewGroup) getParent();
            parentView.removeView(LoadingView.this);
            // Unregistering after the first broadcast means each view reacts to at most one later
            // LoadingView; removing an attached view has already unregistered it.
            releaseReceiver();
        }

    }

    /**
     * A view that leaves its window (removed, or its activity finished) stops listening.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseReceiver();
    }

    /**
     * Clearing the field turns later calls into no-ops, since unregisterReceiver throws
     * IllegalArgumentException for a receiver that is no longer registered.
     */
    private void releaseReceiver() {
        if (broadReciever != null) {
            mContext.unregisterReceiver(broadReciever);
            broadReciever = null;
        }
    }
}
