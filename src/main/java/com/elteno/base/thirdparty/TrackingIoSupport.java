/*
 * Forwards TrackingIO start-up, always passing the application context instead of the context
 * given, and forwards SDK shutdown.
 */
package com.elteno.base.thirdparty;

import android.content.Context;

import com.reyun.tracking.sdk.Tracking;

/**
 * Starts and stops the TrackingIO analytics SDK.
 */
public class TrackingIoSupport {
    public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
        Tracking.initWithKeyAndChannelId(context.getApplicationContext(), appKey, channelId);
    }

    public static void exitSdk() {
        Tracking.exitSdk();
    }
}
