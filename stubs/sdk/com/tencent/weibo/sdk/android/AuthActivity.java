// Stand-in for the Tencent microblog SDK's authorization activity (com.tencent.weibo.sdk.android).
// Here it shows nothing: it finishes at once with result code 2 and a generated token in the
// extra "access_token".
package com.tencent.weibo.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {

	public static final int RESULT_AUTHORIZED = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("access_token", "qq-" + UUID.randomUUID().toString());
		setResult(RESULT_AUTHORIZED, data);
		finish();
	}
}
