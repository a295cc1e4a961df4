/*
 * Base of the main content fragments: while attached it listens for "gq.selectMenu" broadcasts. A
 * broadcast with menu index "int" and class "class" replaces the fragment in R.id.mainfragment
 * with the home list for 0 or a class list for 1. The new fragment is then given its index and
 * class, so a repeat of the same selection is ignored.
 */
package com.weldenia.gq.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.weldenia.gq.R;
import com.weldenia.gq.view.SelfHeadView;

public class SubViewFragment extends Fragment {

	protected Context mContext;
	/**
	 * Set by subclasses in their own view setup.
	 */
	protected SelfHeadView headView;
	protected MainBroadReciever broadReciever;
	// 当前下标
	private int selectMenuIndex;
	// The first home list has no class, as the home button sends none (-1).
	private int selectClassType = -1;

	public void setSelectMenuIndex(int selectMenuIndex) {
		this.selectMenuIndex = selectMenuIndex;
	}

	public void setSelectClassType(int selectClassType) {
		this.selectClassType = selectClassType;
	}

	/**
	 * 主activity回退时把广播关闭
	 * 
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onAttach.
		mContext.unregisterReceiver(broadReciever);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// 注册广播接收器
		IntentFilter filter = new IntentFilter("gq.selectMenu");
		broadReciever = new MainBroadReciever();
		mContext.registerReceiver(broadReciever, filter);
	}

	/**
	 * 菜单选择广播
	 */
	public class MainBroadReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// A missing index reads as -1, and such broadcasts are ignored.
			int index = bundle.getInt("int", -1);
			if (index != -1) {
				int classType = bundle.getInt("class", -1);

				// 当前选中相同不进行修改
				if (selectMenuIndex == index
						&& selectClassType == classType) {
					// The same menu and class are already shown, so nothing is replaced.
					return;
				}
				Log.d("tag", "classType = " + classType);
				changeClassifyViewFragment(index, classType);
			}
		}
	}

	/**
	 * 由主activity更改主view
	 */
	private void changeClassifyViewFragment(int menuSelect, int classType) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		SubViewFragment subViewFragment = null;
		switch (menuSelect) {
		case 0:
			subViewFragment = new SelfMainViewFragment();
			break;
		case 1:
			subViewFragment = new SelfClassifyViewFragment(classType);
			((SelfClassifyViewFragment) subViewFragment).setData(classType);
			break;
		}
		ft.replace(R.id.mainfragment, subViewFragment);
		ft.commit();
		// commit only schedules the transaction, so these values are set on the new fragment
		// before it is attached.
		subViewFragment.setSelectMenuIndex(menuSelect);
		subViewFragment.setSelectClassType(classType);
	}
}
