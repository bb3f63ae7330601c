/*
 * Hosts the Unity player and bridges the game to native Android services: Google Play billing,
 * sharing, clipboard, notifications, package assets and launch data, with most non-billing calls
 * handed to the shared MStoryBaseComponent. The game drives billing through init, setup,
 * loadProductList, makePurchase and consume; the heavier billing calls are posted to a background
 * HandlerThread, and results return through the inner GoogleBillingDataAdapter, which answers the
 * Unity object InterfaceNative via UnitySendMessage. When a billing call arrives before the
 * manager exists, it calls setup and parks the request in the adapter, and the next OK purchase
 * update replays it. Product details reach the game only once in-app details, subscription details
 * and the purchase list are all present. init and onDestroy run the same dispose step, which drops
 * the manager and adapter, so the next setup (direct or from a billing call that finds no manager)
 * rebuilds them.
 */
package com.elteno.mstory.android;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elteno.base.IMStoryConfig;
import com.elteno.base.MStoryBaseComponent;
import com.elteno.base.NotificationsUtils;
import com.elteno.base.billing.GoogleBillingManager;
import com.elteno.base.thirdparty.ManifestUtil;
import com.elteno.base.thirdparty.TrackingIoSupport;
import com.elteno.base.utils.AppJumpUtil;
import com.mjtechxiaomi.Sdk;
import com.mjtechxiaomi.utility.AppConfig;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IMStoryConfig through the overridden getters near the end; the billing fields below
 * are shared between the game-facing methods and the adapter's callbacks.
 */
public class MainActivity extends QuickUnityPlayerproxyActivity implements IMStoryConfig {
    /**
     * Unity 相关
     */
    String TAG = "unity.support";
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage here; the game needs an
     * object with exactly this name that handles OnSetupComplete, OnTransactionComplete and
     * OnProductInfoBack.
     */
    String UNITY_OBJECT_NAME = "InterfaceNative";
    /**
     * Set true only by a purchase update with an OK result and reset to false by the dispose step;
     * isSupported follows the same path.
     */
    private boolean isSetupComplete = false;
    private boolean isSupported = false;
    /**
     * Set after a purchase flow or consume is issued, even if that call threw, and cleared only by
     * the dispose step.
     */
    private boolean isPurchasing = false;

    /**
     * Constructed with this activity at field initialisation, then also handed onCreate,
     * onNewIntent, activity results and permission results so it sees the same lifecycle as the
     * activity.
     */
    private final MStoryBaseComponent mMStoryMjComponent = new MStoryBaseComponent(this);
    /**
     * Request code for the notification settings screen; the result comes back through
     * onActivityResult, which forwards it to the shared component.
     */
    private static final int REQUEST_CODE_Notification = 1354534;

    /**
     * GoogleBilling 相关
     */
    GoogleBillingManager mGoogleBillingManager = null;
    /**
     * Created together with mGoogleBillingManager in setup and destroyed together in the dispose
     * step; setup tests only this field, so the two are expected to be null or non-null together.
     */
    GoogleBillingDataAdapter mGoogleBillingDataAdapter = null;
    private boolean fitted = false;
    private int notchHeight = 0;
    /**
     * Returns billing to its initial state: clears the three flags and destroys and nulls both the
     * manager and the adapter, dropping cached SKU lists, purchases and parked requests with the
     * adapter. It is called with run() directly, so it executes on the caller's thread rather than
     * being posted.
     */
    private Runnable disposeRunnable = new Runnable() {

        @Override
        public void run() {
            isSetupComplete = false;
            isPurchasing = false;
            isSupported = false;
            if (mGoogleBillingManager != null) {
                mGoogleBillingManager.destroy();
                mGoogleBillingManager = null;
            }
            if (mGoogleBillingDataAdapter != null) {
                mGoogleBillingDataAdapter.destroy();
                mGoogleBillingDataAdapter = null;
            }
        }

    };

