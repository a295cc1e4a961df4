/*
 * Gesture listener whose onScroll returns true when a scroll step is at least as vertical as it is
 * horizontal (ties count as vertical), logging the direction.
 */
package com.weldenia.gq.view;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean flag = false;
		// 纵向滑动超过横向滑动
		if (Math.abs(distanceY) >= Math.abs(distanceX)) {
			Log.i("gqTAG", "上下....");
			flag = true;
		} else {
			Log.i("gqTAG", "左右....");
		}
		return flag;
	}
}
