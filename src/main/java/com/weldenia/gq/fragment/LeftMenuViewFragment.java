/*
 * Left menu panel with a heart button, a home button and a category list fed by
 * MenuListViewAdapter. Each tap first restyles the buttons and the adapter through
 * setChoiceButton. It then broadcasts "gq.selectMenu" with the "int" and "isAnimationBundle"
 * extras, and list taps also add the chosen category id under "class". The home button shows the
 * list and the heart button hides it. The panel opens with home highlighted.
 */
package com.weldenia.gq.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.weldenia.gq.R;
import com.weldenia.gq.adapter.MenuListViewAdapter;
import com.weldenia.gq.bean.MenuBean;
import com.weldenia.util.Contants;

public class LeftMenuViewFragment extends Fragment {
	private Context mContext;
	private ImageView selectMenuButton;
	private ImageView selectHomeButton;
	private ListView leftListView;
	private MenuListViewAdapter menuListViewAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so the context is set before initView builds the
		// adapter and wires the broadcasts.
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.leftviewfragment, container,
				false);
		initView(view);
		// Must come after initView, because setChoiceButton touches both buttons and the adapter.
		// Code 8 highlights home, matching the visible list.
		setChoiceButton(8);
		return view;

	}

	private void initView(View view) {
		selectMenuButton = (ImageView) view.findViewById(R.id.selectMenubutton);
		selectMenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("gq.selectMenu");
				setChoiceButton(9);
				Bundle bundle = new Bundle();
				// "int" is 1 here and for list items, and 0 for the home button.
				// "isAnimationBundle" is BACK_ANIMATION_TAG in all three broadcasts.
				bundle.putInt("int", 1);
				bundle.putInt("isAnimationBundle", Contants.BACK_ANIMATION_TAG);
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
				// Hiding the list here is undone only by the home button, which sets it back to
				// VISIBLE.
				leftListView.setVisibility(View.GONE);
			}
		});

		selectHomeButton = (ImageView) view
				.findViewById(R.id.selectHomeMenuButton);
		selectHomeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("gq.selectMenu");
				setChoiceButton(8);
				Bundle bundle = new Bundle();
				bundle.putInt("int", 0);
				bundle.putInt("isAnimationBundle", Contants.BACK_ANIMATION_TAG);
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
				leftListView.setVisibility(View.VISIBLE);
			}
		});

		leftListView = (ListView) view.findViewById(R.id.aleftList);
		leftListView.setVisibility(View.VISIBLE);
		menuListViewAdapter = new MenuListViewAdapter(mContext);
		leftListView.setAdapter(menuListViewAdapter);
		leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's ViewHolder tag carries the MenuBean for that row, so the id is read
				// from the bean and not from the position.
				MenuListViewAdapter.ViewHolder viewHolder = (MenuListViewAdapter.ViewHolder) view
						.getTag();
				MenuBean menuBean = viewHolder.menuBean;
				Intent intent = new Intent("gq.selectMenu");
				// The list position doubles as the choice code. For example, tapping position 3
				// resets both buttons to their selector drawables and calls notifData(3).
				setChoiceButton(position);
				Bundle bundle = new Bundle();
				bundle.putInt("int", 1);
				bundle.putInt("isAnimationBundle", Contants.BACK_ANIMATION_TAG);
				// Only list taps send "class", the MenuBean id of the chosen category.
				bundle.putInt("class", menuBean.getId());
				intent.putExtras(bundle);
				mContext.sendBroadcast(intent);
			}
		});
	}

	/**
	 * Codes: 8 highlights home, 9 highlights heart, and 0–7 and 10 set both buttons back to their
	 * selector drawables. Any other value leaves the buttons unchanged. Every code, known or not,
	 * still reaches the adapter's notifData.
	 */
	private void setChoiceButton(int choiceType) {
		switch (choiceType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 10:
			selectMenuButton.setBackgroundResource(R.drawable.menu_heart_selector);
			selectHomeButton.setBackgroundResource(R.drawable.menu_home_selector);
			break;

		case 8:
			selectMenuButton.setBackgroundResource(R.drawable.menu_heart_selector);
			selectHomeButton.setBackgroundResource(R.drawable.menu_home_select);
			break;
		case 9:
			selectMenuButton.setBackgroundResource(R.drawable.menu_heart_select);
			selectHomeButton
					.setBackgroundResource(R.drawable.menu_home_selector);
			break;
		default:
			break;
		}
		menuListViewAdapter.notifData(choiceType);
	}
}
