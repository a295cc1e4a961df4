/*
 * Binds a Sina Weibo account through Weibo.authorize and posts text with an optional picture. The
 * token is stored under sina_token. When shareText finds no token, it hands authorize a Runnable
 * that shares only after onComplete has stored the new token. Cancel, error and exception only
 * reach the listener. A picture is saved locally first and then posted with its local path.
 */
package com.weldenia.util;

import android.app.Activity;
import android.widget.Toast;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weldenia.util.http.AsyncImageSaveImage;

/**
 * 新浪微博绑定与分享。绑定状态存在 share_accounts 的 sina_token 里，所有界面共用。
 */
public class SinaShare {

	private Activity activity;
	private ShareAccounts account;
	private BundlingListen bundlingListen;

	public SinaShare(Activity activity) {
		this.activity = activity;
		this.account = new ShareAccounts(activity, "sina_token");
	}

	public interface BundlingListen {
		public void success();

		public void cancel();

		public void error(WeiboDialogError e);

		public void exception(WeiboException e);
	}

	/**
	 * This is the only setter for the listener, and that listener receives every outcome of
	 * authorize.
	 */
	public void setUnBundlingListen(BundlingListen bundlingListen) {
		this.bundlingListen = bundlingListen;
	}

	public boolean isBundling() {
		return account.getToken() != null;
	}

	public void bundling() {
		authorize(null);
	}

	public void unbundling() {
		// Only the stored token is removed; no listener is notified.
		account.remove();
	}

	/**
	 * 分享标题和链接（有图片时带上图片）；未绑定时先绑定，绑定成功后再分享。
	 */
	public void shareText(final String title, final String url, final String imagePath) {
		if (isBundling()) {
			share(title, url, imagePath);
		} else {
			// The title, url and path are captured final, so the deferred share uses the values
			// from this call.
			authorize(new Runnable() {
				public void run() {
					share(title, url, imagePath);
				}
			});
		}
	}

	// afterBundling runs once the token is stored; null when only binding.
	private void authorize(final Runnable afterBundling) {
		Weibo.getInstance().authorize(activity, new Weibo.AuthListener() {
			@Override
			public void onComplete(String token) {
				// The token is stored before the listener and the Runnable run, because post reads
				// it back from storage; in the other order the share would carry no token.
				account.setToken(token);
				if (bundlingListen != null) {
					bundlingListen.success();
				}
				if (afterBundling != null) {
					afterBundling.run();
				}
			}

			@Override
			public void onCancel() {
				if (bundlingListen != null) {
					bundlingListen.cancel();
				}
			}

			@Override
			public void onError(WeiboDialogError e) {
				if (bundlingListen != null) {
					bundlingListen.error(e);
				}
			}

			@Override
			public void onWeiboException(WeiboException e) {
				if (bundlingListen != null) {
					bundlingListen.exception(e);
				}
			}
		});
	}

	private void share(String title, String url, String imagePath) {
		final String text = title + " " + url;
		if (imagePath == null || imagePath.length() == 0) {
			post(text, null);
		} else {
			// 先把文章图片存到本地，再带着本地文件发
			new AsyncImageSaveImage().saveImage(imagePath, new AsyncImageSaveImage.ImageCallback() {
				@Override
				public void imageLoaded(String localPath) {
					post(text, localPath);
				}
			});
		}
	}

	private void post(String text, String picPath) {
		// A failed request shows only the failure toast; the exception is not passed on.
		Weibo.getInstance().update(account.getToken(), text, picPath, new Weibo.RequestListener() {
			@Override
			public void onComplete(String response) {
				Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(WeiboException e) {
				Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
