/*
 * Requests ConstUrl.getPublic with the current access token, reporting under GETPUBLIC.
 */
package com.netease.microblog.http.blogapi;

/**
 * 获取公共微博
 */
public class GetPublicBlogTask extends BlogTask {

    public GetPublicBlogTask() {
        super(Api.GETPUBLIC);
    }

    @Override
    String getUrl() {
        return tokenUrl(ConstUrl.getPublic);
    }
}
