package com.aliyun.imageload;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
