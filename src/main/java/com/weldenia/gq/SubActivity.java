/*
 * Base activity for sub screens such as SettingViewActivity: while started it listens for the
 * connect-error broadcast and shows a centered network-failure image toast, and it forwards start,
 * stop, resume and pause to EasyTracker and Umeng.
 */
package com.weldenia.gq;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.umeng.analytics.MobclickAgent;
import com.weldenia.util.Contants;

public class SubActivity extends Activity{

    private ConnectErrorBroadReciever connectErrorBroadcastReceiver;
    private Toast toast;
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        IntentFilter intentFilter = new IntentFilter(Contants.CONNECT_ERROR);
        connectErrorBroadcastReceiver = new ConnectErrorBroadReciever();
        // Paired with the unregister in onStop; a new receiver is created on each start.
        registerReceiver(connectErrorBroadcastReceiver, intentFilter);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
        unregisterReceiver(connectErrorBroadcastReceiver);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private class ConnectErrorBroadReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ImageView imageView = new ImageView(SubActivity.this);
            imageView.setImageResource(R.drawable.failed_network);
            // The toast and its image are set up only on the first error; later errors cancel that
            // same toast and show it again, so the image view made above is used only the first
            // time.
            if (toast == null) {
                toast = new Toast(SubActivity.this);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setView(imageView);
                toast.setDuration(Toast.LENGTH_SHORT);
            } else {
                toast.cancel();
            }
            toast.show();
        }

    }

}
