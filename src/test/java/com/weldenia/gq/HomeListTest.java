/*
 * Robolectric tests of the magazine's home screen: its five rotating focus images with their
 * indicator bars, the date-grouped article list with pull-to-refresh and paged load more, taps on
 * rows and focus images, touch routing between header and list, row recycling and adapter
 * bookkeeping. Each test starts from a freshly prepared phone, opens the main screen either
 * through the splash or directly, and waits until the first page and all focus images are shown.
 * It then drives the main looper's clock and touch events through Host and checks the list's rows,
 * scroll offsets, bar widths and started intents.
 */
package com.weldenia.gq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenia.gq.adapter.ContentListElement;
import com.weldenia.gq.adapter.MainListViewAdapter;
import com.weldenia.gq.adapter.SectionListElement;
import com.weldenia.gq.db.CacheService;
import com.weldenia.util.Contants;
import com.weldenia.util.http.ManagerHttp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home list (focus images, dated articles, paging), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

    /**
     * Expected rows() output per page; rows() trims its result, so only the first page lacks a
     * leading space and PAGE1 + PAGE2 matches two loaded pages exactly.
     */
    private static final String PAGE1 = "[2026-12-16] 1 2 3 4";
    private static final String PAGE2 = " [2026-12-15] 5 6 7 8 9";
    private static final String PAGE3 = " [2026-12-14] 10 11 12 13 14";

    /**
     * Set by showMain before each test body uses them; list and head are looked up from this
     * activity.
     */
    private SelfMainViewActivty main;
    private ListView list;
    private ViewGroup head;

    @Before
    public void setUp() {
        // Empties the files folder, cached answers and images, and clears any failing-request
        // rule, so no test sees another's downloads or cache.
        Host.preparePhone();
    }

    /** The list's rows: date headers in brackets, articles by id. */
    private String rows() {
        StringBuilder b = new StringBuilder();
        // Walks every adapter position, including the pull header, focus header and footer; those
        // positions are neither section nor content elements and add nothing to the result.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof SectionListElement) {
                b.append(" [").append(((SectionListElement) row).getText()).append(']');
            } else if (row instanceof ContentListElement) {
                b.append(' ').append(((ContentListElement) row).getDataMap().get("id"));
            }
        }
        // Each entry is appended with a leading space, so trimming drops only the one before the
        // first row, e.g. " [d] 1 2" becomes "[d] 1 2".
        return b.toString().trim();
    }

    /** The widths of the five indicator bars. */
    private String bars() {
        ViewGroup bars = (ViewGroup) main.findViewById(R.id.lineLayou);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bars.getChildCount(); i++) {
            // Widths are space-separated with no separator before the first, giving strings like
            // "137 45 45 45 45".
            b.append(i == 0 ? "" : " ").append(bars.getChildAt(i).getLayoutParams().width);
        }
        return b.toString();
    }

    /**
     * True only when the header has exactly five children and each one's image view holds a
     * drawable; an empty header gives false because the count check fails.
     */
    private boolean imagesShown() {
        for (int i = 0; i < head.getChildCount(); i++) {
            if (((ImageView) head.getChildAt(i).findViewById(R.id.imageView)).getDrawable() == null) {
                return false;
            }
        }
        return head.getChildCount() == 5;
    }

    private void showMain(SelfMainViewActivty activity) {
        main = activity;
        list = (ListView) main.findViewById(R.id.activtyList);
        head = (ViewGroup) main.findViewById(R.id.headView);
        // Host.waitFor polls the main looper for up to 30 seconds, so a missing image or a wrong
        // first page fails the assertion rather than hanging.
        assertTrue(Host.waitFor(() -> imagesShown() && rows().equals(PAGE1)));
    }

    /** The main screen as the splash starts it: its plain intent. */
    private void showMain() {
        // No intent is passed, matching the launch in homeListFromTheSplash, which also reaches
        // the screen with whatever intent the splash built.
        showMain(Robolectric.buildActivity(SelfMainViewActivty.class).setup().get());
    }

    /**
     * Keeps only the broadcasts with the child-move action from every broadcast the application
     * has sent during the test.
     */
    private List<Intent> childMoves() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("self.touch.move.child.view".equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @Test
    public void homeListFromTheSplash() {
        LoadingViewActivty splash = Host.launch().get();
        // The splash's calendar view must appear before the clock is advanced.
        assertTrue(Host.waitFor(() -> splash.findViewById(R.id.calinda).getVisibility() == View.VISIBLE));
        // Advances the looper's clock so the splash's delayed steps run; the later 3000 ms lets it
        // start the main screen.
        Host.pass(2000);
        assertTrue(Host.waitFor(() -> splash.findViewById(R.id.loadingDefaultimg).getVisibility() == View.GONE));
        Host.pass(3000);
        showMain(Host.follow(splash, SelfMainViewActivty.class).get());
        // Five focus images, the first one's bar 3/7 of the 320 px screen, the others 1/7.
        assertEquals("137 45 45 45 45", bars());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lineLayou).getVisibility());
        // Position 2 (after the pull header and the focus header) is the first date header.
        View date = list.getChildAt(2 - list.getFirstVisiblePosition());
        assertEquals("2026-12-16", ((TextView) date.findViewById(R.id.section_title)).getText().toString());

        // A tap on the first article opens it.
        View row = list.getChildAt(3 - list.getFirstVisiblePosition());
        int y = row.getTop() + row.getHeight() / 2;
        // A drag whose start and end are the same point acts as a tap at the row's vertical
        // centre.
        Host.drag(list, 160, y, 160, y);
        Host.pass(200);
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(SelfContentViewActivty.class.getName(), article.getComponent().getClassName());
        assertEquals("1", article.getStringExtra("id"));
        assertEquals("2", article.getStringExtra("type"));
        // A list row sends location "1", where a focus image sends "0".
        assertEquals("1", article.getStringExtra("location"));
    }

    @Test
    public void focusHeaderMovesOnEveryThreeSecondsAndWrapsToTheFirst() {
        showMain();
        // After 2600 ms the header has already moved one 320 px page, and the wide bar has moved
        // to the second slot.
        Host.pass(2600);
        assertEquals(320, head.getScrollX());
        assertEquals("45 137 45 45 45", bars());
        // Three more periods reach the fifth image at 4 × 320 = 1280 px; the next period wraps to
        // 0.
        Host.pass(3 * 3000);
        assertEquals(4 * 320, head.getScrollX());
        assertEquals("45 45 45 45 137", bars());
        Host.pass(3000);
        assertEquals(0, head.getScrollX());
        assertEquals("137 45 45 45 45", bars());
    }

    @Test
    public void loadMorePagesOnUntilTheLastRefreshStartsOver() {
        showMain();
        ListAdapter adapter = list.getAdapter();
        // The last position is the footer, so this fetches the load-more view whose click listener
        // the test drives.
        View footer = adapter.getView(adapter.getCount() - 1, null, list);
        assertTrue(footer.performClick());
        assertTrue(Host.waitFor(() -> rows().equals(PAGE1 + PAGE2)));
        assertTrue(footer.performClick());
        assertTrue(Host.waitFor(() -> rows().equals(PAGE1 + PAGE2 + PAGE3)));
        // The last page has come: no more load more.
        assertEquals(View.GONE, footer.findViewById(R.id.xlistview_footer_content).getVisibility());
        assertFalse(footer.performClick());

        // Pulling the list down reloads page 1 alone, and load more starts again from page 2.
        Host.drag(list, 160, 100, 160, 400);
        assertTrue(Host.waitFor(() -> rows().equals(PAGE1)));
        assertTrue(footer.performClick());
        assertTrue(Host.waitFor(() -> rows().equals(PAGE1 + PAGE2)));
    }

    @Test
    public void focusImageOpensItsArticleOrTheBrowserForAnExternalOne() {
        showMain();
        head.getChildAt(0).performClick();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(SelfContentViewActivty.class.getName(), article.getComponent().getClassName());
        assertEquals("1", article.getStringExtra("id"));
        assertEquals("2", article.getStringExtra("type"));
        assertEquals("0", article.getStringExtra("location"));

        // The fourth focus image's item has type 1, which opens an ACTION_VIEW intent on its link
        // instead of the article screen.
        head.getChildAt(3).performClick(); // type 1
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.baidu.com/", browser.getDataString());
    }

    @Test
    public void sidewaysDragMovesTheHeaderVerticalDragScrollsTheList() {
        showMain();
        View root = main.getWindow().getDecorView();
        int[] at = new int[2];
        head.getLocationInWindow(at);
        // The touch point lies 100 px below the header's top edge in window coordinates.
        float y = at[1] + 100;
        // A finger moving left in small steps, as a phone reports it.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
        // Forty 5 px steps move the finger 200 px left, from x 250 to x 50, in 10 ms intervals.
        for (int i = 1; i <= 40; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 250 - 5 * i, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 410, MotionEvent.ACTION_UP, 50, y, 0));
        // Lets the header finish settling on the next page after the finger lifts.
        Host.pass(600);
        assertEquals(320, head.getScrollX());
        assertEquals(0, main.findViewById(R.id.mainfragment).getScrollX()); // no menu drag
        int top = at[1];
        head.getLocationInWindow(at);
        // The header's window position is unchanged, so the sideways drag did not scroll the list.
        assertEquals(top, at[1]); // the list stayed put
        List<Intent> moves = childMoves();
        // The first child-move broadcast carries childMoveFlage true.
        assertTrue(moves.get(0).getBooleanExtra("childMoveFlage", false));

        Host.drag(root, 160, y, 160, y - 300);
        Host.pass(1000);
        assertTrue(list.getFirstVisiblePosition() > 1);
        assertEquals(320, head.getScrollX());
        // The vertical drag sends no further child-move broadcasts and leaves the header on its
        // page.
        assertEquals(moves.size(), childMoves().size());
    }

    @Test
    public void answerWithoutSuccessEndsTheLoadAndTheNextAsksTheSamePage() {
        showMain();
        // Stores an answer with isSuccess false under page 2's URL, while requests for page 2 fail
        // to connect.
        CacheService.getInstance(main).cache(Contants.SERVER_BASEURL
                + "?action=articles&&dayCount=1&&pageIndex=2&&classID=0", "{\"isSuccess\":false}");
        Host.failRequests("pageIndex=2&&classID=0");
        TextView time = (TextView) list.findViewById(R.id.xlistview_header_time);
        // Clearing the header time lets the wait below see it being set again when the failed load
        // ends.
        time.setText("");
        ListAdapter adapter = list.getAdapter();
        View footer = adapter.getView(adapter.getCount() - 1, null, list);
        assertTrue(footer.performClick());
        assertTrue(Host.waitFor(() -> time.getText().toString().endsWith("刚刚")));
        // The failed load added no rows.
        assertEquals(PAGE1, rows());
        Host.failRequests(null);
        assertTrue(footer.performClick());
        // Once the network is back, the next click asks for page 2 again rather than skipping it.
        assertTrue(Host.waitFor(() -> rows().equals(PAGE1 + PAGE2)));
    }

    private static ContentListElement row(String id, String classId, String image) {
        ContentListElement e = new ContentListElement();
        // The article's title is its id, and the class id selects the row's class label.
        e.setDataMap(SideMenuTest.article(id, id, classId, image));
        return e;
    }

    @Test
    public void recycledRowShowsOnlyItsOwnPictureAndLabel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Puts the "list2" picture in the loader's memory, so a row bound to it shows it at once.
        Host.imageInMemory(SideMenuTest.picture("list2"));
        ContentListElement late = row("1", "5", "late_200x100");
        View first = late.getViewForListElement(LayoutInflater.from(context), context, null);
        View view = late.getViewForListElement(LayoutInflater.from(context), context, null);
        late.initView(first);
        // Binding both views to the late row starts a download of its picture.
        late.initView(view);
        // Rebound before its picture has come; the row's other view still shows it.
        row("2", "6", "list2").initView(view);
        Host.imageDownloaded(SideMenuTest.picture("late_200x100"));
        assertTrue(Host.waitFor(() -> ((ImageView) first.findViewById(R.id.image1)).getDrawable() != null));
        assertEquals("好玩", ((TextView) first.findViewById(R.id.class_item)).getText().toString());
        // The rebound view keeps its own 120 px wide picture rather than the late download.
        assertEquals(120, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.image1)).getDrawable()).getBitmap().getWidth());
        assertEquals("潮流", ((TextView) view.findViewById(R.id.class_item)).getText().toString());
    }

    /** Each row's kind as the adapter reports it: H a date header, R an article. */
    private static String kinds(MainListViewAdapter adapter) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only view type 1 counts as a header; any other type is reported as an article.
            b.append(adapter.getItemViewType(i) == 1 ? 'H' : 'R');
        }
        return b.toString();
    }

    @Test
    public void removedRowsLeaveTheLaterRowsTheirKind() {
        MainListViewAdapter adapter = new MainListViewAdapter(RuntimeEnvironment.getApplication());
        Map<?, ?> first = SideMenuTest.article("1", "a", "5");
        adapter.addSectionHeaderItem("2026-12-16");
        adapter.addList(List.of(first, SideMenuTest.article("2", "b", "6")));
        adapter.addSectionHeaderItem("2026-12-15");
        adapter.addList(List.of(SideMenuTest.article("5", "c", "8")));
        // Removing the first article turns HRRHR into HRHR; the second article keeps its article
        // type.
        adapter.removeList(List.of(first));
        assertEquals("HRHR", kinds(adapter));
        // Removing the first header leaves RHR, so each later row keeps its own type after the
        // shift.
        adapter.removeSectionHeaderItem("2026-12-16");
        assertEquals("RHR", kinds(adapter));
    }

    @Test
    public void emptyAnswerGivesNoData() throws Exception {
        // The server's answer at this URL is empty, and getJsonData returns null for it.
        assertNull(new ManagerHttp().getJsonData("http://www.magazine.example/empty",
                RuntimeEnvironment.getApplication()));
    }
}
