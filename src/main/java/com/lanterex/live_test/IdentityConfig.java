package com.lanterex.live_test;

import android.os.Environment;

public class IdentityConfig {
    public static String photoDir = Environment.getExternalStorageDirectory() + "/live_test/photo/";
    public static String saveDir = Environment.getExternalStorageDirectory() + "/live_test/save/";
    public static int navBarHeight = 0;
    /**
     * Base URL of the identity server, ending in "/"; the system property sfrz.url overrides it.
     */
    public static String serverUrl = System.getProperty("sfrz.url", "http://127.0.0.1:8080/");
}
