package com.elteno.mstory.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.reyun.tracking.sdk.Tracking;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Start, launch data, shareText, assets, tracking, back press and the channel settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAsLauncherWithTrackingUntilDestroy() {
        // Resolved from the manifest; with no launcher activity the intent is null, and the next
        // line fails with a NullPointerException rather than an assertion error.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elteno.mstory.android");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        AtomicBoolean ran = new AtomicBoolean();
        // The background handler runs on its own looper thread; idling that looper lets the posted
        // task finish before ran is read.
        controller.get().getBackgroundThreadHandler().post(() -> ran.set(true));
        shadowOf(controller.get().handlerThread.getLooper()).idle();
        assertTrue(ran.get());
        assertTrue(Tracking.isRunning());
        assertEquals("YOUR_TRACKINGIO_APPKEY", Tracking.getAppKey());
        assertEquals("YOUR_TRACKINGIO_CHANNEL", Tracking.getChannelId());

        // In the stub only Tracking.exitSdk() clears the running flag, so this proves the destroy
        // path calls it.
        controller.destroy();
        assertFalse(Tracking.isRunning());
    }

    @Test
    public void launchUrlDataFollowsStartAndNewIntents() {
        Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse("mstory://open?chapter=3"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        assertEquals("mstory://open?chapter=3", controller.get().getLaunchUrlData());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mstory://open?chapter=4")));
        assertEquals("mstory://open?chapter=4", controller.get().getLaunchUrlData());
        // Activity.getIntent() keeps the first intent unless setIntent() is called, so this checks
        // that the new intent replaced it.
        assertEquals("mstory://open?chapter=4", controller.get().getIntent().getDataString());

        // An intent with no data gives an empty string, not null.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("", controller.get().getLaunchUrlData());
    }

    @Test
    public void shareTextOpensChooserWithSubjectAndText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.shareText("friend", "come and read");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("friend", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("come and read", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loadAssetInPackageGivesShippedBytesOrNull() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/game_data.json")),
                activity.loadAssetInPackage("game_data.json"));
        // A missing asset gives null instead of throwing.
        assertNull(activity.loadAssetInPackage("missing.json"));
    }

    @Test
    public void backPressRunsChannelExit() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing the log first makes index 0 the entry from the back press rather than one
        // logged at startup.
        ShadowLog.clear();
        activity.onBackPressed();
        // The Sdk stub's exit() both finishes the activity and logs exit under the tag Sdk.
        assertTrue(activity.isFinishing());
        assertEquals("exit", ShadowLog.getLogsForTag("Sdk").get(0).msg);
    }

    @Test
    public void productCodeAndKeyComeFromChannelSettings() throws Exception {
        // Reads the same properties file that AppConfig loads from the classpath, so the expected
        // values track the file.
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/channel_config.properties")) {
            settings.load(in);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(settings.getProperty("product_code"), activity.getProductCode());
        assertEquals(settings.getProperty("product_key"), activity.getProductKey());
    }
}
