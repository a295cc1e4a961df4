// Stand-in for the Tencent microblog SDK's post call (com.tencent.weibo.sdk.android).
// Here addWeibo() keeps the post in a static list that tests read back with getPosts() and
// answers through the callback on the main looper; there is no network.
package com.tencent.weibo.sdk.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TencentWeibo {

	private static final List<Post> posts = new ArrayList<Post>();

	/** Answer of a post: ok is false when it was not kept. */
	public interface Callback {
		public void onResult(boolean ok, String message);
	}

	/** A kept post. */
	public static class Post {
		public final String token;
		public final String text;
		public final String picPath;

		Post(String token, String text, String picPath) {
			this.token = token;
			this.text = text;
			this.picPath = picPath;
		}
	}

	/** Posts text, with the picture file picPath when it is not null. */
	public static void addWeibo(String token, final String text, String picPath, final Callback callback) {
		final boolean ok = token != null && token.length() > 0;
		if (ok) {
			synchronized (posts) {
				posts.add(new Post(token, text, picPath));
			}
			Log.i("TencentWeibo", "addWeibo " + text + (picPath != null ? " pic " + picPath : ""));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResult(ok, ok ? text : "no access token");
			}
		});
	}

	/** Every post kept so far, oldest first. */
	public static List<Post> getPosts() {
		synchronized (posts) {
			return new ArrayList<Post>(posts);
		}
	}

	public static void clearPosts() {
		synchronized (posts) {
			posts.clear();
		}
	}
}
