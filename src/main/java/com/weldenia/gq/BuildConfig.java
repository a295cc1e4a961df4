package com.weldenia.gq;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
