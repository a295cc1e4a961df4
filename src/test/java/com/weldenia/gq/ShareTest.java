/*
 * Robolectric tests open an article from the main screen, pick items from its share dialog and
 * check what each service receives. Weibo and TencentWeibo record posts in static lists that setUp
 * clears, so counts start at zero in each test. In the first test, items 0 to 3 go to Weibo,
 * Tencent QQ (item 2), NetEase (item 1) and a mail chooser; after item 4 the dialog is no longer
 * showing. QQ binding passes through AuthActivity via AccountTest.authorizeQQ, and the bound state
 * is read on other screens through QQShare.
 */
package com.weldenia.gq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.Gson;
import com.netease.microblog.http.blogapi.Api;
import com.tencent.weibo.sdk.android.AuthActivity;
import com.tencent.weibo.sdk.android.TencentWeibo;
import com.weibo.sdk.android.Weibo;
import com.weldenia.gq.adapter.ContentListElement;
import com.weldenia.util.Global;
import com.weldenia.util.QQShare;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing an article from its share dialog. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static final String TITLE = "ＧＱ好玩：冬日里的十个小游戏";
    private static final String LINK = "http://www.magazine.example/article/1.html";
    private static final String PICTURE = "/images/pic1_600x400.png";

    @Before
    public void setUp() {
        Host.preparePhone();
        Weibo.clearPosts();
        TencentWeibo.clearPosts();
    }

    /** The main screen, a tap on the first article row, the article's answer. */
    private static SelfContentViewActivty openArticle() {
        SelfMainViewActivty main = Robolectric.buildActivity(SelfMainViewActivty.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.activtyList);
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3));
        // Skips rows that are not ContentListElement, so the click lands on an article row.
        int row = 0;
        while (!(list.getAdapter().getItem(row) instanceof ContentListElement)) {
            row++;
        }
        // Passes the row's own view, position and id, as a real tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        SelfContentViewActivty article = Host.follow(main, SelfContentViewActivty.class).get();
        // The article screen is ready to share once its answer has put a url into
        // Global.globalDataMap.
        assertTrue(Host.waitFor(() -> Global.globalDataMap.containsKey("url")));
        return article;
    }

    private static AlertDialog share(SelfContentViewActivty article, int item) {
        article.findViewById(R.id.cur_article).findViewById(R.id.shareButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        return dialog;
    }

    @Test
    public void eachServiceBindsThenPostsTheArticle() throws Exception {
        SelfContentViewActivty article = openArticle();
        share(article, 0);
        assertTrue(Host.waitFor(() -> Weibo.getPosts().size() == 1));
        // The post text is the title, a space and the link; the picture path ends with the
        // article's image path, and the file at that path is not empty.
        assertEquals(TITLE + " " + LINK, Weibo.getPosts().get(0).text);
        assertTrue(Weibo.getPosts().get(0).picPath.endsWith(PICTURE));
        assertTrue(new File(Weibo.getPosts().get(0).picPath).length() > 0);

        share(article, 2);
        AccountTest.authorizeQQ(article);
        assertTrue(Host.waitFor(() -> TencentWeibo.getPosts().size() == 1));
        assertEquals(TITLE + " " + LINK, TencentWeibo.getPosts().get(0).text);
        assertTrue(TencentWeibo.getPosts().get(0).picPath.endsWith(PICTURE));

        share(article, 1);
        NetEaseTest.signIn();
        // Waits until three toasts have been shown in all, the latest carrying the success text.
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() == 3));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        List<String> timeline = new ArrayList<>();
        // The listener stores the result only for GETTIMELINE answers and null for any other type,
        // so timeline.get(0) holds the timeline JSON.
        Api.getInstance().setListener((type, result) -> timeline.add(type == Api.GETTIMELINE ? result : null));
        Api.getInstance().doGetTimeline();
        assertTrue(Host.waitFor(() -> timeline.size() == 1));
        // The newest post of the timeline is the share.
        List<?> posts = new Gson().fromJson(timeline.get(0), List.class);
        assertEquals(TITLE + " " + LINK, ((Map<?, ?>) posts.get(0)).get("text"));

        share(article, 3);
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose subject is the title; its text holds the
        // title, the category and the link, each followed by a newline.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(TITLE, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(TITLE + "\n好玩\n" + LINK + "\n"));

        // The last item leaves the dialog no longer showing.
        assertFalse(share(article, 4).isShowing());
    }

    @Test
    public void qqAnswerToAScreenMadeAnewKeepsTheBinding() {
        SelfContentViewActivty article = openArticle();
        share(article, 2);
        ShadowActivity.IntentForResult request = shadowOf(article).getNextStartedActivityForResult();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request.intent).setup().get();
        // Android made the article screen anew while the QQ screen was open; the answer goes to it.
        SelfContentViewActivty again = Robolectric.buildActivity(SelfContentViewActivty.class, article.getIntent()).setup().get();
        // A second activity built from the same intent receives the result that the auth screen
        // set, as after Android recreates the screen.
        again.onActivityResult(request.requestCode, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        // A new QQShare on the new screen reports bound, so the binding lives beyond the activity
        // instance that started auth.
        assertTrue(new QQShare(again).isBundling());
        assertTrue(Host.waitFor(() -> Global.globalDataMap.containsKey("url")));
        share(again, 2);
        assertTrue(Host.waitFor(() -> TencentWeibo.getPosts().size() == 1));
        assertEquals(TITLE + " " + LINK, TencentWeibo.getPosts().get(0).text);
    }

    @Test
    public void boundStateIsSharedWithTheAccountScreen() {
        AccontSettingActivity screen = Robolectric.buildActivity(AccontSettingActivity.class).setup().get();
        screen.findViewById(R.id.bind_qq).performClick();
        AccountTest.authorizeQQ(screen);
        SelfContentViewActivty article = openArticle();
        // Bound on the account screen: the share posts at once.
        share(article, 2);
        assertTrue(Host.waitFor(() -> TencentWeibo.getPosts().size() == 1));
        // Unbound there: the next share binds first.
        screen.findViewById(R.id.bind_qq).performClick();
        share(article, 2);
        AccountTest.authorizeQQ(article);
        assertTrue(Host.waitFor(() -> TencentWeibo.getPosts().size() == 2));
        // The two posts carry different tokens, which shows the second share used a fresh binding
        // rather than the one released on the account screen.
        assertFalse(TencentWeibo.getPosts().get(0).token.equals(TencentWeibo.getPosts().get(1).token));
    }
}
