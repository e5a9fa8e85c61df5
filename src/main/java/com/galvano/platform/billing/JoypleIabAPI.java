/*
 * Sends billing requests to the bill server as POST requests and hands each JSON answer back
 * through a JoypleResultCallback. Every request carries the client secret and the market code of
 * the current market from GameInfoManager, and most also carry a user key. The asynchronous calls
 * pass their answers through a JoypleServerResponseHandler tagged with the calling method's name.
 * Saving a receipt branches on the market. Google and OneStore first look up the product details
 * so they can send its price, currency and purchase data. Alipay uses a worker thread that retries
 * delayed receipts and posts the outcome to the main thread, and the remaining markets send the
 * receipt as it is.
 */
package com.galvano.platform.billing;

import android.os.Handler;
import android.os.Looper;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleIabAPI {
  private final static String TAG = JoypleUtil.GetClassTagName(JoypleIabAPI.class);
  private static final String CLIENT_SECRET_PARAMETER_KEY = "client_secret";
  private static final String USERKEY_PARAMETER_KEY = "userkey";
  private static final String MERKET_CODE_KEY = "market_code";
  private static final String PRODUCT_ID_KEY = "product_id";
  /**
   * These endpoint URLs are built once, when the class is first loaded, from the bill server URL
   * that JoypleServer reports at that moment, so a later change of that URL does not reach them.
   */
  final private static String GALVANO_BILL_MARKETINFO_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/init";
  final private static String GALVANO_BILL_TOKEN_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/key";
  final private static String GALVANO_BILL_RESTORE_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/fail/restore";
  final private static String GALVANO_BILL_SUBSCRIPTION_CHECK_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/subscription/check";
  final private static String GALVANO_BILL_SUBSCRIPTION_EXPIRES_CHECK_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/subscription/check-expires";
  final private static String GALVANO_BILL_RECEIPT_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/receipt";
  /**
   * Base step in milliseconds for the Alipay receipt retry delay; requestSaveReceiptWithChina
   * multiplies it by the attempt number.
   */
  private final static int RETRY_PAY_RECEIPT_CALL_THREAD_TIME = 1000;
  /**
   * Server errorCode that marks a receipt as delayed.
   */
  private static final int DELAY_RECEIPT_CALLBACK = -117;

  /**
   * Asks the server to check a subscription by its transaction. The order id is sent as
   * transaction_id, and the user key is the currently logged-in one from Profile rather than one
   * carried by an item.
   */
  static void requestPaySubscriptionCheck(String orderId, final JoypleResultCallback<JSONObject> callback) {
    AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GALVANO_BILL_SUBSCRIPTION_CHECK_API).method(HttpMethod.POST)
            .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
            .addParameters(USERKEY_PARAMETER_KEY, Profile.getLoginUserKey())
            .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true))
            .addParameters("transaction_id", orderId);
    new JSONRequestRunner(requestBuilder).call(new JoypleServerResponseHandler(TAG + "requestPaySubscriptionCheck", callback));
  }

  /**
   * Asks the server about a subscription's expiry, using the item's own user key and product id
   * and sending the item's subscription flag along.
   */
  static void requestPaySubscriptionExpireCheck(JoypleInAppItem item, final JoypleResultCallback<JSONObject> callback) {

    AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GALVANO_BILL_SUBSCRIPTION_EXPIRES_CHECK_API).method(HttpMethod.POST)
            .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
            .addParameters(USERKEY_PARAMETER_KEY, item.getUserKey())
            .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true))
            .addParameters(PRODUCT_ID_KEY, item.getProductId())
            .addParameters("is_subscription ", item.isSubscription());
    new JSONRequestRunner(requestBuilder).call(new JoypleServerResponseHandler(TAG + "requestPaySubscriptionExpireCheck", callback));

  }

  /**
   * Asks the server to restore failed payments; only the user key and the market identify what to
   * restore, since no product or order is sent.
   */
  static void requestPaymentFailRestore(String joypleUserKey, final JoypleResultCallback<JSONObject> callback) {

    AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GALVANO_BILL_RESTORE_API).method(HttpMethod.POST)
            .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
            .addParameters(USERKEY_PARAMETER_KEY, joypleUserKey)
            .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true));
    new JSONRequestRunner(requestBuilder).call(new JoypleServerResponseHandler(TAG + "requestPaymentFailRestore", callback));

  }

  /**
   * Public entry for a payment token when there is no recipient; it passes an empty to_userkey.
   */
  public static void requestPaymentIabToken(JoypleInAppItem inappItem, final JoypleResultCallback<JSONObject> callback) {
    requestPaymentIabToken(inappItem, "", callback);
  }

  /**
   * Requests a payment token for the item. extra_data is the item's market-specific JSON from
   * toExtraJSONString, which is an empty string if building it failed. The device's local IP goes
   * along, and the rooted check is sent as 1 or 0 rather than as a boolean.
   */
  static void requestPaymentIabToken(JoypleInAppItem inappItem, String toUserkey, final JoypleResultCallback<JSONObject> callback) {

    AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GALVANO_BILL_TOKEN_API).method(HttpMethod.POST)
            .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
            .addParameters(USERKEY_PARAMETER_KEY, inappItem.getUserKey())
            .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true))
            .addParameters("to_userkey", toUserkey)
            .addParameters("extra_data", inappItem.toExtraJSONString())
            .addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress())
            .addParameters("rooting", (DeviceUtilsManager.getInstance().isRooted()) ? 1 : 0);

    new JSONRequestRunner(requestBuilder).call(new JoypleServerResponseHandler(TAG + "requestPaymentIabToken", callback));

  }

  /**
   * Fetches market information for the current market; only the client secret and market code are
   * sent, so no logged-in user is needed.
   */
  static void requestPaymentMarketInfo(final JoypleResultCallback<JSONObject> callback) {

    AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GALVANO_BILL_MARKETINFO_API).method(HttpMethod.POST)
            .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
            .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true));
    new JSONRequestRunner(requestBuilder).call(new JoypleServerResponseHandler(TAG + "requestPaymentMarketInfo", callback));
  }

  /**
   * Sends a finished purchase's receipt to the server, choosing the route by the market in
   * GameInfoManager at call time; the callback gets the server's JSON or a failure result.
   */
  public static void requestSaveReceipt(final IabPurchase iabPurchase, final JoypleResultCallback<JSONObject> callback) {

    switch (GameInfoManager.GetInstance().GetMarket()) {
      // Alipay goes through the retrying worker thread, so its callback arrives later, on the main
      // thread.
      case ALIPAY:

        requestSaveReceiptWithChina(iabPurchase, callback);
        break;
      // Google and OneStore first query the store for the product's details, because the price and
      // currency sent with the receipt come from those details rather than from the purchase.
      case GOOGLE:
      case ONESTORE:
        List<String> skuIds = new ArrayList<>();
        skuIds.add(iabPurchase.getProductId());
        GalvanoIabService.getInstance().queryItemDetails(iabPurchase.isSubscription(), skuIds, new JoypleResultCallback<List<IabSkuDetails>>() {
          @Override
          public void onResult(JoypleResult<List<IabSkuDetails>> result) {
            // A failed detail lookup ends the save here with the lookup's error code and message,
            // and no receipt request is sent.
            if (!result.isSuccess()) {
              callback.onResult(JoypleResult.getFailResult(result.getErrorCode(), result.getErrorMessage()));
              return;
            }
            AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GALVANO_BILL_RECEIPT_API).method(HttpMethod.POST)
                    .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
                    .addParameters(USERKEY_PARAMETER_KEY, iabPurchase.getUserKey())
                    .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true))
                    .addParameters(PRODUCT_ID_KEY, iabPurchase.getProductId())
                    .addParameters("payment_key", iabPurchase.getPaymentKey())
                    .addParameters("order_id", iabPurchase.getOrderId())
                    .addParameters("money_type", iabPurchase.getMoneyType())
                    .addParameters("receipt", iabPurchase.getToken())
                    .addParameters("transaction", iabPurchase.getReceipt())
                    .addParameters("is_subscription", iabPurchase.isSubscription());

            // The details of the bought product: a store may answer with more products than asked for.
            IabSkuDetails iabSkuDetails = result.getContent().get(0);
            // The last matching entry wins; if none matches, the first entry stays in use.
            for (IabSkuDetails details : result.getContent()) {
              if (details.getSku().equals(iabPurchase.getProductId())) iabSkuDetails = details;
            }

            // OneStore details give the price directly, while Google gives it in micros: a
            // priceAmountMicros of 1990000 divided by 1000000 sends 1.99.
            if (GameInfoManager.GetInstance().GetMarket() == Market.ONESTORE) {
              requestBuilder.addParameters("product_price", iabSkuDetails.getPrice());
            } else {
              double microFactor = 1000000;
              requestBuilder.addParameters("product_price", iabSkuDetails.getPriceAmountMicros() / microFactor);
            }

            // Extra purchase data is sent as one JSON string holding the product's currency, the
            // device locale as country, the purchase time and the package name.
            JSONObject purchaseInfo = new JSONObject();
            try {
              purchaseInfo.put("currency", iabSkuDetails.getPriceCurrencyCode());
              purchaseInfo.put("country", DeviceUtilsManager.getInstance().getLocale());
              purchaseInfo.put("purchase_time", iabPurchase.getPurchaseTime());
              purchaseInfo.put("package_name", iabPurchase.getPackageName());

              // A login type of -1 means none is known; only a Kakao login adds the Kakao id as
              // uid together with the login type.
              if (iabPurchase.getLoginType() != -1) {
                AuthType authType;
                authType = AuthType.valueOf(iabPurchase.getLoginType());
                JoypleLogger.d(TAG + "user_purchase_data authType : " + authType);
                if (authType == AuthType.KAKAO) {
                  purchaseInfo.put("uid", iabPurchase.getKakaoId());
                  purchaseInfo.put("login_type", iabPurchase.getLoginType());
                }
              }
              // If building the JSON throws, user_purchase_data is left out, but the receipt
              // request below is still sent.
              requestBuilder.addParameters("user_purchase_data", purchaseInfo.toString());
            } catch (JSONException e) {
              JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
            }
            new JSONRequestRunner(requestBuilder)
                    .call(new JoypleServerResponseHandler(TAG + "requestSaveReceipt", callback));
          }
        });
        break;

      // Other markets send the receipt at once, without product_price or user_purchase_data.
      default:
        AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GALVANO_BILL_RECEIPT_API).method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, iabPurchase.getUserKey())
                .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true))
                .addParameters(PRODUCT_ID_KEY, iabPurchase.getProductId())
                .addParameters("payment_key", iabPurchase.getPaymentKey())
                .addParameters("order_id", iabPurchase.getOrderId())
                .addParameters("money_type", iabPurchase.getMoneyType())
                .addParameters("receipt", iabPurchase.getToken())
                .addParameters("transaction", iabPurchase.getReceipt())
                .addParameters("is_subscription", iabPurchase.isSubscription());
        new JSONRequestRunner(requestBuilder).call(new JoypleServerResponseHandler(TAG + "requestSaveReceipt", callback));
        break;
    }

  }

  /**
   * Blocking receipt save used by the Alipay retry loop; unlike the other routes, it takes
   * product_price from the purchase itself. It returns only once get() yields the answer, which is
   * why its caller runs it on its own thread, and that caller reads a null return as a failed
   * request.
   */
  private static JSONObject requestSaveReceiptInternal(final IabPurchase iabPurchase) {
    AbstractRequest.Builder requestBuilder = new AbstractRequest.Builder(GALVANO_BILL_RECEIPT_API).method(HttpMethod.POST)
            .addParameters(CLIENT_SECRET_PARAMETER_KEY, GameInfoManager.GetInstance().GetClientSecret())
            .addParameters(USERKEY_PARAMETER_KEY, iabPurchase.getUserKey())
            .addParameters(MERKET_CODE_KEY, GameInfoManager.GetInstance().GetMarket().GetMarketCode(true))
            .addParameters(PRODUCT_ID_KEY, iabPurchase.getProductId())
            .addParameters("payment_key", iabPurchase.getPaymentKey())
            .addParameters("order_id", iabPurchase.getOrderId())
            .addParameters("product_price", iabPurchase.getPrice())
            .addParameters("money_type", iabPurchase.getMoneyType())
            .addParameters("receipt", iabPurchase.getToken())
            .addParameters("transaction", iabPurchase.getReceipt())
            .addParameters("is_subscription", iabPurchase.isSubscription());
    return new JSONRequestRunner(requestBuilder).get();
  }

  /**
   * Saves an Alipay receipt on a new thread and keeps trying while the server reports the receipt
   * as delayed.
   */
  static void requestSaveReceiptWithChina(final IabPurchase iabPurchase, final JoypleResultCallback<JSONObject> callback) {
    // The callback is delivered on the main thread, whichever thread calls this (a pool thread may).
    final Handler handler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override
      public void run() {
        // At most three attempts are made. If every answer is code -117, the waits after them are
        // 1000, 2000 and 3000 ms, and the loop then ends with isResult false, so the failure
        // carries -117 and the server's errorType.
        int maxRetryCount = 3;
        boolean isResult = false;
        JSONObject apiResult = null;

        int error_code = 0;
        String errorMsg = "";
        for (int retryCount = 0; retryCount < maxRetryCount; retryCount++) {
          apiResult = requestSaveReceiptInternal(iabPurchase);

          // No answer at all stops the retries and reports error code 5 with an empty message.
          if (apiResult == null) {
            error_code = 5;
            break;
          }

          // Any non-zero status counts as success and passes the whole answer on; a status of 0,
          // or no status at all, means an error object is expected.
          int status = apiResult.optInt("status");
          if (status != 0)
          {
            isResult = true;
            break;
          }

          // The error is kept so that the failure reported after the loop carries the last server
          // code and type.
          error_code = apiResult.optJSONObject("error").optInt("errorCode");
          errorMsg = apiResult.optJSONObject("error").optString("errorType");

          // Only a delayed receipt is retried, with a growing delay
          if(error_code != DELAY_RECEIPT_CALLBACK)
          {
            break;
          }

          JoypleLogger.d(TAG + String.format(Locale.US, "Save Receipt (%d) : Retry Count %d", error_code, (retryCount + 1)));

          int delayTime = (retryCount + 1) * RETRY_PAY_RECEIPT_CALL_THREAD_TIME;
          // An interrupted sleep is only logged, and the loop goes on to the next attempt.
          try {
            JoypleLogger.d(TAG + "Save Receipt " + error_code + " : Retry count " + retryCount + " delayTime : " + delayTime);
            Thread.sleep(delayTime);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        // Without a callback the result is dropped; otherwise the loop's values are copied into
        // final locals so that the posted Runnable can read them.
        if (callback != null) {
          final boolean _isResult = isResult;
          final JSONObject _apiResult = apiResult;
          final int _error_code = error_code;
          final String _errorMsg = errorMsg;

          handler.post(new Runnable() {
            @Override
            public void run() {
              if (_isResult) {
                callback.onResult(JoypleResult.getSuccessResult(_apiResult));
              } else {
                callback.onResult(JoypleResult.getFailResult(_error_code, _errorMsg));
              }
            }
          });
        }
      }
    }).start();

  }
}