    /**
     * Handler bound to the background looper; runnables posted here run one at a time in posting
     * order, so queued loadProductList and makePurchase requests keep their order.
     */
    protected Handler bgThreadHandler;
    protected HandlerThread handlerThread;
    protected AssetManager assetManager;
    private String launchAction;
    private Uri launchData;
    private boolean isDebug;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists; runOnBGThread depends on the handler built from it.
        handlerThread = new HandlerThread("unity.support.bg");
        handlerThread.start();
        bgThreadHandler = new Handler(handlerThread.getLooper());
        assetManager = getAssets();
        // Captured here and replaced on each onNewIntent, so getLaunchUrlData reports the data URI
        // of the most recent intent.
        launchAction = getIntent().getAction();
        launchData = getIntent().getData();
        mMStoryMjComponent.onCreate(this, b);

        // The app key and channel ID are read from the manifest, so they must be present there
        // before this runs.
        TrackingIoSupport.initWithKeyAndChannelId(this,
                ManifestUtil.getTrackingIoAppKeyFromManifestFile(this),
                ManifestUtil.getTrackingIoChannelIdFromManifestFile(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mMStoryMjComponent.onNewIntent(this, intent);
        launchAction = intent.getAction();
        launchData = intent.getData();
    }

    /**
     * Returns the data URI as a string, or an empty string when the latest intent carried no data.
     */
    public String getLaunchUrlData() {
        if (launchData != null) {
            return launchData.toString();
        }
        return "";
    }

    /*
     * 内购接口
     */

    /**
     * 初始化 传参表示是否是开发者模式
     */
    public void init(boolean isDebug) {
        Log.i(TAG, "[Android init]");
        this.isDebug = isDebug;
        // Running the dispose step means init discards any billing manager already built; billing
        // returns only through setup or a later billing call that finds no manager.
        disposeRunnable.run();
    }

    public boolean isSetupComplete() {
        return isSetupComplete;
    }

    public boolean isSupported() {
        return isSupported;
    }

    /**
     * 初始化 in-app-billing数据
     */
    public void setup() {
        Log.i(TAG, "[Android setup]");
        // Guarded on the adapter so repeated calls reuse the existing pair; the adapter is passed
        // as the manager's listener, so setup results and purchase updates arrive in
        // GoogleBillingDataAdapter.
        if (mGoogleBillingDataAdapter == null) {
            mGoogleBillingDataAdapter = new GoogleBillingDataAdapter(this);
            mGoogleBillingManager = new GoogleBillingManager(this, getGooglePlayPublicKey(), getLogTag(),
                    mGoogleBillingDataAdapter, false);
        }
    }

    /**
     * Schedules one retry of loadProductList after 5000 ms. A new Timer is created per call; its
     * task hops to the UI thread, and loadProductList then posts the real work to the background
     * handler again. Each failed details query calls this, so retries repeat every 5 seconds until
     * both queries succeed.
     */
    private void delayReloadProductList(final String skusList) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "reloading ProductList");
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        loadProductList(skusList);
                    }
                });
            }
        }, 5000);
    }

    /**
     * 加载商品列表
     */
    public void loadProductList(final String skusListParam) {
        Log.i(TAG, "[Android loadProductList]");
        Log.i(TAG, skusListParam);
        // All work runs on the background handler, so this returns at once and results reach the
        // game only through the adapter's OnProductInfoBack message.
        runOnBGThread(new Runnable() {
            @Override
            public void run() {
                // The parameter is a comma-separated SKU list, e.g. "gem_1,gem_2" gives two
                // entries; nothing is trimmed, and an empty string yields a single empty entry.
                final String[] skus = skusListParam.split(",");
                Log.i(TAG, "sku length:" + skus.length);
                if (mGoogleBillingManager != null) {
                    // Three paths follow: a manager whose client reports OK queries details now; a
                    // manager whose client is not ready parks the request and asks for purchases;
                    // no manager at all triggers setup and parks the request. Parked requests are
                    // replayed by onPurchasesUpdated on an OK result.
                    if (mGoogleBillingManager.getBillingClientResponseCode()
                            == BillingClient.BillingResponse.OK) {
                        final List<String> skuList = Arrays.asList(skus);
                        // Stored on the adapter so the subscription query inside the callback can
                        // reuse the same list.
                        mGoogleBillingDataAdapter.SetSkuList(skuList);
                        SkuDetailsResponseListener inAppDetailsListener =
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(int responseCode,
                                                                     List<SkuDetails> skuDetailsList) {
                                        Log.i(TAG, "inapp onSkuDetailsResponse,responseCode="
                                                + responseCode);
                                        Log.i(TAG,
                                                "inapp mGoogleBillingDataAdapter.getSkuList()="
                                                        + mGoogleBillingDataAdapter.getSkuList());
                                        // Subscription details are queried only after in-app
                                        // details succeed, with the same SKUs, so the two requests
                                        // are chained rather than run in parallel; failure of
                                        // either schedules a full reload.
                                        if (responseCode == BillingResponse.OK) {
                                            mGoogleBillingDataAdapter.SetSkuDetailListInApp(
                                                    skuDetailsList);
                                            SkuDetailsResponseListener subsDetailsListener =
                                                    new SkuDetailsResponseListener() {
                                                        @Override
                                                        public void onSkuDetailsResponse(
                                                                int responseCode,
                                                                List<SkuDetails> skuDetailsList) {
                                                            Log.i(TAG, "subs onSkuDetailsResponse,responseCode="
                                                                    + responseCode);
                                                            Log.i(TAG,
                                                                    "subs mGoogleBillingDataAdapter.getSkuList()="
                                                                            + mGoogleBillingDataAdapter.getSkuList());
                                                            if (responseCode == BillingClient.BillingResponse.OK) {
                                                                mGoogleBillingDataAdapter.SetSkuDetailListSubs(
                                                                        skuDetailsList);
                                                                // Emits OnProductInfoBack only when the purchase
                                                                // list has also arrived; the queryPurchases call
                                                                // issued alongside the first query supplies it
                                                                // through onPurchasesUpdated.
                                                                mGoogleBillingDataAdapter.CheckProductListCallback();
                                                            } else {
                                                                delayReloadProductList(skusListParam);
                                                            }

                                                        }
                                                    };
                                            mGoogleBillingManager.querySkuDetailsAsync(
                                                    BillingClient.SkuType.SUBS,
                                                    mGoogleBillingDataAdapter.getSkuList(),
                                                    subsDetailsListener);
                                        } else {
                                            //skuList请求失败
                                            delayReloadProductList(skusListParam);
                                        }

                                    }
                                };
                        mGoogleBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP,
                                skuList, inAppDetailsListener);
                        // Issued right after starting the async details query so that purchaseList
                        // gets filled in by onPurchasesUpdated.
                        mGoogleBillingManager.queryPurchases();
                    } else {
                        Log.i(TAG,
                                "mGoogleBillingManager.getBillingClientResponseCode() != BillingClient.BillingResponse.OK .....");
                        // Client not ready: remember the SKUs so the next OK purchase update calls
                        // loadProductList again, and request purchases to drive that update.
                        mGoogleBillingDataAdapter.setNeedRequestDetailAfterPurchaseGot(true,
                                skusListParam);
                        mGoogleBillingManager.queryPurchases();
                    }
                } else {
                    // setup creates the adapter, so the parked request can be stored on it
                    // straight after.
                    setup();
                    mGoogleBillingDataAdapter.setNeedRequestDetailAfterPurchaseGot(true,
                            skusListParam);
                    Log.i(TAG, "loadProductList failed, setup .....");
                }
            }
        });

    }

    /**
     * 购买接口
     */
    public void makePurchase(final String orderId, final String sku, final String uid,
                             final String channel, final String skuType) {
        Log.i(TAG, "[Android makePurchase]orderid:" + orderId + ",sku:" + sku + ",uid:"
                + uid + ",channel:" + channel);
        runOnBGThread(new Runnable() {
            @Override
            public void run() {
                if (mGoogleBillingManager != null) {
                    try {
                        // Only sku, skuType and uid reach the purchase flow; orderId and channel
                        // are logged and kept only for a deferred replay. The purchase outcome
                        // arrives later in onPurchasesUpdated.
                        mGoogleBillingManager.initiatePurchaseFlow(sku, skuType, uid);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }

                    // Set even when the flow threw, since the catch only logs.
                    isPurchasing = true;
                } else {
                    Log.i(TAG, "makePurchase failed, setup .....");
                    // No manager yet: build one and park the whole request; onPurchasesUpdated
                    // replays it with the same arguments after an OK result.
                    setup();
                    mGoogleBillingDataAdapter.setNeedMakePurchaseAfterPurchaseGot(true, orderId,
                            sku, uid, channel, skuType);
                }
            }
        });

    }

    /**
     * Unlike the other billing calls this runs on the caller's thread. Every call, issued or
     * deferred, lowers the token's retry budget by one, and onConsumeFinished calls consume again
     * on failure while the budget is above zero. Example: the first call reads the default 4 and
     * stores 3; failures retry at 3, 2 and 1, storing 2, 1 and 0; a failure at 0 removes the
     * entry, giving four consume attempts in all.
     */
    public void consume(String purchaseToken) {
        Log.i(TAG, "[Android consume]");
        if (mGoogleBillingManager != null) {
            try {
                mGoogleBillingManager.consumeAsync(purchaseToken);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }

            isPurchasing = true;
            // Recording the token makes onPurchasesUpdated drop later purchases carrying it, so
            // the game is not sent an item already passed to consume.
            mGoogleBillingDataAdapter.AddConsumeToken(purchaseToken);
        } else {
            Log.i(TAG, "makePurchase failed, setup .....");
            setup();
            mGoogleBillingDataAdapter.setNeedConsumeAfterPurchaseGot(true, purchaseToken);
        }


        // getConsumeRetryLimit returns 4 for a token with no entry; the adapter exists on both
        // branches here because setup creates it when missing.
        int timeLimit = mGoogleBillingDataAdapter.getConsumeRetryLimit(purchaseToken);
        timeLimit--;

        mGoogleBillingDataAdapter.setConsumeRetryLimit(purchaseToken, timeLimit);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the superclass teardown and clears billing the same way init does.
        disposeRunnable.run();
        TrackingIoSupport.exitSdk();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Query purchases in onResume() to handle purchases completed while the activity
        // is inactive.
        Log.d(TAG, "onResume...");
        // Nothing is queried while the manager is absent or its client is not OK; a pending
        // purchase is then picked up by the next setup's update.
        if (mGoogleBillingManager != null) {
            if (mGoogleBillingManager.getBillingClientResponseCode()
                    == BillingClient.BillingResponse.OK) {
                Log.d(TAG, "onResume queryPurchases...");
                mGoogleBillingManager.queryPurchases();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mMStoryMjComponent.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    public Handler getBackgroundThreadHandler() {
        return bgThreadHandler;
    }

    /**
     * Needs onCreate to have run, since the handler is created there.
     */
    private void runOnBGThread(Runnable runnable) {
        getBackgroundThreadHandler().post(runnable);
    }

    public String getImei() {
        return mMStoryMjComponent.GetImei(this);
    }

    /*
     * 分享接口
     */

    public void shareText(String to, String textToShare) {
        // The to argument goes into the subject extra, and the chooser lets the user pick the
        // target app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, to);
        intent.putExtra(Intent.EXTRA_TEXT, textToShare);
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    protected void requestPermission() {
        mMStoryMjComponent.requestPermission();
    }

    public String GetMacAddr() {
        return "";
    }

    public void UmengShareText(String textToWeixin, int platform) {

        mMStoryMjComponent.UmengShareText(textToWeixin, platform);
    }

    public void UmengShareImage(byte[] buffer, String platform, int index) {
        mMStoryMjComponent.UmengShareImage(buffer, platform, index);
    }

    @Override
    public String getGooglePlayPublicKey() {
        return "";
    }

    @Override
    public String getMessengerPageId() {
        return "123123123";
    }

    public String getDiveceInfo() {
        return "";
    }

    public String getPushDeviceToken() {
        return "";
    }

    public void JumpByPlatform(int platform) {
        AppJumpUtil.JumpByPlatform(this, platform);
    }

    public void reauthorizeFacebookDataAccess() {

    }

    public boolean isNotificationEnabled() {
        return NotificationsUtils.isNotificationEnabled(this);
    }

    public void setNotification() {
        // Does nothing when no intent is available; otherwise the settings screen's result returns
        // through onActivityResult under REQUEST_CODE_Notification.
        Intent intent = NotificationsUtils.getNotificationIntent(this);
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_Notification);
        }
    }

    public void copyTextToClipboard(String message) {
        mMStoryMjComponent.copyTextToClipboard(message);
    }

    public int getNotchHeight() {
        return mMStoryMjComponent.getNotchHeight();
    }

    @Override
    public String getBuglyAppId() {
        return "YOUR_BUGLY_APP_ID";
    }

    public void LaunchNativeShare(String info) {
        mMStoryMjComponent.LaunchNativeShare(info);
    }

    public void LaunchSystemShareText(String text) {
        mMStoryMjComponent.LaunchSystemShareText(text);
    }

    public void LaunchSystemShareImage(String imgPath, String text, int platform) {
        mMStoryMjComponent.LaunchSystemShareImage(imgPath, text, platform);
    }

    public boolean joinQQGroup(String key) {
        return mMStoryMjComponent.joinQQGroup(key);
    }

    public String getTextFromClipboard() {
        return mMStoryMjComponent.getTextFromClipboard();
    }

    public boolean isAppInstalled(String uri) {
        return mMStoryMjComponent.isAppInstalled(uri);
    }

    public void Install(String path) {
        mMStoryMjComponent.install(path);
    }

    public byte[] loadAssetInPackage(String filePath) {
        // Reads a whole file from the package assets; try-with-resources closes the stream, and a
        // missing or unreadable file logs the stack trace and returns null, so callers must handle
        // null.
        try (InputStream inputStream = assetManager.open(filePath)) {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mMStoryMjComponent.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then the Sdk singleton is asked to exit with this
        // activity.
        super.onBackPressed();
        Sdk.getInstance().exit(this);
    }

    public boolean IsCurrentAppRuning(String packageName) {
        return mMStoryMjComponent.IsCurrentAppRuning(packageName);
    }

    public void SetHandleAgreement(boolean agreed) {
        mMStoryMjComponent.SetHandleAgreement(agreed);
    }

    public boolean GetHandleAgreement() {
        return mMStoryMjComponent.hasAgreedAgreement();
    }

    @Override
    public String getProductCode() {
        return AppConfig.getInstance().getConfigValue("product_code");
    }

    @Override
    public String getProductKey() {
        return AppConfig.getInstance().getConfigValue("product_key");
    }

    @Override
    public String getLogTag() {
        return "[MStory]";
    }

    /***********************************************************/

    /**
     * googlebilling callback handle
     */
    private class GoogleBillingDataAdapter implements GoogleBillingManager.BillingUpdatesListener {

        /**
         * Holds billing state between calls: the requested SKUs, both detail lists, the last
         * purchase list with its order IDs, tokens sent for consumption with their retry budgets,
         * and one parked request of each kind (product details, purchase, consume) waiting for an
         * OK purchase update.
         */
        private MainActivity mainActivity;
        private List<String> skuList;
        private List<SkuDetails> skuDetailsListInApp = null;
        private List<SkuDetails> skuDetailsListSubs = null;
        private List<Purchase> purchaseList;
        /**
         * Order IDs from the previous purchase update, compared with the next update to avoid
         * resending an unchanged list to the game.
         */
        private List<String> purchaseOrderIdList = new ArrayList<String>();
        /**
         * Remaining consume retries per token; Hashtable methods are each synchronized, and an
         * entry is created by the first consume of a token.
         */
        private Hashtable<String, Integer> consumeRetryLimit = new Hashtable<String, Integer>();
        /**
         * Tokens passed to consume; entries are only added, and matching purchases are filtered
         * out of each later update.
         */
        private List<String> consumedTokenList = new ArrayList<String>();
        final int CONSUME_RETRY_LIMIT = 4;
        /**
         * Each flag marks a parked request whose arguments sit in the fields after it;
         * onPurchasesUpdated clears the flag before replaying, so a replay that parks again sets
         * it afresh.
         */
        boolean needRequestDetailAfterPurchaseGot = false;
        String skusListParam;

        boolean needMakePurchaseAfterPurchaseGot = false;
        String makePurchase_orderId;
        String makePurchase_sku;
        String makePurchase_uid;
        String makePurchase_channel;
        String makePurchase_skuType;

        boolean needConsumeAfterPurchaseGot = false;
        String consume_token;

        public GoogleBillingDataAdapter(MainActivity activity) {
            mainActivity = activity;
        }

        public void setConsumeRetryLimit(String token, int timeLimit) {
            consumeRetryLimit.put(token, timeLimit);
        }

        /**
         * Unknown tokens start from CONSUME_RETRY_LIMIT, i.e. 4, so the first consume of a token
         * stores 3.
         */
        public int getConsumeRetryLimit(String token) {
            if (consumeRetryLimit.containsKey(token)) {
                return consumeRetryLimit.get(token);
            }

            return CONSUME_RETRY_LIMIT;
        }

        public void setNeedRequestDetailAfterPurchaseGot(boolean flag, String skuList) {
            this.needRequestDetailAfterPurchaseGot = flag;
            this.skusListParam = skuList;
        }

        public void setNeedMakePurchaseAfterPurchaseGot(boolean flag, String orderId, String sku,
                                                        String uid, String channel, String skuType) {
            this.needMakePurchaseAfterPurchaseGot = flag;
            this.makePurchase_orderId = orderId;
            this.makePurchase_uid = uid;
            this.makePurchase_sku = sku;
            this.makePurchase_channel = channel;
            this.makePurchase_skuType = skuType;
        }

        public void setNeedConsumeAfterPurchaseGot(boolean flag, String token) {
            this.needConsumeAfterPurchaseGot = flag;
            this.consume_token = token;
        }

        public List<String> getSkuList() {
            return skuList;
        }

        @Override
        public void onBillingClientSetupFinished(int responseCode) {
            Log.d(TAG, "onBillingClientSetupFinished.");
            // Only an OK result informs the game here; the isSetupComplete and isSupported flags
            // are set later, when an OK purchase update arrives.
            if (responseCode == BillingClient.BillingResponse.OK) {
                UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnSetupComplete",
                        String.valueOf(responseCode));
            }
        }

        public void AddConsumeToken(String token) {
            consumedTokenList.add(token);
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            Log.d(TAG, "Consumption finished. result: " + result);

            // Success drops the token's retry entry. On failure, a token retries only if it still
            // has an entry with budget above zero, since consume lowers the budget on each call; a
            // spent budget removes the entry, and a token with no entry is not retried.
            if (result == BillingClient.BillingResponse.OK) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                if (consumeRetryLimit.containsKey(token)) {
                    consumeRetryLimit.remove(token);
                }
            } else {
                Log.d(TAG, "onConsumeFinished Error:" + result);
                if (consumeRetryLimit.containsKey(token)) {
                    int retryLimit = consumeRetryLimit.get(token);
                    if (retryLimit > 0) {
                        Log.d(TAG,
                                "Retry consume, timeLimit=" + retryLimit);
                        consume(token);
                    } else {
                        consumeRetryLimit.remove(token);
                    }
                }

            }
            Log.d(TAG, "End consumption flow.");
        }

        /**
         * True only when both lists exist, have equal size and every stored order ID occurs among
         * the purchases' order IDs. Example: stored [A, B] against purchases with orders B and A
         * gives true; stored [A] against two purchases gives false on size.
         */
        private boolean comparePurchaseList(List<String> orderList, List<Purchase> purchases) {
            if (orderList == null || purchases == null) {
                return false;
            }

            Log.d(TAG, "comparePurchaseList, size=" + orderList.size() + ","
                    + purchases.size());

            if (orderList.size() != purchases.size()) {
                return false;
            }
            for (int i = 0; i < orderList.size(); i++) {
                boolean found = false;
                String orderID = orderList.get(i);
                for (int j = 0; j < purchases.size(); j++) {
                    if (orderID.equals(purchases.get(j).getOrderId())) {
                        found = true;
                    }
                }
                if (!found) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases, int resultCode) {
            int resultCodeToGame = -1;

            if (purchases != null) {
                for (int i = 0; i < purchases.size(); i++) {
                    Log.d(TAG, "onPurchasesUpdated purchaseList purchaseList." + i + "="
                            + purchases.get(i).getOrderId());
                }
                Log.d(TAG, "onPurchasesUpdated purchaseList.length=" + purchases.size());
            }

            // Drop purchases whose tokens were already sent for consumption
            if (purchases != null) {
                // The index advances only when nothing was removed, since removal shifts the next
                // element into slot i. The caller's list is changed in place, so it must be
                // mutable.
                for (int i = 0; i < purchases.size(); ) {
                    if (consumedTokenList.indexOf(
                            purchases.get(i).getPurchaseToken()) >= 0) {
                        Log.d(TAG, "onPurchasesUpdated remove consumed:" + i);
                        purchases.remove(i);
                    } else {
                        i++;
                    }
                }
            }

            // Compared after consumed tokens are filtered and before the stored IDs are replaced,
            // so it tests this update against the previous one; a match only suppresses the final
            // resend, while the setup flags and parked replays still run.
            boolean compareCheck = comparePurchaseList(this.purchaseOrderIdList, purchases);
            if (compareCheck) {
                Log.d(TAG, "onPurchasesUpdated comparePurchaseList is same, skip.");
            }

            // purchaseList is a fresh list from here on, empty when the update carried none, so
            // CheckProductListCallback counts it as present even after a null update.
            this.purchaseList = new ArrayList<>();
            this.purchaseOrderIdList.clear();
            if (purchases != null) {
                this.purchaseList.addAll(purchases);
                for (Purchase purchase : purchases) {
                    this.purchaseOrderIdList.add(purchase.getOrderId());
                }
            }

            // An OK result marks billing ready, then replays parked requests in order: product
            // details, purchase, consume, and finally sends each purchase to the game.
            if (resultCode == BillingResponse.OK) {
                Log.i(TAG, "purchaseList got, Setup successful.");
                isSetupComplete = true;
                isSupported = true;

                if (isSetupComplete) {
                    UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnSetupComplete",
                            String.valueOf(BillingResponse.OK));
                }

                if (needRequestDetailAfterPurchaseGot) {
                    needRequestDetailAfterPurchaseGot = false;
                    // loadProductList posts to the background thread, so this returns before the
                    // new details query runs.
                    mainActivity.loadProductList(skusListParam);
                    skusListParam = null;
                }

                if (needMakePurchaseAfterPurchaseGot) {
                    needMakePurchaseAfterPurchaseGot = false;
                    mainActivity.makePurchase(makePurchase_orderId, makePurchase_sku,
                            makePurchase_uid, makePurchase_channel, makePurchase_skuType);

                    makePurchase_orderId = null;
                    makePurchase_sku = null;
                    makePurchase_uid = null;
                    makePurchase_channel = null;
                }

                if (needConsumeAfterPurchaseGot) {
                    needConsumeAfterPurchaseGot = false;
                    MainActivity.this.consume(consume_token);
                }

                // The purchase list is resent only when its order IDs differ from the previous
                // update.
                if (!compareCheck) {
                    if (purchaseList != null) {
                        EnsureCallPurchaseListInGame();
                    }
                }
            } else {
                // Any non-OK result reports ret -1 to the game, except a user cancel, which
                // reports 2; the value is sent as a string inside JSON, e.g. {"ret":"2"}.
                if (resultCode == BillingResponse.USER_CANCELED) {
                    resultCodeToGame = 2;
                }
                Log.i(TAG,
                        "onPurchasesUpdated resultCode=" + resultCode + ",resultCodeToGame="
                                + resultCodeToGame);
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret", String.valueOf(resultCodeToGame));
                    UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnTransactionComplete", json.toString());
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        }

        /**
         * Sends one OnTransactionComplete message per stored purchase, each a JSON object with the
         * purchase's time, IDs, raw JSON, signature, sku and the token that consume expects. If a
         * put fails, the object built so far is still sent.
         */
        public void EnsureCallPurchaseListInGame() {
            Log.d(TAG, "EnsureCallPurchaseListInGame");

            if (purchaseList != null) {
                for (Purchase purchase : purchaseList) {

                    Log.d(TAG, "found purchased item -> " + purchase.getOrderId());

                    JSONObject jObj = new JSONObject();

                    try {
                        jObj.put("purchaseTime", purchase.getPurchaseTime());
                        jObj.put("orderId", purchase.getOrderId());
                        jObj.put("originalJson", purchase.getOriginalJson());
                        jObj.put("packageName", purchase.getPackageName());
                        jObj.put("signature", purchase.getSignature());
                        jObj.put("sku", purchase.getSku());
                        jObj.put("token", purchase.getPurchaseToken());

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    Log.d(TAG, "OnTransactionComplete:" + purchase.getOrderId());

                    UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnTransactionComplete", jObj.toString());
                }
            }
        }

        public void SetSkuList(List<String> skuList) {
            this.skuList = skuList;
        }

        public void SetSkuDetailListInApp(List<SkuDetails> skuDetailsListInApp) {
            this.skuDetailsListInApp = skuDetailsListInApp;
        }

        public void SetSkuDetailListSubs(List<SkuDetails> skuDetailsListSubs) {
            this.skuDetailsListSubs = skuDetailsListSubs;
        }

        /**
         * Sends nothing until in-app details, subscription details and the purchase list are all
         * non-null; then sends one JSON array, in-app entries first, with description, price, sku,
         * title and type per product. A product whose fields fail to serialise is left out of the
         * array.
         */
        public void CheckProductListCallback() {
            Log.d(TAG, "CheckProductListCallback");
            if (skuDetailsListInApp != null && skuDetailsListSubs != null && purchaseList != null) {
                Log.d(TAG,
                        "this.skuDetailsListInApp != null && this.skuDetailsListSubs != null && this.purchaseList != null");
                List<SkuDetails> combinedList = new ArrayList<>();
                combinedList.addAll(skuDetailsListInApp);
                combinedList.addAll(skuDetailsListSubs);

                Log.d(TAG, "CheckProductListCallback combinedList.size=" + combinedList.size());

                JSONArray ja = new JSONArray();
                for (int i = 0; i < combinedList.size(); i++) {
                    SkuDetails sd = combinedList.get(i);
                    Log.d(TAG, "skuDetailsListInApp Detail:" + sd.toString());

                    JSONObject jObj = new JSONObject();

                    try {
                        jObj.put("description", sd.getDescription());
                        jObj.put("price", sd.getPrice());
                        jObj.put("sku", sd.getSku());
                        jObj.put("title", sd.getTitle());
                        jObj.put("type", sd.getType());
                        ja.put(jObj);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                }

                UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "OnProductInfoBack", ja.toString());
                Log.d(TAG, "query products return -> " + ja);
            }
        }

        /**
         * Clears the activity reference and the SKU data; the dispose step nulls the activity's
         * reference to this adapter right afterwards.
         */
        public void destroy() {
            mainActivity = null;
            skuList = null;
            skuDetailsListInApp = null;
            skusListParam = null;
        }
    }
}
