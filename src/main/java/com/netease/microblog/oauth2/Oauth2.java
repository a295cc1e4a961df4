/*
 * Holds the app's OAuth2 client settings and the values gathered during authorization in one
 * process-wide instance, and builds the two authorization addresses from them. getAuthorizeUrl
 * needs only the fixed client settings. getAccessTokenUrl also reads the code, grant type and
 * client secret, which must be set through their setters first, since any still null becomes an
 * empty parameter. The access token stored here is what the blog tasks append to their requests.
 */
package com.netease.microblog.oauth2;

import com.netease.microblog.http.blogapi.ConstUrl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * OAuth2 state of the app: client id/secret, redirect uri, the code and the tokens.
 *
 */
public class Oauth2 {

    private static Oauth2 mInstance;

    private static final String CLIENT_ID = "gqdaily_client";
    private static final String CONSUMER_SECRET = "gqdaily_secret";
    private static final String REDIRECT_URI = "http://www.magazine.example/netease/callback";

    private String mCode;
    private String mGrantType;
    private String mClientSecret;
    private String mAccessToken;
    private String mRefreshToken;
    private String mExpiresIn;

    private Oauth2() {

    }

    /**
     * 单例模式
     */
    public static Oauth2 getInstance() {
        // Created on the first call; later calls return the same object, so tokens set anywhere
        // are seen everywhere.
        if (mInstance == null) {
            mInstance = new Oauth2();
        }
        return mInstance;
    }

    public String getConsumerSecret() {
        return CONSUMER_SECRET;
    }

    /**
     * 授权页面地址
     */
    public String getAuthorizeUrl() {
        return ConstUrl.NETEASE_HOST + "oauth2/authorize?client_id=" + encode(CLIENT_ID)
                + "&redirect_uri=" + encode(REDIRECT_URI) + "&response_type=code";
    }

    /**
     * 用code换access_token的地址
     */
    public String getAccessTokenUrl() {
        return ConstUrl.NETEASE_HOST + "oauth2/access_token?client_id=" + encode(CLIENT_ID)
                + "&client_secret=" + encode(mClientSecret) + "&grant_type=" + encode(mGrantType)
                + "&code=" + encode(mCode) + "&redirect_uri=" + encode(REDIRECT_URI);
    }

    /**
     * Null becomes an empty value, so a missing code yields code= rather than the text null.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this fallback to the raw value is not
            // expected to run.
            return value;
        }
    }

    public void setCode(String code) {
        mCode = code;
    }

    public void setGrantType(String grantType) {
        mGrantType = grantType;
    }

    public void setClientSecret(String clientSecret) {
        mClientSecret = clientSecret;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public String getExpiresIn() {
        return mExpiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        mExpiresIn = expiresIn;
    }
}
