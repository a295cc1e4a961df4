// Stand-in for the Sina Weibo SDK (com.weibo.sdk.android): authorization and posting a status.
// Here authorize() completes at once (on the main looper) with a generated token, and update()
// keeps the post in a static list that tests read back with getPosts(); there is no network.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Weibo {

	private static final String TAG = "Weibo";

	private static Weibo instance;

	private static final List<Post> posts = new ArrayList<Post>();

	private Weibo() {
	}

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	/** Answers of an authorization. */
	public interface AuthListener {
		public void onComplete(String token);

		public void onCancel();

		public void onError(WeiboDialogError e);

		public void onWeiboException(WeiboException e);
	}

	/** Answers of a request. */
	public interface RequestListener {
		public void onComplete(String response);

		public void onError(WeiboException e);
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

	public void authorize(Context context, final AuthListener listener) {
		final String token = "sina-" + UUID.randomUUID().toString();
		Log.i(TAG, "authorize");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(token);
			}
		});
	}

	/** Posts text, with the picture file picPath when it is not null. */
	public void update(String token, final String text, String picPath, final RequestListener listener) {
		final boolean ok = token != null && token.length() > 0;
		if (ok) {
			synchronized (posts) {
				posts.add(new Post(token, text, picPath));
			}
			Log.i(TAG, "update " + text + (picPath != null ? " pic " + picPath : ""));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (ok) {
					listener.onComplete(text);
				} else {
					listener.onError(new WeiboException("no access token"));
				}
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
