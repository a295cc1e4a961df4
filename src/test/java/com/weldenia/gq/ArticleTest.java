/*
 * Opens article screens from the home list against the stub server and checks the WebView
 * hand-off, sliding between articles, favourites, font size and the picture viewer. Robolectric
 * plays no page, so the helpers stand in for the WebView: show reports loading finished,
 * pageTouches answers touches through the webviewTouch bridge, and call invokes the JavaScript
 * bridges by reflection. Which article was shown is read back from the last
 * javascript:getData(...) URL. Touches go through the decor view, so the screen's own touch
 * handling is part of each drag.
 */
package com.weldenia.gq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weldenia.gq.adapter.ContentListElement;
import com.weldenia.gq.view.MyScrollView;
import com.weldenia.util.Global;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The article screen opened from a home list row, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    /**
     * The asset pages the WebView loads: article 2 uses CHAOS, and articles 1 and 3 use PAGE, as
     * the assertions below expect.
     */
    static final String CHAOS = "file:///android_asset/chaos.html", PAGE = "file:///android_asset/page.html";
    SelfMainViewActivty main;

    @Before
    public void setUp() {
        Host.preparePhone();
        main = Robolectric.buildActivity(SelfMainViewActivty.class).setup().get();
    }

    /** Taps the home list row of this article and starts the screen it asks for. */
    SelfContentViewActivty open(String id) {
        ListView list = (ListView) main.findViewById(R.id.activtyList);
        // A one-element array, because the lambda cannot assign a local variable.
        int[] at = {-1};
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object row = list.getAdapter().getItem(i);
                if (row instanceof ContentListElement && id.equals(((ContentListElement) row).getDataMap().get("id"))) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        }));
        // A fresh row view from the adapter is passed to performItemClick, because the list may
        // not have laid that row out.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
        return Host.follow(main, SelfContentViewActivty.class).get();
    }

    /** The newest MyScrollView in the screen (the one sliding in, during a slide). */
    static MyScrollView scroll(SelfContentViewActivty a) {
        // During a slide both the old and the new MyScrollView are children; the last one is the
        // newest.
        ViewGroup frame = (ViewGroup) a.findViewById(R.id.selfContentViewFrameLayoutCloor);
        MyScrollView last = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof MyScrollView) {
                last = (MyScrollView) frame.getChildAt(i);
            }
        }
        return last;
    }

    static String url(SelfContentViewActivty a) {
        return shadowOf(scroll(a).getWebView()).getLastLoadedUrl();
    }

    /** The article the page was handed by getData, or null. */
    static Map<?, ?> sent(SelfContentViewActivty a) {
        String u = url(a), call = "javascript:getData(";
        // Parses the argument between "javascript:getData(" and the final ")" as JSON and returns
        // its article entry. For example, javascript:getData({"article":{"id":"2"}}) gives a map
        // with id "2".
        return u.startsWith(call) ? (Map<?, ?>) new Gson().fromJson(u.substring(call.length(), u.length() - 1),
                Map.class).get("article") : null;
    }

    /** The WebView's part: the page reports it has loaded, then the page and the article are awaited. */
    static Map<?, ?> show(SelfContentViewActivty a) {
        // Here the page is slower than the answer: the article is handled (dataUtil keeps it) first.
        assertTrue(Host.waitFor(() -> Global.globalDataMap != null && Global.globalDataMap.containsKey("content")));
        WebView web = scroll(a).getWebView();
        // Progress 100 stands in for the page saying it has loaded; getData follows only once both
        // the page and the article are in.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(Host.waitFor(() -> sent(a) != null));
        return sent(a);
    }

    /** Title on the previous (1) or next (2) side panel. */
    static String side(SelfContentViewActivty a, int panel) {
        // Child 1 of the scroll view is the previous side panel and child 2 is the next.
        return ((TextView) ((ViewGroup) scroll(a).getChildAt(panel)).findViewById(R.id.title)).getText().toString();
    }

    /** A finger tap through the window (the screen's own touch gate included) on the back button. */
    static void tapBack(SelfContentViewActivty a) {
        View back = a.findViewById(R.id.backbutton);
        int[] xy = new int[2];
        back.getLocationInWindow(xy);
        float x = xy[0] + back.getWidth() / 2f, y = xy[1] + back.getHeight() / 2f;
        // A drag that starts and ends at the same point acts as a tap at the button's centre.
        Host.drag(a.getWindow().getDecorView(), x, y, x, y);
        Host.pass(0);
    }

    static Object call(Object bridge, String method, Object... args) {
        try {
            // Picks the first public method with that name, ignoring parameter types; no match
            // fails the test with the method name.
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(method)) {
                    m.setAccessible(true);
                    return m.invoke(bridge, args);
                }
            }
            throw new AssertionError(method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The WebView's part in a touch: it takes the touch, and a page that claims it says so by
     * webviewTouch. Robolectric's WebView measures 0x0, so the layout it fills takes the touch for it.
     */
    static void pageTouches(SelfContentViewActivty a, boolean claims) {
        WebView web = scroll(a).getWebView();
        Object bridge = shadowOf(web).getJavascriptInterface("webviewTouch");
        ((View) web.getParent()).setOnTouchListener((v, e) -> {
            if (claims && e.getAction() != MotionEvent.ACTION_MOVE) {
                call(bridge, e.getAction() == MotionEvent.ACTION_DOWN ? "touchstart" : "touchend");
            }
            return true;
        });
    }

    static int ring(SelfContentViewActivty a) {
        // The scroll distance a drag past the ring should reach: the ring bitmap's width plus 30
        // dp on each side.
        return ((BitmapDrawable) a.getResources().getDrawable(R.drawable.bg_gallery_pull_to_load_black_ring))
                .getBitmap().getWidth() + 2 * Global.dip2px(a, 30);
    }

    static int loadingBroadcasts() {
        // Counts gq.loadingView broadcasts since the last clearBroadcastIntents, to check the page
        // got its data exactly once.
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "gq.loadingView".equals(i.getAction())).count();
    }

    static int image(ImageView v) {
        // The resource id the view's drawable was created from, so the star and hint images can be
        // compared with R.drawable ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void articleShowsAndDragsToTheNextOne() {
        SelfContentViewActivty a = open("2");
        assertEquals(CHAOS, url(a));
        Map<?, ?> article = show(a);
        assertEquals("潮流速递：本周新品", article.get("title"));
        assertEquals("潮流", ((Map<?, ?>) article.get("classes")).get("name"));
        // Full-width letters and punctuation of the neighbours' titles become half-width.
        assertEquals("GQ好玩:冬日里的十个小游戏", side(a, 1));
        assertEquals("器物|一把好椅子", side(a, 2));

        View root = a.getWindow().getDecorView();
        MyScrollView old = scroll(a);
        // A finger the page claims (on a picture) stays the page's; elsewhere it drags past the ring.
        pageTouches(a, true);
        // A right-to-left drag of 290 pixels. Claimed by the page, it leaves the view unscrolled;
        // unclaimed, it stops at ring(a).
        Host.drag(root, 300, 300, 10, 300);
        assertEquals(0, old.getScrollX());
        pageTouches(a, false);
        Host.drag(root, 300, 300, 10, 300);
        assertEquals(ring(a), old.getScrollX());
        // Touches are held while the next one loads and slides in.
        tapBack(a);
        // The tap during loading does not finish the screen, because touches are held until the
        // next article has slid in.
        assertFalse(a.isFinishing());
        assertTrue(Host.waitFor(() -> scroll(a) != old));
        Host.frames(a, 600);
        // Once the slide has finished, the old view is removed from the frame.
        assertEquals(null, old.getParent());
        assertEquals(PAGE, url(a));
        assertEquals("3", show(a).get("id"));
        assertEquals("潮流速递:本周新品", side(a, 1));
        assertEquals("好玩:周末去哪儿", side(a, 2));
        tapBack(a);
        // With nothing loading, the same tap finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void getDataWaitsForBothHalvesInEitherOrder() {
        CountDownLatch held = new CountDownLatch(1);
        // A global proxy selector blocks the article request's thread until the latch opens. After
        // countDown, await returns at once, so article 2's request passes straight through.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                try {
                    if (uri.toString().contains("action=article&id=")) {
                        held.await();
                    }
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The page first: the article's answer is held until after it.
        SelfContentViewActivty a = open("1");
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        WebView web = scroll(a).getWebView();
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        Host.pass(0);
        // The page reported it had loaded, but while the article is held no getData has been sent,
        // so the URL is still the page.
        assertEquals(PAGE, url(a));
        held.countDown();
        assertTrue(Host.waitFor(() -> sent(a) != null));
        assertEquals("1", sent(a).get("id"));
        // Exactly one loading broadcast after both halves arrive.
        assertEquals(1, loadingBroadcasts());

        // The article first: it waits for its page.
        SelfContentViewActivty b = open("2");
        // Here the article arrives first and the URL stays CHAOS until the page reports it has
        // loaded.
        assertTrue(Host.waitFor(() -> Global.globalDataMap.containsKey("content")));
        Host.pass(0);
        assertEquals(CHAOS, url(b));
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        assertEquals("2", show(b).get("id"));
        assertEquals(1, loadingBroadcasts());
    }

    @Test
    public void previousSideIsTheServersNextAndStopsWhereThereIsNone() {
        SelfContentViewActivty a = open("2");
        show(a);
        // A left-to-right drag opens the previous side; for article 2 that loads article 1.
        Host.drag(scroll(a), 10, 200, 300, 200);
        Host.frames(a, 700);
        assertEquals(PAGE, url(a));
        assertEquals("1", show(a).get("id"));
        // Article 1 is the first: no previous side, the view stays.
        MyScrollView first = scroll(a);
        // Article 1 has no previous side, so the same drag neither scrolls nor replaces the view.
        Host.drag(first, 10, 200, 300, 200);
        assertEquals(0, first.getScrollX());
        Host.frames(a, 700);
        assertTrue(scroll(a) == first);
        assertEquals("1", sent(a).get("id"));
    }

    @Test
    public void failedLoadSlidesBack() {
        SelfContentViewActivty a = open("2");
        show(a);
        // From here on, requests matching the article action are made to fail.
        Host.failRequests("action=article&id=");
        MyScrollView view = scroll(a);
        Host.drag(view, 300, 200, 10, 200);
        // Frames advance on every poll until the view has scrolled back to 0 after the failed
        // load.
        assertTrue(Host.waitFor(() -> {
            Host.frames(a, 100);
            return view.getScrollX() == 0;
        }));
        Host.frames(a, 600);
        // The same view and article stay in place, and back still finishes the screen.
        assertTrue(scroll(a) == view);
        assertEquals("2", sent(a).get("id"));
        tapBack(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void starAddsThenRemovesTheFavourite() {
        SelfContentViewActivty a = open("2");
        show(a);
        ImageView star = (ImageView) a.findViewById(R.id.cur_article).findViewById(R.id.favButton);
        ImageView hint = (ImageView) a.findViewById(R.id.fav_tishi_image);
        // fav_but_sel is the not-favourite star and fav_but_press the favourite star.
        assertEquals(R.drawable.fav_but_sel, image(star));
        star.performClick();
        assertEquals(R.drawable.fav_but_press, image(star));
        assertEquals(1, Global.getDataMapList().size());
        assertTrue(Global.getDataMapList().get(0).contains("潮流速递"));
        assertEquals(R.drawable.collect, image(hint));
        // The hint plays an AnimationSet; once it has ended, the hint is hidden.
        assertTrue(hint.getAnimation() instanceof AnimationSet);
        Host.frames(a, 800);
        assertTrue(hint.getAnimation().hasEnded());
        assertEquals(View.GONE, hint.getVisibility());

        star.performClick();
        assertEquals(R.drawable.fav_but_sel, image(star));
        assertEquals(R.drawable.uncollect, image(hint));
        assertEquals(0, Global.getDataMapList().size());
    }

    @Test
    public void favouriteStateShowsWhenReopened() {
        SelfContentViewActivty a = open("2");
        show(a);
        a.findViewById(R.id.favButton).performClick();
        a.finish();
        SelfContentViewActivty b = open("2");
        ImageView star = (ImageView) b.findViewById(R.id.favButton);
        // The reopened screen shows the favourite star before show(b) has handed the page its
        // data.
        assertEquals(R.drawable.fav_but_press, image(star));
        show(b);
        star.performClick();
        assertEquals(0, Global.getDataMapList().size());
        // After removal, a newly opened screen shows the not-favourite star again.
        assertEquals(R.drawable.fav_but_sel, image((ImageView) open("2").findViewById(R.id.favButton)));
    }

    @Test
    public void fontButtonAndPictureView() {
        SelfContentViewActivty a = open("2");
        show(a);
        a.findViewById(R.id.foutButton).performClick();
        // The font button sends javascript:changeFontSize() to the page.
        assertEquals("javascript:changeFontSize()", url(a));

        String picture = "http://www.magazine.example/images/pic2_600x400.png";
        // The webview bridge's imageMax opens MaxImageDialog for that picture.
        call(shadowOf(scroll(a).getWebView()).getJavascriptInterface("webview"), "imageMax", picture);
        Host.pass(0);
        MaxImageDialog dialog = (MaxImageDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView big = (ImageView) dialog.findViewById(R.id.imageView);
        assertTrue(Host.waitFor(() -> big.getDrawable() instanceof BitmapDrawable));
        // The picture loads asynchronously into the dialog, and the stub serves it 600 pixels
        // wide.
        assertEquals(600, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        // Tapping the picture closes the dialog.
        big.performClick();
        Host.pass(0);
        assertFalse(dialog.isShowing());
    }
}
