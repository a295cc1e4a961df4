/*
 * Robolectric tests check that the main and settings screens fall back to answers stored through
 * CacheService when requests to the stub server fail. Each test runs Host.preparePhone first. It
 * then builds activities with Robolectric and waits on their adapters or toasts through
 * Host.waitFor. Host.failRequests makes later requests whose address contains the given fragment
 * fail. homeListReadsOffline relies on order: the online screen must load and be destroyed before
 * requests fail, so that the cache already holds the first page.
 */
package com.weldenia.gq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.weldenia.gq.db.CacheService;
import com.weldenia.util.Contants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Offline reading from the cached answers, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Before
    public void setUp() {
        Host.preparePhone();
    }

    /**
     * Waits until the home list has an adapter with more than three rows, so a caller reading
     * getCount sees a filled list rather than an early partial one; the test fails if Host.waitFor
     * returns false.
     */
    private static ListView homeList(SelfMainViewActivty main) {
        ListView list = (ListView) main.findViewById(R.id.activtyList);
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3));
        return list;
    }

    /**
     * Checks that the latest toast's view is an ImageView built from R.drawable.failed_network;
     * callers must have waited for a toast first, because getLatestToast is otherwise null.
     */
    private static void assertFailedNetworkToast() {
        ImageView image = (ImageView) ShadowToast.getLatestToast().getView();
        assertEquals(R.drawable.failed_network, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void homeListReadsOffline() {
        ActivityController<SelfMainViewActivty> online = Robolectric.buildActivity(SelfMainViewActivty.class).setup();
        int rows = homeList(online.get()).getAdapter().getCount();
        assertNotNull(CacheService.getInstance(online.get()).qryCache(
                Contants.SERVER_BASEURL + "?action=articles&&dayCount=1&&pageIndex=1&&classID=0"));
        // Destroying the online screen before requests fail leaves the second screen only the
        // cache entry checked above to fill its list from.
        online.pause().stop().destroy();

        Host.failRequests("iphone_interface.php");
        SelfMainViewActivty offline = Robolectric.buildActivity(SelfMainViewActivty.class).setup().get();
        assertEquals(rows, homeList(offline).getAdapter().getCount());
        // A null latest toast shows that the offline load raised no failed-network notice while
        // the cache answered.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void freshAnswerReplacesTheCachedOne() {
        String url = SettingsTest.APPS_URL;
        // Seeds an empty array under the settings URL so the test can see whether the live answer
        // overwrites it.
        CacheService.getInstance(RuntimeEnvironment.getApplication()).cache(url, "[]");
        SettingViewActivity settings = Robolectric.buildActivity(SettingViewActivity.class).setup().get();
        SettingsTest.appRows(settings, 3);
        // Stored over the old answer, not beside it.
        assertTrue(CacheService.getInstance(settings).qryCache(url).contains("wd=city"));
    }

    @Test
    public void noCacheShowsTheFailedNetworkToast() {
        Host.failRequests("iphone_interface.php");
        ActivityController<SettingViewActivity> settings = Robolectric.buildActivity(SettingViewActivity.class).setup();
        assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertFailedNetworkToast();
        settings.pause().stop().destroy();

        // Kept so that the wait below can tell a new toast from the main screen apart from the one
        // settings already showed.
        Toast subScreenToast = ShadowToast.getLatestToast();
        Robolectric.buildActivity(SelfMainViewActivty.class).setup();
        assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != subScreenToast));
        assertFailedNetworkToast();
    }
}
