/*
 * Represents one content row in MainListViewAdapter's list, built around a data map that must be
 * set before initView runs. getViewForListElement always inflates a new view. initView clears the
 * recycled state, marks the view with its map, binds the title, and starts an image load. The
 * class label is applied only in the load callback, and only if the view still carries this map.
 * equals compares data maps, which lets MainListViewAdapter find an element from a plain map.
 */
package com.weldenia.gq.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenia.gq.R;
import com.weldenia.util.http.AsyncImageLoader;

import java.util.Map;

public class ContentListElement implements ListElement {
	/**
	 * Set in initView and read later in the image callback, so it holds the id of the latest bind.
	 */
	private int type;

	public void setDataMap(Map<?, ?> dataMap) {
		this.dataMap = dataMap;
	}

	public Map<?, ?> getDataMap() {
		return dataMap;
	}

	private Map<?, ?> dataMap;

	public ContentListElement() {
	}

	@Override
	public int getLayoutId() {
		return R.layout.item;
	}

	@Override
	public boolean isClickable() {
		return true;
	}

	@Override
	public View getViewForListElement(LayoutInflater inflater, Context context, View convertView) {
		// convertView is ignored, and passing a null root gives the row no layout params from a
		// parent.
		return inflater.inflate(getLayoutId(), null);
	}

	@Override
	public void initView(final View convertView) {
		TextView text = (TextView) convertView.findViewById(R.id.title1);
		text.setText((CharSequence) dataMap.get("title"));
		// A Double id such as 7.0 throws NumberFormatException; a missing "classes" or "id" throws
		// NullPointerException.
		this.type = Integer.parseInt(((Map<?, ?>) dataMap.get("classes")).get("id").toString());
		final TextView classText = (TextView) convertView.findViewById(R.id.class_item);
		final ImageView img = (ImageView) convertView.findViewById(R.id.image1);

		// Clears any bitmap and class label left from a recycled view before the new load starts.
		img.setImageBitmap(null);
		classText.setText("");
		classText.setBackgroundColor(Color.TRANSPARENT);
		// The view's tag becomes this element's data map, replacing any earlier tag; a load that
		// ends after the view was rebound to another row leaves it alone.
		convertView.setTag(dataMap);
		String url = (String) dataMap.get("imageUrl");
		AsyncImageLoader imageLoader = new AsyncImageLoader();
		imageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap mBitmap, String imageUrl) {
				// This compares the tag to the map by reference, so only the bind that set the tag
				// may apply its result.
				if (convertView.getTag() != dataMap) {
					return;
				}
				img.setImageBitmap(mBitmap);
				// Unlike ClassifyListViewAdapter, the label appears only once the image has
				// arrived; an unknown id leaves the label cleared above.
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
					default:
						break;
				}
			}
		});
	}

	@Override
	public boolean isHeadView() {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ContentListElement) {
			ContentListElement c = (ContentListElement) o;
			// Map.equals compares entries, so two elements built from equal maps are equal; a null
			// map on c throws NullPointerException.
			return c.getDataMap().equals(dataMap);
		}
		return false;
	}
}
