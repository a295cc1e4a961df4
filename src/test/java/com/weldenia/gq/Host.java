package com.weldenia.gq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.weldenia.gq.db.CacheService;
import com.weldenia.util.Contants;
import com.weldenia.util.Global;
import com.weldenia.util.http.AsyncImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part that Robolectric leaves to the run: the phone's files folder and SD card, the
 * launcher start, and the main looper driven while the app's own threads talk to the stub server.
 */
public final class Host {

    private Host() {
    }

    /** A fresh phone: Contants.OBJECT_URL made and emptied, no cached answers or images, the SD card mounted. */
    public static void preparePhone() {
        File dir = new File(Contants.OBJECT_URL);
        dir.mkdirs();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        Global.getDataMapList();
        AsyncImageLoader.deleteAllImageFile();
        CacheService.getInstance(RuntimeEnvironment.getApplication()).deleteCache();
        failRequests(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the launcher activity as Android does: the MAIN/LAUNCHER intent. */
    public static ActivityController<LoadingViewActivty> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("com.weldenia.gq", LoadingViewActivty.class.getName());
        return Robolectric.buildActivity(LoadingViewActivty.class, intent).setup();
    }

    /** Starts the activity the given one asked for, with that intent. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + next);
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** This url's picture in the image loader's memory, as a row shown before left it. */
    public static void imageInMemory(String url) {
        Bitmap[] got = new Bitmap[1];
        new AsyncImageLoader().loadDrawable(url, (bitmap, imageUrl) -> got[0] = bitmap);
        if (!waitFor(() -> got[0] != null)) {
            throw new AssertionError("no picture at " + url);
        }
    }

    /** Waits until the image loader has saved this url's download and its answer has reached the main looper. */
    public static void imageDownloaded(String url) throws InterruptedException {
        File file = new File(Contants.OBJECT_URL + "img_" + Integer.toHexString(url.hashCode()));
        if (!waitFor(file::exists)) {
            throw new AssertionError("no download of " + url);
        }
        Thread.sleep(200);
        pass(0);
    }

    /** Lets the main looper's clock run on (delayed messages, animations). */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger drag on the view from (x1,y1) to (x2,y2) in a few steps. */
    public static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /**
     * The screen refreshing for the given time: the clock runs on in 16 ms frames and each frame is
     * drawn, as the phone's display does (views step their scroll animations in computeScroll).
     */
    public static void frames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        for (long t = 0; t < millis; t += 16) {
            pass(16);
            root.draw(new Canvas(bitmap));
        }
    }

    /**
     * A dropped network for the requests whose URL contains the given part (null: the network is
     * back): their connection fails as it opens.
     */
    public static void failRequests(final String part) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (part != null && uri.toString().contains(part)) {
                    throw new IllegalStateException("network down for " + uri);
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
