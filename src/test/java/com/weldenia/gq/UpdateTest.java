/*
 * Robolectric tests of the update check that SelfMainViewActivty starts. The first test follows
 * the offer dialog, the download dialog with its progress bar, the file written under external
 * storage and the install intent. The second test blocks the update request with Host.failRequests
 * and puts answers into CacheService under the request URL, so the app reads the version from the
 * cache and the test can choose it. Each test starts from Host.preparePhone().
 */
package com.weldenia.gq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;

import com.weldenia.gq.db.CacheService;
import com.weldenia.util.Contants;
import com.weldenia.util.UpdateManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check on the main screen, against the stub server (version 1.3). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void setUp() {
        Host.preparePhone();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() {
        SelfMainViewActivty main = Robolectric.buildActivity(SelfMainViewActivty.class).setup().get();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // "下载" means "download"; the offer's positive button starts the download.
        assertEquals("下载", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pass(100);

        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        ProgressBar bar = (ProgressBar) download.findViewById(R.id.progress);
        // The download dialog closing with its bar at 100 shows that the whole file was read.
        assertTrue(Host.waitFor(() -> !download.isShowing()));
        assertEquals(100, bar.getProgress());
        File apk = new File(Environment.getExternalStorageDirectory(), "gq/gq.apk");
        // The stub server sends the apk as a text line repeated 512 times, so a correct download
        // is never empty.
        assertTrue(apk.length() > 0);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must point at the file that was just written.
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    @Test
    public void versionsAreComparedByNumber() {
        // The server's answer comes from the cache while the server can't be reached.
        Host.failRequests("update_android");
        // The test relies on this exact URL being the key under which the cached answer is looked
        // up.
        String url = Contants.SERVER_BASEURL + "?action=update_android&channel=" + Contants.ChannelCode;
        String answer = "{\"isSuccess\":true,\"version\":\"%s\",\"url\":\"http://www.magazine.example/download/gq.apk\"}";
        CacheService cache = CacheService.getInstance(RuntimeEnvironment.getApplication());

        // A cached version equal to the app's own VersionCode is not newer, so no dialog may
        // appear.
        cache.cache(url, String.format(answer, Contants.VersionCode));
        SelfMainViewActivty main = Robolectric.buildActivity(SelfMainViewActivty.class).setup().get();
        long end = System.currentTimeMillis() + 1000;
        // waitFor serves only as a one-second sleep here: the condition holds only after the
        // deadline, and its result is ignored.
        Host.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 1.10 is newer than 1.2.
        cache.cache(url, String.format(answer, "1.10"));
        // Compared as text, "1.10" would rank below "1.2" because '1' < '2' in the third
        // character. Compared part by part as numbers, 10 > 2, so the dialog appears only when the
        // numbers are compared.
        new UpdateManager(main).checkUpdateInfo();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
    }
}
