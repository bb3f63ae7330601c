/*
 * Checks the device, share and platform jobs through MainActivity's public methods, with
 * Robolectric shadows faking the phone, package manager, clipboard, display and system services.
 * Results are read from the next intent the activity started, from files it wrote and from log
 * lines under the [MStory] tag. Each test starts from a fresh, fully resumed activity, and
 * installHandler adds fake apps so that intents can resolve.
 */
package com.elteno.mstory.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** The device, share and platform jobs that MainActivity hands to the shared component. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private MainActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent nextStarted() {
        // Pops the oldest started intent not yet read, or returns null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets an activity of packageName answer intents with this action and data scheme (null: no data). */
    private void installHandler(String packageName, String action, String scheme) {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // The activity class name is built from the package; only the package and the filter
        // matter for resolution.
        ComponentName component = new ComponentName(packageName, packageName + ".Handler");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Both categories are added so that the filter answers a launch-intent lookup for
        // ACTION_MAIN as well as a plain startActivity, which implies CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private static boolean logged(String text) {
        // Matches a substring, so text inside a longer log line is found.
        return ShadowLog.getLogsForTag("[MStory]").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void imeiIsThePhonesOrEmptyWithoutPermission() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei("356938035643809");
        assertEquals("356938035643809", activity.getImei());

        // Once the permission is withdrawn, the phone lookup throws SecurityException and the test
        // expects "".
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertEquals("", activity.getImei());
    }

    @Test
    public void requestPermissionAsksForMissingOnesAndResultReachesComponent() {
        // INTERNET is granted up front, so READ_PHONE_STATE is the only permission from the
        // manifest's list left to request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        activity.requestPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // 1001 is the component's permission request code. The answers are logged through
        // Arrays.toString, hence the bracketed text.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(logged("[android.permission.READ_PHONE_STATE]"));
    }

    private Intent sentThroughChooser() {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT; unwrapping it lets the share itself
        // be checked.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void platformSharesGoToThePlatformsAppOrTheChooser() throws Exception {
        // Platform 0 is the first package in AppJumpUtil's table, so the text share is pinned to
        // that package.
        activity.UmengShareText("read with me", 0);
        Intent toWeChat = nextStarted();
        assertEquals("com.tencent.mm", toWeChat.getPackage());
        assertEquals("read with me", toWeChat.getStringExtra(Intent.EXTRA_TEXT));

        byte[] image = {(byte) 0x89, 'P', 'N', 'G'};
        // With platform "1" and index 3, the bytes land in share_3.png and the share is pinned to
        // the table's second package with that file's URI.
        activity.UmengShareImage(image, "1", 3);
        File written = new File(activity.getExternalCacheDir(), "share_3.png");
        assertArrayEquals(image, Files.readAllBytes(written.toPath()));
        Intent toQQ = nextStarted();
        assertEquals("com.tencent.mobileqq", toQQ.getPackage());
        assertEquals(Uri.fromFile(written), toQQ.getParcelableExtra(Intent.EXTRA_STREAM));

        // 7 is past the three table entries, so the share goes through the chooser with no package
        // set.
        activity.UmengShareText("read with me", 7);
        assertNull(sentThroughChooser().getPackage());
    }

    @Test
    public void systemAndNativeSharesCarryTextAndImage() {
        activity.LaunchSystemShareText("chapter 3 is out");
        assertEquals("chapter 3 is out", sentThroughChooser().getStringExtra(Intent.EXTRA_TEXT));

        Uri shot = Uri.fromFile(new File("/sdcard/shot.png"));
        activity.LaunchSystemShareImage("/sdcard/shot.png", "look", 2);
        Intent toWeibo = nextStarted();
        assertEquals("com.sina.weibo", toWeibo.getPackage());
        assertEquals(shot, toWeibo.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("look", toWeibo.getStringExtra(Intent.EXTRA_TEXT));

        // No image gives a text/plain share, and platform 0 pins it to the first package.
        activity.LaunchNativeShare("{\"text\":\"hi\",\"platform\":0}");
        Intent textOnly = nextStarted();
        assertEquals("com.tencent.mm", textOnly.getPackage());
        assertEquals("text/plain", textOnly.getType());

        // No platform defaults to -1, so the image share goes through the chooser.
        activity.LaunchNativeShare("{\"text\":\"hi\",\"image\":\"/sdcard/shot.png\"}");
        assertEquals(shot, sentThroughChooser().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void jumpByPlatformOpensAppOrItsStorePage() {
        // With nothing installed for the package, the jump falls back to the store details link.
        activity.JumpByPlatform(2);
        assertEquals(Uri.parse("market://details?id=com.sina.weibo"), nextStarted().getData());

        // Once a launcher activity exists for the package, its launch intent is started instead.
        installHandler("com.sina.weibo", Intent.ACTION_MAIN, null);
        activity.JumpByPlatform(2);
        assertEquals("com.sina.weibo", nextStarted().getComponent().getPackageName());
    }

    @Test
    public void notificationsFollowSystemAndSettingsResultComesBack() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(activity.isNotificationEnabled());
        shadowOf(manager).setNotificationsEnabled(true);
        assertTrue(activity.isNotificationEnabled());

        activity.setNotification();
        // With no settings handler, the intent resolves to nothing and no activity starts.
        assertNull("nothing on the device shows the settings", nextStarted());

        installHandler("com.android.settings", Settings.ACTION_APP_NOTIFICATION_SETTINGS, null);
        activity.setNotification();
        // The settings screen is started for a result, and that result is passed on to the
        // component, which logs its request code.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(logged("requestCode=1354534"));
    }

    @Test
    public void clipboardIsEmptyUntilCopiedThenGivesTextBack() {
        assertEquals("", activity.getTextFromClipboard());
        activity.copyTextToClipboard("invite code 42");
        assertEquals("invite code 42", activity.getTextFromClipboard());
    }

    @Test
    public void notchHeightIsTheCutoutsTopInset() {
        assertEquals(0, activity.getNotchHeight());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null));
        assertEquals(80, activity.getNotchHeight());
    }

    @Test
    public void joinQQGroupOpensTheLinkWhenAnAppTakesIt() {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves, so the join fails until a handler for the scheme is added.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(activity.joinQQGroup("abc123"));

        installHandler("com.tencent.mobileqq", Intent.ACTION_VIEW, "mqqopensdkapi");
        assertTrue(activity.joinQQGroup("abc123"));
        // The key must appear, unencoded, at the very end of the link.
        assertTrue(nextStarted().getDataString().endsWith("%26k%3Dabc123"));
    }

    @Test
    public void installedAppsAndApkInstall() {
        // The app's own package always resolves, and an unknown one does not.
        assertTrue(activity.isAppInstalled(activity.getPackageName()));
        assertFalse(activity.isAppInstalled("com.example.not.there"));

        activity.Install("/sdcard/update.apk");
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/update.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void runningAppIsFoundByProcessName() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.tencent.mm";
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Sets a single fake running process; lookups match process names exactly.
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        assertTrue(activity.IsCurrentAppRuning("com.tencent.mm"));
        assertFalse(activity.IsCurrentAppRuning("com.sina.weibo"));
    }

    @Test
    public void agreementIsKeptAcrossActivities() {
        assertFalse(activity.GetHandleAgreement());
        activity.SetHandleAgreement(true);
        assertTrue(activity.GetHandleAgreement());
        // A new activity reads the same stored flag, so consent outlives the activity that set it.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().GetHandleAgreement());
    }
}
