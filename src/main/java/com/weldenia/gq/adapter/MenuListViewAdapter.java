/*
 * Shows a fixed menu of eight entries with class ids 5 to 12, each drawn through its background
 * drawable. The entries sit in a static list that every construction clears and refills. notifData
 * resets all eight drawables, sets the chosen position to its "clicked" drawable, and redraws.
 * getView reuses a ViewHolder kept in the row's tag.
 */
package com.weldenia.gq.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenia.gq.R;
import com.weldenia.gq.bean.MenuBean;

import java.util.ArrayList;
import java.util.List;

public class MenuListViewAdapter extends BaseAdapter {
	/**
	 * The list is static, so it is shared by all instances; building a new adapter resets it and
	 * drops any clicked state.
	 */
	public static List<MenuBean> menuBeans = new ArrayList<MenuBean>();

	private LayoutInflater mInflater;
	/**
	 * This field is overwritten on each getView call and serves only as working storage for that
	 * call.
	 */
	private ViewHolder holder = null;

	public MenuListViewAdapter(Context context) {
		setData();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setData() {
		// Clearing first keeps repeated calls from doubling the list to sixteen entries.
		menuBeans.clear();
		menuBeans.add(new MenuBean(5, "好玩", R.drawable.menu_beautify_feature_selector));
		menuBeans.add(new MenuBean(6, "潮流", R.drawable.menu_fassion_dress_selector));
		menuBeans.add(new MenuBean(7, "器物", R.drawable.menu_grow_up_selector));
		menuBeans.add(new MenuBean(8, "生活", R.drawable.menu_boys_girls_selector));
		menuBeans.add(new MenuBean(9, "女人", R.drawable.menu_health_selector));
		menuBeans.add(new MenuBean(10, "人物", R.drawable.menu_funny_live_selector));
		menuBeans.add(new MenuBean(11, "话题", R.drawable.menu_personage_selector));
		menuBeans.add(new MenuBean(12, "专栏", R.drawable.profession_selector));
	}

	@Override
	public int getCount() {
		return menuBeans.size();
	}

	@Override
	public Object getItem(int position) {

		return menuBeans.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.each_line_of_menu_item, null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.eachLineMenuItemTextView);
			holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.each_line_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The row's look comes from the bean's drawable id, which notifData changes; that is why a
		// redraw shows the selection.
		holder.initView(menuBeans.get(position));
		return convertView;
	}

	public class ViewHolder {
		public TextView textView;
		public ImageView imageView;
		public RelativeLayout relativeLayout;
		public MenuBean menuBean;

		/**
		 * Sets both the text and the background from the arguments, unlike the MenuBean overload,
		 * which sets only the background.
		 */
		public void initView(String content, int image) {
			Log.v("gqTAG", "content->>" + content);
			this.textView.setText(content);
			this.relativeLayout.setBackgroundResource(image);
		}

		public void initView(MenuBean menuBean) {
			this.menuBean = menuBean;
			Log.v("gqTAG", "content->>" + menuBean.getName());
			this.relativeLayout.setBackgroundResource(menuBean.getDrawableId());
		}
	}

	public void notifData(int choiceType) {
		// Every entry is reset first, so at most one is ever in the clicked state. These fixed
		// indices assume setData has filled all eight entries.
		menuBeans.get(0).setDrawableId(R.drawable.menu_beautify_feature_selector);
		menuBeans.get(1).setDrawableId(R.drawable.menu_fassion_dress_selector);
		menuBeans.get(2).setDrawableId(R.drawable.menu_grow_up_selector);
		menuBeans.get(3).setDrawableId(R.drawable.menu_boys_girls_selector);
		menuBeans.get(4).setDrawableId(R.drawable.menu_health_selector);
		menuBeans.get(5).setDrawableId(R.drawable.menu_funny_live_selector);
		menuBeans.get(6).setDrawableId(R.drawable.menu_personage_selector);
		menuBeans.get(7).setDrawableId(R.drawable.profession_selector);

		// choiceType is a list position, not a class id: 2 marks the third entry (id 7). Any value
		// outside 0 to 7 leaves all entries in their normal state.
		switch (choiceType) {
		case 0:
			menuBeans.get(0).setDrawableId(R.drawable.menu_beautify_feature_clicked);

			break;
		case 1:
			menuBeans.get(1).setDrawableId(R.drawable.menu_fassion_dress_clicked);
			break;
		case 2:
			menuBeans.get(2).setDrawableId(R.drawable.mrnu_grow_up_clicked);
			break;
		case 3:
			menuBeans.get(3).setDrawableId(R.drawable.menu_boys_girls_clicked);
			break;
		case 4:
			menuBeans.get(4).setDrawableId(R.drawable.menu_health_clicked);
			break;
		case 5:
			menuBeans.get(5).setDrawableId(R.drawable.menu_funny_live_clicked);
			break;
		case 6:
			menuBeans.get(6).setDrawableId(R.drawable.menu_personage_clicked);
			break;
		case 7:
			menuBeans.get(7).setDrawableId(R.drawable.profession_click);
			break;
		default:
			break;
		}
		// Needed so that visible rows rebind and pick up the changed drawables.
		notifyDataSetChanged();
	}

}
