/*
 * Robolectric tests that drive LoadingViewActivty through Host against the stub server, along the
 * splash's path: the cover with the calendar and today's date first, then the ad in place of the
 * default image, whose tap opens a VIEW intent for its link, then SelfMainViewActivty, with the
 * splash finishing. Each test starts from Host.preparePhone() in setUp. Host.failRequests, given
 * part of a request, makes those requests fail, which covers the failed-cover and failed-ad
 * branches. The order of Host.pass calls and waits fixes when each step must have happened.
 */
package com.weldenia.gq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenia.util.VeDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The splash, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() {
        Host.preparePhone();
    }

    /**
     * Gives -1 while the cover view holds no BitmapDrawable, for instance before an image has
     * arrived, so the waits can poll with "> 0" or "== 320" without a cast failing.
     */
    private static int coverWidth(LoadingViewActivty splash) {
        ImageView cover = (ImageView) splash.findViewById(R.id.loadingimg);
        if (!(cover.getDrawable() instanceof BitmapDrawable)) {
            return -1;
        }
        return ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void coverThenAdThenMainScreen() {
        LoadingViewActivty splash = Host.launch().get();
        View calendar = splash.findViewById(R.id.calinda);
        assertTrue(Host.waitFor(() -> calendar.getVisibility() == View.VISIBLE));
        // The cover shows the date as VeDate.getStringMDDateShort() formats it at the moment the
        // test runs.
        assertEquals(VeDate.getStringMDDateShort(),
                ((TextView) splash.findViewById(R.id.loading_textview)).getText().toString());
        // This screen (320x470) has no cover of its own: the 480x800 one shows.
        assertEquals(480, coverWidth(splash));

        // Once 2000 ms have passed, the default image must be gone, because the ad has replaced
        // it.
        Host.pass(2000);
        View defaultView = splash.findViewById(R.id.loadingDefaultimg);
        assertTrue(Host.waitFor(() -> defaultView.getVisibility() == View.GONE));
        // The ad is stretched to the screen and opens its link when tapped.
        assertEquals(320, coverWidth(splash));
        splash.findViewById(R.id.loadingimg).performClick();
        // getNextStartedActivity takes the intent out of Robolectric's queue, so the assertNull
        // further down sees only activities started after the tap.
        Intent link = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.magazine.example/ad.html", link.getDataString());

        // 2900 ms later nothing has opened yet, and after 100 ms more the main screen has, so the
        // test pins the switch to 3000 ms after the ad.
        Host.pass(2900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        Host.pass(100);
        assertNotNull(Host.follow(splash, SelfMainViewActivty.class));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void browserFromTheAdStopsTheWaitAndComingBackOpensTheMainScreen() {
        ActivityController<LoadingViewActivty> controller = Host.launch();
        LoadingViewActivty splash = controller.get();
        assertTrue(Host.waitFor(() -> coverWidth(splash) > 0));
        Host.pass(2000);
        assertTrue(Host.waitFor(() -> coverWidth(splash) == 320));
        splash.findViewById(R.id.loadingimg).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(splash).getNextStartedActivity().getAction());
        // The browser covers the splash: its 3 s run out and nothing opens over the browser.
        controller.pause().stop();
        Host.pass(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        controller.restart().resume();
        // No time is advanced here, so the main screen must open from the restart and resume
        // alone.
        Host.pass(0);
        assertEquals(SelfMainViewActivty.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi")
    public void screenWithItsOwnCoverGetsIt() {
        LoadingViewActivty splash = Host.launch().get();
        assertTrue(Host.waitFor(() -> coverWidth(splash) > 0));
        assertEquals(720, coverWidth(splash));
    }

    @Test
    public void failedCoverMovesToTheAdAtOnce() {
        // The part "cover_" matches the cover image names the stub server builds from "cover_"
        // plus a size, so only the cover image fails and the cover request itself still answers.
        Host.failRequests("cover_");
        LoadingViewActivty splash = Host.launch().get();
        View defaultView = splash.findViewById(R.id.loadingDefaultimg);
        // No 2 s wait: the ad comes straight after the failed cover image.
        assertTrue(Host.waitFor(() -> coverWidth(splash) == 320));
        // The calendar never appears and the default image is gone, which shows the splash went
        // straight to the ad.
        assertEquals(View.GONE, splash.findViewById(R.id.calinda).getVisibility());
        assertEquals(View.GONE, defaultView.getVisibility());
    }

    @Test
    public void failedAdOpensTheMainScreenAtOnce() {
        Host.failRequests("advertisement_android");
        LoadingViewActivty splash = Host.launch().get();
        assertTrue(Host.waitFor(() -> splash.findViewById(R.id.calinda).getVisibility() == View.VISIBLE));
        // With the ad request failing, the splash finishes after the cover's 2000 ms without
        // showing an ad.
        Host.pass(2000);
        assertTrue(Host.waitFor(splash::isFinishing));
        assertNotNull(Host.follow(splash, SelfMainViewActivty.class));
    }
}
