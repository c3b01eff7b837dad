package com.valleno.mobileguardian;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valleno.mobileguardian";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.2.8";
    public static final int VERSION_CODE = 10;
    public static final boolean WEBSITE_DISTRIBUTION = true;
}
