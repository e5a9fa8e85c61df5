/*
 * Forwards a host activity's lifecycle and result callbacks into the SDK through one lazily
 * created instance. Activity results go first to ActivityResultHelper and otherwise to Joyple,
 * permission results go to JoyplePermissionHelper, and onDestroy shuts down the thread manager and
 * the billing service.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.billing.GalvanoIabService;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleActivityHelper
{
	private static final class JoypleActivityHelperHolder {
		public static JoypleActivityHelper instance = new JoypleActivityHelper();
	}

	private static final String TAG = JoypleUtil.GetClassTagName(JoypleActivityHelper.class);

	// 조이플 싱글톤 인스턴스 생성
	public static JoypleActivityHelper getInstance() {
		return JoypleActivityHelperHolder.instance;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		JoypleLogger.d(TAG+"onActivityResult() requestCode = %d resultCode = %d", requestCode, resultCode);
		
		// Request code 15002 clears Application.mainFlag before dispatch, whatever the result
		// code.
		if (requestCode == 15002)
		{
			Application.mainFlag = false;
		}
		
		// Returns true only when ActivityResultHelper consumed the result; otherwise Joyple gets
		// it and false tells the host it may handle it too.
		if (ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, data)) {
            return true;
        } else {
            Joyple.getInstance().onActivityResult(activity, requestCode, resultCode, data);
            return false;
        }
	}
	
	public void onDestroy()
	{
		Log.d("Test", "onDestroy : shutdown");
		JoypleLogger.d(TAG + "%s", "onDestroy()");
		// Shuts down the shared thread manager first, then stops the billing service.
		JoypleThreadManager.getInstance().shutdown();
		
		GalvanoIabService.getInstance().stopService();
	}
	
	/**
	 * Pause, resume and focus changes are only logged.
	 */
	public void onPause()
	{
		JoypleLogger.d(TAG + "%s", "onPause()");
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults)
	{
		JoyplePermissionHelper.OnRequestPermissionsResult(activity, requestCode, permissions, grantResults);
	}
	
	public void onResume(Activity activity)
	{
		JoypleLogger.d(TAG + "%s", "onResume()");
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		JoypleLogger.d(TAG + "%s", "onWindowFocusChanged()");
	}
}
