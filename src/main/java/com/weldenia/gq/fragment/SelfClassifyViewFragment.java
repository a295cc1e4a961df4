/*
 * Fragment that fills an XListView with either one category's articles or the stored favourites,
 * chosen by classType. setData picks the category, and 1200 ms later handler calls getData.
 * getData requests a page through ManagerHttp and appends every dated group's articles to the
 * adapter; pull-to-refresh restarts at page 1 and load-more fetches the next page. For favourites,
 * onStart parses the stored JSON strings on a worker thread and hands them to favouritesHandler.
 * Both paths broadcast "gq.loadingView" when they finish, report page views to the Analytics
 * tracker, and open SelfContentViewActivty when a row is tapped.
 */
package com.weldenia.gq.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldenia.gq.R;
import com.weldenia.gq.SelfContentViewActivty;
import com.weldenia.gq.adapter.ClassifyListViewAdapter;
import com.weldenia.gq.adapter.MenuListViewAdapter;
import com.weldenia.gq.bean.MenuBean;
import com.weldenia.gq.view.LoadingView;
import com.weldenia.gq.view.SelfHeadView;
import com.weldenia.gq.view.XListView;
import com.weldenia.util.Global;
import com.weldenia.util.http.ManagerHttp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the articles for the category id in classType. A value of -1 means the stored favourites.
 */
