/*
 * Stand-in for the TrackingIO analytics SDK, which is not served here: it sends nothing, logs
 * start and exit, and keeps whether it runs and with which key and channel.
 */
package com.reyun.tracking.sdk;

import android.content.Context;
import android.util.Log;

public class Tracking {
    private static final String TAG = "Tracking";
    private static boolean running = false;
    private static String appKey;
    private static String channelId;

    public static synchronized void initWithKeyAndChannelId(Context context, String key, String channel) {
        Log.i(TAG, "start " + context.getPackageName() + ", key=" + key + ", channel=" + channel);
        appKey = key;
        channelId = channel;
        running = true;
    }

    public static synchronized void exitSdk() {
        Log.i(TAG, "exit");
        running = false;
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized String getAppKey() {
        return appKey;
    }

    public static synchronized String getChannelId() {
        return channelId;
    }
}
