// Stand-in for the Sina Weibo SDK's single-sign-on handler (com.weibo.sdk.android.sso).
// The app only declares a field of this type; the stand-in has no behaviour.
package com.weibo.sdk.android.sso;

public class SsoHandler {
}
