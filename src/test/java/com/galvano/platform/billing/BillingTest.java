/*
 * Drives in-app billing end to end under Robolectric for each Market the SDK supports. Each test
 * first calls a start helper, which puts the store's settings on the server, launches the game,
 * optionally writes the store version into the app's meta-data, and logs a guest in. Init,
 * details, buy and restore then go through Joyple.Billing and GalvanoIabService. Asynchronous
 * answers land in AtomicReferences awaited by waitFor, which also runs any store screen the SDK
 * starts for a result and returns its outcome through handBack. The helpers share the game, the
 * user key and the last purchase in fields, and stopBilling resets the service and the bill server
 * after each test.
 */
package com.galvano.platform.billing;

import static com.galvano.platform.TestHost.SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.alipay.sdk.app.PayTask;
import com.epicgames.ue4.GameActivity;
import com.galvano.platform.Joyple;
import com.galvano.platform.ServerTest;
import com.galvano.platform.TestHost;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.internal.JoypleStatusManager;
import com.galvano.platform.ue4.plugin.AuthPlugin;
import com.onestore.extern.iap.InAppPurchaseService;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import tw.com.mycard.paymentsdk.MyCardSDK;

/**
 * Billing from the game's calls on GalvanoIabService, store by store, against the server stand-in and the store
 * stand-ins. The store screens a call opens are run and their results handed back as a game does: to
 * GalvanoIabService.handleActivityResult, else through the activity to JoypleActivityHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends ServerTest {
    /**
     * Package under which installOneStore registers the ONE store app and the component of its
     * purchase service.
     */
    private static final String ONESTORE_PACKAGE = "com.skt.skaf.OA00018282";

    /**
     * The running game activity, set by start; waitFor and handBack take the screens it starts for
     * a result and route their results back through it.
     */
    private GameActivity game;
    /**
     * The guest's user key from login, used to read the payment keys the server issued to this
     * user.
     */
    private String userKey;

    @After
    public void stopBilling() {
        // Stops the singleton service so the next test's Init starts afresh, and ends the database
        // outage in case a test failed inside buyAndRestore while it was on.
        GalvanoIabService.getInstance().stopService();
        server.bill.setDatabaseDown(false);
    }

    // ---- Starting the game on each store ----

    /**
     * Starts the game on the market with the store's settings in the game's console and, when a key is given, the
     * store's version in the app's meta-data; then logs a guest in.
     */
    private void start(Market market, JSONObject marketInfo, String metaKey, int version) throws Exception {
        // The store settings go to the server under the market's code before the game starts, so
        // they are already there when Init runs.
        server.bill.setMarketInfo(SECRET, market.GetMarketCode(true), marketInfo);
        game = TestHost.startGame(server, market);
        if (metaKey != null) {
            Bundle metaData = new Bundle();
            metaData.putInt(metaKey, version);
            // Writes into the package info held for the game, so later meta-data reads see the
            // store version; a null key leaves the meta-data untouched.
            shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = metaData;
        }
        // Login comes last, after settings and meta-data, and its user key is kept for the server
        // queries below.
        userKey = login();
    }

    private String login() throws Exception {
        AuthPlugin auth = new AuthPlugin();
        auth.SetIgnoreEULA(true);
        auth.Login(1, "guest");
        // The login reply must carry code 1, else the test stops before an absent user key is
        // used.
        assertEquals(1, TestHost.reply("guest").getInt("code"));
        return Profile.getLoginUserKey();
    }

    private void startGoogle(int version) throws Exception {
        // The store class is reset before the gem is added, since its state is static and shared
        // across tests; details must show this gem as "$1.99".
        BillingClient.reset();
        BillingClient.addProduct("gem", "inapp", "Gem pack", "100 gems", 1990000, "USD");
        start(Market.GOOGLE, new JSONObject(), "iap:google_billing_version", version);
        // Init must succeed, so every Google test starts from a ready service.
        assertTrue(init().isSuccess());
    }

    /** For v4 the RECEIVE_SMS request is answered as given; returns init's result. */
    private JoypleResult<Void> startOneStore(int version, int smsAnswer) throws Exception {
        // Both ONE store APIs are reset and stocked with the gem at 1200, so either version sees
        // the same catalogue.
        IapPlugin.reset();
        IapPlugin.addProduct("gem", "Gem pack", "consumable", 1200, 0);
        InAppPurchaseService.reset();
        InAppPurchaseService.addProduct("gem", "Gem pack", 1200);
        // The version goes both to the console settings, as a string, and to the app's meta-data,
        // as an int.
        start(Market.ONESTORE, new JSONObject().put("appid", "OA00712345").put("api_version", "" + version), "iap:api_version", version);
        // Only v5 needs the ONE store app on the device before Init; v4 instead asks for
        // RECEIVE_SMS.
        if (version == 5) {
            installOneStore();
        }
        AtomicReference<JoypleResult<Void>> init = new AtomicReference<>();
        Joyple.Billing.Init(game, init::set);
        if (version == 4) {
            // v4's Init asks for RECEIVE_SMS and waits; the request is taken once it appears, and
            // the answer is handed to the activity as the system would.
            ShadowActivity.PermissionsRequest request = waitFor(() -> shadowOf(game).getLastRequestedPermission());
            assertEquals(Manifest.permission.RECEIVE_SMS, request.requestedPermissions[0]);
            // A grant is also recorded on the application, so a later permission check agrees with
            // the answer given.
            if (smsAnswer == PackageManager.PERMISSION_GRANTED) {
                shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
            }
            game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {smsAnswer});
        }
        // Init's success must follow the answer: granted gives success, denied gives failure. v5
        // asks nothing, and its callers pass PERMISSION_GRANTED, so success is expected there.
        assertEquals(smsAnswer == PackageManager.PERMISSION_GRANTED, waitFor(init::get).isSuccess());
        return init.get();
    }

    /** Installs the ONE store app: its package, and its purchase service that v5 binds to. */
    private void installOneStore() {
        // Registers the app's package, then its purchase service under that package, reachable by
        // the action intent, with bindService to it yielding the binder of a new
        // InAppPurchaseService.
        PackageInfo store = new PackageInfo();
        store.packageName = ONESTORE_PACKAGE;
        shadowOf(game.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(ONESTORE_PACKAGE, InAppPurchaseService.class.getName());
        shadowOf(game.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(game.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.onestore.extern.iap.InAppBillingService.ACTION"));
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(service, new InAppPurchaseService().onBind(null));
    }

    private void startMyCard() throws Exception {
        MyCardSDK.reset();
        // MyCard takes no version and no meta-data key; the console holds only its web URL.
        start(Market.MYCARD, new JSONObject().put("weburl", "https://test.dev-mycard.example/pay"), null, 0);
        assertTrue(init().isSuccess());
    }

    private void startAlipay() throws Exception {
        PayTask.reset();
        // A fresh 1024-bit RSA key is made per run; its private half, PKCS#8 encoded and then
        // Base64 without line breaks, goes to the console as appsecret.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        String privateKey = Base64.encodeToString(generator.generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP);
        // The callback URL names the test server's notify path, so that notification reaches the
        // same server that records receipts.
        start(Market.ALIPAY, new JSONObject().put("service_status", 1).put("callbackurl", server.baseUrl() + "/alipay/notify")
                .put("appid", "2021000000000001").put("appsecret", privateKey), null, 0);
        assertTrue(init().isSuccess());
    }

    private void startAmazon() throws Exception {
        PurchasingService.reset();
        // The gem's display price "$1.99" is what details must hand back.
        PurchasingService.addProduct("gem", ProductType.CONSUMABLE, "Gem pack", "100 gems", "$1.99");
        start(Market.AMAZON, new JSONObject(), null, 0);
        assertTrue(init().isSuccess());
    }

    // ---- The game's calls ----

    private JoypleResult<Void> init() throws Exception {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        // The callback may come later; waitFor idles the looper until it sets the reference.
        Joyple.Billing.Init(game, result::set);
        return waitFor(result::get);
    }

    private List<IabSkuDetails> details(String... skus) throws Exception {
        AtomicReference<JoypleResult<List<IabSkuDetails>>> result = new AtomicReference<>();
        GalvanoIabService.getInstance().queryItemDetails(false, Arrays.asList(skus), result::set);
        // On failure the message shows the whole result.
        assertTrue(waitFor(result::get).toString(), result.get().isSuccess());
        return result.get().getContent();
    }

    /**
     * The purchase from the latest buy, paid or not; buyAndRestore reads its payment key to find
     * the server's receipt.
     */
    private IabPurchase bought;

    /** Buys through the game's short call; returns the result, and keeps the purchase in {@link #bought}. */
    private IabResult buy(String sku) throws Exception {
        AtomicReference<IabResult> result = new AtomicReference<>();
        // Price 1200 and name "Gem pack" are passed for every sku, including ones the store does
        // not list.
        GalvanoIabService.getInstance().buyItem(sku, 1200, "Gem pack", (r, purchase) -> {
            // bought is set before the result, so once waitFor sees the result the purchase is
            // already in place.
            bought = purchase;
            result.set(r);
        });
        return waitFor(result::get);
    }

    private List<String> restore() throws Exception {
        AtomicReference<IabResult> result = new AtomicReference<>();
        List<String> keys = new ArrayList<>();
        GalvanoIabService.getInstance().restoreItems((r, paymentKeys) -> {
            // A null key list is taken as empty, so callers always get a list.
            keys.addAll(paymentKeys == null ? Collections.<String>emptyList() : paymentKeys);
            result.set(r);
        });
        // Restore must end with response 0 before its keys are returned.
        assertEquals(0, waitFor(result::get).getResponse());
        return keys;
    }

    /** The payment key that the server issued to the user last. */
    private String lastKey() {
        // Keys come in the order issued, so the last belongs to the latest buy; with no keys,
        // get(-1) throws.
        List<String> keys = server.bill.paymentKeys(userKey);
        return keys.get(keys.size() - 1);
    }

    /** The payment keys that the server issued to the user and that never got a receipt. */
    private List<String> keysWithoutReceipt() {
        List<String> keys = new ArrayList<>();
        for (String key : server.bill.paymentKeys(userKey)) {
            // A key counts while the server holds no receipt for it, whether its buy failed, was
            // cancelled or is pending.
            if (server.bill.receiptOf(key) == null) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Idles the main looper, running the store screens that the game was asked to open, until the probe answers.
     */
    private <T> T waitFor(Callable<T> probe) throws Exception {
        return TestHost.waitFor("no answer", () -> {
            // Only screens started for a result with an explicit component are run here; an
            // action-only intent, such as the browser view in oneStoreV5Screens, stays queued for
            // the test to take.
            ShadowActivity.IntentForResult started = shadowOf(game).peekNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null) {
                // The intent leaves the queue before the screen is built, so each screen runs
                // once.
                shadowOf(game).getNextStartedActivityForResult();
                // The screen class is loaded by name and taken through create only; whatever
                // result it set by then is handed back.
                Activity screen = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), started.intent).create().get();
                handBack(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            }
            // The probe is asked after each pass, so a result handed back in this pass can answer
            // it at once.
            return probe.call();
        });
    }

    /** Runs the action and returns the status that the SDK notified meanwhile. */
    private JoypleStatusManager.Status statusDuring(Callable<?> action) throws Exception {
        AtomicReference<JoypleStatusManager.Status> status = new AtomicReference<>();
        JoypleStatusManager.StatusCallback listener = status::set;
        // Added before the action runs, so a status notified during it is not missed.
        JoypleStatusManager.getInstance().addStatusCallback(listener);
        try {
            action.call();
            // If several statuses arrive, the one last set when the probe is asked is returned.
            return waitFor(status::get);
        } finally {
            // Removed even when the action throws, so later tests see no stale listener.
            JoypleStatusManager.getInstance().removeStatusCallback(listener);
        }
    }

    /** As a game's onActivityResult does. */
    private void handBack(int requestCode, int resultCode, Intent data) {
        // The service gets first claim on the result; only when it returns false does the
        // activity's onActivityResult run.
        if (!GalvanoIabService.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            shadowOf(game).callOnActivityResult(requestCode, resultCode, data);
        }
    }

    // ---- Each store: init, details, a paid buy, restore ----

    /**
     * After init: the details, a paid buy whose receipt the server records and whose item the store uses up, then a
     * paid buy while the bill server's database is down (the store keeps it paid), then restore. A store that lists
     * its unused purchases hands that one to the server; for the others the server's list names its key.
     */
    private void buyAndRestore(Runnable payNext, String price, boolean storeRestores) throws Exception {
        List<IabSkuDetails> details = details("gem");
        // A null price means the store lists no details at all, as for MyCard and Alipay.
        if (price == null) {
            assertTrue(details.isEmpty());
        } else {
            assertEquals(1, details.size());
            assertEquals("gem", details.get(0).getSku());
            assertEquals(price, details.get(0).getPrice());
        }

        // Each buy needs payNext first; without it the purchase stays unpaid and buy ends with an
        // error, as the unpaid tests show.
        payNext.run();
        assertEquals(0, buy("gem").getResponse());
        JSONObject receipt = server.bill.receiptOf(bought.getPaymentKey());
        assertNotNull("no receipt for " + bought.getPaymentKey(), receipt);
        assertEquals("gem", receipt.getString("product_id"));

        // With the database down, buy must answer -5 and its key is left without a receipt.
        server.bill.setDatabaseDown(true);
        payNext.run();
        assertEquals(-5, buy("gem").getResponse());
        server.bill.setDatabaseDown(false);
        // The key of that second buy, read once the outage has ended.
        String unrecorded = lastKey();

        List<String> restored = restore();
        // keysWithoutReceipt runs after restore, so a key whose receipt restore just saved no
        // longer counts; restore must list exactly the keys still unrecorded.
        assertEquals(keysWithoutReceipt(), restored);
        // True for Google, ONE store v5 and Amazon, whose restore saves the second buy's receipt;
        // for ONE store v4, MyCard and Alipay it stays missing.
        assertEquals(storeRestores, server.bill.receiptOf(unrecorded) != null);
    }

    @Test
    public void googleV1InitDetailsBuyRestore() throws Exception {
        startGoogle(1);
        buyAndRestore(BillingClient::payNextPurchase, "$1.99", true);
    }

    @Test
    public void googleV2InitDetailsBuyRestore() throws Exception {
        startGoogle(2);
        buyAndRestore(BillingClient::payNextPurchase, "$1.99", true);
    }

    @Test
    public void oneStoreV4InitDetailsBuyRestore() throws Exception {
        startOneStore(4, PackageManager.PERMISSION_GRANTED);
        buyAndRestore(IapPlugin::payNextPurchase, "1200", false);
    }

    @Test
    public void oneStoreV5InitDetailsBuyRestore() throws Exception {
        startOneStore(5, PackageManager.PERMISSION_GRANTED);
        buyAndRestore(InAppPurchaseService::payNextPurchase, "1200", true);
    }

    @Test
    public void myCardInitDetailsBuyRestore() throws Exception {
        startMyCard();
        buyAndRestore(MyCardSDK::payNextPurchase, null, false);
    }

    @Test
    public void alipayInitDetailsBuyRestore() throws Exception {
        startAlipay();
        buyAndRestore(PayTask::payNextOrder, null, false);
    }

    @Test
    public void amazonInitDetailsBuyRestore() throws Exception {
        startAmazon();
        buyAndRestore(PurchasingService::payNextPurchase, "$1.99", true);
    }

    // ---- Each store: an unpaid buy ends as cancelled ----

    @Test
    public void unpaidBuyIsCancelledOnGoogleV1() throws Exception {
        // No payNextPurchase call, so the purchase is left unpaid.
        startGoogle(1);
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, buy("gem").getResponse());
    }

    @Test
    public void unpaidBuyIsCancelledOnOneStoreV4() throws Exception {
        startOneStore(4, PackageManager.PERMISSION_GRANTED);
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, buy("gem").getResponse());
    }

    @Test
    public void unpaidBuyIsCancelledOnOneStoreV5() throws Exception {
        startOneStore(5, PackageManager.PERMISSION_GRANTED);
        // v5 reports cancellation with its own ONE store code.
        assertEquals(IabResult.ONESTORE_RESULT_USER_CANCELED, buy("gem").getResponse());
    }

    @Test
    public void unpaidBuyIsCancelledOnMyCard() throws Exception {
        startMyCard();
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, buy("gem").getResponse());
    }

    @Test
    public void unpaidBuyIsCancelledOnAlipay() throws Exception {
        startAlipay();
        assertEquals(IabResult.ALIPAY_ERROR_USER_CANCELED, buy("gem").getResponse());
    }

    @Test
    public void unpaidBuyIsCancelledOnAmazon() throws Exception {
        startAmazon();
        assertEquals(IabResult.AMAZON_ERROR_PURCHASE_DAFAULT_FAIL, buy("gem").getResponse());
    }

    /** Google v2's answers map to IabResult: cancelled, item unavailable, item already owned. */
    @Test
    public void googleV2StoreErrorsMapToIabResult() throws Exception {
        startGoogle(2);
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, buy("gem").getResponse());
        // sword was never added to the catalogue, so the store finds no such item.
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, buy("sword").getResponse());
        // Redeeming gem grants it, so a later paid buy of the same gem is refused as already
        // owned.
        BillingClient.redeemPromoCode(game.getPackageName(), "gem");
        BillingClient.payNextPurchase();
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, buy("gem").getResponse());
    }

    // ---- Store by store: the extra jobs ----

    /** A promo code redeemed in the store shows up on restore as an external payment, which the game then buys. */
    @Test
    public void googleV2ExternalPayment() throws Exception {
        startGoogle(2);
        BillingClient.redeemPromoCode(game.getPackageName(), "gem");
        // Restore runs inside statusDuring so the external-payment status is caught as it is
        // notified.
        assertEquals(JoypleStatusManager.Status.BILLING_GOOGLE_EXTERNAL_PAYMENT, statusDuring(this::restore));
        AtomicReference<JoypleResult<List<GoogleExternalPayment>>> items = new AtomicReference<>();
        GalvanoIabService.getInstance().getExternalPaymentItems(items::set);
        assertEquals(1, waitFor(items::get).getContent().size());
        assertEquals("gem", items.get().getContent().get(0).getProductId());

        AtomicReference<JoypleResult<IabPurchase>> purchase = new AtomicReference<>();
        GalvanoIabService.getInstance().buyItemWithExternalPayment("gem", userKey, "Gem pack", purchase::set);
        assertTrue(waitFor(purchase::get).toString(), purchase.get().isSuccess());
        assertEquals("gem", server.bill.receiptOf(purchase.get().getContent().getPaymentKey()).getString("product_id"));
        // Cleared so waitFor waits for the second reply instead of returning the first list.
        items.set(null);
        GalvanoIabService.getInstance().getExternalPaymentItems(items::set);
        // After the external buy, the promo purchase is no longer listed.
        assertTrue(waitFor(items::get).getContent().isEmpty());
    }

    /** A purchase paid later: the buy ends as pending; when the payment completes, the receipt reaches the server. */
    @Test
    public void googleV2PendingPurchaseCompletesLater() throws Exception {
        startGoogle(2);
        // Payment for the next purchase is held back, so buy ends pending.
        BillingClient.payNextPurchaseLater();
        assertEquals(IabResult.BILLING_ERROR_PANDING, buy("gem").getResponse());
        String key = lastKey();
        // The key is issued, but no receipt is saved while the purchase is pending.
        assertNull(server.bill.receiptOf(key));

        assertEquals(JoypleStatusManager.Status.BILLING_GOOGLE_PENDING_SUCCESS, statusDuring(() -> {
            // Completing inside statusDuring means the pending-success status notified here is
            // returned.
            BillingClient.completePendingPurchases();
            return null;
        }));
        assertEquals("gem", server.bill.receiptOf(key).getString("product_id"));
    }

    @Test
    public void oneStoreV4DeniedSmsPermissionFailsInit() throws Exception {
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED,
                startOneStore(4, PackageManager.PERMISSION_DENIED).getErrorCode());
        // A denied permission also shows a toast.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    /** The details reply holds the whole catalogue: the receipt carries the bought product's price (D6). */
    @Test
    public void oneStoreV4ReceiptCarriesTheBoughtProductsPrice() throws Exception {
        startOneStore(4, PackageManager.PERMISSION_GRANTED);
        // Added after Init, so the reply holds two products and the receipt must carry gem_big's
        // 5500, not the gem's 1200.
        IapPlugin.addProduct("gem_big", "Big gem pack", "consumable", 5500, 0);
        IapPlugin.payNextPurchase();
        assertEquals(0, buy("gem_big").getResponse());
        assertEquals("5500", server.bill.receiptOf(bought.getPaymentKey()).getString("product_price"));
    }

    /** A store error code is lowered into the ONE store range (D7): a request that does not validate. */
    @Test
    public void oneStoreV4ErrorCodesAreLowered() throws Exception {
        startOneStore(4, PackageManager.PERMISSION_GRANTED);
        // sword is not in the catalogue; the store's failure reaches the game as the lowered ONE
        // store code.
        assertEquals(IabResult.ONESTORE_REQUEST_FAILED_VAILDATION_ERROR, buy("sword").getResponse());
    }

    /** Without the ONE store app, then logged out of it: its install, login and purchase screens. */
    @Test
    public void oneStoreV5Screens() throws Exception {
        IapPlugin.reset();
        InAppPurchaseService.reset();
        InAppPurchaseService.addProduct("gem", "Gem pack", 1200);
        // The app is not installed and its account is logged out, so Init and details each stop at
        // a dialog first.
        InAppPurchaseService.setLoggedIn(false);
        start(Market.ONESTORE, new JSONObject().put("appid", "OA00712345").put("api_version", "5"), "iap:api_version", 5);

        AtomicReference<JoypleResult<Void>> init = new AtomicReference<>();
        Joyple.Billing.Init(game, init::set);
        // Confirming the install dialog opens a browser with ACTION_VIEW; waitFor leaves that
        // intent queued, as it has no component.
        clickConfirm();
        ShadowActivity.IntentForResult browser = waitFor(() -> shadowOf(game).getNextStartedActivityForResult());
        assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
        // The app is installed before the browser's result is handed back, so the check that
        // follows finds it and Init succeeds.
        installOneStore();
        handBack(browser.requestCode, Activity.RESULT_OK, null);
        assertTrue(waitFor(init::get).isSuccess());

        AtomicReference<JoypleResult<List<IabSkuDetails>>> details = new AtomicReference<>();
        GalvanoIabService.getInstance().queryItemDetails(false, Collections.singletonList("gem"), details::set);
        clickConfirm(); // the login dialog; its login screen logs the user in, without which the store answers nothing
        assertEquals("1200", waitFor(details::get).getContent().get(0).getPrice());

        InAppPurchaseService.payNextPurchase();
        assertEquals(0, buy("gem").getResponse());
    }

    private void clickConfirm() throws Exception {
        // The probe yields null rather than false until a showing dialog exists, as the other
        // probes here yield null until their answer arrives.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? true : null);
        // The confirm button is found through JR by its resource name.
        ShadowDialog.getLatestDialog().findViewById(JR.id("joyple_dialog_confirm_2_btn")).performClick();
    }

    /** A receipt sent from a pool thread, as restore does, answers on the main thread (common D8). */
    @Test
    public void alipayReceiptFromAPoolThread() throws Exception {
        startAlipay();
        AtomicReference<JoypleResult<JSONObject>> result = new AtomicReference<>();
        IabPurchase purchase = new IabPurchase();
        // The purchase carries only the user key.
        purchase.setUserKey(userKey);
        // The request starts on a JoypleThreadManager pool thread, not the main thread.
        JoypleThreadManager.getInstance().execute(() -> JoypleIabAPI.requestSaveReceipt(purchase, result::set));
        // The answer must arrive while waitFor idles the main looper, with error code -103 for
        // this bare purchase.
        assertEquals(-103, waitFor(result::get).getErrorCode());
    }
}
