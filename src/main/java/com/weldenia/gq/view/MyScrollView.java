/*
 * Article pager that scrolls the whole frame sideways: it holds the article WebView, a previous
 * panel parked past the left edge and a next panel parked past the right edge, each Bitmapwidth
 * wide. A horizontal drag is intercepted and followed by scrollTo within ±Bitmapwidth, and
 * onScrollChanged turns the offset into ring and text progress on the panel being uncovered. On
 * release the view snaps, through the Scroller that computeScroll drives, either back to 0 or
 * fully open, and only a full opening calls onPrevious or onNext on the LoadDataListener. backView
 * scrolls home and calls onBack after the animation time.
 */
package com.weldenia.gq.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.weldenia.gq.R;
import com.weldenia.util.Global;

/**
 * 文章主体<br>
 */
@SuppressLint("NewApi")
public class MyScrollView extends FrameLayout {

    /**
     * Compared against velocityX, which onTouchEvent fixes at 0, so a release is judged by scroll
     * position alone.
     */
    private static final int SNAP_VELOCITY = 600;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Starts true, so every event is intercepted until the first ACTION_DOWN reaches
     * onInterceptTouchEvent.
     */
    private boolean mIsBeingDragged = true;

    /**
     * Duration in ms of every snap; backView also waits this long before calling onBack.
     */
    private static int SCROLL_TIME = 500;

    private Activity mContext;

    private Scroller mScroller;

    private static final int PADDING_LEFT_ = 30;
    private static final int PADDING_RIGHT_ = 30;

    private int PADDING_LEFT;
    private int PADDING_RIGHT;

    private LinearLayout preLayout;
    private LoadingTextView preTishi;
    private LinearLayout nextLayout;
    private LoadingTextView nextTishi;

    /**
     * Ring bitmap width plus both paddings. It is also the furthest the view scrolls either way
     * and the negative margin that hides each side panel. Example: a 100 px ring at density 2
     * gives 100 + 60 + 60 = 220.
     */
    private int Bitmapwidth;// 动画的宽度

    private WebView webView;// 文章

    private LinearLayout itemLayout;// 每一个item


    /**
     * Both are set false in initView, so dragging uncovers neither side until enableNext or
     * enablePre allows it.
     */
    private boolean canNext;// 是否可以移动到下一页
    private boolean canPre;// 是否可以移动到上一页


    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity for the cast and for getLayoutInflater. The paddings are
        // converted before initView because initView builds Bitmapwidth from them.
        mContext = (Activity) context;

