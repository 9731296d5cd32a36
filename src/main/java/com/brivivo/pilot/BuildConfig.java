package com.brivivo.pilot;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brivivo.pilot";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 30903;
    public static final String VERSION_NAME = "3.9.3";
}
