/*
 * Binds a NetEase microblog account through an OAuth dialog and posts plain text to it. The token
 * is kept in a ShareAccounts entry under netease_token, and isBundling treats any non-null entry
 * as bound, so every instance on every screen sees the same state. authorize clears the Oauth2
 * token, shows the dialog and, when the dialog is dismissed, stores whatever token Oauth2 then
 * holds. If a text was waiting, it is sent right after. send copies the stored token back into
 * Oauth2 before each post.
 */
package com.weldenia.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.netease.microblog.http.blogapi.Api;
import com.netease.microblog.oauth2.Oauth2;
import com.netease.microblog.oauth2.OauthExchangeActivity;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

/**
 * 网易微博绑定与分享。绑定通过 OauthExchangeActivity 授权页面，token 存在 share_accounts 的
 * netease_token 里，所有界面共用；发微博走 Api.doSendblog。
 */
public class NetEasyShare {

	private Activity activity;
	private ShareAccounts account;
	private BundlingListen bundlingListen;

	public NetEasyShare(Activity activity) {
		this.activity = activity;
		this.account = new ShareAccounts(activity, "netease_token");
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
		authorize(null);
	}

	public void unBundling() {
		// Clearing the in-memory Oauth2 token as well as the stored one leaves no token behind for
		// the next authorize or send to pick up.
		account.remove();
		Oauth2.getInstance().setAccessToken(null);
		if (bundlingListen != null) {
			bundlingListen.unBundlingSuccess();
		}
	}

	/**
	 * 分享标题和链接（网易只发文字）；未绑定时先绑定，绑定成功后再分享。
	 */
	public void netEasyShareText(String title, String url, String imagePath) {
		// The posted text is the title, one space, then the url; for example, title "A" and url
		// "b" give "A b". imagePath is never used here.
		String text = title + " " + url;
		if (isBundling()) {
			send(text);
		} else {
			authorize(text);
		}
	}

	// pendingText is sent once the token is stored; null when only binding.
	private void authorize(final String pendingText) {
		// Cleared before the dialog opens so that a token left over from an earlier sign-in is not
		// taken for a new one when the dialog is dismissed.
		Oauth2.getInstance().setAccessToken(null);
		OauthExchangeActivity dialog = new OauthExchangeActivity(activity, Oauth2.getInstance().getAuthorizeUrl());
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				String token = Oauth2.getInstance().getAccessToken();
				// A null or empty token, as when the dialog is closed without signing in, counts
				// as cancel. This class never calls error or exception on the listener.
				if (token != null && token.length() > 0) {
					account.setToken(token);
					if (bundlingListen != null) {
						bundlingListen.bundlingSuccess();
					}
					if (pendingText != null) {
						send(pendingText);
					}
				} else if (bundlingListen != null) {
					bundlingListen.cancel();
				}
			}
		});
		dialog.show();
	}

	private void send(String text) {
		// The token is copied from storage on every send, so a token bound on another screen is
		// used as well.
		Oauth2.getInstance().setAccessToken(account.getToken());
		Api.getInstance().setListener(new Api.ApiListener() {
			@Override
			public void onResult(int type, String result) {
				// Only send-blog results show a toast; a null result counts as failure.
				if (type == Api.SENDBLOG) {
					Toast.makeText(activity, result != null ? "分享成功" : "分享失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		Api.getInstance().doSendblog(text);
	}
}
