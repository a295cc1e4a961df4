/*
 * Keeps section headers and content elements in one ordered list. mSeparatorsSet records header
 * positions, so the list reports two view types and recycles a view only into a row of the same
 * type. getView asks the element to inflate a view when none is recycled, then lets it bind. None
 * of the methods that change the data call notifyDataSetChanged.
 */
package com.weldenia.gq.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@SuppressLint("UseSparseArrays")
public class MainListViewAdapter extends BaseAdapter {

	private static final int TYPE_ITEM = 0;

	private static final int TYPE_SEPARATOR = 1;

	/**
	 * Header positions must match indices in mData; shiftSeparators keeps them matched after a
	 * removal.
	 */
	private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

	private List<ListElement> mData;
	private LayoutInflater mInflater;
	private Context context;

	public MainListViewAdapter(Context context) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = new ArrayList<ListElement>();
	}

	@Override
	public int getViewTypeCount() {

		// The framework needs every value from getItemViewType to lie in [0, 2), which TYPE_ITEM
		// and TYPE_SEPARATOR do.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getCount() {

		return mData.size();
	}

	@Override
	public Object getItem(int position) {

		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View newView = convertView;
		ListElement e = mData.get(position);

		if (newView == null) {
			// Because of the view type, a recycled view always comes from an element of the same
			// kind.
			newView = mData.get(position).getViewForListElement(mInflater, context, convertView);

		}
		e.initView(newView);
		return newView;
	}

	/**
	 * 往ListView数据上，追加数据。
	 */
	public void addList(List<?> list) {
		for (int i = 0; i < list.size(); i++) {
			ContentListElement e = new ContentListElement();
			e.setDataMap((Map<?, ?>) list.get(i));
			mData.add(e);

		}
	}

	/**
	 * 往ListView上，删除数据。
	 */
	public void removeList(List<?> list) {
		for (int i = 0; i < list.size(); i++) {
			ContentListElement e = new ContentListElement();
			e.setDataMap((Map<?, ?>) list.get(i));
			// The index is taken before removal, since removing shifts later rows; it is -1 when
			// absent, but remove then returns false.
			int index = mData.indexOf(e);
			if (mData.remove(e)) {
				shiftSeparators(index);
			}

		}
	}

	/**
	 * 清空数据
	 */
	public void removeAllList() {
		mData.clear();
		mSeparatorsSet.clear();
	}

	@Override
	public boolean isEnabled(int position) {

		// The element decides; content elements always return true.
		return mData.get(position).isClickable();
	}

	/**
	 * 添加一个章节标题
	 */
	public void addSectionHeaderItem(final String value) {
		SectionListElement e = new SectionListElement();
		e.setText(value);
		// The header is appended, so its position is the last index, size() - 1.
		mData.add(e);
		// save separator position
		mSeparatorsSet.add(mData.size() - 1);
	}

	/***
	 * 移除一个章节标题
	 */
	public void removeSectionHeaderItem(final String value) {
		int tempIndex = -1;
		for (int i = 0; i < mData.size(); i++) {
			if (mData.get(i) instanceof SectionListElement) {
				SectionListElement section = (SectionListElement) mData.get(i);
				if (section.getText().equals(value)) {
					tempIndex = i;
					break;
				}
			}
		}
		// If no header has this text, tempIndex stays -1 and remove throws
		// IndexOutOfBoundsException.
		mData.remove(tempIndex);
		shiftSeparators(tempIndex);
	}

	/**
	 * 删除 removed 位置的一行后，去掉该位置并把其后的章节标题位置前移一位。
	 */
	private void shiftSeparators(int removed) {
		TreeSet<Integer> shifted = new TreeSet<Integer>();
		// Example: separators {0, 4, 7} with row 4 removed become {0, 6}; with row 2 removed they
		// become {0, 3, 6}.
		for (int position : mSeparatorsSet) {
			if (position != removed) {
				shifted.add(position > removed ? position - 1 : position);
			}
		}
		mSeparatorsSet = shifted;
	}

}
