/*
 * Stand-in for the ONE store app's purchase and login screens, which the Intents from
 * InAppPurchaseService open (the real screens' class names are the ONE store app's own). The
 * screen answers at once through its activity result: the purchase screen with the buyer's
 * answer (cancel unless InAppPurchaseService.payNextPurchase() was called), the login screen by
 * logging the user in.
 */
package com.onestore.extern.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class InAppPurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int[] resultCode = new int[1];
        Intent data;
        if (InAppPurchaseService.SCREEN_LOGIN.equals(getIntent().getStringExtra(InAppPurchaseService.EXTRA_SCREEN))) {
            data = InAppPurchaseService.answerLogin(resultCode);
        } else {
            data = InAppPurchaseService.answerPurchase(getIntent(), resultCode);
        }
        setResult(resultCode[0], data);
        finish();
    }
}