@SuppressLint("ValidFragment")
public class SelfClassifyViewFragment extends SubViewFragment implements
		XListView.IXListViewListener {
	private XListView myListView;
	private LayoutInflater inflater;
	/**
	 * Starts at -2 and changes only in setData; -1 means favourites, and any other value is sent
	 * as classID.
	 */
	private int classType = -2;
	private ClassifyListViewAdapter myAdapter;
	/**
	 * Written by the favourites worker thread and read by favouritesHandler. The network reply
	 * uses its own local list of the same name.
	 */
	private List adapterList;
	/**
	 * Sent unchanged in every request.
	 */
	private int dayCount = 1;
	/**
	 * 1-based page for the next request. onRefresh resets it to 1, and each successful reply that
	 * is not the last page advances it.
	 */
	private int pageIndex = 1;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	public SelfClassifyViewFragment() {
	}

	@SuppressLint("ValidFragment")
	public SelfClassifyViewFragment(int classType) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		// Google Analytics tracker
		mGaInstance = GoogleAnalytics.getInstance(mContext);
		mGaTracker = mGaInstance.getTracker(getString(R.string.ga_trackingId));

		this.inflater = inflater;
		View view = inflater.inflate(R.layout.selfclassifyviewfragment,
				container, false);

		initView(view);
		return view;
	}

	private void initView(View view) {
		headView = (SelfHeadView) view.findViewById(R.id.selfclassheadview);
		headView.setBackgroundResource(R.drawable.class_page_topbar_background);
		headView.findViewById(R.id.menuButton).setBackgroundResource(
				R.drawable.menu_sel);
		headView.findViewById(R.id.settingButton).setVisibility(View.GONE);
		// Tapping the top bar jumps the list back to its first row.
		headView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myListView.setSelection(0);
				myListView.scrollTo(0, 0);
			}
		});
		myListView = (XListView) view.findViewById(R.id.selfclassviewList);
		// This local headView shadows the SelfHeadView field set above. It is added as an
		// invisible first row of the list.
		View headView = inflater.inflate(R.layout.head_view, null);
		headView.setVisibility(View.INVISIBLE);
		FrameLayout selfclassFrameLayout = (FrameLayout) view
				.findViewById(R.id.selfclassFrameLayout);
		// The LoadingView sits in the frame over the list, and every finished load or error
		// broadcasts "gq.loadingView".
		LoadingView loadingView = new LoadingView(mContext);
		selfclassFrameLayout.addView(loadingView);
		myListView.addHeaderView(headView);
		myAdapter = new ClassifyListViewAdapter(mContext);

		// Only categories get pull listeners. Pull-load stays off until a reply reports more
		// pages. At this point classType is still -2 unless setData ran earlier.
		if (classType != -1) {
			myListView.setXListViewListener(this);
			myListView.setPullLoadEnable(false);
		}

		myListView.setAdapter(myAdapter);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				ClassifyListViewAdapter.HoldView holdView = (ClassifyListViewAdapter.HoldView) view
						.getTag();
				// Rows whose tag is null are ignored, so only rows carrying a HoldView open an
				// article.
				if (holdView != null) {
					addContentActivity(holdView.dataMap);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// The favourites are parsed off the main thread. favouritesHandler was created with the
		// fragment, so the view updates run on that thread's looper.
		if (classType == -1) {
			// 收藏类别
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Each stored entry is a JSON string, and Gson turns it into a Map in which
					// numbers come back as Double.
					List tempList = Global.getDataMapList();
					adapterList = new ArrayList();
					Gson gson = new Gson();
					for (int i = 0; i < tempList.size(); i++) {
						Map<?, ?> map = gson.fromJson((String) tempList.get(i),
								new TypeToken<Map<?, ?>>() {
								}.getType());
						adapterList.add(map);
					}

					// Message 0 only wakes favouritesHandler; the list itself is passed through
					// the adapterList field.
					favouritesHandler.sendEmptyMessage(0);

				}
			}).start();

		} else {
			// 分类别
			for (MenuBean menuBean : MenuListViewAdapter.menuBeans) {
				if (classType == menuBean.getId()) {
					String pageFormat = getResources().getString(R.string.classify_page);
					gaTrackerSendView(String.format(pageFormat, menuBean.getName()));
				}
			}
		}

	}

	private void gaTrackerSendView(String sendView) {
		mGaTracker.sendView(sendView);
	}

	private void addContentActivity(Map<?, ?> dataMap) {
		// The map must hold "id", "type" and "title"; if one is missing, toString() on null
		// throws.
		String id = dataMap.get("id").toString();
		String type = dataMap.get("type").toString();
		Intent it = new Intent(mContext, SelfContentViewActivty.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putString("id", id);
		 // The full map also travels through Global.globalDataMap, alongside the id and type in
		 // the extras.
		 Global.globalDataMap = dataMap;
		String title = dataMap.get("title").toString();
		String pageFormat = getResources().getString(R.string.article_page);
		bundle.putString("GAString", String.format(pageFormat, title));
		bundle.putString("location", "0");
		it.putExtras(bundle);
		startActivity(it);
	}

	public void setData(int classType) {
		// Choosing the current category again does nothing. setData(-1) still schedules getData,
		// which skips favourites, because onStart loads those.
		if (this.classType != classType) {
			this.classType = classType;
			handler.sendEmptyMessageDelayed(0, 1200);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler favouritesHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			myListView.setPullRefreshEnable(false);
			myListView.setPullLoadEnable(false);
			myAdapter.refresh(adapterList);
			gaTrackerSendView(getString(R.string.favorites_page));

			Intent intent = new Intent("gq.loadingView");
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			mContext.sendBroadcast(intent);
		};
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
			getData();
		};
	};

	@Override
	public void onRefresh() {
		// Starting again at page 1 makes the reply clear the adapter before it adds articles.
		pageIndex = 1;
		getData();
	}

	@Override
	public void onLoadMore() {
		// Requests pageIndex, which the previous successful reply has already advanced.
		getData();

		for (MenuBean menuBean : MenuListViewAdapter.menuBeans) {
			if (classType == menuBean.getId()) {
				String pageFormat = getResources().getString(R.string.classify_load_page);
				gaTrackerSendView(String.format(pageFormat, menuBean.getName()));
			}
		}

	}

	private void onLoad() {
		myListView.stopRefresh();
		myListView.stopLoadMore();
		myListView.setRefreshTime("刚刚");
	}

	@SuppressLint("UseValueOf")
	private void getData() {
		if (classType != -1) {
			ManagerHttp managerHttp = new ManagerHttp();
			// For example, dayCount 1, pageIndex 2 and classType 5 produce
			// "action=articles&&dayCount=1&&pageIndex=2&&classID=5".
			managerHttp.connectNetwork(getActivity(),
					"action=articles&&dayCount=" + dayCount + "&&pageIndex="
							+ pageIndex + "&&classID=" + classType,
					new ManagerHttp.ManagerHttpCallBack() {

						@Override
						public void getJsonData(Object obj) {
							Map<?, ?> dataMap = (Map<?, ?>) obj;
							Log.e("tag", "获取数据：" + obj.toString());
							// A missing isSuccess counts as false.
							Boolean isSuccess = false;
							if (dataMap.get("isSuccess") != null) {
								isSuccess = (Boolean) dataMap.get("isSuccess");
							}
							if (isSuccess) {
								// The reply holds articles.articlesDated, a list of groups, and
								// each group's own "articles" list is appended in order.
								List adapterList = (List) ((Map) dataMap
										.get("articles")).get("articlesDated");
								if (pageIndex == 1) {
									myAdapter.removeAllList();
								}

								// pagesCount goes through Float so that a value such as 3.0
								// parses, and the cast truncates it to 3. With pageIndex 3 and 3
								// pages, loading stops; with pageIndex 1, pageIndex becomes 2.
								int counts = (int) Float.parseFloat(dataMap.get("pagesCount").toString());
								// On the last page, load more is turned off (refresh comes back below).
								// Otherwise pageIndex moves on, so the next load asks for the following page.
								if(pageIndex == counts){
									myListView.setPullRefreshEnable(false);
									myListView.setPullLoadEnable(false);
								}else{
									pageIndex++;
									myListView.setPullLoadEnable(true);
									myListView.setPullRefreshEnable(true);
								}
								
								// Refresh stays enabled after every successful reply, on the last
								// page as well.
								myListView.setPullRefreshEnable(true);
								
								for (int i = 0; i < adapterList.size(); i++) {
									List articlesList = (List) ((Map) adapterList
											.get(i)).get("articles");
									myAdapter.addList(articlesList);
								}

								myAdapter.notifyDataSetChanged();
								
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
							// Hides the loading state and stops the pull animations; pageIndex is
							// left unchanged.
							Intent intent = new Intent("gq.loadingView");
							Bundle bundle = new Bundle();
							intent.putExtras(bundle);
							mContext.sendBroadcast(intent);
							
							
							onLoad();
						}
					});
		}
	}

}
