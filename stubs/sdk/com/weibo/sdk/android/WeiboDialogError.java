// Stand-in for the Sina Weibo SDK's WeiboDialogError (com.weibo.sdk.android).
// Here it is the error an authorization reports through its listener.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
