/*
 * Full-area layer inflated from fulltouchview that, when tapped, broadcasts gq.selectMenu with
 * TOUCH_BACK_ANIMATION_TAG under isAnimationBundle and then ignores further taps. Both
 * constructors inflate the layout before wiring the listener.
 */
package com.weldenia.gq.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.weldenia.gq.R;
import com.weldenia.util.Contants;

public class SelfFullTouchView extends LinearLayout {

    private Context mContext;

    public SelfFullTouchView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.fulltouchview, this, true);
        initView();
    }


    public SelfFullTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.fulltouchview, this, true);
        initView();
    }

    private void initView() {
        // setOnClickListener also marks the view clickable, so taps reach this listener whatever
        // the layout says.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击一次后不再响应
                v.setClickable(false);
                Intent intent = new Intent("gq.selectMenu");
                Bundle bundle = new Bundle();
                // TOUCH_BACK_ANIMATION_TAG is this view's code in gq.selectMenu. The header menu
                // button sends START_ANIMATION_TAG, so the receiver can tell the two apart. Nothing
                // here makes the view clickable again.
                bundle.putInt("isAnimationBundle", Contants.TOUCH_BACK_ANIMATION_TAG);
                intent.putExtras(bundle);
                // sendBroadcast returns at once and receivers registered for gq.selectMenu run
                // later, so this view does not wait for the menu to react.
                mContext.sendBroadcast(intent);
            }
        });
    }

}
