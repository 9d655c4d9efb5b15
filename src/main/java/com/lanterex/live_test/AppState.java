/*
 * Static fields shared across screens; WorkerActivity fills operatorId and taskList from the
 * server's answer, and the values stay until overwritten or until the process ends.
 */
package com.lanterex.live_test;

import org.json.JSONArray;

/**
 * State shared by the screens of one authentication.
 */
public class AppState {
    public static boolean skipCompare = false;
    public static boolean finishOnCapture = false;
    public static boolean captureFinished = false;
    public static boolean collectWorkers = false;
    public static int failCount = 0;
    public static String customerName;
    public static String operatorId;
    public static JSONArray taskList = new JSONArray();
}
