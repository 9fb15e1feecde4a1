package com.brariza.compose;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final long BUILD_TIME_MS = 1796930198150L;
    public static final String FLAVOR = "bento";
    public static final String UI_STYLE = "bento";

    public static final String APPLICATION_ID = "com.brariza.bento";
    public static final String VERSION_NAME = "5.0.0";
    public static final int VERSION_CODE = 30;
}
