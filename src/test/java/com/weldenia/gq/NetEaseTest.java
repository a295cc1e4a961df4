package com.weldenia.gq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.netease.microblog.http.blogapi.Api;
import com.netease.microblog.oauth2.Oauth2;
import com.netease.microblog.oauth2.OauthExchangeActivity;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The NetEase authorize dialog and Api's calls, against the stub server's NetEase host. */
@RunWith(RobolectricTestRunner.class)
public class NetEaseTest {

    @Before
    public void setUp() {
        Host.preparePhone();
    }

    static WebView webView() {
        return (WebView) ShadowDialog.getLatestDialog().findViewById(com.netease.androidsdk.R.id.webView1);
    }

    /** The browser's part: starts the page the dialog loaded (plus query), reads it, answers where it redirects. */
    static String openPage(String query) throws Exception {
        WebView web = webView();
        String page = shadowOf(web).getLastLoadedUrl() + query;
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        Matcher m = Pattern.compile("url=([^\"]*)\"").matcher(
                new String(new URL(page).openStream().readAllBytes(), "UTF-8"));
        assertTrue(m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** The browser starts the given page; waits for the dialog to close. */
    static void startPage(String url) {
        WebView web = webView();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    static void signIn() throws Exception {
        startPage(openPage(""));
    }

    private static TextView bindFromAccountScreen() {
        AccontSettingActivity screen = Robolectric.buildActivity(AccontSettingActivity.class).setup().get();
        TextView label = (TextView) screen.findViewById(R.id.bind_net_easy);
        label.performClick();
        return label;
    }

    @Test
    public void signInThenEachApiCall() throws Exception {
        bindFromAccountScreen();
        assertTrue(ShadowDialog.getLatestDialog() instanceof OauthExchangeActivity);
        assertEquals(Oauth2.getInstance().getAuthorizeUrl(), shadowOf(webView()).getLastLoadedUrl());
        signIn();
        Oauth2 oauth = Oauth2.getInstance();
        assertEquals(32, oauth.getAccessToken().length());
        assertEquals(32, oauth.getRefreshToken().length());
        assertEquals("3600", oauth.getExpiresIn());
        // The token request is not written to the log with the app's secret.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(oauth.getConsumerSecret())));

        Map<Integer, String> answers = new HashMap<>();
        Api api = Api.getInstance();
        api.setListener((type, result) -> answers.put(type, result));
        String text = "hello " + System.nanoTime();
        assertEquals(Api.SENDBLOG, api.doSendblog(text));
        assertTrue(Host.waitFor(() -> answers.containsKey(Api.SENDBLOG)));
        assertEquals(Api.GETACCOUNTINFO, api.doGetAccountInfo());
        assertEquals(Api.GETTIMELINE, api.doGetTimeline());
        assertEquals(Api.GETPUBLIC, api.doGetPublicBlog());
        assertEquals(Api.BAIDU, api.doGetBaidu());
        assertTrue(Host.waitFor(() -> answers.size() == 5));
        assertTrue(answers.get(Api.SENDBLOG).contains(text));
        assertTrue(answers.get(Api.GETACCOUNTINFO).contains("stub_user"));
        // The post is read back, newest first, by both timelines.
        assertEquals(text, ((Map<?, ?>) new Gson().fromJson(answers.get(Api.GETTIMELINE), List.class).get(0)).get("text"));
        assertEquals(text, ((Map<?, ?>) new Gson().fromJson(answers.get(Api.GETPUBLIC), List.class).get(0)).get("text"));
        assertTrue(answers.get(Api.BAIDU).contains("baidu stand-in"));
    }

    @Test
    public void codeIsReadFromTheRedirectOnly() throws Exception {
        bindFromAccountScreen();
        // The authorize page itself (response_type=code) starts no exchange.
        String redirect = openPage("");
        Thread.sleep(500);
        Host.pass(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The code ends at the next parameter.
        startPage(redirect + "&state=1");
        assertEquals(32, Oauth2.getInstance().getAccessToken().length());
    }

    @Test
    public void answerWithoutUidClosesWithNoToken() throws Exception {
        TextView label = bindFromAccountScreen();
        // The stub server leaves "uid" out of the token answer for a code given out with no_uid=1.
        startPage(openPage("&no_uid=1"));
        assertNull(Oauth2.getInstance().getAccessToken());
        assertEquals("绑定网易微博", label.getText().toString());
    }
}
