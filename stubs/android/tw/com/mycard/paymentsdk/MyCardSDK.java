/*
 * Stand-in for the MyCard payment SDK's tw.com.mycard.paymentsdk.MyCardSDK, together with the
 * MyCard side it pays through: the trades the merchant server registered (auth code to
 * FacTradeSeq) and the trades paid, kept in memory for the whole process, one set each for the
 * sandbox and the live environment.
 *
 * StartPayActivityForResult opens the pay screen (MyCardPayActivity) for request code 9999; it
 * answers through the activity result: RESULT_CANCELED when the buyer closes it, which is what
 * happens unless a test has called payNextPurchase(); otherwise RESULT_OK with the result JSON
 * {returnCode, payResult, returnMsg, myCardTradeNO, facTradeSeq, paymentType} in the extra
 * Config.PaySDK_Result. An auth code MyCard does not know is answered with returnCode "0".
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCardSDK {
    static final int REQUEST_CODE_PAY = 9999;
    static final String EXTRA_SANDBOX = "sandbox";
    static final String EXTRA_AUTH_CODE = "auth_code";

    private static final Object sLock = new Object();
    /** FacTradeSeq by auth code, live and sandbox. */
    private static final Map<String, String> sLiveTrades = new HashMap<>();
    private static final Map<String, String> sSandboxTrades = new HashMap<>();
    /** Result JSON by auth code of the trades paid. */
    private static final Map<String, JSONObject> sPaidTrades = new HashMap<>();
    private static boolean sPayNext;
    private static int sTradeCount;

    private final Activity mActivity;

    public MyCardSDK(Activity activity) {
        mActivity = activity;
    }

    public void StartPayActivityForResult(boolean isSandBoxMode, String authCode) {
        Intent intent = new Intent(mActivity, MyCardPayActivity.class);
        intent.putExtra(EXTRA_SANDBOX, isSandBoxMode);
        intent.putExtra(EXTRA_AUTH_CODE, authCode);
        mActivity.startActivityForResult(intent, REQUEST_CODE_PAY);
    }

    // ---- MyCard's side, driven by tests ----

    /**
     * What the merchant server's AuthGlobal call does: registers a trade and the auth code MyCard
     * issued for it.
     */
    public static void registerTrade(boolean sandbox, String authCode, String facTradeSeq) {
        synchronized (sLock) {
            (sandbox ? sSandboxTrades : sLiveTrades).put(authCode, facTradeSeq);
        }
    }

    /**
     * The buyer pays on the next pay screen.
     */
    public static void payNextPurchase() {
        synchronized (sLock) {
            sPayNext = true;
        }
    }

    /**
     * Forgets the trades and the next answer.
     */
    public static void reset() {
        synchronized (sLock) {
            sLiveTrades.clear();
            sSandboxTrades.clear();
            sPaidTrades.clear();
            sPayNext = false;
        }
    }

    /**
     * The buyer's answer on the pay screen. Returns null when the buyer closes the screen.
     */
    static JSONObject answerPay(boolean sandbox, String authCode) {
        synchronized (sLock) {
            if (!sPayNext) {
                return null;
            }
            sPayNext = false;

            try {
                JSONObject result = new JSONObject();
                String facTradeSeq = (sandbox ? sSandboxTrades : sLiveTrades).get(authCode);
                if (facTradeSeq == null || sPaidTrades.containsKey(authCode)) {
                    result.put("returnCode", "0");
                    result.put("payResult", "0");
                    result.put("returnMsg", "AuthCode is invalid or already used");
                    return result;
                }

                sTradeCount++;
                result.put("returnCode", "1");
                result.put("payResult", "3");
                result.put("returnMsg", "Success");
                result.put("myCardTradeNO", String.format(Locale.US, "MC%012d", sTradeCount));
                result.put("facTradeSeq", facTradeSeq);
                result.put("paymentType", "COSTPOINT");
                sPaidTrades.put(authCode, result);
                return result;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
