/*
 * Keeps one token per service key in the private share_accounts preferences. getToken returns null
 * when the key is unset, and remove deletes the key, so a null check is enough to tell whether a
 * service is bound.
 */
package com.weldenia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 分享帐号的绑定状态：token 存在 share_accounts 里（每个服务一个键），所有界面共用；有 token 即已绑定。
 */
class ShareAccounts {

	private static final String PREFS_NAME = "share_accounts";

	private Context context;
	private String key;

	ShareAccounts(Context context, String key) {
		this.context = context;
		this.key = key;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	String getToken() {
		return getPreferences().getString(key, null);
	}

	void setToken(String token) {
		// commit writes synchronously, so a getToken right after, even from another instance, sees
		// the new value.
		getPreferences().edit().putString(key, token).commit();
	}

	void remove() {
		getPreferences().edit().remove(key).commit();
	}
}
