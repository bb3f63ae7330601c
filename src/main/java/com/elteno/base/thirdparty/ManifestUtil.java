/*
 * Reads the TrackingIO app key and channel id from the application's manifest meta-data and
 * returns "" when an entry is absent.
 */
package com.elteno.base.thirdparty;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Reads the TrackingIO settings from the application's meta-data in the manifest.
 */
public class ManifestUtil {
    private static final String TAG = "ManifestUtil";

    public static String getTrackingIoAppKeyFromManifestFile(Context context) {
        return getMetaData(context, "TRACKINGIO_APPKEY");
    }

    public static String getTrackingIoChannelIdFromManifestFile(Context context) {
        return getMetaData(context, "TRACKINGIO_CHANNEL");
    }

    /** The meta-data value as text, "" when it is missing. */
    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(name) != null) {
                // Bundle.get returns the stored object, so a numeric meta-data value such as 7
                // comes back as "7".
                return info.metaData.get(name).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no application info", e);
        }
        // Reached when the entry is missing, when there is no meta-data at all, or when the
        // package lookup fails.
        return "";
    }
}