        PADDING_LEFT = Global.dip2px(mContext, PADDING_LEFT_);
        PADDING_RIGHT = Global.dip2px(mContext, PADDING_RIGHT_);
        initView();
    }

    public MyScrollView(Context context) {
        super(context);
        // The paddings are not converted here and stay 0, so Bitmapwidth equals the ring bitmap
        // width.
        mContext = (Activity) context;
        initView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {

        canNext = false;
        canPre = false;

        itemLayout =
                (LinearLayout) mContext.getLayoutInflater().inflate(R.layout.self_content_item_layout,
                        null);
        addView(itemLayout);

        webView = (WebView) itemLayout.findViewById(R.id.webViewContent);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled so the loaded page can call the webviewTouch bridge that toLoadUrl
        // adds.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        // 支持缩放设为不允许
        webSettings.setSupportZoom(false);
        getWebView().reload();

        // Inflated with no parent, so getLayoutParams can be null. The fallback creates params
        // with WRAP_CONTENT height.
        preLayout = (LinearLayout) mContext.getLayoutInflater().inflate(R.layout.self_content_load, null);
        FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) preLayout.getLayoutParams());
        Bitmap mBitmap =
                ((BitmapDrawable) getResources().getDrawable(R.drawable.bg_gallery_pull_to_load_black_ring))
                        .getBitmap();
        Bitmapwidth = mBitmap.getWidth() + PADDING_LEFT + PADDING_RIGHT;
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(Bitmapwidth, LayoutParams.WRAP_CONTENT);
        }
        // Width and margin are set after the fallback so they apply either way. A leftMargin of
        // -Bitmapwidth parks the panel just past the left edge until scrollX reaches -Bitmapwidth.
        layoutParams.width = Bitmapwidth;
        layoutParams.leftMargin = -layoutParams.width;
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        preLayout.setLayoutParams(layoutParams);

        addView(preLayout);
        preTishi = (LoadingTextView) preLayout.findViewById(R.id.tishi);
        // The text fades use the bare ring width, so they reach full opacity over the ring's width
        // of scrolling once onScrollChanged has taken off the paddings.
        preTishi.setMax(mBitmap.getWidth());
        preTishi.setText("上一篇");

        ((LoadingTextView) preLayout.findViewById(R.id.title)).setMax(mBitmap.getWidth());
        // Runs once after the first layout and then removes itself: it gives the second child of
        // the panel's inner container the measured size of the first child. LayoutParams here is
        // FrameLayout.LayoutParams, so that second child's params must be of that type.
        preLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LayoutParams l =
                        (LayoutParams) ((ViewGroup) preLayout.getChildAt(0))
                                .getChildAt(1).getLayoutParams();
                l.width = ((ViewGroup) preLayout.getChildAt(0)).getChildAt(0).getWidth();
                l.height = ((ViewGroup) preLayout.getChildAt(0)).getChildAt(0).getHeight();
                ((ViewGroup) preLayout.getChildAt(0)).getChildAt(1).setLayoutParams(l);

                preLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        nextLayout = (LinearLayout) mContext.getLayoutInflater().inflate(R.layout.self_content_load, null);
        FrameLayout.LayoutParams layoutParams_next = ((FrameLayout.LayoutParams) nextLayout.getLayoutParams());
        if (layoutParams_next == null) {
            layoutParams_next = new FrameLayout.LayoutParams(Bitmapwidth, LayoutParams.WRAP_CONTENT);
        }
        layoutParams_next.width = Bitmapwidth;
        // Mirrors the previous panel: a rightMargin of -Bitmapwidth parks this panel past the
        // right edge until scrollX rises to Bitmapwidth.
        layoutParams_next.rightMargin = -layoutParams_next.width;
        layoutParams_next.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        nextLayout.setLayoutParams(layoutParams_next);

        addView(nextLayout);
        nextTishi = (LoadingTextView) nextLayout.findViewById(R.id.tishi);
        nextTishi.setMax(mBitmap.getWidth());
        nextTishi.setText("下一篇");
        ((LoadingTextView) nextLayout.findViewById(R.id.title)).setMax(mBitmap.getWidth());
        // Same one-shot sizing as for the previous panel.
        nextLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LayoutParams l =
                        (LayoutParams) ((ViewGroup) nextLayout.getChildAt(0))
                                .getChildAt(1).getLayoutParams();
                l.width = ((ViewGroup) nextLayout.getChildAt(0)).getChildAt(0).getWidth();
                l.height = ((ViewGroup) nextLayout.getChildAt(0)).getChildAt(0).getHeight();
                ((ViewGroup) nextLayout.getChildAt(0)).getChildAt(1).setLayoutParams(l);
                nextLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        Log.e("tag", "_______-------this.getChildCount() = " + this.getChildCount());

        // The Scroller runs the release snaps and backView. The touch slop is the smallest
        // horizontal move that counts as a drag.
        mScroller = new Scroller(getContext());
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public void setTitle(String preTit, String nextTit) {
        if (preTit != null) {
            ((TextView) preLayout.findViewById(R.id.title)).setText(preTit);
        }
        if (nextTit != null) {
            ((TextView) nextLayout.findViewById(R.id.title)).setText(nextTit);
        }
    }

    /**
     * 是否可以允许向下一篇滑动
     * 
     * @param bl
     */
    public void enableNext(boolean bl) {
        // Read only while dragging; turning it off does not close a panel that is already open.
        canNext = bl;
    }

    /**
     * 是否可以允许向上一篇滑动
     * 
     * @param bl
     */
    public void enablePre(boolean bl) {
        canPre = bl;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mLastMotionX = x;
                mLastMotionY = y;
                mIsBeingDragged = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float dx = x - mLastMotionX;
                final float xDiff = Math.abs(dx);
                final float yDiff = Math.abs(y - mLastMotionY);
                if (xDiff > mTouchSlop && xDiff > yDiff) {
                    mIsBeingDragged = true;
                    mLastMotionX = x;
                }
                break;
            }
        }
        return mIsBeingDragged;
    }

    /**
     * Fired by release snaps and by backView. onNext and onPrevious fire as the snap starts, not
     * when it ends.
     */
    public interface LoadDataListener {
        public void onNext();

        public void onPrevious();

        public void onBack();
    }

    /**
     * 返回文章列表
     */
    public void backView() {
        // The no-argument Handler binds to the calling thread's Looper, so backView must be called
        // on a thread that has one. The empty message makes onBack run SCROLL_TIME ms later, once
        // the snap back to 0 has had its full time.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (loadDataListener != null) {
                    loadDataListener.onBack();
                }
            }
        };
        Message callbackMessage = new Message();
        final int dx = -getScrollX();
        smoothScrollTo(dx, SCROLL_TIME);
        handler.sendMessageDelayed(callbackMessage, SCROLL_TIME);
    }

    @SuppressLint("NewApi")
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                // A new touch stops any snap in progress, so the finger takes over from the
                // current offset.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }

                mLastMotionX = x;
                mLastMotionY = y;

                // When the previous panel is fully open, a down inside it is refused, and the rest
                // of that gesture does not come to this view.
                if (getScrollX() == -Bitmapwidth && mLastMotionX < Bitmapwidth) {
                    return false;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
                enableChildrenCache();
                // Scroll to follow the motion event
                final float deltaX = mLastMotionX - x;
                mLastMotionX = x;

                float oldScrollX = getScrollX();
                float scrollX = oldScrollX + deltaX;

                // Clamping applies only while moving further into a side that is already open.
                // Example with Bitmapwidth 220: old -200 and deltaX -40 give -240, held at -220. A
                // move that starts at 0 or reverses direction is not clamped here.
                if (deltaX < 0 && oldScrollX < 0) { // left view
                    final float rightBound = -Bitmapwidth;
                    if (scrollX > 0) {
                        scrollX = 0;
                    } else if (scrollX < rightBound) {
                        scrollX = rightBound;
                    }
                } else if (deltaX > 0 && oldScrollX > 0) { // right view
                    final float rightBound = Bitmapwidth;
                    if (scrollX < 0) {
                        scrollX = 0;
                    } else if (scrollX > rightBound) {
                        scrollX = rightBound;
                    }
                }
                // Disabled sides are forced back to 0, so with canPre false a rightward drag from
                // 0 leaves the view still.
                if (!canNext && scrollX > 0) {
                    scrollX = 0;
                }
                if (!canPre && scrollX < 0) {
                    scrollX = 0;
                }
                scrollTo((int) scrollX, getScrollY());

                break;
            // Example with Bitmapwidth 220: a release at -214 snaps back to 0, while one at -216
            // snaps to -220 and calls onPrevious, because the left side allows 5 px of slack. On
            // the right, any release below 220 snaps back, so onNext needs the panel fully open.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                final VelocityTracker velocityTracker = mVelocityTracker;
                velocityTracker.computeCurrentVelocity(1000);
                int initialVelocity = (int) velocityTracker.getXVelocity();
                // 判断时滑动速度按0处理
                int velocityX = 0;

                int oldScrollX1 = getScrollX();
                int dx = 0;
                if (oldScrollX1 < 0) {
                    Log.e("tag", "oldScrollX1 = " + oldScrollX1);
                    Log.e("tag", " -Bitmapwidth = " + -Bitmapwidth);
                    Log.e("tag", "oldScrollX1 <= -Bitmapwidth " + (oldScrollX1 <= -Bitmapwidth));
                    if (oldScrollX1 > -(Bitmapwidth - 5) && velocityX <= SNAP_VELOCITY) {// 没到达
                        if (oldScrollX1 > -Bitmapwidth || velocityX < -SNAP_VELOCITY) {
                            dx = -oldScrollX1;
                        }
                    } else {
                        dx = -Bitmapwidth - oldScrollX1;// 去上一篇
                        if (loadDataListener != null) {
                            loadDataListener.onPrevious();
                        }
                    }
                } else if (oldScrollX1 < Bitmapwidth && velocityX >= -SNAP_VELOCITY) {// 没到达
                    if (oldScrollX1 < Bitmapwidth || velocityX > SNAP_VELOCITY) {
                        dx = -oldScrollX1;
                    }
                } else {// 去下一篇
                    dx = Bitmapwidth - oldScrollX1;
                    if (loadDataListener != null) {
                        loadDataListener.onNext();
                    }
                }
                smoothScrollTo(dx, SCROLL_TIME);
                clearChildrenCache();
            }
                break;
        }
        // Runs after every event that gets this far, so each call starts with a fresh tracker.
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        return super.onTouchEvent(ev);
    }

    private void enableChildrenCache() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View layout = getChildAt(i);
            layout.setDrawingCacheEnabled(true);
        }
    }

    /**
     * Every scroll, whether from a drag or from the Scroller, passes through here and requests a
     * redraw. super.scrollTo calls onScrollChanged whenever the offset changes.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        postInvalidate();
    }

    /**
     * Like {@link View#scrollBy}, but scroll smoothly instead of immediately.
     * 
     * @param dx
     *            the number of pixels to scroll by on the X axis
     * @param time
     *            the duration of the scroll in milliseconds
     */
    private void smoothScrollTo(int dx, int time) {
        // Starts from the current offset and moves by dx over time ms. Each redraw then calls
        // computeScroll, which steps the Scroller one frame at a time.
        int oldScrollX = getScrollX();
        mScroller.startScroll(oldScrollX, getScrollY(), dx, getScrollY(), time);
        invalidate();
    }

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

                invalidate();
            } else {
                clearChildrenCache();
            }
        } else {
            clearChildrenCache();
        }
    }

    private void clearChildrenCache() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View layout = getChildAt(i);
            layout.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Example with a 100 px ring and paddings of 60: scrollX 170 gives cur 50, which is half a
     * ring and text alpha 140. scrollX 220 gives cur 100, a full ring and opaque text. The first
     * 120 px of a drag show nothing. A scroll of 0 takes the else branch and resets the previous
     * panel to 0.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (getScrollX() > 0) {
            int cur = getScrollX() - PADDING_RIGHT - PADDING_LEFT;
            if (cur < 0) {
                cur = 0;
            }
            ((MyView) nextLayout.findViewById(R.id.myView)).setSeek(cur, true);
            nextTishi.setSeek(cur);
            ((LoadingTextView) nextLayout.findViewById(R.id.title)).setSeek(cur);
        } else {
            int cur = getScrollX() + PADDING_RIGHT + PADDING_LEFT;
            if (cur > 0) {
                cur = 0;
            }
            ((MyView) preLayout.findViewById(R.id.myView)).setSeek(-cur, false);
            preTishi.setSeek(-cur);
            ((LoadingTextView) preLayout.findViewById(R.id.title)).setSeek(-cur);
        }
    }

    private LoadDataListener loadDataListener;

    public void setOnLoadDataListener(LoadDataListener loadDataListener) {
        this.loadDataListener = loadDataListener;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * flag为true时禁止父布局拦截触摸事件
     * 
     * @param flag
     */
    private void postParentMoveViewNotification(boolean flag) {
        requestDisallowInterceptTouchEvent(flag);
    }


    /**
     * 1加载chaos.html，2加载page.html<br>
     * @param type
     */
    public void toLoadUrl(int type) {
        // The page's script reaches this object as "webviewTouch". A touchstart stops interception
        // until the matching touchend. Below API 17 a page's script can reach any public method of
        // a bridge by reflection, so the bridge is only exposed from API 17 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The bridge is added before loadUrl because an added object becomes visible to page
            // scripts only after the next page load.
            webView.addJavascriptInterface(new Object() {
                // JS调用了本方法
                @JavascriptInterface
                public void touchstart() {
                    postParentMoveViewNotification(true);
                }

                @JavascriptInterface
                public void touchmove() {}

                @JavascriptInterface
                public void touchend() {
                    postParentMoveViewNotification(false);
                }

            }, "webviewTouch");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The thread policy is relaxed only around loadUrl, to allow disk and network access,
            // and the saved policy is restored afterwards.
            StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
            StrictMode
                    .setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitDiskWrites().permitNetwork()
                            .permitDiskReads().build());

            // A type other than 1 or 2 loads nothing.
            switch (type) {
                case 1:
                    webView.loadUrl("file:///android_asset/chaos.html");
                    break;
                case 2:
                    webView.loadUrl("file:///android_asset/page.html");
                    break;
            }

            // 设置回旧模式
            StrictMode.setThreadPolicy(oldPolicy);
        } else {
            // StrictMode does not exist below API 9, so the page loads without touching any
            // policy.
            switch (type) {
                case 1:
                    webView.loadUrl("file:///android_asset/chaos.html");
                    break;
                case 2:
                    webView.loadUrl("file:///android_asset/page.html");
                    break;
            }
        }

    }
}
