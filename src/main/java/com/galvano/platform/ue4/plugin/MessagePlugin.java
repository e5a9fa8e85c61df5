package com.galvano.platform.ue4.plugin;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.push.JoyplePushService;
import com.galvano.platform.push.RegistrationID;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시서비스 플러그인.
 * 
 * UE4에서 푸시 서비스에 접근하기 위해 동작하는 플러그인 클래스입니다.
 * 
 */
public class MessagePlugin {

	/**
	 * Prefix for every log line of this class; each log call appends its method text directly
	 * after it.
	 */
	private static String TAG = JoypleUtil.GetClassTagName(MessagePlugin.class);

	/**
	 * 등록된 모든 알림을 제거합니다.
	 */
	public void CancelAllLocalPush() {

		JoypleLogger.v(TAG + "CancelAllLocalPush ()");

		// JoypleConfig.UEGameActivity is read at call time by every method that needs a context,
		// so it has to be set before any of these methods is used.
		JoyplePushService.getInstance().cancelAlllocalPush(JoypleConfig.UEGameActivity);
	}

	/**
	 * eventID로 등록된 알림을 제거합니다.
	 * @param eventID : 등록된 알림의 이벤트 아이디
	 */
	public void CancelLocalPush(int eventID) {

		JoypleLogger.v(TAG + "CancelLocalPush ( eventID : %d )", eventID);

		JoyplePushService.getInstance().cancelLocalPush(JoypleConfig.UEGameActivity, eventID);
	}

	/**
	 * 푸시 서버 발송을 위한 디바이스 토큰을 반환합니다.
	 * @return 푸시 토큰
	 */
	public String GetPushToken() {

		JoypleLogger.v(TAG + "GetPushToken ( )");

		RegistrationID id = JoyplePushService.getInstance().getRegistrationID();

		// With no registration ID the result is an empty string, not null and not JSON, so the UE4
		// side must check for empty before parsing.
		if (id == null) {
			return "";
		}
		else {
			// The JSON holds "type" and "push_token"; RequestRegisterPushToken documents this same
			// string as its pushToken argument.
			JSONObject pushToken = new JSONObject();

			try {
				pushToken.put("type", id.getType());
				pushToken.put("push_token", id.getRegistrationID());
			}
			catch (JSONException e) {
				// A failed put is only logged, and the keys already set are still returned, so the
				// result can lack "push_token".
				JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
			}

			return pushToken.toString();
		}
	}

	/**
	 * 푸시 현재 푸시 설정 상태 요청합니다.
	 * @param callbackID : UE4에서 함수를 구분하기 위한 값.
	 */
	public void RequestPushStatus(final String callbackID) {

		JoypleLogger.v(TAG + "RequestPushStatus ( callbackID : %s )", callbackID);

		JoyplePushService.getInstance().requestPushStatus(new JoypleResultCallback<JoyplePushService.PUSH_STATUS>() {
			@Override
			public void onResult(JoypleResult<JoyplePushService.PUSH_STATUS> result) {
				// Nothing reaches UE4 until this callback runs. Code 1 means success and 0
				// failure. On success the status is sent as its getValue() under "status"; on
				// failure only the error code and message are sent.
				UE4SendObject.Builder builder;
				if (result.isSuccess()) {
					builder = new UE4SendObject.Builder(callbackID, 1);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("status", result.getContent().getValue());
					builder.responseData(map);
				} else {
					builder = new UE4SendObject.Builder(callbackID, 0);
					builder.errorCode(result.getErrorCode());
					builder.errorMessage(result.getErrorMessage());
				}

				// The label is a fixed string, so renaming the Java method does not change what
				// UE4 receives.
				builder.methodName("RequestPushStatus(callbackID)");
				builder.logTag(TAG);

				builder.build().SendUE4Message();
			}
		});
	}

