/*
 * Requests ConstUrl.getAccountInfo with the current access token and reports under GETACCOUNTINFO.
 */
package com.netease.microblog.http.blogapi;

/**
 * 获取用户信息
 */
public class GetAccountInfoTask extends BlogTask {

    public GetAccountInfoTask() {
        super(Api.GETACCOUNTINFO);
    }

    @Override
    String getUrl() {
        return tokenUrl(ConstUrl.getAccountInfo);
    }
}
