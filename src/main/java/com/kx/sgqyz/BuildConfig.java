package com.kx.sgqyz;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.kx.sgqyz.dl";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "dangleSDK";
    public static final int VERSION_CODE = 1026001;
    public static final String VERSION_NAME = "1.26.1";
}
