/*
 * Fetches a fixed web page with no token and reports under BAIDU.
 */
package com.netease.microblog.http.blogapi;

/**
 * 获取百度页面
 */
public class GetBaiduTask extends BlogTask {

    public GetBaiduTask() {
        super(Api.BAIDU);
    }

    @Override
    String getUrl() {
        return "http://www.baidu.com/";
    }
}
