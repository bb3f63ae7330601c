package com.elteno.base.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The platforms the game names by number, and the jump to each platform's app.
 */
public class AppJumpUtil {
    /** Index: 0 WeChat, 1 QQ, 2 Weibo. */
    private static final String[] PLATFORM_PACKAGES = {"com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo"};

    /** The package of the platform's app, null for a number with no app. */
    public static String getPlatformPackage(int platform) {
        if (platform < 0 || platform >= PLATFORM_PACKAGES.length) {
            return null;
        }
        return PLATFORM_PACKAGES[platform];
    }

    /** Opens the platform's app, or its store page when it is not installed. */
    public static void JumpByPlatform(Activity activity, int platform) {
        String packageName = getPlatformPackage(platform);
        if (packageName == null) {
            return;
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        activity.startActivity(intent);
    }
}
