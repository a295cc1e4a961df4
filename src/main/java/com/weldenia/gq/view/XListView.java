/*
 * A ListView that adds a pull-down header for refreshing and a pull-up footer for loading more.
 * Finger movement at the top grows the header content's layout height, and at the bottom grows the
 * footer content's bottom margin, both damped by 1.8. On release, passing a threshold calls the
 * listener's onRefresh or onLoadMore, and a Scroller-driven runnable animates the header or margin
 * back. Interception is limited to gestures the detector reports as vertical, so horizontal swipes
 * reach children. The caller ends each operation with stopRefresh or stopLoadMore, and
 * mTotalItemCount, updated from onScroll, tells when the last row is shown.
 */
package com.weldenia.gq.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.weldenia.gq.R;

/**
 * 下拉刷新、上拉加载更多的ListView。<br>
 * 头部可见高度通过 xlistview_header_content 的 LayoutParams 高度控制，
 * 底部上拉距离通过 xlistview_footer_content 的 bottomMargin 控制。
 */
public class XListView extends ListView implements OnScrollListener {

    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    private static final int SCROLL_BACK_HEADER = 0;
    private static final int SCROLL_BACK_FOOTER = 1;
    private static final int SCROLL_DURATION = 400;
    // 上拉超过50px加载更多
    private static final int PULL_LOAD_MORE_DELTA = 50;
    // 拉动阻尼
    private static final float OFFSET_RADIO = 1.8f;

    /**
     * -1 marks no previous Y; it is reset after each gesture so the next move measures from a
     * fresh point.
     */
    private float mLastY = -1;
    private Scroller mScroller;
    private int mScrollBack;
    private int mTotalItemCount;
    private IXListViewListener mListViewListener;
    // 判断是否纵向滑动，横向滑动留给子视图（焦点图）
    private GestureDetector mGestureDetector;

    // 头部
    private LinearLayout mHeaderView;
    private View mHeaderViewContent;
    private TextView mHeaderHintView;
    private TextView mHeaderTimeView;
    private ImageView mHeaderArrow;
    private ProgressBar mHeaderProgressBar;
    private Animation mRotateUpAnim;
    private Animation mRotateDownAnim;
    /**
     * Full header content height; pulling past it makes a refresh ready, and a running refresh
     * rests at it.
     */
    private int mHeaderViewHeight;
    private int mHeaderState = STATE_NORMAL;
    private boolean mEnablePullRefresh = true;
    /**
     * True between startRefresh and stopRefresh; while set, the header hint no longer follows the
     * pull.
     */
    private boolean mPullRefreshing = false;

    // 底部
    private LinearLayout mFooterView;
    private View mFooterViewContent;
    private TextView mFooterHintView;
    private ProgressBar mFooterProgressBar;
    private boolean mEnablePullLoad = true;
    /**
     * True from startLoadMore until stopLoadMore or until loading is re-enabled; it blocks a
     * second load.
     */
    private boolean mPullLoading = false;
    /**
     * Ensures the footer is added only on the first setAdapter call.
     */
    private boolean mIsFooterReady = false;

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
        // The list is its own scroll listener so onScroll can record the item count.
        super.setOnScrollListener(this);

        LayoutInflater inflater = LayoutInflater.from(context);
        mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
        mHeaderViewContent = mHeaderView.findViewById(R.id.xlistview_header_content);
        mHeaderHintView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTimeView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
        mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
        mHeaderHintView.setText(R.string.xlistview_header_hint_normal);
        // 头部内容的完整高度，松开超过这个高度才刷新
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Measured unspecified before it is attached, which gives the content's natural height; if
        // that is 0, 60 dp is used, e.g. 120 px at density 2.
        mHeaderView.measure(unspecified, unspecified);
        mHeaderViewHeight = mHeaderViewContent.getMeasuredHeight();
        if (mHeaderViewHeight <= 0) {
            mHeaderViewHeight = (int) (60 * getResources().getDisplayMetrics().density);
        }
        // Starts collapsed; the header row stays in the list but takes no height.
        setVisibleHeight(0);
        // Added as a non-selectable row before any adapter is set, so it is the list's first row.
        addHeaderView(mHeaderView, null, false);

        mRotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateUpAnim.setDuration(180);
        mRotateUpAnim.setFillAfter(true);
        mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateDownAnim.setDuration(180);
        mRotateDownAnim.setFillAfter(true);

