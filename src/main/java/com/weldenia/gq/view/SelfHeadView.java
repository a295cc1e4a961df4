/*
 * Header bar whose two buttons only send broadcasts: the menu button sends gq.selectMenu with
 * START_ANIMATION_TAG under isAnimationBundle, and the settings button sends gq.setting with an
 * empty bundle. The attribute constructor inflates selfheadview, sets the top bar background, then
 * looks up and wires the buttons. The context-only constructor does none of this.
 */
package com.weldenia.gq.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldenia.gq.R;
import com.weldenia.util.Contants;

/**
 * 
 * 标题头栏目<br>
 */
public class SelfHeadView extends LinearLayout {

    private ImageView menuButton;
    private ImageView settingButton;
    private Context mContext;

    public SelfHeadView(Context context) {
        super(context);
        mContext = context;
    }

    public SelfHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.selfheadview, this, true);

        // 初始化界面带主题的背景
        setBackgroundResource(R.drawable.head_view_topbar_background);
        initView();
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
    }

    /**
     * Must run after selfheadview is inflated into this view, because findViewById looks the
     * buttons up among its children and a missing button would fail at setOnClickListener.
     */
    private void initView() {
        menuButton = (ImageView) findViewById(R.id.menuButton);
        settingButton = (ImageView) findViewById(R.id.settingButton);

        // 返回目录，菜单页
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("gq.selectMenu");
                Bundle bundle = new Bundle();
                // START_ANIMATION_TAG marks the menu button. SelfFullTouchView sends
                // TOUCH_BACK_ANIMATION_TAG on the same action.
                bundle.putInt("isAnimationBundle", Contants.START_ANIMATION_TAG);
                intent.putExtras(bundle);
                mContext.sendBroadcast(intent);
            }
        });

        // 进入设置页
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bundle is empty; receivers go by the action alone.
                Intent intent = new Intent("gq.setting");
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                mContext.sendBroadcast(intent);
            }
        });
    }

}
