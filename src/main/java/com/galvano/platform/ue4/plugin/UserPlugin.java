/*
 * Exposes the stored local profile to UE4 and fetches a fresh one asynchronously.
 * GetJoypleLocalUser reads the held profile synchronously. RequestProfile hands the request to the
 * game activity's UI thread and reports back through a UE4SendObject keyed by the caller's
 * callback ID: code 1 with the result JSON on success, or code 0 with the error code and message
 * on failure.
 */
package com.galvano.platform.ue4.plugin;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

import org.json.JSONObject;

/**
 * 계정 정보 관련 플러그인.
 * 
 * UE4에서 로컬 계정 정보를 체크하거나 사용자 정보를 요청하는 플러그인 클래스입니다.
 * 
 */
public class UserPlugin {

	private static final String TAG = JoypleUtil.GetClassTagName(UserPlugin.class);

	public String GetJoypleLocalUser() {

    JoypleProfile profile = Profile.getProfile();

    // Returns null rather than an empty string when no profile is held, so UE4 must check for
    // null.
    return ObjectUtils.isEmpty(profile) ? null : profile.getInnerJSONObject().toString();
  }

	public void RequestProfile(final String callbackId)
	{
		JoypleLogger.v(TAG + "RequestProfile ( callbackID : %s )", callbackId);

		// The request is posted to the UI thread, so this method returns before the profile call
		// starts.
		JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Profile.requestProfile(JoypleConfig.UEGameActivity, new JoypleEventReceiver() {
					
					@Override
					public void onSuccessEvent(JoypleEvent event, JSONObject resultJson) {
						
						UE4SendObject.Builder builder = new UE4SendObject.Builder(callbackId, 1);
						builder.methodName("RequestProfile(callbackId)");
						builder.responseData(resultJson);
						builder.logTag(TAG);
						
						UE4SendObject sendObject = builder.build();
						sendObject.SendUE4Message();
					}

					@Override
					public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
						
						UE4SendObject.Builder builder = new UE4SendObject.Builder(callbackId, 0);
						builder.methodName("RequestProfile(callbackId)");
						builder.errorCode(errorCode);
						builder.errorMessage(errorMessage);
						builder.logTag(TAG);
						
						UE4SendObject sendObject = builder.build();
						sendObject.SendUE4Message();
					}
				});
			}
		});
	}
}