        mFooterView = (LinearLayout) inflater.inflate(R.layout.xlistview_footer, null);
        mFooterViewContent = mFooterView.findViewById(R.id.xlistview_footer_content);
        mFooterHintView = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
        mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // 底部只添加一次，并保证在最后
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            // Added before the adapter is handed to ListView, so the footer row is part of the
            // wrapped list.
            addFooterView(mFooterView, null, false);
            // Re-applies the current setting now that the footer is attached, which also installs
            // the click handler.
            setPullLoadEnable(mEnablePullLoad);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        mHeaderViewContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (enable) {
            // Enabling clears any running load and resets the hint, so a later pull can start a
            // new load.
            mPullLoading = false;
            mFooterViewContent.setVisibility(View.VISIBLE);
            setFooterState(STATE_NORMAL);
            // 点击底部也可以加载更多
            mFooterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        } else {
            // GONE collapses the footer content so the row takes no space.
            mFooterViewContent.setVisibility(View.GONE);
            mFooterView.setOnClickListener(null);
        }
    }

    public void stopRefresh() {
        // Does nothing unless a refresh is running; then resetHeaderHeight collapses the header to
        // 0, since mPullRefreshing is already false.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    public void setRefreshTime(String time) {
        mHeaderTimeView.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
    }

    public void setXListViewListener(IXListViewListener l) {
        mListViewListener = l;
    }

    private int getVisibleHeight() {
        return mHeaderViewContent.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderViewContent.getLayoutParams();
        lp.height = height < 0 ? 0 : height;
        mHeaderViewContent.setLayoutParams(lp);
    }

    private void setHeaderState(int state) {
        // Same-state calls return early, so the arrow animation is not restarted on every move
        // event.
        if (state == mHeaderState) {
            return;
        }
        if (state == STATE_LOADING) {
            mHeaderArrow.clearAnimation();
            mHeaderArrow.setVisibility(View.INVISIBLE);
            mHeaderProgressBar.setVisibility(View.VISIBLE);
            mHeaderHintView.setText(R.string.xlistview_header_hint_loading);
        } else {
            mHeaderArrow.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setVisibility(View.INVISIBLE);
            if (state == STATE_READY) {
                mHeaderArrow.clearAnimation();
                mHeaderArrow.startAnimation(mRotateUpAnim);
                mHeaderHintView.setText(R.string.xlistview_header_hint_ready);
            } else {
                // Rotates the arrow back only when leaving READY; coming from LOADING the arrow is
                // just shown unrotated.
                if (mHeaderState == STATE_READY) {
                    mHeaderArrow.startAnimation(mRotateDownAnim);
                } else {
                    mHeaderArrow.clearAnimation();
                }
                mHeaderHintView.setText(R.string.xlistview_header_hint_normal);
            }
        }
        mHeaderState = state;
    }

    private void setFooterState(int state) {
        if (state == STATE_LOADING) {
            mFooterHintView.setVisibility(View.INVISIBLE);
            mFooterProgressBar.setVisibility(View.VISIBLE);
        } else {
            mFooterHintView.setVisibility(View.VISIBLE);
            mFooterProgressBar.setVisibility(View.INVISIBLE);
            mFooterHintView.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
                    : R.string.xlistview_footer_hint_normal);
        }
    }

    private int getBottomMargin() {
        return ((MarginLayoutParams) mFooterViewContent.getLayoutParams()).bottomMargin;
    }

    private void setBottomMargin(int margin) {
        MarginLayoutParams lp = (MarginLayoutParams) mFooterViewContent.getLayoutParams();
        lp.bottomMargin = margin < 0 ? 0 : margin;
        mFooterViewContent.setLayoutParams(lp);
    }

    private void updateHeaderHeight(float delta) {
        // The damped delta is added to the current height and the result clamped at 0, e.g. a 90
        // px finger move with damping 1.8 adds 50 px.
        setVisibleHeight((int) delta + getVisibleHeight());
        // During a refresh the hint stays on loading however far the header is pulled.
        if (!mPullRefreshing) {
            setHeaderState(getVisibleHeight() > mHeaderViewHeight ? STATE_READY : STATE_NORMAL);
        }
        // 保持在顶部
        setSelection(0);
    }

    private void updateFooterHeight(float delta) {
        int height = getBottomMargin() + (int) delta;
        if (!mPullLoading) {
            // State is judged on the unclamped sum: margin 40 plus 18 gives 58, over 50, so READY.
            setFooterState(height > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
        }
        setBottomMargin(height);
    }

    // 回弹头部：正在刷新时停在头部完整高度，否则收起
    private void resetHeaderHeight() {
        int height = getVisibleHeight();
        // Nothing to animate when closed, or when refreshing and not taller than the full height;
        // e.g. refreshing at 200 px with a full height of 120 animates from 200 to 120.
        if (height == 0 || (mPullRefreshing && height <= mHeaderViewHeight)) {
            return;
        }
        startScrollBack(SCROLL_BACK_HEADER, height, mPullRefreshing ? mHeaderViewHeight : 0);
    }

    private void resetFooterHeight() {
        int bottomMargin = getBottomMargin();
        if (bottomMargin > 0) {
            startScrollBack(SCROLL_BACK_FOOTER, bottomMargin, 0);
        }
    }

    private void startRefresh() {
        mPullRefreshing = true;
        setHeaderState(STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Guards against loading while disabled, and against a second load from a footer click
        // during a running load.
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        setFooterState(STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    /**
     * 只有ListView本身要拦截且手势为纵向时才拦截，横向滑动交给子视图（焦点图）。
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Y is recorded on DOWN here because onTouchEvent may not see the DOWN when a child
            // takes it.
            mLastY = ev.getRawY();
        }
        boolean isVertical = mGestureDetector.onTouchEvent(ev);
        // The detector sees every event, but interception happens only when ListView itself would
        // intercept and the detector's listener reported this event as vertical.
        return super.onInterceptTouchEvent(ev) && isVertical;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // -1 means the DOWN was missed, so the first event seen here becomes the reference.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Header pull works only at the top; once the header is open, upward moves also
                // apply and shrink it back. The footer branch works the same way at the last row
                // with -deltaY, so upward finger motion grows the margin.
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                        && (getVisibleHeight() > 0 || deltaY > 0)) {
                    // 在顶部下拉
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (mEnablePullLoad && getLastVisiblePosition() == mTotalItemCount - 1
                        && (getBottomMargin() > 0 || deltaY < 0)) {
                    // 在底部上拉
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            // Every action other than DOWN and MOVE, including UP and CANCEL, ends the pull.
            default:
                mLastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // A refresh starts only once per pull past the full height; the header then
                    // springs back to rest at full height instead of closing.
                    if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeight() > mHeaderViewHeight) {
                        startRefresh();
                    }
                    resetHeaderHeight();
                }
                // mTotalItemCount includes the header and footer, so this holds when the footer
                // row is visible.
                if (getLastVisiblePosition() == mTotalItemCount - 1) {
                    // A release with the margin over 50 px loads more; the margin then animates
                    // back to 0 in either case.
                    if (getBottomMargin() > PULL_LOAD_MORE_DELTA) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // Every event is passed on, so normal list scrolling still happens alongside the pull.
        return super.onTouchEvent(ev);
    }

    /**
     * 回弹动画：每16ms按Scroller的当前值设置头部高度或底部边距，直到结束
     */
    private Runnable mScrollBackRunnable = new Runnable() {
        @Override
        public void run() {
            // The scroller runs on Y only; its current Y is the height or margin to apply.
            if (mScroller.computeScrollOffset()) {
                if (mScrollBack == SCROLL_BACK_HEADER) {
                    setVisibleHeight(mScroller.getCurrY());
                } else {
                    setBottomMargin(mScroller.getCurrY());
                }
                postDelayed(this, 16);
            }
        }
    };

    private void startScrollBack(int scrollBack, int from, int to) {
        mScrollBack = scrollBack;
        // Animates from the current value to the target over 400 ms, e.g. a margin of 80 to 0 uses
        // dy -80.
        mScroller.startScroll(0, from, 0, to - from, SCROLL_DURATION);
        // Cancels a pending frame so that two loops never drive the same scroller.
        removeCallbacks(mScrollBackRunnable);
        post(mScrollBackRunnable);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 包括头部和底部
        mTotalItemCount = totalItemCount;
    }

    /**
     * 下拉刷新和加载更多的回调
     */
    public interface IXListViewListener {
        public void onRefresh();

        public void onLoadMore();
    }
}
