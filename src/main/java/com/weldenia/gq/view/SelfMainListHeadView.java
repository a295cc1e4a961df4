/*
 * Lays its children side by side, each one page wide, and pages between them by scrolling its own
 * content. Touch handling spots a horizontal drag early, takes the gesture from children and
 * parent, and follows the finger. On release it snaps to a neighbouring page on a fast fling, or
 * to the nearest page otherwise, with a Scroller and a self-reposting runnable animating the snap.
 * mCurScreen is the page index shared by layout, snapping and the listener, which hears page
 * changes and touch-downs. Drag start and end broadcast a flag so another view can stop treating
 * the motion as its own.
 */
package com.weldenia.gq.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.weldenia.util.Global;

/**
 * 首页焦点图：子视图横向排列，每个子视图占满宽度，左右拖动翻页，松开后滑到最近的一页。<br>
 * 横向拖动时发送 self.touch.move.child.view 广播（TouchScrollFrameLayout 不再当作菜单拖动），
 * 并让父视图（XListView）不拦截触摸事件。
 */
public class SelfMainListHeadView extends ViewGroup {

    /**
     * Fling threshold in pixels per second, since velocity is computed per 1000 ms.
     */
    private static final int SNAP_VELOCITY = 600;
    private static final int SNAP_DURATION = 500;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * True from the moment a horizontal move is detected until the gesture ends; while true,
     * onLayout leaves the scroll position alone.
     */
    private boolean mIsBeingDragged = false;
    // 当前页
    private int mCurScreen = 0;
    private PageViewChangeLister pageViewChangeLister;

    public SelfMainListHeadView(Context context) {
        super(context);
        init();
    }

