/*
 * Shows a list of rows, each a map with a "title", a nested "classes" map holding an "id", and an
 * "imageUrl". getView inflates a row only when no recycled view is passed in, keeps a HoldView in
 * the row's tag, and rebinds it on every call. refresh replaces the data and redraws. addList,
 * removeList and removeAllList change the data without calling notifyDataSetChanged, so the caller
 * must call it. Each bind starts its own image load, and the label and colour for the row's class
 * id are set at once.
 */
package com.weldenia.gq.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenia.gq.R;
import com.weldenia.util.http.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClassifyListViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<?, ?>> mData;

	public ClassifyListViewAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = new ArrayList<Map<?, ?>>();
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
		HoldView holdView = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.classifylistviewitem, null);

			holdView = new HoldView(convertView);
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}
		// The same holder serves whichever row the recycled view now shows, so initView must
		// overwrite every view it touches.
		holdView.initView(mData.get(position));

		return convertView;
	}

	/**
	 * 刷新ListView数据，清空列表，并增加新数据。
	 */
	public void refresh(List<?> list) {
		mData.clear();
		for (int i = 0; i < list.size(); i++) {
			// Each element is cast to Map, so an element that is not a Map throws
			// ClassCastException before notifyDataSetChanged runs.
			mData.add((Map<?, ?>) list.get(i));
		}
		notifyDataSetChanged();
	}

	/**
	 * 往ListView数据上，追加数据。
	 */
	public void addList(List<?> list) {
		// Nothing is notified here, so the list shows the new rows only after the caller triggers
		// a redraw.
		for (int i = 0; i < list.size(); i++) {
			mData.add((Map<?, ?>) list.get(i));
		}
	}

	/**
	 * 往ListView上，删除数据。
	 */
	public void removeList(List<?> list) {
		for (int i = 0; i < list.size(); i++) {
			// remove(Object) matches by Map.equals and drops only the first equal entry for each
			// element; elements not present are ignored.
			mData.remove(list.get(i));
		}
	}

	/**
	 * 清空数据
	 */
	public void removeAllList() {
		mData.clear();
	}

	public class HoldView {
		private TextView nameTextView;
		private ImageView iconImageView;
		public Map<?, ?> dataMap;
		private TextView classText;
		private int type;

		public HoldView(View view) {
			this.nameTextView = (TextView) view.findViewById(R.id.title1);
			this.iconImageView = (ImageView) view.findViewById(R.id.image1);
			this.classText = (TextView) view.findViewById(R.id.class_item);
		}

		public void initView(final Map<?, ?> dataMap) {
			this.dataMap = dataMap;
			this.nameTextView.setText((CharSequence) dataMap.get("title"));
			// The id is read through toString, so an Integer 7 or a String "7" both give 7; a
			// value such as 7.0 throws NumberFormatException, and a missing "classes" or "id"
			// throws NullPointerException.
			this.type = Integer.parseInt(((Map<?, ?>) this.dataMap.get("classes")).get("id").toString());

			// The placeholder shows on each rebind until this row's picture comes; a load that ends
			// after the holder was rebound to another row leaves it alone.
			iconImageView.setImageResource(R.drawable.load_item_picture_background);
			String url = (String) this.dataMap.get("imageUrl");
			// A new loader is made on each bind, so fast scrolling starts one load for each row
			// shown.
			AsyncImageLoader imageLoader = new AsyncImageLoader();
			imageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap mBitmap, String imageUrl) {
					// The check is by reference, not by equals, so two rows with equal maps still
					// count as different rows.
					if (HoldView.this.dataMap == dataMap) {
						iconImageView.setImageBitmap(mBitmap);
					}
				}
			});
			// Ids 5 to 12 match the ids in MenuListViewAdapter; any other id shows no label.
			switch (type) {
				case 5:
					classText.setText("好玩");
					classText.setBackgroundColor(Color.rgb(255, 255, 0));
					break;
				case 6:
					classText.setText("潮流");
					classText.setBackgroundColor(Color.rgb(0, 160, 233));
					break;
				case 7:
					classText.setText("器物");
					classText.setBackgroundColor(Color.rgb(0, 153, 68));
					break;
				case 8:
					classText.setText("生活");
					classText.setBackgroundColor(Color.rgb(249, 192, 60));
					break;
				case 9:
					classText.setText("女人");
					classText.setBackgroundColor(Color.rgb(228, 0, 127));
					break;
				case 10:
					classText.setText("人物");
					classText.setBackgroundColor(Color.rgb(230, 0, 18));
					break;
				case 11:
					classText.setText("话题");
					classText.setBackgroundColor(Color.rgb(230, 0, 18));
					break;
				case 12:
					classText.setText("专栏");
					classText.setBackgroundColor(Color.rgb(214, 110, 118));
					break;
				// The holder may carry a label from an earlier row, so an unknown id must clear
				// both the text and the colour.
				default:
					classText.setText("");
					classText.setBackgroundColor(Color.TRANSPARENT);
					break;
			}
		}
	}
}
