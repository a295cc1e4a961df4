// Stand-in for the Sina Weibo SDK's WeiboException (com.weibo.sdk.android).
// Here it is the error a Weibo call reports through its listener.
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
