/*
 * Carries out the device, clipboard, sharing, permission, install and consent jobs that an
 * activity forwards to it, and takes its log tag from the IMStoryConfig. onCreate must run first,
 * because it stores the activity that every job without an activity parameter uses for system
 * services, preferences and startActivity. Every share method ends in share, which asks
 * AppJumpUtil for a platform package and then either sends the intent to that app or opens the
 * chooser. Of the lifecycle hooks, onCreate and onNewIntent act on the activity; the other two
 * only log what they receive.
 */
package com.elteno.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.elteno.base.utils.AppJumpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device, share and platform jobs of the game's activity, which it keeps from onCreate.
 */
public class MStoryBaseComponent {
    /**
     * Request code for the permission dialog; the activity's onRequestPermissionsResult receives
     * it back with the answers.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1001;
    /**
     * File name and key of the consent flag. SetHandleAgreement and hasAgreedAgreement must use
     * the same pair, so every activity of the app reads the same stored value.
     */
    private static final String PREFS_NAME = "mstory_base";
    private static final String KEY_AGREED_AGREEMENT = "agreed_agreement";
    /**
     * The join-group key is appended to the end of this link as given, with no encoding, so the
     * caller must pass it ready for a URL.
     */
    private static final String QQ_GROUP_URL =
            "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D";

    private final IMStoryConfig mConfig;
    /**
     * Set by onCreate and null until then, so every job that reads it needs onCreate to have run
     * first.
     */
    private Activity mActivity;

    public MStoryBaseComponent(IMStoryConfig config) {
        mConfig = config;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
    }

    public void onNewIntent(Activity activity, Intent intent) {
        // Replaces the activity's intent so that later getIntent calls see the newest launch
        // instead of the first one.
        activity.setIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(mConfig.getLogTag(), "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(mConfig.getLogTag(), "onRequestPermissionsResult requestCode=" + requestCode + ", permissions="
                + Arrays.toString(permissions) + ", grantResults=" + Arrays.toString(grantResults));
    }

    /** "" where it is not allowed or not there. */
    public String GetImei(Activity activity) {
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getImei exists only from API 26 (O); older systems use getDeviceId instead.
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getImei() : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            Log.w(mConfig.getLogTag(), "no IMEI: " + e.getMessage());
            return "";
        }
    }

    /** Asks for the manifest's permissions not granted yet. */
    public void requestPermission() {
        // Below API 23 permissions are granted at install time and requestPermissions does not
        // exist, so there is nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            // GET_PERMISSIONS fills requestedPermissions with the manifest's uses-permission
            // entries. The field is null when the manifest declares none, hence the null check
            // below.
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(
                    mActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> missing = new ArrayList<>();
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }
            // The dialog opens only when something is missing. A fully granted app sees no prompt
            // and gets no result callback.
            if (!missing.isEmpty()) {
                mActivity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(mConfig.getLogTag(), "no package info", e);
        }
    }

    public void UmengShareText(String text, int platform) {
        share(text, null, platform);
    }

    /**
     * The bytes are written to share_<index>.png in the external cache dir and overwrite any
     * earlier file with that index; index 3, for example, writes share_3.png. If the write fails,
     * nothing is shared. platform arrives as text and is parsed as a decimal int after the write.
     */
    public void UmengShareImage(byte[] buffer, String platform, int index) {
        File file = new File(mActivity.getExternalCacheDir(), "share_" + index + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer);
        } catch (IOException e) {
            Log.e(mConfig.getLogTag(), "cannot write " + file, e);
            return;
        }
        share(null, file, Integer.parseInt(platform));
    }

    public void LaunchSystemShareText(String text) {
        // -1 matches no platform, so this always opens the chooser.
        share(text, null, -1);
    }

    public void LaunchSystemShareImage(String imgPath, String text, int platform) {
        // The path is not checked for existence; its file URI is sent as it is.
        share(text, new File(imgPath), platform);
    }

    /** info: {"text": ..., "image": optional path, "platform": optional number}. */
    public void LaunchNativeShare(String info) {
        try {
            // optString returns "" for a missing text or image, and optInt returns -1 for a
            // missing platform. So {"text":"hi"} becomes a plain-text share through the chooser.
            JSONObject json = new JSONObject(info);
            String image = json.optString("image");
            share(json.optString("text"), TextUtils.isEmpty(image) ? null : new File(image),
                    json.optInt("platform", -1));
        } catch (JSONException e) {
            Log.e(mConfig.getLogTag(), "bad share info: " + info, e);
        }
    }

    /** To the platform's app where it has one, else through the chooser. */
    private void share(String text, File image, int platform) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (image != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        } else {
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A known platform pins the intent to that package. If no activity in that package takes
        // the intent, startActivity throws ActivityNotFoundException, and this method does not
        // catch it.
        String packageName = AppJumpUtil.getPlatformPackage(platform);
        if (packageName != null) {
            intent.setPackage(packageName);
            mActivity.startActivity(intent);
        } else {
            // The chooser lets the user pick any app that accepts ACTION_SEND of this type.
            mActivity.startActivity(Intent.createChooser(intent, null));
        }
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public void copyTextToClipboard(String text) {
        // Replaces the primary clip with one plain-text item labelled "text".
        clipboard().setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** "" when the clipboard is empty. */
    public String getTextFromClipboard() {
        ClipData clip = clipboard().getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // Only the first item is read; coerceToText also turns a URI or intent item into text.
        return clip.getItemAt(0).coerceToText(mActivity).toString();
    }

    /** 0 where the screen has no cutout. */
    public int getNotchHeight() {
        DisplayCutout cutout = null;
        // From API 29 the display reports the cutout directly. On API 28 it comes from the decor
        // view's root insets, which are null until the view is attached. Below API 28 there is no
        // cutout API, so the height is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cutout = mActivity.getWindowManager().getDefaultDisplay().getCutout();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = mActivity.getWindow().getDecorView().getRootWindowInsets();
            cutout = insets == null ? null : insets.getDisplayCutout();
        }
        // Only the top safe inset counts, so a cutout only on the side or bottom gives 0.
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }

    /** False when no app takes QQ's join-group link. */
    public boolean joinQQGroup(String key) {
        // ActivityNotFoundException is the only failure handled here; false means no installed app
        // takes the link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(QQ_GROUP_URL + key));
        try {
            mActivity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public boolean isAppInstalled(String packageName) {
        try {
            // Flags of 0 are enough, because only whether the lookup succeeds matters;
            // NameNotFoundException means the package is absent.
            mActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void install(String path) {
        // FLAG_ACTIVITY_NEW_TASK starts the installer in its own task. The path is turned into a
        // file URI without checking that the file exists.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    public boolean IsCurrentAppRuning(String processName) {
        ActivityManager manager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list gives false. The match is on the exact process name, so "a.b" does
        // not match "a.b:push".
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private SharedPreferences preferences() {
        return mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void SetHandleAgreement(boolean agreed) {
        // apply writes to disk in the background, while an immediate read still sees the new value
        // from the in-memory preferences.
        preferences().edit().putBoolean(KEY_AGREED_AGREEMENT, agreed).apply();
    }

    public boolean hasAgreedAgreement() {
        // Reads false until SetHandleAgreement has stored a value.
        return preferences().getBoolean(KEY_AGREED_AGREEMENT, false);
    }
}
