package com.elteno.mstory.android;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): plays the Unity game's part. It starts MainActivity as Android
 * does, calls a few of its jobs and prints each result and each message the game heard. It
 * asserts nothing; surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {

    private static void printHeard() {
        for (String[] message : UnityPlayer.MESSAGES) {
            System.out.println("  game heard " + message[1] + ": " + message[2]);
        }
        UnityPlayer.MESSAGES.clear();
    }

    @Test
    public void playTheGame() {
        BillingTest.addProducts();
        Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse("mstory://open?chapter=3"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        System.out.println("getLaunchUrlData() = " + activity.getLaunchUrlData());

        System.out.println("setup(); loadProductList(\"gem_1,vip_month\")");
        activity.setup();
        activity.loadProductList("gem_1,vip_month");
        BillingTest.idle(activity);
        printHeard();

        System.out.println("makePurchase(\"order-1\", \"gem_1\", ...), the store unpaid");
        activity.makePurchase("order-1", "gem_1", "uid-7", "google", BillingClient.SkuType.INAPP);
        BillingTest.idle(activity);
        printHeard();

        System.out.println("loadAssetInPackage(\"game_data.json\") = "
                + new String(activity.loadAssetInPackage("game_data.json"), StandardCharsets.UTF_8).trim());
        System.out.println("getProductCode() = " + activity.getProductCode());
    }
}
