/*
 * Drives the account settings screen under Robolectric. It binds Sina, QQ and NetEase from one
 * screen and checks that all three labels switch to their unbind text. Fresh screens are then
 * opened to show that the bound state is read from shared storage and that unbinding on one screen
 * is seen by the next. QQ binding needs its activity result routed by hand, which authorizeQQ
 * does.
 */
package com.weldenia.gq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.tencent.weibo.sdk.android.AuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Binding and unbinding the three accounts on the account screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        Host.preparePhone();
    }

    /** Android's part of the QQ binding: runs the activity started for result and hands its result back. */
    static void authorizeQQ(Activity activity) {
        // Takes the pending start-for-result request that the QQ click made and checks it targets
        // AuthActivity with request code 1.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1, request.requestCode);
        // Runs AuthActivity to its result, then delivers that result code and Intent to the
        // screen's onActivityResult as the system would.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request.intent).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }

    private static String labels(Activity screen) {
        // Reads the labels in a fixed order, Sina, NetEase, QQ, joined with commas, so one string
        // compare checks all three.
        return ((TextView) screen.findViewById(R.id.bind_sina)).getText() + ","
                + ((TextView) screen.findViewById(R.id.bind_net_easy)).getText() + ","
                + ((TextView) screen.findViewById(R.id.bind_qq)).getText();
    }

    private static AccontSettingActivity open() {
        return Robolectric.buildActivity(AccontSettingActivity.class).setup().get();
    }

    @Test
    public void bindAndUnbindSwitchTheLabels() throws Exception {
        AccontSettingActivity screen = open();
        assertEquals("绑定新浪微博,绑定网易微博,绑定腾讯微博", labels(screen));

        screen.findViewById(R.id.bind_sina).performClick();
        // Host.pass(0) runs before the latest dialog is read, which is then expected to be the
        // success message.
        Host.pass(0);
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登陆成功！", shadowOf(success).getMessage().toString());
        screen.findViewById(R.id.bind_qq).performClick();
        authorizeQQ(screen);
        screen.findViewById(R.id.bind_net_easy).performClick();
        // NetEase binding completes through NetEaseTest.signIn, which must run after the click
        // that opens the sign-in.
        NetEaseTest.signIn();
        assertEquals("解除绑定新浪微博,解除绑定网易微博,解除绑定腾讯微博", labels(screen));

        // The state is shared: another screen reads it, and unbinding there is seen by the next.
        AccontSettingActivity again = open();
        assertEquals(labels(screen), labels(again));
        // On a screen where every service is bound, each click unbinds its service, so the labels
        // go back to their bind text.
        again.findViewById(R.id.bind_sina).performClick();
        again.findViewById(R.id.bind_net_easy).performClick();
        again.findViewById(R.id.bind_qq).performClick();
        assertEquals("绑定新浪微博,绑定网易微博,绑定腾讯微博", labels(again));
        // A third screen opened afterwards shows the same unbound labels, read from storage.
        assertEquals(labels(again), labels(open()));
    }
}
