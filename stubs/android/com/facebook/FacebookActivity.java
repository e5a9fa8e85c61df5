/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookActivity, the login screen that
 * LoginManager opens. The device user is logged in to Facebook and grants what the app asks for,
 * so the screen logs in at once (internal.FacebookServerStandIn issues the token) and finishes
 * with RESULT_OK and the token. (A login the user cancels comes back as RESULT_CANCELED.)
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.internal.FacebookServerStandIn;
import com.facebook.login.LoginManager;

import org.json.JSONObject;

import java.util.ArrayList;

public class FacebookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent request = getIntent();
		String applicationId = request.getStringExtra(LoginManager.EXTRA_APPLICATION_ID);
		ArrayList<String> permissions = request.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS);
		if (applicationId == null) {
			Intent data = new Intent();
			data.putExtra(LoginManager.EXTRA_ERROR, "No application id");
			setResult(RESULT_OK, data);
			finish();
			return;
		}

		JSONObject token = FacebookServerStandIn.getInstance(this).login(applicationId, permissions != null ? permissions : new ArrayList<String>());
		Intent data = new Intent();
		data.putExtra(LoginManager.EXTRA_TOKEN, token.toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
