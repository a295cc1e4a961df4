/*
 * Shows the home list of dated article sections under a header of focus images that page by
 * themselves. On creation it asks for the hot articles, keeps that reply in focusImageObject and
 * only then asks for the first page of articles. When page 1 arrives, the adapter is cleared and
 * handler message 0 builds the header pages from the kept reply and sizes the indicator bars.
 * Pull-to-refresh and load-more both go through getData, guarded by isLoad, which onLoad clears
 * after every reply. animationhandler moves the header on a timer that a touch pushes back, and a
 * tap on a row or image opens content.
 */
package com.weldenia.gq.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.weldenia.gq.R;
import com.weldenia.gq.SelfContentViewActivty;
import com.weldenia.gq.adapter.MainListViewAdapter;
import com.weldenia.gq.view.LoadingView;
import com.weldenia.gq.view.SelfHeadView;
import com.weldenia.gq.view.SelfMainListHeadView;
import com.weldenia.gq.view.XListView;
import com.weldenia.util.Global;
import com.weldenia.util.http.AsyncImageLoader;
import com.weldenia.util.http.ManagerHttp;

import java.util.List;
import java.util.Map;

/**
 * Both Handlers are inner instances that hold this fragment, and the lint warning about that is
 * suppressed.
 */
@SuppressLint("HandlerLeak")
public class SelfMainViewFragment extends SubViewFragment implements
		XListView.IXListViewListener {
	private Context mContext;
	private XListView myListView;
	private MainListViewAdapter myAdapter;
	private SelfMainListHeadView selfMainListHeadView;
	private LayoutInflater inflater;
	/**
	 * Reply of the hot-articles request, read by handler message 0 once the first article page has
	 * arrived.
	 */
	private Object focusImageObject;
	private LinearLayout lineLayou;
	private int displayWidth;
	/**
	 * Never changed here and sent with every articles request.
	 */
	private int dayCount = 1;
	/**
	 * Page the next getData asks for; set back to 1 by onRefresh and advanced after a successful
	 * reply unless it is already the last page.
	 */
	private int pageIndex = 1;
	/**
	 * True while a pull-started request is running, so a second pull is ignored until onLoad
	 * clears it; the first getData from addListHeadView does not set it.
	 */
	private boolean isLoad = false;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	/**
	 * Number of hot articles requested and number of header pages and indicator bars cycled
	 * through.
	 */
	private static final int PAGE_CON = 5;

	// 异步加载焦点图
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 首页焦点图
				Map<?, ?> dataMap = (Map<?, ?>) focusImageObject;
				boolean isSuccess = false;
				// Success needs a non-null Boolean true; any other reply leaves the old header
				// pages in place.
				if (dataMap.get("isSuccess") != null
						&& (Boolean) dataMap.get("isSuccess")) {
					isSuccess = true;
				}
				if (isSuccess) {
					List<?> adapterList = (List<?>) dataMap.get("articles");
					// Page 1 can come again on refresh, so old pages are removed first to avoid
					// duplicates.
					selfMainListHeadView.removeAllViews();// 移除所有子view
					for (int i = 0; i < adapterList.size(); i++) {
						Map<?, ?> contentMap = (Map<?, ?>) adapterList.get(i);
						final String imageUrl = (String) contentMap
								.get("imageUrl");
						LinearLayout linearLayout = (LinearLayout) inflater
								.inflate(R.layout.selfmainlistheaditemview,
										null);
						selfMainListHeadView.addView(linearLayout);
						final ImageView image = (ImageView) linearLayout
								.findViewById(R.id.imageView);
						// The tag carries the article map so the click listener can read it back
						// from the clicked view.
						linearLayout.setTag(contentMap);
						AsyncImageLoader imageLoader = new AsyncImageLoader();
						imageLoader.loadDrawable(imageUrl,
								new AsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(Bitmap mBitmap,
											String imageUrl) {
										image.setImageBitmap(mBitmap);
									}
								});
						// 图片添加点击事件
						linearLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								addFocusImageActivity((Map<?, ?>) v.getTag());
							}
						});
					}
				}

				// Runs even when the reply failed, so the bars are still sized and shown.
				initHeadViewLine();

				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		mGaInstance = GoogleAnalytics.getInstance(mContext);
		mGaTracker = mGaInstance.getTracker(getString(R.string.ga_trackingId));
		View view = inflater.inflate(R.layout.selfmainviewfragment, container,
				false);

		// Kept for later inflation in initView and in handler message 0, so it must be set before
		// initView runs.
		this.inflater = inflater;

		initView(view);

		return view;
	}

	private void initView(View view) {

		myListView = (XListView) view.findViewById(R.id.activtyList);
		headView = (SelfHeadView) view.findViewById(R.id.selfheadview);
		headView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 返回自动到顶部
				myListView.setSelection(0);
				// setSelection alone may leave a partial offset, so the list is also scrolled to
				// its origin.
				myListView.scrollTo(0, 0);
			}

		});

		FrameLayout frameLayout = (FrameLayout) view
				.findViewById(R.id.selfMainFrameLayout);
		LoadingView loadingView = new LoadingView(mContext);
		frameLayout.addView(loadingView);

		// The listener is this fragment, whose onRefresh and onLoadMore call getData.
		myListView.setXListViewListener(this);
		// 首先不允许加载更多
		myListView.setPullLoadEnable(false);
		// 添加listview头视图
		View v = inflater.inflate(R.layout.selfmainlistheadview, null, false);
		selfMainListHeadView = (SelfMainListHeadView) v
				.findViewById(R.id.headView);
		// The header is added before setAdapter, which older list views require.
		myListView.addHeaderView(v);

		lineLayou = (LinearLayout) v.findViewById(R.id.lineLayou);
		// Hidden until initHeadViewLine has sized the bars.
		lineLayou.setVisibility(View.INVISIBLE);

		myAdapter = new MainListViewAdapter(mContext);

		// 添加头视图
		addListHeadView();

		myListView.setAdapter(myAdapter);

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row's tag holds its data map; the header row has no tag, so a tap on it
				// passes null and nothing opens.
				addContentActivity((Map<?, ?>) view.getTag());
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		gaTrackerSendView(getString(R.string.main_list_page));
	}

	// 添加ga
	private void gaTrackerSendView(String sendView) {
		mGaTracker.sendView(sendView);
	}

	/**
	 * Puts the article map in Global.globalDataMap and passes type, id, a tracking title and
	 * location "1" to the content screen.
	 */
	private void addContentActivity(Map<?, ?> dataMap) {
		if (dataMap != null) {
			String id = dataMap.get("id").toString();
			String type = dataMap.get("type").toString();
			Intent it = new Intent(mContext, SelfContentViewActivty.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", type);
			bundle.putString("id", id);
			Global.globalDataMap = dataMap;
			String title = dataMap.get("title").toString();
			String pageFormat = getResources().getString(R.string.article_page);
			bundle.putString("GAString", String.format(pageFormat, title));
			bundle.putString("location", "1");
			it.putExtras(bundle);
			startActivity(it);
		}
	}

	private void addFocusImageActivity(Map<?, ?> dataMap) {
		if (dataMap != null) {
			String id = dataMap.get("id").toString();
			String type = dataMap.get("type").toString();
			String pageFormat = getResources().getString(R.string.image_fouce_page);
			// Type can arrive as a float string, e.g. "2.0" parses to 2.0f and becomes 2; types
			// other than 1 to 3 do nothing.
			int ty=(int)Float.parseFloat(type);
			switch (ty) {
			case 1:// 外部
				String adUrl = dataMap.get("adUrl").toString();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(adUrl));
				startActivity(intent);
				// For an external link the screen view is tracked here with the URL in the format.
				gaTrackerSendView(String.format(pageFormat, adUrl));
				break;
			case 2:
			case 3:
				Intent it = new Intent(mContext, SelfContentViewActivty.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", type);
				bundle.putString("id", id);
				Global.globalDataMap = dataMap;
				String title = dataMap.get("title").toString();
				bundle.putString("GAString", String.format(pageFormat, title));
				// Location "0" marks an opening from the focus images, against "1" from the list.
				bundle.putString("location", "0");
				it.putExtras(bundle);
				startActivity(it);
				break;
			}
		}
	}

	@Override
	public void onRefresh() {
		if (!isLoad) {
			// A refresh always starts again from the first page.
			pageIndex = 1;
			getData();
			isLoad = true;
		}
	}

	@Override
	public void onLoadMore() {
		if (!isLoad) {
			getData();
			isLoad = true;
			// Only a load-more that actually starts a request is tracked.
			gaTrackerSendView(getString(R.string.main_list_load_page));
		}
	}

	private void onLoad() {
		isLoad = false; // 标记开启分页加载
		myListView.stopRefresh();
		myListView.stopLoadMore();
		myListView.setRefreshTime("刚刚");
	}

	private void getData() {
		ManagerHttp managerHttp = new ManagerHttp();
		// The query separates parameters with "&&" and always asks for class 0.
		managerHttp.connectNetwork(getActivity(), "action=articles&&dayCount="
				+ dayCount + "&&pageIndex=" + pageIndex + "&&classID=" + 0,
				new ManagerHttp.ManagerHttpCallBack() {

					@Override
					public void getJsonData(Object obj) {
						Map<?, ?> dataMap = (Map<?, ?>) obj;
						boolean isSuccess = false;
						if (dataMap.get("isSuccess") != null
								&& (Boolean) dataMap.get("isSuccess")) {
							isSuccess = true;
						}
						if (isSuccess) {
							// Articles come grouped by day inside articles.articlesDated.
							List<?> adapterList = (List<?>) ((Map<?, ?>) dataMap
									.get("articles")).get("articlesDated");
							// The page count may be a float string too, e.g. "3.0" gives 3.
							int counts = (int)Float.parseFloat(dataMap.get("pagesCount").toString());
							if (pageIndex == 1) {
								myAdapter.removeAllList();
								// Only a first-page reply clears the list and rebuilds the header.
								handler.sendEmptyMessage(0);
							}
							// With 3 pages, replies for pages 1 and 2 move pageIndex to 2 and 3;
							// the page-3 reply matches and turns load-more off.
							if (pageIndex == counts) {
								myListView.setPullRefreshEnable(false);
								myListView.setPullLoadEnable(false);
							} else {
								pageIndex++;
								myListView.setPullRefreshEnable(true);
								myListView.setPullLoadEnable(true);
							}
							// Refresh stays on in both branches, so the list can be reloaded after
							// the last page.
							myListView.setPullRefreshEnable(true);
							// 添加列表数据
							for (int i = 0; i < adapterList.size(); i++) {
								Map<?, ?> contentMap = (Map<?, ?>) adapterList
										.get(i);
								String date = (String) contentMap.get("date");
								// Each day adds a date section header followed by that day's
								// articles.
								myAdapter.addSectionHeaderItem(date);
								List<?> articlesList = (List<?>) contentMap
										.get("articles");
								myAdapter.addList(articlesList);
							}
							myAdapter.notifyDataSetChanged();
							// The same "gq.loadingView" broadcast goes out on success and on
							// failure.
							Intent intent = new Intent("gq.loadingView");
							Bundle bundle = new Bundle();
							intent.putExtras(bundle);
							mContext.sendBroadcast(intent);
							onLoad();
						} else {
							// A reply without a true isSuccess ends the load as a failed request
							// does, and the next load asks for the same page.
							getJsonErrorData(obj);
						}
					}

					@Override
					public void getJsonErrorData(Object obj) {
						Intent intent = new Intent("gq.loadingView");
						Bundle bundle = new Bundle();
						intent.putExtras(bundle);
						mContext.sendBroadcast(intent);
						onLoad();
					}
				});
	}

	// 添加listview头视图
	private void addListHeadView() {

		ManagerHttp managerHttp = new ManagerHttp();
		managerHttp.connectNetwork(getActivity(), "action=hotArticles&&count="
				+ PAGE_CON, new ManagerHttp.ManagerHttpCallBack() {
			@Override
			public void getJsonData(Object obj) {
				// Stored before getData so the header can be built when page 1 arrives.
				focusImageObject = obj;
				getData();
			}

			@Override
			public void getJsonErrorData(Object obj) {
				// On failure the articles are not requested here, so the list stays empty until a
				// refresh.
				Intent intent = new Intent("gq.loadingView");
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
			}
		});

		selfMainListHeadView
				.setOnPageChangeLister(new SelfMainListHeadView.PageViewChangeLister() {

					@Override
					public void pageChange(int oldPage, int newPage) {
						// Qualified because the listener's parameters carry the same names.
						SelfMainViewFragment.this.oldPage = oldPage;
						SelfMainViewFragment.this.newPage = newPage;
						pageChangeHeadLine();
						// Wraps to the first page: with PAGE_CON 5, page 4 gives 5, which becomes
						// 0.
						nextPage = newPage + 1;
						if (nextPage >= PAGE_CON)
							nextPage = 0;
					}

					@Override
					public void touchChange(boolean isTouch) {
						// A touch pushes the next automatic move back to 4 seconds.
						animationhandler.sendEmptyMessage(1);
					}
				});

		// newPage is still 0 here, so the first automatic move goes to page 1 after 2 seconds.
		nextPage = newPage + 1;
		animationhandler.sendEmptyMessageDelayed(0, 2000);
	}

	private int oldPage = 0;
	private int newPage = 0;

	// 初始化线条
	private void initHeadViewLine() {

		DisplayMetrics metric = new DisplayMetrics();
		// The reply can arrive after the fragment has lost its activity; then nothing is sized.
		if(getActivity()==null){
			Log.e("tag","销毁此activity");
		}else{
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		displayWidth = metric.widthPixels; // 屏幕宽度（像素）

		// lineLayou must have at least PAGE_CON children.
		for (int i = 0; i < PAGE_CON; i++) {
			ViewGroup.LayoutParams layoutParams = lineLayou.getChildAt(i)
					.getLayoutParams();
			// On a 1080-pixel screen each bar is 154 pixels wide.
			layoutParams.width = displayWidth / 7;
			lineLayou.getChildAt(i).setLayoutParams(layoutParams);
		}

		// 第一条为选中页
		pageChangeHeadLine();
		lineLayou.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Shrinks the old page's bar to a seventh and widens the current one to three sevenths, e.g.
	 * 154 and 462 on 1080 pixels.
	 */
	private void pageChangeHeadLine() {
		ViewGroup.LayoutParams layoutParams = lineLayou.getChildAt(oldPage)
				.getLayoutParams();
		layoutParams.width = displayWidth / 7;
		lineLayou.getChildAt(oldPage).setLayoutParams(layoutParams);

		ViewGroup.LayoutParams layoutParams2 = lineLayou.getChildAt(newPage)
				.getLayoutParams();
		layoutParams2.width = displayWidth * 3 / 7;
		lineLayou.getChildAt(newPage).setLayoutParams(layoutParams2);
	}

	private int nextPage;
	private Handler animationhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Wrapping back to the first page uses the bottom-to-top snap, which also gets the
				// page count.
				if (nextPage == 0) {
					selfMainListHeadView.snapBottomToTopScreen(nextPage, PAGE_CON);
				} else {
					selfMainListHeadView.snapToScreen(nextPage);
				}
				// Each move schedules the next one, 3 seconds later.
				animationhandler.sendEmptyMessageDelayed(0, 3000);
				break;
			case 1:
				// The pending move is removed first so only one timer chain runs.
				animationhandler.removeMessages(0);
				animationhandler.sendEmptyMessageDelayed(0, 4000);
				break;
			}
		}
	};
	
	@Override
	public void onDetach() {
		// The base class unregisters the menu receiver; the line below stops the timer chain.
		super.onDetach();
		// 图片自动滚动handler控制暂停
		animationhandler.removeMessages(0);
	}
}
