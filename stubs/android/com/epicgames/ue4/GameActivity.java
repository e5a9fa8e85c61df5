/*
 * Stand-in for Unreal Engine's com.epicgames.ue4.GameActivity (the engine's Android activity that
 * hosts the game). In the engine the class extends NativeActivity and its reply method is a native
 * method added by the plugin's UPL file (gameActivityClassAdditions); here it is a plain Activity
 * and the reply method is plain Java that logs each reply the SDK hands to the engine and prints it
 * on standard output, one line each. onActivityResult and onRequestPermissionsResult hand on to
 * JoypleActivityHelper, as the plugin's UPL additions do in a game.
 */
package com.epicgames.ue4;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.galvano.platform.common.JoypleActivityHelper;

public class GameActivity extends Activity {

	/**
	 * Log tag of the engine's Java side.
	 */
	public static final String TAG = "UE4";

	/**
	 * Receives one plugin reply, a JSON string (see com.galvano.platform.ue4.UE4SendObject).
	 * Native in the engine; here it writes the reply to the log and to standard output.
	 */
	public void nativeJoypleReply(String message) {
		Log.i(TAG, "JoypleReply : " + message);
		System.out.println("JoypleReply : " + message);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		JoypleActivityHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		JoypleActivityHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
}
