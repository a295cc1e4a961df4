/*
 * Settings screen with three labels that bind or unbind Sina, NetEase and QQ accounts through
 * their share helpers. Each add*Listener method sets its label from the helper's current
 * isBundling() state, toggles binding on click, and registers a callback that rewrites the label
 * when the helper reports success. For that reason these methods run in onCreate only after the
 * helpers are built. Google Analytics sends a page view on each onStart, and QQ binding results
 * come back through onActivityResult.
 */
package com.weldenia.gq;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weldenia.util.NetEasyShare;
import com.weldenia.util.QQShare;
import com.weldenia.util.SinaShare;

/**
 * 第三方帐号绑定
 *
 */
public class AccontSettingActivity extends SubActivity {
    
    private ImageView back;
    private TextView bindSina;
    private SinaShare sinaShare;
    
    private TextView bindNetEasy;
    private NetEasyShare netEasyShare;
    
    private TextView bindNetQQ;
    private QQShare qqShare;
    
    private GoogleAnalytics mGaInstance;  
    private Tracker mGaTracker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accont_setting);
        back = (ImageView) findViewById(R.id.backbutton);
        bindSina = (TextView) findViewById(R.id.bind_sina);
        bindNetEasy = (TextView) findViewById(R.id.bind_net_easy);
        bindNetQQ = (TextView) findViewById(R.id.bind_qq);
        sinaShare = new SinaShare(this);
        netEasyShare = new NetEasyShare(this);
        qqShare = new QQShare(this);
        // Listeners are attached after the helpers exist because each one reads its helper's state
        // to pick the first label.
        addBackListener();
        addBindSinaListener();
        addBindQQListener();
        addBindNetEasyListener();
        mGaInstance = GoogleAnalytics.getInstance(this);  
        // The tracker is created here because the lifecycle runs onCreate before onStart, which
        // uses it.
        mGaTracker = mGaInstance.getTracker(getString(R.string.ga_trackingId)); 
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Sent on every start, including returns to this screen, not only on first creation.
		mGaTracker.sendView(getString(R.string.setting_accont_page));
	}
    
    
    
    
    public void addBackListener(){
        back.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AccontSettingActivity.this.finish();
            }
        });
    }
    
    public void addBindSinaListener(){
        // The label reads 解除绑定 (unbind) when an account is bound, otherwise 绑定 (bind).
        bindSina.setText(sinaShare.isBundling()?"解除绑定新浪微博":"绑定新浪微博");
        bindSina.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // For Sina, unbinding sets the label right here, while a successful binding
                // updates it only through the callback below.
                if(sinaShare.isBundling()){
                    sinaShare.unbundling();
                    bindSina.setText("绑定新浪微博");
                }else{
                    sinaShare.bundling();
                }
            }
        });
        
        // On success the callback shows a confirmation dialog and switches the label to the unbind
        // text.
        sinaShare.setUnBundlingListen(new SinaShare.BundlingListen(){
            @Override
            public void success() {
                new AlertDialog.Builder(AccontSettingActivity.this).setMessage("登陆成功！").setPositiveButton("确定", null).show();
                bindSina.setText("解除绑定新浪微博");
            }

            @Override
            public void cancel() {
                
            }

            @Override
            public void error(WeiboDialogError e) {
                
            }

            @Override
            public void exception(WeiboException e) {
                
            }});
    }
    
    public void addBindNetEasyListener(){
        
        if(netEasyShare.isBundling()){
            bindNetEasy.setText("解除绑定网易微博");
        }else{
            bindNetEasy.setText("绑定网易微博");
        }
        bindNetEasy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // NetEase changes its label only in the callbacks, for both binding and unbinding.
                if(netEasyShare.isBundling()){
                    netEasyShare.unBundling();
                }else{
                    netEasyShare.bundling();
                }
            }
        });
        
        netEasyShare.setBundlingListen(new NetEasyShare.BundlingListen(){
            @Override
            public void bundlingSuccess() {
                bindNetEasy.setText("解除绑定网易微博");
            }

            @Override
            public void unBundlingSuccess() {
                bindNetEasy.setText("绑定网易微博");
            }

            @Override
            public void cancel() {
                
            }

            @Override
            public void error(WeiboDialogError e) {
                
            }

            @Override
            public void exception(WeiboException e) {
                
            }});
    }
    
    public void addBindQQListener(){
        if(qqShare.isBundling()){
            bindNetQQ.setText("解除绑定腾讯微博");
        }else{
            bindNetQQ.setText("绑定腾讯微博");
        }
        bindNetQQ.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same pattern as NetEase: the click only starts the action, and the callbacks
                // update the label.
                if(qqShare.isBundling()){
                    qqShare.unBundling();
                }else{
                    qqShare.bundling();
                }
            }
        });
        
        // bundlingSuccess and unBundlingSuccess set opposite labels, keeping the text in step with
        // the bound state.
        qqShare.setBundlingListen(new QQShare.BundlingListen(){
            @Override
            public void bundlingSuccess() {
                bindNetQQ.setText("解除绑定腾讯微博");
            }

            @Override
            public void unBundlingSuccess() {
                bindNetQQ.setText("绑定腾讯微博");
            }

            @Override
            public void cancel() {
                
            }

            @Override
            public void error(WeiboDialogError e) {
                
            }

            @Override
            public void exception(WeiboException e) {
                
            }});
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with result code 2 is forwarded to the QQ helper; every other result
        // is ignored here.
        if(requestCode == 1 && resultCode == 2){
            qqShare.setActivityResult(data);
        }
    }
    
}
