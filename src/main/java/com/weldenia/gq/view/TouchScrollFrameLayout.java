/*
 * Slides all of this frame's content sideways with a Scroller to reveal a left menu underneath,
 * driven either by drag gestures or by the showLeftView, backView and backLeftView calls.
 * onInterceptTouchEvent claims a gesture only after a mainly horizontal move beyond touch slop.
 * onTouchEvent then follows the finger and, on release, snaps to open or closed. Every animation
 * starts in smoothScrollTo, and computeScroll advances it each frame and reports the settled state
 * once the Scroller finishes. The listener gets startDisplayMenuChange when a move begins and
 * displayMenuChange when it settles, and it is called directly, so it is set before any scroll
 * starts.
 */
package com.weldenia.gq.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * FrameLayout that slides its content sideways to reveal a left menu. scrollX 0 means closed and
 * -menuLeftWidth means open, because a negative scroll shifts the children right.
 */
public class TouchScrollFrameLayout extends FrameLayout {

	// 子视图是否正在滑动 为true时不拦截触摸事件
	private boolean childViewFlag = false;

	// 侧边菜单是否显示
	private boolean isDisplayMenu = false;

	// 是否正在滚动
	private boolean isScroll = false;

	// 滚动开始标志 保证滚动开始时只响应一次 而不能一直触发。
	private boolean isScrollStart = false;

	/**
	 * Receives the start notification from smoothScrollTo or the first drag move, and the settled
	 * notification from computeScroll.
	 */
	private DisplayMenuChangeListener displayMenuChangeListener;

	/**
	 * Obtained on demand in onTouchEvent and recycled at the end of every call, so it never holds
	 * more than the current event.
	 */
	private VelocityTracker mVelocityTracker;

	private Scroller mScroller;

	/**
	 * Serves both as the units for computeCurrentVelocity (1000 gives pixels per second) and as
	 * the fling threshold on release.
	 */
	private static final int SNAP_VELOCITY = 1000;

	// 是否正在横向拖拉
	private boolean mIsBeingDragged = true;

	/**
	 * Density-scaled slop from ViewConfiguration; horizontal travel must exceed it before the
	 * gesture is intercepted.
	 */
	private int mTouchSlop;

	/**
	 * Duration in milliseconds of open and close animations, also used as the delay before the end
	 * callbacks fire.
	 */
	private static int SCROLL_TIME = 600;// 默认为600

	/**
	 * Updated as a drag progresses, so each move scrolls by the distance since the previous event;
	 * the Y value is set only on down.
	 */
	private float mLastMotionX;

	private float mLastMotionY;

	/**
	 * Scroll distance of the fully open position; onMeasure overwrites it on every measure.
	 */
	private int menuLeftWidth;

	/**
	 * True from when a scroll start is announced until computeScroll reports the settled state;
	 * while true, onTouchEvent refuses ACTION_DOWN.
	 */
	private boolean mIsAlreadySetViewState = false;

	private Context mContext;

	public TouchScrollFrameLayout(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public TouchScrollFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public TouchScrollFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		mScroller = new Scroller(getContext());
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// 默认左边宽度为500
		menuLeftWidth = 500;
	}

	/**
	 * Registration here is paired with unregistration in onDetachedFromWindow, so each attach
	 * holds exactly one receiver.
	 */
	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();

