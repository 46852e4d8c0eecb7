package com.solrivex.controller;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.solrivex.controller";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.1.73";
    public static final int VERSION_CODE = 2026090537;
}
