package com.pelriren.wallet;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pelriren.wallet";
    public static final String BUILD_TYPE = "release";
    public static final String LANE = "sovereign";
    public static final String FLAVOR = "sovereign";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "0.1.2";
}
