package com.weldenia.gq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of MainListViewAdapter. getViewForListElement creates the view; initView binds data into
 * a new or recycled view.
 */
public interface ListElement {

	/**
	 * 此ListElement 是否可以点击。
	 * 
	 * @return true 可以点击。
	 */
	boolean isClickable();

	/**
	 * 返回 本ListElement 是否是定界符号 Section
	 */
	boolean isHeadView();

	int getLayoutId();

	View getViewForListElement(LayoutInflater inflater, Context context, View convertView);

	void initView(View convertView);

}
