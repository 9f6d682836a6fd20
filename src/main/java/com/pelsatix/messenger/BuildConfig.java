package com.pelsatix.messenger;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelsatix.messenger";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 52;
    public static final String VERSION_NAME = "2.18.3";
    public static final String EXTRA_SUFFIX = "";
    public static final boolean TEST_BUILD = false;
}
