/*
 * Robolectric tests cover the main screen's sliding content frame, the broadcasts that move it,
 * the category lists chosen from the side menu, and the favourites that Global keeps in
 * object.txt. setUp builds a fresh main screen for each test and keeps its controller, the
 * activity and the TouchScrollFrameLayout that slides. Helpers open the menu, send gq.selectMenu
 * broadcasts, pick a menu row and read titles from the wrapped list adapter. The menu counts as
 * open when the frame's scrollX equals minus two fifths of its width and a SelfFullTouchView
 * overlay is the top child. Host.frames advances animation time so that these positions can be
 * checked.
 */
package com.weldenia.gq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weldenia.gq.adapter.ClassifyListViewAdapter;
import com.weldenia.gq.adapter.MenuListViewAdapter;
import com.weldenia.gq.db.CacheService;
import com.weldenia.gq.fragment.SelfClassifyViewFragment;
import com.weldenia.gq.fragment.SelfMainViewFragment;
import com.weldenia.gq.view.SelfFullTouchView;
import com.weldenia.gq.view.TouchScrollFrameLayout;
import com.weldenia.util.Contants;
import com.weldenia.util.Global;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The side menu, the category lists and the favourites, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    private ActivityController<SelfMainViewActivty> controller;
    private SelfMainViewActivty main;
    private TouchScrollFrameLayout content;

    @Before
    public void setUp() {
        Host.preparePhone();
        controller = Robolectric.buildActivity(SelfMainViewActivty.class).setup();
        main = controller.get();
        content = (TouchScrollFrameLayout) main.findViewById(R.id.mainfragment);
    }

    /**
     * Sends a down and then an up 50 ms later at the same point through the activity, and returns
     * whether the down was consumed.
     */
    private boolean tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        boolean down = main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        return down;
    }

    /**
     * The last child is drawn on top; while the menu is open, this is the overlay.
     */
    private View top() {
        return content.getChildAt(content.getChildCount() - 1);
    }

    private void openMenu() {
        main.findViewById(R.id.menuButton).performClick();
        Host.frames(main, 700);
        // Division comes first: for a width of 480, 480 / 5 * 2 = 192, so the open scrollX is
        // -192.
        assertEquals(-content.getWidth() / 5 * 2, content.getScrollX());
    }

    private void send(int code) {
        // The code travels in the isAnimationBundle extra; the Contants animation tags pick the
        // movement.
        main.sendBroadcast(new Intent("gq.selectMenu").putExtra("isAnimationBundle", code));
    }

    /** Shows the menu item at this position (0-7) and waits for its first page. */
    private ListView chooseClass(int position) {
        openMenu();
        ListView menu = (ListView) main.findViewById(R.id.aleftList);
        // 1300 ms of frames covers the slide out and back that a menu choice starts, as the BACK
        // check in the broadcast test measures.
        menu.performItemClick(menu.getChildAt(position), position, position);
        Host.frames(main, 1300);
        return rows();
    }

    private ListView rows() {
        ListView list = (ListView) main.findViewById(R.id.selfclassviewList);
        // Waits for at least one title, then runs a short burst of frames so that rows are laid
        // out before callers read the list's children.
        assertTrue(Host.waitFor(() -> titles(list).size() > 0));
        Host.frames(main, 50);
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // The list wraps its adapter in a HeaderViewListAdapter for header and footer, so titles
        // come from the wrapped adapter and header and footer never count; a null adapter gives an
        // empty list.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getWrappedAdapter().getCount(); i++) {
            titles.add(((Map<?, ?>) adapter.getWrappedAdapter().getItem(i)).get("title").toString());
        }
        return titles;
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainfragment);
    }

    static Map<?, ?> article(Object id, String title, String classId) {
        return article(id, title, classId, "list1");
    }

    /**
     * Builds the map by parsing JSON with Gson, so its shape matches a server answer, with id and
     * class id held as strings.
     */
    static Map<?, ?> article(Object id, String title, String classId, String image) {
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"type\":\"1\",\"title\":\"" + title
                + "\",\"imageUrl\":\"" + picture(image) + "\",\"classes\":{\"id\":\"" + classId + "\"}}", Map.class);
    }

    static String picture(String image) {
        return "http://www.magazine.example/images/" + image + ".png";
    }

    /** What a fresh process has: object.txt on the phone, nothing in memory. */
    private static void restart() {
        // object.txt is renamed away while Global.getDataMapList runs, then put back, which gives
        // the in-memory state the doc above describes; both renames must succeed or the test
        // fails.
        File file = new File(Contants.OBJECT_URL + "object.txt");
        File kept = new File(Contants.OBJECT_URL + "kept");
        assertTrue(file.renameTo(kept));
        Global.getDataMapList();
        assertTrue(kept.renameTo(file));
    }

    @Test
    public void menuButtonSlidesTheContentAndTheOverlayBringsItBack() {
        main.findViewById(R.id.menuButton).performClick();
        Host.pass(16);
        View overlay = top();
        assertTrue(overlay instanceof SelfFullTouchView);
        final boolean[] reached = new boolean[1];
        // The listener only records that a touch arrived; returning false leaves the event
        // unhandled.
        overlay.setOnTouchListener((v, e) -> {
            reached[0] = true;
            return false;
        });
        // While it moves every touch is eaten before it reaches a view.
        assertTrue(tap(300, 200));
        assertFalse(reached[0]);
        Host.frames(main, 700);
        assertEquals(-content.getWidth() / 5 * 2, content.getScrollX());
        assertSame(overlay, top());

        // Once the menu is open, a tap reaches the overlay and starts the slide back; afterwards
        // scrollX is 0 and the overlay is gone.
        assertTrue(tap(300, 200));
        assertTrue(reached[0]);
        Host.frames(main, 700);
        assertEquals(0, content.getScrollX());
        assertFalse(top() instanceof SelfFullTouchView);

        main.findViewById(R.id.settingButton).performClick();
        Host.pass(16);
        assertEquals(SettingViewActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void broadcastsAndDragMoveTheContentWithOneOverlay() {
        int open = -content.getWidth() / 5 * 2;
        // START opens; a TOUCH_BACK that comes while it slides is not heard.
        send(Contants.START_ANIMATION_TAG);
        Host.frames(main, 100);
        send(Contants.TOUCH_BACK_ANIMATION_TAG);
        Host.frames(main, 700);
        assertEquals(open, content.getScrollX());
        // The content plus a single overlay, so the ignored TOUCH_BACK added nothing.
        assertEquals(2, content.getChildCount());

        // BACK (a menu choice): the content goes off to the right, then back, then the overlay goes.
        send(Contants.BACK_ANIMATION_TAG);
        // least starts at 0 and keeps the smallest scrollX seen in 16 ms steps; the content
        // reaches -width, fully off to the right, before it returns to 0.
        int least = 0;
        for (int t = 0; t < 1300; t += 16) {
            Host.frames(main, 16);
            least = Math.min(least, content.getScrollX());
        }
        assertEquals(-content.getWidth(), least);
        assertEquals(0, content.getScrollX());
        assertEquals(1, content.getChildCount());

        openMenu();
        // With the menu fully open, TOUCH_BACK is heard and closes it, leaving only the content
        // child.
        send(Contants.TOUCH_BACK_ANIMATION_TAG);
        Host.frames(main, 700);
        assertEquals(0, content.getScrollX());
        assertEquals(1, content.getChildCount());

        // A drag to the left closes it, a drag to the right opens it.
        openMenu();
        int[] at = new int[2];
        // Drag coordinates are window positions offset from the content frame's top-left corner.
        content.getLocationInWindow(at);
        View window = main.getWindow().getDecorView();
        // From x+300 to x+40 is a drag of 260 to the left; the next drag, from x+20 to x+200,
        // moves 180 to the right.
        Host.drag(window, at[0] + 300, at[1] + 200, at[0] + 40, at[1] + 200);
        Host.frames(main, 700);
        assertEquals(0, content.getScrollX());
        assertFalse(top() instanceof SelfFullTouchView);
        Host.drag(window, at[0] + 20, at[1] + 200, at[0] + 200, at[1] + 200);
        Host.frames(main, 700);
        assertEquals(open, content.getScrollX());
        assertTrue(top() instanceof SelfFullTouchView);
    }

    @Test
    public void unknownCodeIsPassedOverAndClosingMidSlideLeavesNoReceiver() {
        // Code 0 matches no animation tag, and the menu still opens normally afterwards.
        send(0);
        Host.frames(main, 16);
        openMenu();
        // The screen goes while the content slides back.
        send(Contants.TOUCH_BACK_ANIMATION_TAG);
        Host.frames(main, 100);
        // Destroy comes about 100 ms into the slide back; the 700 ms passed afterwards lets the
        // slide run out before receivers are checked.
        controller.pause().stop().destroy();
        Host.pass(700);
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(w.getBroadcastReceiver() instanceof SelfMainViewActivty.MainBroadReciever);
        }
    }

    @Test
    public void answerWithoutSuccessEndsTheLoadWithNoPageSkipped() {
        // Seeds a failed answer for classID 5's first page and fails the live request, so that
        // answer is all the list gets.
        CacheService.getInstance(main).cache(Contants.SERVER_BASEURL
                + "?action=articles&&dayCount=1&&pageIndex=1&&classID=5", "{\"isSuccess\":false}");
        Host.failRequests("pageIndex=1&&classID=5");
        openMenu();
        ListView menu = (ListView) main.findViewById(R.id.aleftList);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Host.frames(main, 1300);
        ListView list = (ListView) main.findViewById(R.id.selfclassviewList);
        TextView time = (TextView) list.findViewById(R.id.xlistview_header_time);
        // The header time ending in the just-now text shows the refresh finished; titles stay
        // empty.
        assertTrue(Host.waitFor(() -> time.getText().toString().endsWith("刚刚")));
        assertEquals(List.of(), titles(list));
    }

    @Test
    public void recycledRowShowsOnlyItsOwnPicture() throws Exception {
        // list2 is already in memory, while late_200x100 only arrives later through
        // Host.imageDownloaded.
        Host.imageInMemory(picture("list2"));
        ClassifyListViewAdapter adapter = new ClassifyListViewAdapter(main);
        adapter.refresh(List.of(article("1", "late", "5", "late_200x100"), article("2", "ready", "6", "list2")));
        View row = adapter.getView(0, null, null);
        // Rebound before its first picture has come.
        adapter.getView(1, row, null);
        Host.imageDownloaded(picture("late_200x100"));
        ImageView image = (ImageView) row.findViewById(R.id.image1);
        // The late download for the first article must not land in the row now bound to the second
        // article; the test requires the row's bitmap to be 120 wide.
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void menuItemShowsItsClassPagedAndRefreshedThenHomeGoesBack() {
        ListView list = chooseClass(0);
        assertTrue(shown() instanceof SelfClassifyViewFragment);
        // Choosing menu item 0 switches its bean to the clicked drawable, while item 1 keeps its
        // selector.
        assertEquals(R.drawable.menu_beautify_feature_clicked, MenuListViewAdapter.menuBeans.get(0).getDrawableId());
        assertEquals(R.drawable.menu_fassion_dress_selector, MenuListViewAdapter.menuBeans.get(1).getDrawableId());
        assertEquals(2, titles(list).size());
        // Only children that have a class_item label are checked, so header and footer views are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.class_item);
            if (label != null) {
                assertEquals("好玩", label.getText().toString());
                assertEquals(Color.rgb(255, 255, 0), ((ColorDrawable) label.getBackground()).getColor());
            }
        }
        // Load more: a day a page, to the third and last, then no more.
        View more = list.findViewById(R.id.xlistview_footer_content);
        ((View) more.getParent()).performClick();
        // Counts go 2, 3 and then 6 across pages one to three; the sixth title is the last page's
        // final row.
        assertTrue(Host.waitFor(() -> titles(list).size() == 3));
        assertEquals(View.VISIBLE, more.getVisibility());
        ((View) more.getParent()).performClick();
        assertTrue(Host.waitFor(() -> titles(list).size() == 6));
        assertEquals("好玩：猜谜的夜晚", titles(list).get(5));
        assertEquals(View.GONE, more.getVisibility());
        // Pull to refresh: the first page again, load more back on.
        Host.drag(list, 100, 30, 100, 400);
        assertTrue(Host.waitFor(() -> titles(list).size() == 2));
        assertEquals(View.VISIBLE, more.getVisibility());

        openMenu();
        main.findViewById(R.id.selectHomeMenuButton).performClick();
        Host.frames(main, 1300);
        assertTrue(shown() instanceof SelfMainViewFragment);
    }

    @Test
    public void sameChoiceChangesNothingAndEachClassHasOnlyItsRows() {
        Fragment home = shown();
        openMenu();
        main.findViewById(R.id.selectHomeMenuButton).performClick();
        Host.frames(main, 1300);
        // Choosing home while home is shown keeps the same fragment instance.
        assertSame(home, shown());

        ListView list = chooseClass(7);
        Fragment column = shown();
        assertEquals(List.of("专栏：城市与河"), titles(list));
        TextView label = (TextView) list.getChildAt(2).findViewById(R.id.class_item);
        assertEquals("专栏", label.getText().toString());
        assertEquals(Color.rgb(214, 110, 118), ((ColorDrawable) label.getBackground()).getColor());
        chooseClass(7);
        // Repeating the same class choice also keeps the fragment, while a different class shows
        // only its own row.
        assertSame(column, shown());

        assertEquals(List.of("潮流速递：本周新品"), titles(chooseClass(1)));
    }

    @Test
    public void heartListsTheFavouritesInTheOrderSavedAndOpensOne() {
        // One favourite is saved before the restart and one after it, so the list mixes a
        // file-loaded entry and a new one in save order.
        Global.setDataMapList(main, article("8", "人物（专访）：做手表的人", "10"));
        restart();
        // The article screen, after a restart: is it a favourite? no: save it.
        Map<?, ?> chair = article("3", "器物｜一把好椅子", "7");
        assertFalse(Global.isFavDataMap(chair));
        Global.setDataMapList(main, chair);

        openMenu();
        main.findViewById(R.id.selectMenubutton).performClick();
        Host.frames(main, 1300);
        ListView list = rows();
        assertEquals(List.of("人物（专访）：做手表的人", "器物｜一把好椅子"), titles(list));
        // The favourites list hides the pull header and shows no load-more footer.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.xlistview_header_content).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.xlistview_footer_content).getVisibility());

        // Clicking child 3 at position 3 opens the chair article; the intent carries its id and
        // type as strings.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(SelfContentViewActivty.class.getName(), article.getComponent().getClassName());
        assertEquals("3", article.getStringExtra("id"));
        assertEquals("1", article.getStringExtra("type"));
    }

    @Test
    public void favouritesFileMatchesByIdAndDeletesByDoubleId() {
        // Ids 3, 120 and 12, with class id 12, check that matching uses the whole id: 12 must not
        // match 120 or the class id.
        Global.setDataMapList(main, article("3", "器物", "12"));
        Global.setDataMapList(main, article("120", "长", "5"));
        Global.setDataMapList(main, article("12", "专栏", "12"));
        restart();
        Map<String, Object> twelve = new HashMap<String, Object>();
        // The id is the double 12.0, as Gson parses numbers, yet it still matches and deletes the
        // entry saved with the string id "12".
        twelve.put("id", 12.0);
        assertTrue(Global.isFavDataMap(twelve));
        Global.deleteDataMap(twelve);
        assertFalse(Global.isFavDataMap(twelve));
        restart();
        List<String> ids = new ArrayList<String>();
        for (String json : Global.getDataMapList()) {
            ids.add(new Gson().fromJson(json, Map.class).get("id").toString());
        }
        // After the deletion and a second restart, the file keeps the other two entries in the
        // order they were saved.
        assertEquals(List.of("3", "120"), ids);
    }
}
