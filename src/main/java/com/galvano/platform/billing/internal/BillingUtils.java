/*
 * Keeps a small local record that maps payment keys to order ids in the common shared preferences.
 * The record is one JSON array string of {"payment_key","order_id"} objects stored under a single
 * preference key. saveLocalPayInfo reads the array, adds an entry or replaces one, and writes the
 * array back. getLocalPayInfo reads the same array and returns the newest match. Both methods do
 * nothing for a null or empty payment key.
 */
package com.galvano.platform.billing.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtils {
    private static final String TAG = JoypleUtil.GetClassTagName(BillingUtils.class);
    private static final String LOCAL_SAVE_PAYINFO_KEY = "local_save_payinfo";

    /**
     * Returns null when the key is empty, nothing is stored, no entry matches, or the stored
     * string fails to parse. The JSONException is swallowed here.
     */
    public static LocalPayInfo getLocalPayInfo(Context context, String paymentKey) {
        if (paymentKey != null && paymentKey.length() > 0) {
            SharedPreferences pref = JoypleSharedPreferenceManager.getCommonPreferences(context);

            String jsonString = pref.getString(LOCAL_SAVE_PAYINFO_KEY, "");

            if (jsonString.length() != 0) {
                JoypleLogger.d(TAG + "localPayInfo : " + jsonString);
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);

                    // 최근에 저장된 항목부터 역순으로 탐색한다.
                    for (int i = jsonArray.length() - 1; i >= 0; --i) {
                        // Elements that are not JSON objects are skipped rather than ending the
                        // search.
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject == null) {
                            continue;
                        }

                        // getString throws when "payment_key" is missing. That ends the whole scan
                        // through the catch block, so the method returns null even if a
                        // later-scanned entry would match.
                        String key = jsonObject.getString("payment_key");

                        if (key.equals(paymentKey)) {
                            String orderId = jsonObject.getString("order_id");
                            return new LocalPayInfo(key, orderId);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Example: with [{A,1}] stored, save(A,2) removes index 0 and appends {A,2}, while save(A,1)
     * returns without writing anything. Only the newest entry with an equal key is removed,
     * because the loop breaks after the first removal.
     */
    public static void saveLocalPayInfo(Context context, String paymentKey, String orderId) {
        if (paymentKey != null && paymentKey.length() > 0) {
            SharedPreferences pref = JoypleSharedPreferenceManager.getCommonPreferences(context);

            String jsonString = pref.getString(LOCAL_SAVE_PAYINFO_KEY, "");
            JSONArray jsonArray = null;

            try {
                if (jsonString.length() == 0) {
                    jsonArray = new JSONArray();
                } else {
                    jsonArray = new JSONArray(jsonString);

                    // 혹시 같은 key에 대한 값이 이미 들어가 있는지 확인
                    for (int i = jsonArray.length() - 1; i >= 0; --i) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject == null) {
                            continue;
                        }

                        String key = jsonObject.getString("payment_key");
                        String value = jsonObject.getString("order_id");
                        if (key.equals(paymentKey)) {
                            if (value.equals(orderId)) {
                                return;
                            } else {
                                // The replacement is appended at the end, so the reverse scan in
                                // getLocalPayInfo finds it first.
                                jsonArray.remove(i);
                                break;
                            }
                        }
                    }
                }

                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("payment_key", paymentKey);
                jsonObject.put("order_id", orderId);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                JoypleLogger.d(TAG + "exception: " + e);
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(LOCAL_SAVE_PAYINFO_KEY, jsonArray.toString());
            // commit writes synchronously and returns a success flag, which is ignored here.
            editor.commit();
        }
    }
}
