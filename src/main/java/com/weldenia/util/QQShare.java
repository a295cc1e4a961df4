/*
 * Binds a Tencent Weibo account by starting AuthActivity for a result, and posts text with an
 * optional picture. The token is stored under qq_token. Binding completes only when the hosting
 * activity passes the returned Intent to setActivityResult or setActivityResultAndShare. So
 * shareText on an unbound account only starts the auth screen, and the share has to be resumed
 * from that result. A picture is first saved locally by AsyncImageSaveImage and then posted with
 * its local path.
 */
package com.weldenia.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.tencent.weibo.sdk.android.AuthActivity;
import com.tencent.weibo.sdk.android.TencentWeibo;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weldenia.util.http.AsyncImageSaveImage;

/**
 * 腾讯微博绑定与分享。绑定时以请求码1启动授权界面，界面以结果码2返回 access_token，由调用的
 * Activity 的 onActivityResult 交给 setActivityResult / setActivityResultAndShare。token 存在
 * share_accounts 的 qq_token 里，所有界面共用。
 */
public class QQShare {

	/**
	 * The hosting activity must check for this request code in onActivityResult before it hands
	 * the Intent to this class.
	 */
	private static final int REQUEST_CODE = 1;

	private Activity activity;
	private ShareAccounts account;
	private BundlingListen bundlingListen;

	public QQShare(Activity activity) {
		this.activity = activity;
		this.account = new ShareAccounts(activity, "qq_token");
	}

	public interface BundlingListen {
		public void bundlingSuccess();

		public void unBundlingSuccess();

		public void cancel();

		public void error(WeiboDialogError e);

		public void exception(WeiboException e);
	}

	public void setBundlingListen(BundlingListen bundlingListen) {
		this.bundlingListen = bundlingListen;
	}

	public boolean isBundling() {
		return account.getToken() != null;
	}

	public void bundling() {
		activity.startActivityForResult(new Intent(activity, AuthActivity.class), REQUEST_CODE);
	}

	public void unBundling() {
		// Only the stored token is removed; the listener hears unBundlingSuccess straight after.
		account.remove();
		if (bundlingListen != null) {
			bundlingListen.unBundlingSuccess();
		}
	}

	/**
	 * 授权界面返回（请求码1，结果码2）后保存 token。
	 */
	public void setActivityResult(Intent data) {
		// A null Intent, or a missing or empty access_token extra, counts as cancel and stores
		// nothing.
		String token = data != null ? data.getStringExtra("access_token") : null;
		if (token != null && token.length() > 0) {
			account.setToken(token);
			if (bundlingListen != null) {
				bundlingListen.bundlingSuccess();
			}
		} else if (bundlingListen != null) {
			bundlingListen.cancel();
		}
	}

	/**
	 * 保存 token 后接着分享。
	 */
	public void setActivityResultAndShare(Intent data, String title, String url, String imagePath) {
		setActivityResult(data);
		// The share runs only if a token is now stored. After a cancel nothing is posted, and
		// bundling is not started again.
		if (isBundling()) {
			share(title, url, imagePath);
		}
	}

	/**
	 * 分享标题和链接（有图片时带上图片）；未绑定时先绑定，分享由 setActivityResultAndShare 接着做。
	 */
	public void shareText(String title, String url, String imagePath) {
		if (isBundling()) {
			share(title, url, imagePath);
		} else {
			bundling();
		}
	}

	private void share(String title, String url, String imagePath) {
		final String text = title + " " + url;
		// A null or empty path posts the text alone, with a null picture path.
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
		// The token is read from storage at post time; the ok flag alone picks the success or
		// failure toast.
		TencentWeibo.addWeibo(account.getToken(), text, picPath, new TencentWeibo.Callback() {
			@Override
			public void onResult(boolean ok, String message) {
				Toast.makeText(activity, ok ? "分享成功" : "分享失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
