/*
 * Robolectric tests drive the settings screen, its recommended-apps list, the clear-cache dialog
 * and the feedback page against the stub server. appRows is the shared wait helper, also called
 * from OfflineTest, and it blocks until a given number of app rows each have an icon drawable.
 * press simulates a touch down and up on a settings row and returns the class of the activity that
 * row starts. The feedback tests post form bodies straight to the feedback URL with
 * HttpURLConnection and read the server's count of kept messages back from the reply.
 */
package com.weldenia.gq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenia.gq.db.CacheService;
import com.weldenia.gq.view.LoadingView;
import com.weldenia.util.Contants;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Settings and feedback, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Package-visible so that OfflineTest can seed and read the same cache key.
     */
    static final String APPS_URL = Contants.SERVER_BASEURL + "?action=recommands_android";
    private static final String FEEDBACK_URL = Contants.SERVER_BASEURL + "?action=feedback";

    @Before
    public void setUp() {
        Host.preparePhone();
    }

    /** Waits for the given number of app rows, each with its icon. */
    static LinearLayout appRows(SettingViewActivity settings, int count) {
        LinearLayout apps = (LinearLayout) settings.findViewById(R.id.app_layout);
        // True only when each of the first count rows exists with a drawable and there are exactly
        // count rows, so a list that grows past count keeps the wait failing.
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; i < count; i++) {
                if (i >= apps.getChildCount() || icon(apps, i).getDrawable() == null) {
                    return false;
                }
            }
            return apps.getChildCount() == count;
        }));
        return apps;
    }

    private static ImageView icon(LinearLayout apps, int i) {
        return (ImageView) apps.getChildAt(i).findViewById(R.id.imageView);
    }

    private static String name(LinearLayout apps, int i) {
        return ((TextView) apps.getChildAt(i).findViewById(R.id.textView)).getText().toString();
    }

    /** Holds the row down (pressed look), lets go, and returns the screen it opens. */
    private static String press(SettingViewActivity settings, int row, int text) {
        View view = settings.findViewById(row);
        TextView label = (TextView) settings.findViewById(text);
        // The down and up events share downTime 0, with event times 0 and 80, at the same point
        // (10, 10), so the row sees a short tap within its bounds.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // While the row is pressed, the label turns white and the row background becomes a
        // GradientDrawable of 0xFF444444; after the up event the label returns to black.
        assertEquals(Color.WHITE, label.getCurrentTextColor());
        assertEquals(0xFF444444, ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(Color.BLACK, label.getCurrentTextColor());
        // getNextStartedActivity consumes the intent, so each press returns the intent that this
        // press started, not an earlier one.
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsFromTheMainScreen() {
        SelfMainViewActivty main = Robolectric.buildActivity(SelfMainViewActivty.class).setup().get();
        main.findViewById(R.id.settingButton).performClick();
        // The button's "gq.setting" broadcast reaches the main screen, which starts settings.
        assertTrue(Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        SettingViewActivity settings = Host.follow(main, SettingViewActivity.class).get();

        LinearLayout apps = appRows(settings, 3);
        assertEquals("ＧＱ实验室", name(apps, 0));
        assertEquals("每日一图", name(apps, 1));
        assertEquals("城市指南", name(apps, 2));
        // The last row hides its separator line.
        assertEquals(View.INVISIBLE, apps.getChildAt(2).findViewById(R.id.line).getVisibility());
        // Clicking the whole row and clicking only its icon both open the app's url with
        // ACTION_VIEW.
        apps.getChildAt(1).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.baidu.com/s?wd=daily", open.getDataString());
        icon(apps, 2).performClick();
        assertEquals("http://www.baidu.com/s?wd=city", shadowOf(settings).getNextStartedActivity().getDataString());

        assertEquals(AccontSettingActivity.class.getName(), press(settings, R.id.accont, R.id.accont_text));
        assertEquals(FeedbackActivity.class.getName(), press(settings, R.id.feed_back, R.id.feedback_text));
        settings.findViewById(R.id.backbutton).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void badRecommendationEntryEndsTheList() {
        // Template holding name, image and url; the middle entry built below has no imageURL.
        String app = "{\"name\":\"%s\",\"imageURL\":\"http://www.magazine.example/images/%s.png\",\"url\":\"http://a.example/\"}";
        CacheService.getInstance(RuntimeEnvironment.getApplication()).cache(APPS_URL, "[" + String.format(app, "甲", "a")
                + ",{\"name\":\"乙\",\"url\":\"http://b.example/\"}," + String.format(app, "丙", "c") + "]");
        // Failing the live request makes the seeded cache the only answer; just the first entry
        // shows, because the entry without imageURL stops the list.
        Host.failRequests("recommands_android");
        SettingViewActivity settings = Robolectric.buildActivity(SettingViewActivity.class).setup().get();
        assertEquals("甲", name(appRows(settings, 1), 0));
    }

    @Test
    public void clearCacheAsksThenKeepsTheFavourites() throws Exception {
        // Writes the favourites file into the same directory that the clear action empties, so the
        // test can show it survives.
        File favourites = new File(Contants.OBJECT_URL + "object.txt");
        Files.write(favourites.toPath(), "favourites".getBytes());
        SettingViewActivity settings = Robolectric.buildActivity(SettingViewActivity.class).setup().get();
        appRows(settings, 3);
        CacheService cache = CacheService.getInstance(settings);
        File dir = new File(Contants.OBJECT_URL);
        // Four entries in the directory, the favourites file among them, once the app rows have
        // loaded.
        assertEquals(4, dir.list().length);

        settings.findViewById(R.id.clear_memory).performClick();
        // The negative button cancels, so the cached apps answer and all four directory entries
        // remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Gives the clear work time to run before the checks.
        Host.pass(100);
        assertNotNull(cache.qryCache(APPS_URL));
        assertEquals(4, dir.list().length);

        settings.findViewById(R.id.clear_memory).performClick();
        // After the positive button, the cached answer is gone and only the favourites file
        // remains, with its content unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pass(100);
        assertNull(cache.qryCache(APPS_URL));
        assertEquals(1, dir.list().length);
        assertEquals("favourites", new String(Files.readAllBytes(favourites.toPath())));
    }

    @Test
    public void feedbackPageFromSettings() throws Exception {
        SettingViewActivity settings = Robolectric.buildActivity(SettingViewActivity.class).setup().get();
        press(settings, R.id.feed_back, R.id.feedback_text);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        WebView webView = (WebView) feedback.findViewById(R.id.feedback_webview);
        FrameLayout frame = (FrameLayout) feedback.findViewById(R.id.feedback_frame_layout);
        assertEquals(FEEDBACK_URL, shadowOf(webView).getLastLoadedUrl());
        Host.pass(100);
        // The loading view is still in the frame next to the page until progress reaches 100.
        assertEquals(2, frame.getChildCount());
        // The WebView's part: the page reports it is done, the loading view goes.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        Host.pass(100);
        assertEquals(1, frame.getChildCount());
        // The page's form, as the browser sends it: the server keeps each message.
        int kept = send("good");
        assertEquals(kept + 1, send("better"));
        feedback.findViewById(R.id.backbutton).performClick();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackClosedBeforeItsPageLoadsStopsListening() {
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        controller.get().findViewById(R.id.backbutton).performClick();
        controller.pause().stop().destroy();
        // After destroy, no registered receiver may still be a LoadingView.MainBroadReciever, even
        // though the page never reported progress.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(w.getBroadcastReceiver() instanceof LoadingView.MainBroadReciever);
        }
    }

    /**
     * Posts message=<text> as the request body and parses N from a "messages kept: N" line in the
     * reply; fails if the reply has no such line.
     */
    private static int send(String message) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(FEEDBACK_URL).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(("message=" + message).getBytes());
        Matcher page = Pattern.compile("messages kept: (\\d+)").matcher(new String(conn.getInputStream().readAllBytes()));
        assertTrue(page.find());
        return Integer.parseInt(page.group(1));
    }
}