		IntentFilter intentFilter = new IntentFilter(
				"self.touch.move.child.view");
		broadReciever = new MainBroadReciever();
		getContext().registerReceiver(broadReciever, intentFilter);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(broadReciever);
	}

	/**
	 * Bundle.getBoolean returns false when the extra is absent; true makes onInterceptTouchEvent
	 * pass events through until the next UP or CANCEL.
	 */
	public class MainBroadReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			childViewFlag = bundle.getBoolean("childMoveFlage");

			Log.e("gqTAG", "```````````childViewFlag = " + childViewFlag);
		}

	}

	private MainBroadReciever broadReciever;

	public void setMenuLeftWidth(int menuLeftWidth) {
		this.menuLeftWidth = menuLeftWidth;
	}

	public int getMenuLeftWidth() {
		return menuLeftWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		// This recomputes the menu width on every measure and overwrites init's value and any
		// setMenuLeftWidth call. For example, width 1080 gives (1080/5)*2 = 432. Integer division
		// comes first, so 1081 also gives 432.
		menuLeftWidth = (width / 5) * 2;

	}

	@Override
	public void scrollTo(int x, int y) {
		// postInvalidate requests the redraw even when the call comes from a thread other than the
		// UI thread.
		super.scrollTo(x, y);
		postInvalidate();
	}

	/**
	 * Toggles the menu only from an exact rest position; mid-drag (scrollX neither 0 nor
	 * -menuLeftWidth) nothing scrolls, yet the callback still fires after SCROLL_TIME.
	 */
	public void showLeftView(int menuLeftWidth, final AnimationEndCallback callback) {
		this.menuLeftWidth = menuLeftWidth;

		int scrollX = getScrollX();
		if (scrollX == 0) {
			isDisplayMenu = true;
			isScrollStart = true;
			// From closed, moving by -menuLeftWidth lands exactly on the open position.
			smoothScrollTo(-menuLeftWidth, SCROLL_TIME);
		} else if (scrollX == -menuLeftWidth) {
			// From open, the same call scrolls back to closed.
			isDisplayMenu = false;
			isScrollStart = true;
			smoothScrollTo(menuLeftWidth, SCROLL_TIME);
		}

		// The callback is timed by a fixed delay equal to the animation length, not by the
		// Scroller actually finishing.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				callback.endAnimation();
			}
		};
		Message callbackMessage = new Message();
		handler.sendMessageDelayed(callbackMessage, SCROLL_TIME);
	}

	/**
	 * 动画执行完的回调
	 */
	public interface AnimationEndCallback {
		public void endAnimation();
	}

	/**
	 * 滑回原位置
	 */
	public void backView(int menuLeftWidth, final AnimationEndCallback callback) {

		// Returns the content to scrollX 0 with dx = -scrollX. A scroll of zero or more gets a 10
		// ms snap with the callback at 20 ms and no listener start call. A negative scroll runs a
		// full-length close that announces isDisplayMenu false.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				callback.endAnimation();
				return;
			}
		};
		Message callbackMessage = new Message();

		int dx = -getScrollX();
		if (getScrollX() >= 0) {
			smoothScrollTo(dx, 10);
			handler.sendMessageDelayed(callbackMessage, 20);
		} else {
			isDisplayMenu = false;
			isScrollStart = true;
			smoothScrollTo(dx, SCROLL_TIME);
			handler.sendMessageDelayed(callbackMessage, SCROLL_TIME);
		}

	}

	/**
	 * 从左边向右滑动
	 */
	public void backLeftView(int menuLeftWidth, final AnimationEndCallback callback) {
		// Announces a close through the first smoothScrollTo. If a scroll is already running, the
		// only effect is the immediate callback, from a message whose arg1 is 0.
		isDisplayMenu = false;
		isScrollStart = true;
		int startTimer = 700;

		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					// 向右滑动
					smoothScrollTo(getWidth(), 500);

				} else {
					callback.endAnimation();
				}
				return;
			}
		};

		if (!mScroller.isFinished()) {
			Message callbackMessage = new Message();
			handler.sendMessage(callbackMessage);
		} else {
			// 向左滑动
			smoothScrollTo(-getWidth() + menuLeftWidth, startTimer);

			Message message = new Message();
			message.arg1 = 1;
			handler.sendMessageDelayed(message, startTimer);
			Message callbackMessage = new Message();
			handler.sendMessageDelayed(callbackMessage, 1200);
		}
	}

	/**
	 * dx is a distance from the current scroll, not a target position. Setting isScroll makes
	 * computeScroll send the settled notification once the Scroller finishes. The start
	 * notification fires only when isScrollStart is set, and clearing it stops repeats.
	 */
	void smoothScrollTo(int dx, int time) {
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		mScroller.startScroll(scrollX, scrollY, dx, scrollY, time);
		invalidate();
		isScroll = true;
		if (isScrollStart) {
			mIsAlreadySetViewState = true;
			/**
			 * 开始滚动的
			 */
			displayMenuChangeListener.startDisplayMenuChange(isDisplayMenu);
			isScrollStart = false;
		}
	}

	/**
	 * Runs on each draw; invalidate keeps frames coming while the Scroller is active.
	 */
	@Override
	public void computeScroll() {
		if (!mScroller.isFinished()) {
			if (mScroller.computeScrollOffset()) {
				int oldX = getScrollX();
				int oldY = getScrollY();
				int x = mScroller.getCurrX();
				int y = mScroller.getCurrY();

				if (oldX != x || oldY != y) {
					scrollTo(x, y);
				}
				// Keep on drawing until the animation has finished.
				invalidate();
			} else {
				// Done with scroll, clean up state.
				clearChildrenCache();
			}
		} else {
			if (isScroll) {
				// Any nonzero scroll counts as displayed, including positive values such as the
				// end of backLeftView.
				isDisplayMenu = getScrollX() != 0;
				mIsAlreadySetViewState = false;
				displayMenuChangeListener.displayMenuChange(isDisplayMenu);
				isScroll = false;
				isScrollStart = false;
			}
			clearChildrenCache();
		}
	}

	/**
	 * Reverses enableChildrenCache, which turns drawing caches on for the length of a drag.
	 */
	void clearChildrenCache() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View layout = getChildAt(i);
			layout.setDrawingCacheEnabled(false);
		}
	}

	/**
	 * 设置菜单显示状态变化的监听器
	 */
	public void setDisplayMenuChangeListener(
			DisplayMenuChangeListener displayMenuChangeListener) {
		this.displayMenuChangeListener = displayMenuChangeListener;
	}

	public interface DisplayMenuChangeListener {
		void displayMenuChange(boolean isDisplayMenu);

		void startDisplayMenuChange(boolean isStartDisplayMenu);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();
		boolean intercept = false;

		// While a child reports that it is scrolling, nothing is intercepted; UP or CANCEL clears
		// the flag so the next gesture is judged normally.
		if (childViewFlag) {

			// 如果有子视图在滑动 停止中断事件的拦截

			if (action == MotionEvent.ACTION_CANCEL
					|| action == MotionEvent.ACTION_UP) {
				childViewFlag = false;
			}

		} else {

			switch (action) {
			case MotionEvent.ACTION_MOVE: {
				// 如果这个横向滑过了touchslop范围内而且满足是横向滑动才能中断事件的传递
				final float dx = x - mLastMotionX;
				final float xDiff = Math.abs(dx);
				final float yDiff = Math.abs(y - mLastMotionY);

				// Example with slop 24: dx 30 and dy 10 intercepts, while dx 30 and dy 40 does
				// not. Resetting mLastMotionX makes onTouchEvent's first delta start from this
				// point.
				if (xDiff > mTouchSlop && xDiff > yDiff) {
					mIsBeingDragged = true;
					mLastMotionX = x;
				}
				break;
			}
			case MotionEvent.ACTION_DOWN: {
				// 如果在滑动范围内横向被点击 首先不拦截事件 给子视图功能 点击
				mLastMotionX = x;
				mLastMotionY = y;
				mIsBeingDragged = false;
				break;
			}

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:

				break;
			}

			// 将这个拦截标志位返回
			intercept = mIsBeingDragged;
			
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Rejects a new gesture while an announced animation has not yet settled.
			if (mIsAlreadySetViewState) {
				return false;
			}

			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mLastMotionY = y;
			// With the menu open, a down inside the menu strip returns false, so this view gets no
			// further events for that gesture.
			if (getScrollX() == -getMenuLeftWidth()) {

				if (mLastMotionX < getMenuLeftWidth()) {
					return false;
				}

			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsBeingDragged) {
				// The first move of a drag announces true whatever its direction; isScrollStart
				// then blocks repeats until release.
				if (!isScrollStart) {
					isDisplayMenu = true;
					mIsAlreadySetViewState = true;
					displayMenuChangeListener
							.startDisplayMenuChange(isDisplayMenu);
				}

				isScrollStart = true;

				enableChildrenCache();
				// Scroll to follow the motion event
				final float deltaX = mLastMotionX - x;
				mLastMotionX = x;

				final float oldScrollX = getScrollX();
				float scrollX = oldScrollX + deltaX;

				// The -menuLeftWidth bound applies only when moving right from an already negative
				// scroll. The first move from 0 is limited only by the cap at 0 below.
				if (deltaX < 0 && oldScrollX < 0) {
					final float leftBound = 0;
					final float rightBound = -getMenuLeftWidth();
					if (scrollX > leftBound) {
						scrollX = leftBound;
					} else if (scrollX < rightBound) {
						scrollX = rightBound;
					}
				}

				// Keeps the content from sliding left past the closed position.
				if (scrollX > 0) {
					scrollX = 0;
				}
				scrollTo((int) scrollX, getScrollY());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			if (mIsBeingDragged) {

				isScrollStart = false;

				final VelocityTracker velocityTracker = mVelocityTracker;
				velocityTracker.computeCurrentVelocity(SNAP_VELOCITY);
				int initialVelocity = (int) velocityTracker.getXVelocity();
				// 速度不参与判断 只按滚动位置决定
				initialVelocity = 0;

				final int oldscrollX = getScrollX();
				int dx = 0;
				// Snaps by position because velocity is zeroed. With menuLeftWidth 432 the
				// midpoint is -216: scrollX -300 gives dx -132 and ends open at -432, while
				// scrollX -100 gives dx 100 and ends closed.
				if (oldscrollX < 0) {
					if (oldscrollX < -getMenuLeftWidth() / 2
							|| initialVelocity > SNAP_VELOCITY) {
						dx = -getMenuLeftWidth() - oldscrollX;
						isDisplayMenu = true;
						isScroll = true;
					} else if (oldscrollX >= -getMenuLeftWidth() / 2
							|| initialVelocity < -SNAP_VELOCITY) {
						dx = -oldscrollX;
						isDisplayMenu = false;
						isScroll = true;
					}
				} else {
					dx = -oldscrollX;
				}

				// isScrollStart was just cleared, so no second start notification is sent;
				// computeScroll reports the final state.
				smoothScrollTo(dx, 500);
				clearChildrenCache();

			}
			break;
		}

		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		// The return value is the FrameLayout default handling of the event, logged for each call.
		boolean b = super.onTouchEvent(ev);
		Log.e("gqTAG", "b = " + b);
		return b;
	}

	void enableChildrenCache() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View layout = getChildAt(i);
			layout.setDrawingCacheEnabled(true);
		}
	}

}
