/*
 * Shows one article in a WebView held by a MyScrollView, and swaps to the neighbouring article
 * when the user swipes. The article JSON is fetched through ManagerHttp, and dataUtil records the
 * title, share fields and neighbour ids. The JSON is pushed into the page only once both the fetch
 * and the page load have finished, whichever ends last. A swipe fetches the neighbour, slides a
 * freshly inflated scroll view over the old one, then makes it current and wires it up again
 * through initView. The header buttons change font size, toggle the favorite through Global, or
 * open a share menu.
 */
package com.weldenia.gq;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weldenia.gq.view.LoadingView;
import com.weldenia.gq.view.MyScrollView;
import com.weldenia.util.Global;
import com.weldenia.util.NetEasyShare;
import com.weldenia.util.QQShare;
import com.weldenia.util.SinaShare;
import com.weldenia.util.http.ManagerHttp;

import java.util.List;
import java.util.Map;

@SuppressLint({"HandlerLeak", "NewApi"}) 
public class SelfContentViewActivty extends SubActivity implements
		View.OnClickListener {
	private MyScrollView myScrollView, newMyScrollView;
	private FrameLayout selfclassFrameLayout;
	// Two halves of a gate for handler message 0. isLoadEnd is set when the WebView reports 100%
	// progress and isGetData when the article JSON has arrived; the data goes into the page only
	// when both are true.
	private boolean isLoadEnd = false, isGetData = false;
	// Latest article response, kept so the WebView progress callback can hand it to the handler
	// after the fetch has finished.
	private Object dataObject = null;
	private String id = "";
	private String nextId = "";
	private String preId = "";
	private int type = -1;
	// Whether a previous or next article exists, as set by dataUtil; reapplied to each new scroll
	// view after a swap.
	private boolean enableNext = false, enablePre = false;
	private ImageView favButton;
	// isFav mirrors Global.isFavDataMap for the current article. While unEnableTouch is true,
	// dispatchTouchEvent swallows every touch, which blocks input during a swap.
	private boolean isFav, unEnableTouch = false;
	SsoHandler mSsoHandler;
	private String title, tag, articlePath, imagePath, GAString = "";
	private String nextTitle, preTitle;
	private ImageView favImageTiShi;
	private TranslateAnimation rightAnimation, leftAnimation,
			oldRightAnimation, oldLeftAnimation;
	private QQShare qqShare;
	private int displayWidth, preType, nextType;
	// The first article's page view is sent by onStart from the intent's GAString; dataUtil sends
	// one only for later articles.
	private boolean isFirst = true;
	private String location = "";
	private ManagerHttp managerHttp;
	
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true reports the event as handled without dispatching it, so no view receives
		// touches while a swap is running.
		return unEnableTouch || super.dispatchTouchEvent(ev);
	}

	private void gaTrackerSendView(String GAString) {
		mGaTracker.sendView(GAString);
	}

	private TranslateAnimation downAnimation;

	private AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);

	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Both the fetch callback in getData and the WebView progress callback send this
			// message. For example, if the JSON arrives first, the fetch message returns early
			// because isLoadEnd is false, and the progress message at 100 passes the gate.
			case 0:
				if (!isGetData || !isLoadEnd) {
					return;
				}
				Intent intent = new Intent("gq.loadingView");
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				sendBroadcast(intent);
				Object object = msg.obj;
				if (object != null) {
					// turn the response data into a JS object literal
					String result = toScriptLiteral(object);
					// The thread policy from onCreate logs network and disk access on the main
					// thread. It is copied with those allowed around loadUrl and restored
					// afterwards, so later main-thread work is still checked.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						StrictMode.ThreadPolicy oldPolicy = StrictMode
								.getThreadPolicy();
						StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(
								oldPolicy).permitDiskWrites().permitNetwork()
								.permitDiskReads().build());
						myScrollView.getWebView().loadUrl(
								"javascript:getData(" + result + ")");
						StrictMode.setThreadPolicy(oldPolicy);
					} else {
						myScrollView.getWebView().loadUrl(
								"javascript:getData(" + result + ")");
					}
				}
				// preTitle and nextTitle were filled by dataUtil before isGetData could let this
				// message through.
				myScrollView.setTitle(preTitle, nextTitle);
				break;
			}
		}
	};
	// Builds the JavaScript argument as JSON text. A Map or List is serialized directly, for
	// example a map of "a" to 1.0 gives {"a":1.0}. Any other object is parsed from its toString as
	// JSON and written back, so it must already hold valid JSON or Gson throws.
	private static String toScriptLiteral(Object data) {
		Gson gson = new Gson();
		if (data instanceof Map || data instanceof List) {
			return gson.toJson(data);
		}
		return gson.toJson(gson.fromJson(data.toString(), JsonElement.class));
	}

	private MaxImageDialog maxImageDialog;

	// The JavaScript bridge method runs on a WebView thread, not the main thread, so it posts the
	// image URL here and the dialog is built and shown on the main thread.
	private Handler maxImage = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String image_url = msg.getData().getString("max_image_url");
			maxImageDialog = new MaxImageDialog(SelfContentViewActivty.this,
					R.style.CustomDialogStyle, image_url, getWindowManager()
							.getDefaultDisplay().getWidth(), getWindowManager()
							.getDefaultDisplay().getHeight());
			maxImageDialog.show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Logs main-thread disk and network access from here on; the loadUrl and favorite calls
		// below relax this policy briefly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
		}
		MobclickAgent.onError(this);
		super.onCreate(savedInstanceState);
	       mGaInstance = GoogleAnalytics.getInstance(this);
	       mGaTracker = mGaInstance.getTracker(getString(R.string.ga_trackingId));
	       
		setContentView(R.layout.selfcontentviewactivty);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getString("id");
			// The "type" extra must be a numeric string; parsing it through Float accepts forms
			// such as "2.0", which gives 2.
			type = Float.valueOf(bundle.getString("type")).intValue();
			GAString = bundle.getString("GAString");
			location = bundle.getString("location");
		}
		selfclassFrameLayout = (FrameLayout) findViewById(R.id.selfContentViewFrameLayoutCloor);
		selfclassFrameLayout.setBackgroundColor(Color.BLACK);
		findViewById(R.id.backbutton).setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); // 得到 屏幕的宽高
		displayWidth = dm.widthPixels;

		myScrollView = (MyScrollView) getLayoutInflater().inflate(
				R.layout.self_content_scroll, null);
		selfclassFrameLayout.addView(myScrollView);

		LoadingView loadingView = new LoadingView(this);
		selfclassFrameLayout.addView(loadingView);

		favImageTiShi = (ImageView) findViewById(R.id.fav_tishi_image);
		favImageTiShi.setImageResource(R.drawable.collect);
		favImageTiShi.setVisibility(View.GONE);
		// initView must run before getData because it starts the page load and installs the
		// progress callback that the gate depends on.
		initView();
		getData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		gaTrackerSendView(GAString);
	}

	// Runs once at start and again after every swap, so it must target the current myScrollView.
	// It reads Global.globalDataMap, which dataUtil has already replaced with the new article, to
	// set the favorite icon.
	private void initView() {
		Map<?, ?> dataMap = Global.globalDataMap;
		isFav = Global.isFavDataMap(dataMap);
		favButton = (ImageView) findViewById(R.id.cur_article).findViewById(
				R.id.favButton);
		findViewById(R.id.cur_article).findViewById(R.id.foutButton)
				.setOnClickListener(this);
		favButton.setOnClickListener(this);
		findViewById(R.id.cur_article).findViewById(R.id.shareButton)
				.setOnClickListener(this);

		favButton.setImageResource(isFav ? R.drawable.fav_but_press
				: R.drawable.fav_but_sel);
		
		myScrollView.getWebView().setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				Log.e("gqTAG", "newProgress = " + newProgress);
				// Progress can reach 100 more than once; each time, the message goes out again
				// with the latest dataObject.
				if (newProgress >= 100) {
					isLoadEnd = true;
					Message message = handler.obtainMessage();
					message.what = 0;
					message.obj = dataObject;
					handler.sendMessage(message);
				}
			}
		});
		// Below API 17 a page's script can reach any public method of a bridge by reflection, so
		// the bridge is only exposed from API 17 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			myScrollView.getWebView().addJavascriptInterface(new Object() {
				@SuppressWarnings("unused")
				@JavascriptInterface
				public void imageMax(String image_url) {
					Message message = maxImage.obtainMessage();
					Bundle data = new Bundle();
					data.putString("max_image_url", image_url);
					message.setData(data);
					maxImage.sendMessage(message);
				}
			}, "webview");
		}
		// The page is chosen by the current type. After a swap, type already holds preType or
		// nextType.
		myScrollView.toLoadUrl(type);
		initScrollView();
	}

	private void initScrollView() {
		myScrollView.setOnLoadDataListener(new MyScrollView.LoadDataListener() {
			@Override
			public void onPrevious() {
				// The gate is reset so that any message arriving before both the new data and the
				// new page are ready is ignored.
				isLoadEnd = false;
				isGetData = false;
				dataObject = null;
				Log.e("tag", "myScrollView ~~~~~~ onPrevious= ");
				// The neighbour's id and type become current before the fetch, because
				// loadMoreData builds its query from id.
				SelfContentViewActivty.this.id = preId;
				SelfContentViewActivty.this.type = preType;
				loadMoreData(false);
				unEnableTouch = true;
			}

			@Override
			public void onNext() {
				Log.e("tag", "myScrollView ~~~~~~ onNext= ");
				isLoadEnd = false;
				isGetData = false;
				dataObject = null;
				SelfContentViewActivty.this.id = nextId;
				SelfContentViewActivty.this.type = nextType;
				loadMoreData(true);
				unEnableTouch = true;
			}

			@Override
			public void onBack() {
				unEnableTouch = false;
			}
		});
	}

	// Reuses the ManagerHttp created in getData, so getData must have run first. On success,
	// dataUtil runs right after the slide starts, so the fields are updated before the slide ends
	// and initView runs. The data reaches the page later, through the new view's progress
	// callback.
	private void loadMoreData(final boolean nextOrPre) {
		managerHttp.connectNetwork(this, false, "action=article&id=" + id+"&location="+location,
				new ManagerHttp.ManagerHttpCallBack() {
					@Override
					public void getJsonData(Object object) {
						dataObject = object;
						isGetData = true;
						if (nextOrPre) {
							onNextAnim();
						} else {
							onPreviousAnim();
						}
						dataUtil(object);
					}

					@Override
					public void getJsonErrorData(Object object) {
						// On a failed fetch the current view stays, and backView is called on it.
						myScrollView.backView();
					}
				});
	}

	// The new view slides in from the left (minus the screen width to 0) while the old one slides
	// out to the right (0 to the screen width), each over 500 ms. Only the old view's end callback
	// finishes the swap.
	private void onPreviousAnim() {
		oldLeftAnimation = new TranslateAnimation(0, displayWidth, 0, 0);
		leftAnimation = new TranslateAnimation(-displayWidth, 0, 0, 0);
		oldLeftAnimation.setDuration(500);
		leftAnimation.setDuration(500);

		newMyScrollView = (MyScrollView) getLayoutInflater().inflate(
				R.layout.self_content_scroll, null);
		selfclassFrameLayout.addView(newMyScrollView);

		newMyScrollView.startAnimation(leftAnimation);
		myScrollView.startAnimation(oldLeftAnimation);
		oldLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				myScrollView.clearAnimation();
				// Posting defers the removal to a later main-loop turn, outside the animation
				// callback that is still running on this view.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						((ViewGroup) myScrollView.getParent())
								.removeView(myScrollView);
						Log.e("tag",
								"framelayout.getChildCount() = "
										+ selfclassFrameLayout.getChildCount());
						// From here on, myScrollView is the new view: initView wires its buttons,
						// chrome client and load listener, and starts its page load.
						myScrollView = newMyScrollView;
						initView();
						myScrollView.enablePre(enablePre);
						myScrollView.enableNext(enableNext);
						unEnableTouch = false;
					}
				});
			}
		});
	}

	// The mirror of onPreviousAnim. The new view enters from the right (screen width to 0) and the
	// old one leaves to the left (0 to minus the screen width).
	private void onNextAnim() {
		oldRightAnimation = new TranslateAnimation(0, -displayWidth, 0, 0);
		rightAnimation = new TranslateAnimation(displayWidth, 0, 0, 0);
		oldRightAnimation.setDuration(500);
		rightAnimation.setDuration(500);
		newMyScrollView = (MyScrollView) getLayoutInflater().inflate(
				R.layout.self_content_scroll, null);
		selfclassFrameLayout.addView(newMyScrollView);

		newMyScrollView.startAnimation(rightAnimation);
		myScrollView.startAnimation(oldRightAnimation);

		oldRightAnimation
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						myScrollView.clearAnimation();
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								((ViewGroup) myScrollView.getParent())
										.removeView(myScrollView);
								Log.e("tag",
										"framelayout.getChildCount() = "
												+ selfclassFrameLayout
														.getChildCount());
								myScrollView = newMyScrollView;
								initView();
								myScrollView.enablePre(enablePre);
								myScrollView.enableNext(enableNext);
								unEnableTouch = false;
							}
						});
					}
				});
	}

	private void getData() {
		// Creates the one ManagerHttp that loadMoreData reuses for every later fetch.
		managerHttp = new ManagerHttp();
		managerHttp.connectNetwork(this, false, "action=article&id=" + id+"&location="+location,
				new ManagerHttp.ManagerHttpCallBack() {
					@Override
					public void getJsonData(Object object) {
						dataObject = object;
						Message message = handler.obtainMessage();
						message.what = 0;
						message.obj = dataObject;
						// isGetData and the fields set by dataUtil are ready before the message is
						// sent. If the page is still loading, the gate drops this message and the
						// progress callback sends the data later.
						isGetData = true;
						dataUtil(object);
						handler.sendMessage(message);
					}

					@Override
					public void getJsonErrorData(Object object) {
						// On failure, the same gq.loadingView broadcast is still sent, as the
						// handler sends once content is ready.
						Intent intent = new Intent("gq.loadingView");
						Bundle bundle = new Bundle();
						intent.putExtras(bundle);
						sendBroadcast(intent);
					}
				});
	}

	// Gson reads JSON numbers as Double, so numeric fields are read through toString and Float,
	// for example "1.0" gives 1. Nothing changes unless isSuccess is true.
	private void dataUtil(Object data) {
		Gson g = new Gson();
		Map<?, ?> dataMap = g.fromJson(data.toString(),
				new TypeToken<Map<?, ?>>() {
				}.getType());
		boolean isSuccess = (Boolean) dataMap.get("isSuccess");
		if (isSuccess) {
			Map<?, ?> articlesMap = (Map<?, ?>) dataMap.get("article");
			// The favorite toggle and initView read the article from Global.globalDataMap, so it
			// is replaced here for every loaded article.
			Global.globalDataMap = articlesMap;
			Map<?, ?> classesMap = (Map<?, ?>) articlesMap.get("classes");
			tag = classesMap.get("name").toString();

			title = (String) articlesMap.get("title");
			articlePath = (String) articlesMap.get("url");
			// Page views for later articles are named by formatting the title into the
			// article_page string resource.
			if (!isFirst) {
				String pageFormat = getResources().getString(R.string.article_page);
				GAString = String.format(pageFormat, title);
				gaTrackerSendView(GAString);
			}
			isFirst = false;
			// The isnext, nextid, nexttype and nexttitle fields fill the pre fields that
			// onPrevious uses. The islast group below fills the next fields that onNext uses.
			if (Float.valueOf(articlesMap.get("isnext").toString()).intValue() == 1) {
				preId = (String) articlesMap.get("nextid");
				preType = Float
						.valueOf(articlesMap.get("nexttype").toString())
						.intValue();
				preTitle = (String) articlesMap.get("nexttitle");
				preTitle = Global.ToDBC(preTitle);
				enablePre = true;
				myScrollView.enablePre(enablePre);
			} else {
				enablePre = false;
				myScrollView.enablePre(enablePre);
				preTitle = null;
			}
			Log.e("gqTAG", "enablePre = " + enablePre);
			if (Float.valueOf(articlesMap.get("islast").toString()).intValue() == 1) {
				nextId = (String) articlesMap.get("lastid");
				nextType = Float
						.valueOf(articlesMap.get("lasttype").toString())
						.intValue();
				nextTitle = (String) articlesMap.get("lasttitle");
				nextTitle = Global.ToDBC(nextTitle);
				enableNext = true;
				myScrollView.enableNext(enableNext);
			} else {
				enableNext = false;
				myScrollView.enableNext(enableNext);
				nextTitle = null;
			}
			Log.e("gqTAG", "enableNext = " + enableNext);
			title = (String) articlesMap.get("title");
			articlePath = (String) articlesMap.get("url");
			List<?> adapterList = (List<?>) articlesMap.get("content");

			// With an empty content list the article has no picture to share.
			imagePath = null;
			// The share image is imageUrl from the first content entry only.
			if (adapterList.size() > 0) {
				Map<?, ?> imageMap = (Map<?, ?>) adapterList.get(0);
				imagePath = (String) imageMap.get("imageUrl");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backbutton:
			this.finish();
			break;
		case R.id.foutButton:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy oldPolicy = StrictMode
						.getThreadPolicy();
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(
						oldPolicy).permitDiskWrites().permitNetwork()
						.permitDiskReads().build());
				myScrollView.getWebView().loadUrl("javascript:changeFontSize()");
				StrictMode.setThreadPolicy(oldPolicy);
			}else{
				myScrollView.getWebView().loadUrl("javascript:changeFontSize()");
			}
			break;
		case R.id.favButton:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy oldPolicy = StrictMode
						.getThreadPolicy();
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(
						oldPolicy).permitDiskWrites().permitNetwork()
						.permitDiskReads().build());
				// Adds or removes the current article through Global, flips isFav, and only then
				// plays setAnim, so the animation shows the new state.
				if (isFav) {
					Global.deleteDataMap(Global.globalDataMap);
				} else {
					Global.setDataMapList(this, Global.globalDataMap);
				}
				isFav = !isFav;
				setAnim();
				favButton.setImageResource(isFav ? R.drawable.fav_but_press
						: R.drawable.fav_but_sel);
				StrictMode.setThreadPolicy(oldPolicy);
			}else{
				if (isFav) {
					Global.deleteDataMap(Global.globalDataMap);
				} else {
					Global.setDataMapList(this, Global.globalDataMap);
				}
				isFav = !isFav;
				setAnim();
				favButton.setImageResource(isFav ? R.drawable.fav_but_press
						: R.drawable.fav_but_sel);
			}
			break;
		case R.id.shareButton:
			final String[] strs = { "通过新浪微博分享", "通过网易微博分享",
					"通过腾讯微博分享", "通过email分享", "取消" };
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("分享").setItems(strs, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The index follows the order of strs; the last entry only closes the
							// dialog.
							switch (which) {
							case 0:
								shareSina();
								break;
							case 1:
								shareNetEasy();
								break;
							case 2:
								shareQQ();
								break;
							case 3:
								shareByEmail();
								break;
							case 4:
								dialog.dismiss();
								break;
							}
						}
					}).create();
			alertDialog.show();
			break;
		}
	}

	public void shareByEmail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); // 触发ACTION_SEND事件
		emailIntent.setType("text/plain"); // 设置类型为文字
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title); // 用来说明分享的标题
		// The body is built from title, tag and articlePath as set by dataUtil. Before any
		// successful load they are null, and string concatenation prints them as "null".
		emailIntent
				.putExtra(
						android.content.Intent.EXTRA_TEXT,
						"我在GQ Daily for Android中发现了这篇文章，想与你分享:\n"
								+ title
								+ "\n"
								+ tag
								+ "\n"
								+ articlePath
								+ "\n本文来自示例传媒新媒体\nGQ Daily for Android\n您可访问GQ网获取详情：http://www.magazine.example/");
		startActivity(Intent.createChooser(emailIntent, "Choose Email Client")); // 指定发邮件的客户端
	}

	// The hint drops by half the WebView height over 700 ms and fades from 250 ms to 650 ms.
	// fillAfter holds the end state until onAnimationEnd hides the view. alphaAnimation is a
	// shared field, so its timing is set again on each call.
	private void setAnim() {
		favImageTiShi.clearAnimation();
		favImageTiShi.setImageResource(isFav ? R.drawable.collect
				: R.drawable.uncollect);
		downAnimation = new TranslateAnimation(0, 0, 0,
				myScrollView.getWebView().getHeight() / 2);
		downAnimation.setDuration(700);
		alphaAnimation.setDuration(400);
		alphaAnimation.setStartOffset(250);

		AnimationSet anim = new AnimationSet(true);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		anim.addAnimation(downAnimation);
		anim.addAnimation(alphaAnimation);
		// bringToFront puts the hint in front of its sibling views, so the scroll view cannot
		// cover it.
		favImageTiShi.bringToFront();
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				favImageTiShi.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				favImageTiShi.setVisibility(View.GONE);
			}
		});
		favImageTiShi.startAnimation(anim);
	}

	private void shareNetEasy() {
		NetEasyShare easyShare = new NetEasyShare(this);
		easyShare.netEasyShareText(title, articlePath, imagePath);
	}

	private void shareSina() {
		SinaShare sinaShare = new SinaShare(this);
		sinaShare.shareText(title, articlePath, imagePath);
	}

	private void shareQQ() {
		// The instance is kept in a field so onActivityResult can pass results to the same QQShare
		// that began the share.
		if (qqShare == null) {
			qqShare = new QQShare(this);
		}
		qqShare.shareText(title, articlePath, imagePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the activity was recreated while the QQ screen was open, qqShare is null and the
		// article is not loaded yet: the binding is kept, and the next share posts at once.
		if (requestCode == 1 && resultCode == 2) {
			if (qqShare == null) {
				qqShare = new QQShare(this);
				qqShare.setActivityResult(data);
				return;
			}
			qqShare.setActivityResultAndShare(data, title, articlePath,
					imagePath);
		}
	}
}
