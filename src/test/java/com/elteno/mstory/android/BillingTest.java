/*
 * Drives MainActivity's billing entry points the way the game does, then reads the results from
 * the messages sent to Unity and from the log. Before each test, the store products are reset and
 * re-added (one in-app, one subscription), the recorded messages are cleared and a fresh activity
 * is started. The work crosses threads, so each call is followed by idle, which drains every
 * activity's handler thread and the main looper before the checks run.
 */
package com.elteno.mstory.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The billing jobs, as the game calls them on MainActivity, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * One product of each SKU type, so a product list must carry both.
     */
    static void addProducts() {
        PlayStoreStandIn.addProduct("gem_1", BillingClient.SkuType.INAPP, "$0.99", "Gems", "A pile of gems");
        PlayStoreStandIn.addProduct("vip_month", BillingClient.SkuType.SUBS, "$4.99", "VIP", "A month of VIP");
    }

    /** Runs what the activities posted to their background threads and to the main thread. */
    static void idle(MainActivity... activities) {
        // Five rounds let work that bounces between the background thread and the main thread
        // finish; a single round could leave later hand-offs still queued.
        for (int round = 0; round < 5; round++) {
            for (MainActivity each : activities) {
                shadowOf(each.handlerThread.getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> heard(String method) {
        List<String> texts = new ArrayList<>();
        // Each entry holds object, method and text. Only InterfaceNative calls of the named method
        // are kept, in the order they were sent.
        for (String[] message : UnityPlayer.MESSAGES) {
            if (message[0].equals("InterfaceNative") && message[1].equals(method)) {
                texts.add(message[2]);
            }
        }
        return texts;
    }

    private static long logged(String message) {
        // Counts exact matches under the unity.support tag, so repeated attempts show up as a
        // number.
        return ShadowLog.getLogsForTag("unity.support").stream().filter(log -> log.msg.equals(message)).count();
    }

    @Before
    public void startGame() {
        PlayStoreStandIn.reset();
        addProducts();
        UnityPlayer.MESSAGES.clear();
        // setup() runs create, start and resume, so the activity is already resumed before any
        // test code runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void assertProductList() throws Exception {
        assertEquals(1, heard("OnProductInfoBack").size());
        JSONArray products = new JSONArray(heard("OnProductInfoBack").get(0));
        // The first entry is compared as exact JSON text with its fields in this order; the second
        // only has to be a subscription.
        assertEquals(2, products.length());
        assertEquals("{\"description\":\"A pile of gems\",\"price\":\"$0.99\",\"sku\":\"gem_1\",\"title\":\"Gems\","
                + "\"type\":\"inapp\"}", products.getString(0));
        assertEquals("subs", products.getJSONObject(1).getString("type"));
    }

    private JSONObject buyGem(MainActivity buyer) throws Exception {
        // Marks the next flow as paid. The failure test shows that a flow not marked this way ends
        // with ret 2.
        PlayStoreStandIn.payNextPurchaseFlow();
        buyer.makePurchase("order-1", "gem_1", "uid-7", "google", BillingClient.SkuType.INAPP);
        idle(buyer);
        List<String> transactions = heard("OnTransactionComplete");
        // Takes the latest transaction message, since earlier ones may already be in the list.
        return new JSONObject(transactions.get(transactions.size() - 1));
    }

    @Test
    public void setupThenLoadProductListSendsInAppThenSubscriptions() throws Exception {
        // Building the activity alone does not complete setup; setup() followed by idle does, and
        // OnSetupComplete then carries "0", the library's OK code.
        assertFalse(activity.isSetupComplete());
        activity.setup();
        idle(activity);
        assertTrue(activity.isSetupComplete() && activity.isSupported());
        assertTrue(heard("OnSetupComplete").contains("0"));

        activity.loadProductList("gem_1,vip_month");
        idle(activity);
        assertProductList();
    }

    @Test
    public void loadProductListBeforeSetupIsParkedThenAnswered() throws Exception {
        // No setup call here: the test expects the request to be held and still answered with the
        // same two products.
        activity.loadProductList("gem_1,vip_month");
        idle(activity);
        assertProductList();
    }

    @Test
    public void initDropsTheBillingSession() {
        activity.setup();
        idle(activity);
        // After init(true), the test expects setup to read as incomplete and the billing manager
        // field to be null.
        activity.init(true);
        assertFalse(activity.isSetupComplete());
        assertNull(activity.mGoogleBillingManager);
    }

    @Test
    public void failedPurchasesReachGameAsCancelOrError() throws Exception {
        activity.setup();
        activity.makePurchase("order-1", "gem_1", "uid-7", "google", BillingClient.SkuType.INAPP);
        idle(activity);
        activity.makePurchase("order-2", "no_such_sku", "uid-7", "google", BillingClient.SkuType.INAPP);
        idle(activity);
        // Order matters: the unpaid flow is expected as ret 2 and the unknown SKU as ret -1.
        assertEquals("[{\"ret\":\"2\"}, {\"ret\":\"-1\"}]", heard("OnTransactionComplete").toString());
    }

    @Test
    public void paidPurchaseIsSentOnceAndConsumed() throws Exception {
        activity.setup();
        JSONObject purchase = buyGem(activity);
        assertEquals("gem_1", purchase.getString("sku"));
        assertTrue(purchase.getString("orderId").length() > 0);
        // The token sent to the game must equal purchaseToken inside originalJson.
        assertEquals(purchase.getString("token"),
                new JSONObject(purchase.getString("originalJson")).getString("purchaseToken"));

        UnityPlayer.MESSAGES.clear();
        // A pause and resume makes the activity check purchases again, and the same unchanged list
        // must not be sent twice.
        controller.pause().resume();
        idle(activity);
        assertTrue("an unchanged purchase list is not sent again", heard("OnTransactionComplete").isEmpty());

        activity.consume(purchase.getString("token"));
        // After consume, another resume must log the consumption exactly once and send no
        // transaction.
        controller.pause().resume();
        idle(activity);
        assertEquals(1, logged("Consumption successful. Provisioning."));
        assertTrue(heard("OnTransactionComplete").isEmpty());
    }

    @Test
    public void onResumeSendsPurchasesMadeWhileAway() throws Exception {
        activity.setup();
        // A second activity buys while the first stays idle; the first must report that purchase
        // on its next resume.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        other.setup();
        idle(activity, other);
        String token = buyGem(other).getString("token");

        UnityPlayer.MESSAGES.clear();
        controller.pause().resume();
        idle(activity);
        assertEquals(token, new JSONObject(heard("OnTransactionComplete").get(0)).getString("token"));
    }

    @Test
    public void purchaseAndConsumeParkedBeforeSetupAreReplayed() throws Exception {
        // Neither activity calls setup, so both the buy and the later consume only run after being
        // held.
        String token = buyGem(activity).getString("token");

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        next.consume(token);
        idle(next);
        assertEquals(1, logged("Consumption successful. Provisioning."));
    }

    @Test
    public void consumeOfTokenNotOwnedIsTriedFourTimesThenDropped() {
        activity.setup();
        idle(activity);
        activity.consume("token-not-owned");
        idle(activity);
        // A token the store does not own keeps failing; the test expects exactly four attempts in
        // the log.
        assertEquals(4, logged("[Android consume]"));
    }
}
