/*
 * Requests ConstUrl.getTimeline with the current access token and reports under GETTIMELINE.
 */
package com.netease.microblog.http.blogapi;

/**
 * 获取timeline
 */
public class GetTimelineTask extends BlogTask {

    public GetTimelineTask() {
        super(Api.GETTIMELINE);
    }

    @Override
    String getUrl() {
        return tokenUrl(ConstUrl.getTimeline);
    }
}
