package com.dravivio.app;

/** Generated build-time Android application metadata. */
public final class BuildConfig {
	public static final String APPLICATION_ID = "com.dravivio.app";
	public static final String BUILD_TYPE = "release";
	public static final boolean DEBUG = false;
	public static final int VERSION_CODE = 126;
	public static final String VERSION_NAME = "0.3.7";
	public static final String[] UTSHooksClassArray = new String[] {  };
}
