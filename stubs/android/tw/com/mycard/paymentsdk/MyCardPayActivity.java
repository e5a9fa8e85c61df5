/*
 * Stand-in for the MyCard payment SDK's pay screen (the SDK's own activity, whose real class name
 * is the SDK's). It answers at once through its activity result, as described in MyCardSDK.
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JSONObject result = MyCardSDK.answerPay(getIntent().getBooleanExtra(MyCardSDK.EXTRA_SANDBOX, false),
                getIntent().getStringExtra(MyCardSDK.EXTRA_AUTH_CODE));
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(Config.PaySDK_Result, result.toString());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