	/**
	 * 푸시 서버 등록을 위한 디바이스 토큰을 등록합니다.
	 * @param userKey : 사용자의 msgKey
	 * @param pushToken : GetPushToken함수에서 리턴 된 json.
	 * @param callbackID : UE4에서 함수를 구분하기 위한 값.
	 */
	public void RequestRegisterPushToken(String userKey, String pushToken, final String callbackID) {

		JoypleLogger.v(TAG + "RequestRegisterPushToken ( userKey : %s, pushToken : %s, callbackID : %s )", userKey, pushToken, callbackID);

		// pushToken is forwarded unchanged and not parsed here.
		JoyplePushService.getInstance().requestRegisterPushToken(userKey, pushToken, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				// Success carries no response data, only code 1 and the callbackID.
				UE4SendObject.Builder builder;
				if (result.isSuccess()) {
					builder = new UE4SendObject.Builder(callbackID, 1);
				} else {
					builder = new UE4SendObject.Builder(callbackID, 0);
					builder.errorCode(result.getErrorCode());
					builder.errorMessage(result.getErrorMessage());
				}

				builder.methodName("RequestRegisterPushToken(callbackID, userKey, pushToken)");
				builder.logTag(TAG);

				builder.build().SendUE4Message();
			}
		});
	}

	/**
	 *  등록된 알림을 로컬에서 발송합니다.
	 * @param eventID 알림의 이벤트 아이디입니다.
	 * @param alwaysIsShown 앱이 백그라운드, 포그라운드 상태든 표시 여부
	 * @param delaySecond 실행까지의 지연 시간(초)입니다.
	 * @param title 표시될 푸쉬 메세지의 제목입니다.
	 * @param content 표시될 푸쉬 메세지의 내용입니다.
	 */
	public void SendLocalPush(int eventID, boolean alwaysIsShown, int delaySecond, String title, String content) {

		JoypleLogger.v(TAG + "SendLocalPush ( eventID : %d, alwaysIsShown : %s, delaySecond : %d, title : %s, content : %s )", eventID, alwaysIsShown, delaySecond,title, content);

		// No callback is given, so UE4 gets no reply for a local push.
		JoyplePushService.getInstance().sendLocalPush(JoypleConfig.UEGameActivity, eventID, alwaysIsShown, delaySecond, title, content);
	}

	/**
	 * 사용자에게 서버를 통해 푸시 메세지를 발송합니다.
	 * @param userKey 발송하려는 사용자의 msgkey 값입니다
	 * @param title 표시될 푸쉬 메세지의 제목입니다.
	 * @param message 표시될 푸쉬 메세지의 내용입니다.
	 * @param callbackID : UE4에서 함수를 구분하기 위한 값.
	 */
	public void SendToUser(String userKey, String title, String message, final String callbackID) {

		JoypleLogger.v(TAG + "SendToUser ( userkey : %s, title : %s, message : %s, callbackID : %s )", userKey, title, message, callbackID);

		JoyplePushService.getInstance().requestSendMessage(userKey, title, message, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				UE4SendObject.Builder builder;
				if (result.isSuccess()) {
					builder = new UE4SendObject.Builder(callbackID, 1);
				} else {
					builder = new UE4SendObject.Builder(callbackID, 0);
					builder.errorCode(result.getErrorCode());
					builder.errorMessage(result.getErrorMessage());
				}

				builder.methodName("SendToUser(callbackID, userkey, title, message)");
				builder.logTag(TAG);

				builder.build().SendUE4Message();
			}
		});
	}

	/**
	 * SenderId 를 세팅합니다.
	 * @param fcmSenderID : fcm senderID
	 */
	public void SetFCMSenderID(String fcmSenderID) {

		JoypleLogger.v(TAG + "SetFCMSenderID ( %s )", fcmSenderID);

		JoyplePushService.getInstance().setFcmSenderId(JoypleConfig.UEGameActivity, fcmSenderID);
	}

	/**
	 * Notification 아이콘 설정 값을 설정합니다.
	 * @param smallIconName : 작은 아이콘 값 입니다.
	 * @param largeIconName : 큰 아이콘 값 입니다.
	 *
	 */
	public void SetNotificationIconStyle(String smallIconName, String largeIconName) {

		JoypleLogger.v(TAG + "SetNotificationIconStyle ( smallIcon :  %s, largeIcon : %s )", smallIconName, largeIconName);

		JoyplePushService.getInstance().setNotificationIconStyle(JoypleConfig.UEGameActivity, smallIconName, largeIconName);
	}

	/**
	 * 푸시 상태를 설정합니다.
	 * @param bEnable : 활성화 여부 값 입니다.(true : 활성화, false : 비활성화)
	 * @param callbackID : UE4에서 함수를 구분하기 위한 값.
	 */
	public void SetPushEnabled(boolean bEnable, final String callbackID) {

		JoypleLogger.v(TAG + "SetPushEnabled ( isEnable : %s, callbackID : %s )", bEnable, callbackID);


		// true maps to PUSH_ON and false to PUSH_OFF; no other status can be requested here.
		JoyplePushService.PUSH_STATUS status = bEnable?JoyplePushService.PUSH_STATUS.PUSH_ON:JoyplePushService.PUSH_STATUS.PUSH_OFF;
		JoyplePushService.getInstance().requestUpdatePushStatus(status, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				UE4SendObject.Builder builder;
				if (result.isSuccess()) {
					builder = new UE4SendObject.Builder(callbackID, 1);
				} else {
					builder = new UE4SendObject.Builder(callbackID, 0);
					builder.errorCode(result.getErrorCode());
					builder.errorMessage(result.getErrorMessage());
				}

				// The label is "MessageOnOff(...)", not this method's name; UE4 receives exactly
				// this string.
				builder.methodName("MessageOnOff(callbackID, isEnable)");
				builder.logTag(TAG);

				builder.build().SendUE4Message();
			}
		});
	}
}
