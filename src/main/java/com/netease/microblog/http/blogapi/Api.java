/*
 * Lazily created shared entry point for the blog calls. Each do* method builds a new task object
 * and returns the int from that task's execute(). The int constants name the call types, and the
 * instance holds one listener that callers set and read through the accessors.
 */
package com.netease.microblog.http.blogapi;

/**
 * API
 *
 */

public class Api {

    /**
     * Created by the first getInstance() call and reused afterwards; because the constructor is
     * public, new Api() still makes an instance separate from this one.
     */
    private static Api mInstance;
    public static final int BAIDU = 0;
    public static final int DOWNLOAD = 1;
    public static final int GETACCOUNTINFO = 2;
    public static final int GETTIMELINE = 3;
    public static final int SENDBLOG = 4;
    public static final int GETPUBLIC = 5;

    public Api() {

    }

    /**
     * 单例模式
     */
    public static Api getInstance() {
        if (mInstance == null) {
            mInstance = new Api();
        }
        return mInstance;
    }

    /**
     * 获取百度页面
     */
    public int doGetBaidu() {
        return new GetBaiduTask().execute();
    }

    /**
     * 获取用户信息
     */
    public int doGetAccountInfo() {
        return new GetAccountInfoTask().execute();
    }

    /**
     * 获取timeline
     */
    public int doGetTimeline() {
        return new GetTimelineTask().execute();
    }

    /**
     * 获取公共微博
     */
    public int doGetPublicBlog() {
        return new GetPublicBlogTask().execute();
    }

    /**
     * 发blog
     */

    public int doSendblog(String content) {
        // The content string is handed to the task's constructor unchanged.
        return new SendblogTask(content).execute();
    }

    private ApiListener mListener;

    /**
     * Receives the answer text of a call (null on failure) with its type code, on the main looper.
     */
    public interface ApiListener {
        void onResult(int type, String result);
    }

    public void setListener(ApiListener listener) {
        mListener = listener;
    }

    public ApiListener getListener() {
        return mListener;
    }

}
