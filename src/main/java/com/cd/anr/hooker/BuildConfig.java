package com.cd.anr.hooker;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.cd.anr.hooker";
    public static final String HOOKER_VERSION = "1.0.171";
}
