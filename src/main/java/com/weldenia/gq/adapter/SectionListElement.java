/*
 * A list row that shows only a section title: it inflates its own layout, fills in the stored
 * text, and reports itself as a head view that cannot be clicked.
 */
package com.weldenia.gq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.weldenia.gq.R;

/**
 * 列表中的日期标题行，不可点击。
 */
public class SectionListElement implements ListElement {

	private String text;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public int getLayoutId() {
		return R.layout.section;
	}

	@Override
	public boolean isClickable() {
		return false;
	}

	@Override
	public View getViewForListElement(LayoutInflater inflater, Context context, View convertView) {
		// Ignores convertView and inflates a fresh row every time, with no parent.
		return inflater.inflate(getLayoutId(), null);
	}

	@Override
	public void initView(View convertView) {
		TextView title = (TextView) convertView.findViewById(R.id.section_title);
		title.setText(text);
	}

	@Override
	public boolean isHeadView() {
		return true;
	}
}