    public SelfMainListHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mScroller = new Scroller(getContext());
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * 页宽：还没有宽度时用启动页保存的屏幕宽度
     */
    private int getPageWidth() {
        return getWidth() > 0 ? getWidth() : Global.displayWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified or zero width falls back to the saved display width, so each page still
        // gets a concrete width.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
            width = Global.displayWidth;
        }
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, heightMeasureSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Height is the exact requested size when given, otherwise the tallest child, e.g.
        // children of 300 and 340 give 340.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec
                .getSize(heightMeasureSpec) : maxHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;
        int childWidth = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Page i spans i*width to (i+1)*width; with width 720 the third child starts at 1440.
            child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
            childLeft += childWidth;
        }
        // 子视图被重建后页数可能变少
        if (mCurScreen > getChildCount() - 1) {
            mCurScreen = Math.max(0, getChildCount() - 1);
        }
        // Re-aligning only when idle avoids a jump during a running snap or a drag; otherwise each
        // layout pass puts the current page exactly in view.
        if (mScroller.isFinished() && !mIsBeingDragged) {
            scrollTo(mCurScreen * childWidth, 0);
        }
    }

    /**
     * 翻页动画：每16ms滚动到Scroller的当前位置，直到结束
     */
    private Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset turns false once the animation ends or is force-finished, which
            // stops the reposting.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                postDelayed(this, 16);
            }
        }
    };

    private void startScroll(int toX) {
        mScroller.startScroll(getScrollX(), 0, toX - getScrollX(), 0, SNAP_DURATION);
        // Removing the pending runnable first keeps a single animation loop even when snaps are
        // started back to back.
        removeCallbacks(mScrollRunnable);
        post(mScrollRunnable);
    }

    /**
     * 滑动到指定页，超出最后一页时回到第一页
     */
    public void snapToScreen(int whichScreen) {
        if (getChildCount() == 0) {
            return;
        }
        // An index past the last page wraps to page 0, e.g. index 3 with three pages scrolls back
        // to the first.
        if (whichScreen >= getChildCount()) {
            snapBottomToTopScreen(0, getChildCount());
            return;
        }
        whichScreen = Math.max(0, whichScreen);
        startScroll(whichScreen * getPageWidth());
        setCurScreen(whichScreen);
    }

    /**
     * 从最后一页一次滑回到第 next 页（自动轮播时 next 为 0）
     */
    public void snapBottomToTopScreen(int next, int count) {
        if (getChildCount() == 0) {
            return;
        }
        // next is clamped into the page range, so an out-of-range value lands on the first or last
        // page.
        next = Math.max(0, Math.min(next, getChildCount() - 1));
        startScroll(next * getPageWidth());
        setCurScreen(next);
    }

    // 按当前位置滑到最近的一页
    private void snapToDestination() {
        int width = getPageWidth();
        if (width <= 0) {
            return;
        }
        // Adding half a page rounds to the nearest page: with width 720, scrollX 1000 gives
        // (1000+360)/720 = 1 and scrollX 1100 gives 2.
        snapToScreen(Math.min((getScrollX() + width / 2) / width, getChildCount() - 1));
    }

    private void setCurScreen(int whichScreen) {
        if (whichScreen != mCurScreen) {
            int oldPage = mCurScreen;
            mCurScreen = whichScreen;
            if (pageViewChangeLister != null) {
                pageViewChangeLister.pageChange(oldPage, whichScreen);
            }
        }
    }

    /**
     * 开始横向拖动：父视图不再拦截，并通知 TouchScrollFrameLayout 不要当作菜单拖动
     */
    private void startDrag(float x) {
        mIsBeingDragged = true;
        mLastMotionX = x;
        if (getParent() != null) {
            // Stops the parent and its ancestors from intercepting the rest of this gesture, so a
            // vertical scroll cannot take it over mid-drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        sendChildMoveBroadcast(true);
    }

    private void endDrag() {
        mIsBeingDragged = false;
        // TouchScrollFrameLayout 被禁止拦截后收不到 UP，这里把标志清掉
        sendChildMoveBroadcast(false);
    }

    private void sendChildMoveBroadcast(boolean flag) {
        Intent intent = new Intent("self.touch.move.child.view");
        Bundle bundle = new Bundle();
        bundle.putBoolean("childMoveFlage", flag);
        intent.putExtras(bundle);
        getContext().sendBroadcast(intent);
    }

    // 比父视图的 touchSlop 先判断为横向拖动，父视图才来不及拦截
    private boolean isHorizontalMove(float x, float y) {
        float xDiff = Math.abs(x - mLastMotionX);
        float yDiff = Math.abs(y - mLastMotionY);
        // Half the slop is integer division, e.g. slop 15 gives 7: the move must exceed 7 px
        // horizontally and be more horizontal than vertical.
        return xDiff > mTouchSlop / 2 && xDiff > yDiff;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Drag state is reset on every DOWN, and the listener is told a touch has started.
                mLastMotionX = x;
                mLastMotionY = y;
                mIsBeingDragged = false;
                if (pageViewChangeLister != null) {
                    pageViewChangeLister.touchChange(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && isHorizontalMove(x, y)) {
                    startDrag(x);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    snapToDestination();
                    endDrag();
                }
                break;
        }
        // Returning true once dragging steals the remaining events from children and sends them to
        // onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        final float x = ev.getX();
        final float y = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 按下时停在当前位置
                mScroller.forceFinished(true);
                mLastMotionX = x;
                mLastMotionY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && isHorizontalMove(x, y)) {
                    startDrag(x);
                }
                if (mIsBeingDragged) {
                    // 跟随手指移动，不超出第一页和最后一页
                    float deltaX = mLastMotionX - x;
                    mLastMotionX = x;
                    // Clamped to the page range: with three pages of width 720, scrollX stays
                    // within 0 to 1440.
                    int maxScrollX = Math.max(0, (getChildCount() - 1) * getPageWidth());
                    int scrollX = (int) (getScrollX() + deltaX);
                    scrollX = Math.max(0, Math.min(scrollX, maxScrollX));
                    scrollTo(scrollX, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    int velocityX = (int) mVelocityTracker.getXVelocity();
                    // A fling needs UP, more than 600 px/s and a page in that direction; CANCEL or
                    // a slow release snaps to the nearest page instead.
                    if (ev.getAction() == MotionEvent.ACTION_UP && velocityX > SNAP_VELOCITY
                            && mCurScreen > 0) {
                        // 快速向右滑，上一页
                        snapToScreen(mCurScreen - 1);
                    } else if (ev.getAction() == MotionEvent.ACTION_UP && velocityX < -SNAP_VELOCITY
                            && mCurScreen < getChildCount() - 1) {
                        // 快速向左滑，下一页
                        snapToScreen(mCurScreen + 1);
                    } else {
                        snapToDestination();
                    }
                    endDrag();
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        // Always consumes the event so the rest of the gesture keeps arriving here.
        return true;
    }

    public void setOnPageChangeLister(PageViewChangeLister pageViewChangeLister) {
        this.pageViewChangeLister = pageViewChangeLister;
    }

    /**
     * 页面切换和触摸的监听
     */
    public interface PageViewChangeLister {
        public void pageChange(int oldPage, int newPage);

        public void touchChange(boolean isTouch);
    }
}
