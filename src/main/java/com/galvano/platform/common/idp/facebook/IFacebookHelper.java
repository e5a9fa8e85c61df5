/*
 * Interface the Facebook module implements, so callers can use login, tokens and event logging
 * without compiling against that module. Asynchronous steps report through JoypleResultCallback,
 * and the getters read state left by earlier calls.
 */
package com.galvano.platform.common.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.common.JoypleResultCallback;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * What JoypleFacebookService calls on the Facebook module, which it loads by reflection.
 */
public interface IFacebookHelper {
    void init(Activity activity, JoypleResultCallback<Void> callback);

    void login(Activity activity, JoypleResultCallback<Void> callback);

    void autoLogin(Activity activity, JoypleResultCallback<Void> callback);

    void expires();

    String getfacebookUserID();

    String getFacebookAccessToken();

    String getFacebookEmail();

    void setIsDebugEnabled(boolean enable);

    void activateApp(Activity activity, String appId);

    void logEventWithType(Activity activity, String eventName, Double valueToSum, Bundle parameters);

    void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency, Bundle parameters);

    /**
     * Unlike ActivityResultHelper listeners, this takes the request code too, so the
     * implementation can pick out its own results.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
