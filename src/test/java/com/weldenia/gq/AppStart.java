/*
 * Runs the app from its launcher activity through the splash to the main screen. Along the way it
 * saves a PNG of each stage under target/screens/ and prints the rows of the home list. Each stage
 * is gated by Host.waitFor on a visible change: the calendar on the cover, the default image
 * hidden or the splash finishing, and more than three rows in the home list. Host.follow picks up
 * the main activity that the splash starts.
 */
package com.weldenia.gq;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): launches the app as the launcher does, lets the splash run on to
 * the main screen, prints each screen and what the home list holds, and writes a PNG of each
 * screen to target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.preparePhone();
        LoadingViewActivty splash = Host.launch().get();
        final View calendar = splash.findViewById(R.id.calinda);
        // The cover screenshot is taken only after the calendar view is visible.
        Host.waitFor(() -> calendar.getVisibility() == View.VISIBLE);
        screen(splash, "1-splash-cover");
        Host.pass(2000);
        // The splash either hides its default image or finishes; either state is enough to take
        // the second screenshot.
        Host.waitFor(() -> splash.findViewById(R.id.loadingDefaultimg).getVisibility() == View.GONE
                || splash.isFinishing());
        screen(splash, "2-splash-ad");
        Host.pass(3000);
        SelfMainViewActivty main = Host.follow(splash, SelfMainViewActivty.class).get();
        final ListView list = (ListView) main.findViewById(R.id.activtyList);
        // More than three rows is taken as a loaded list; 100 more is passed before reading it.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        Host.pass(100);
        ViewGroup focus = (ViewGroup) main.findViewById(R.id.headView);
        System.out.println("  focus images: " + focus.getChildCount());
        // Any toast at this point is reported as a network failure.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast shown: network failure");
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // A null row below the header count is a header view, and any other null row is the
            // load-more footer.
            String what = row != null ? describe(row)
                    : i < list.getHeaderViewsCount() ? "(header view)" : "(load-more footer)";
            System.out.println("  home list " + i + ": " + what);
        }
        screen(main, "3-main");
    }

    private static String describe(Object row) {
        if (row instanceof com.weldenia.gq.adapter.SectionListElement) {
            return "[" + ((com.weldenia.gq.adapter.SectionListElement) row).getText() + "]";
        }
        if (row instanceof com.weldenia.gq.adapter.ContentListElement) {
            Map<?, ?> map = ((com.weldenia.gq.adapter.ContentListElement) row).getDataMap();
            // A content row prints its title and the name of its classes map.
            return map.get("title") + " (" + ((Map<?, ?>) map.get("classes")).get("name") + ")";
        }
        return String.valueOf(row);
    }

    private static void screen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> target/screens/" + name + ".png");
        // Each side is at least 1 pixel, because Bitmap.createBitmap rejects a zero width or
        // height for an unmeasured view.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        // For PNG the quality argument is ignored, since the format is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
