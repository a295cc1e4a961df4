/*
 * POSTs the content as the form field status to the token-carrying ConstUrl.Sendblog address,
 * reporting under SENDBLOG.
 */
package com.netease.microblog.http.blogapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 发blog
 */
public class SendblogTask extends BlogTask {

    private String mContent;

    public SendblogTask(String content) {
        super(Api.SENDBLOG);
        mContent = content;
    }

    @Override
    String getUrl() {
        return tokenUrl(ConstUrl.Sendblog);
    }

    @Override
    String getBody() {
        try {
            // Encoding keeps & or = inside the content from breaking the form body.
            return "status=" + URLEncoder.encode(mContent, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "status=" + mContent;
        }
    }
}
