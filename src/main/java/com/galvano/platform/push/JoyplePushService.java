/*
 * Sets up push messaging and the server calls tied to it. On devices whose manufacturer is Amazon
 * it checks for and starts ADM; elsewhere it checks Play services, permissions and a messaging
 * service, initializes Firebase with the stored sender ID and fetches an instance token. The
 * registration ID lands in mRegistrationId from the Firebase listener, from ADM directly, or from
 * onReceiveResult via RegistrationResultReceiver, and each outcome is posted to the initialize
 * callback on the main thread. Local pushes are alarms keyed by eventId and recorded in shared
 * preferences so they can be cancelled later.
 */
package com.galvano.platform.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.ApplicationUtils;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.push.local.JoypleLocalPushReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IRegistrationReceiver so the RegistrationResultReceiver built in initialize can hand
 * registration results back to this singleton.
 */
public class JoyplePushService implements RegistrationResultReceiver.IRegistrationReceiver {

	private static final String TAG = JoypleUtil.GetClassTagName(JoyplePushService.class);

	/**
	 * Static and switched with compareAndSet, so the lifecycle callbacks are registered once per
	 * process, even when initialize runs again after a failed start.
	 */
	private static AtomicBoolean REGISTER_ACTIVITY_LIFECYCLED = new AtomicBoolean(false);

	/**
	 * The holder class is not initialized until getInstance first reads INSTANCE, so the JVM's
	 * class initialization creates the single instance lazily and at most once.
	 */
	private static final class JoyplePushServiceHolder {
		public static final JoyplePushService INSTANCE = new JoyplePushService();
	}

	public static JoyplePushService getInstance() {
		return JoyplePushServiceHolder.INSTANCE;
	}

	/**
	 * Application context, set only by initialize; the availability checks, the posted callbacks
	 * and the mcc lookup in requestRegisterPushToken all read it.
	 */
	Context mContext;

	/**
	 * Kept after use, so every later success or error from the token listener or onReceiveResult
	 * posts to the same callback again.
	 */
	JoypleResultCallback<Void> mInitCallback;

	/**
	 * Cleared only when the device is Amazon; it selects the RegistrationID type and the wording
	 * of the missing-ID error.
	 */
	private boolean mbIsFCM = true;

	/**
	 * Makes a second initialize return early. Sender-ID and availability failures, and an ADM
	 * constructor failure, set it back to false so initialize can run again.
	 */
	private boolean mbReceiverRegistered = false;

	private boolean mbPushAvailable = false;

	private String mFcmSenderId = "";

	/**
	 * Empty means no registration yet: getRegistrationID returns null and the one-argument
	 * requestRegisterPushToken fails.
	 */
	private String mRegistrationId = "";

	private RegistrationResultReceiver mReceiver;

	/**
	 * APP의 백그라운드/포그라운드 상태를 체크하기 위한 처리
	 */
	private JoypleAppStatus mAppStatus = null;

	/**
	 * for amazon
	 */
	private ADM mAmazonDeviceMessaging;

	public static final String PROPERTY_REG_ID = "registration_id";

	public static final String PROPERTY_SERVICE_TAG = "service_tag";

	/**
	 * JOYPLE Push 상태 값
	 */
	public enum PUSH_STATUS {
		/**
		 * 푸시 받기 ON
		 */
		PUSH_ON(0),

		/**
		 * 푸시 받기 OFF
		 */
		PUSH_OFF(2);
		/**
		 * The number requestUpdatePushStatus sends as status. PUSH_OFF is 2, the same value
		 * requestPushStatus maps back to PUSH_OFF.
		 */
		private int mValue;

		PUSH_STATUS(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	/**
	 * Returns false both when the app is in the background and when initialize has never created
	 * mAppStatus, so callers cannot tell those cases apart.
	 */
	public boolean IsForeground() {
		boolean bIsForeground = false;

		if (mAppStatus != null) {
			bIsForeground = mAppStatus.isForeground();
		} else {
			JoypleLogger.d(TAG + "AppStatus is null");
		}

		return bIsForeground;
	}

	/**
	 * 등록되어 있는 Local Push를 모두 삭제
	 *
	 * @param context
	 */
	public void cancelAlllocalPush(Context context) {
		// Each stored ID goes through cancelLocalPush, which cancels its alarm and removes the ID
		// from storage.
		for (Integer eventId : JoypleSharedPreferenceManager.getLocalPushEventIDs(context)) {
			cancelLocalPush(context, eventId);
		}
	}

	/**
	 * eventId로 등록되어 있는 Local Push를 삭제
	 *
	 * @param context
	 * @param eventId
	 */
	public void cancelLocalPush(Context context, int eventId) {
		// Action, target class and request code must match sendLocalPush so getBroadcast returns
		// the same PendingIntent the alarm holds; Android ignores extras when matching intents, so
		// the empty intent here is enough.
		Intent intent = new Intent("com.galvano.platform.push.LOCAL_PUSH_RECEIVE");
		intent.setClass(context, JoypleLocalPushReceiver.class);

		PendingIntent pi = PendingIntent.getBroadcast(context, eventId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			am.cancel(pi);
		}

		// 저장되어 있던 값에서도 삭제함
		JoypleSharedPreferenceManager.removeLocalPushEventID(context, eventId);
	}

    public String getFcmSenderId() {
        return mFcmSenderId;
    }

    @Deprecated
    public String getGcmSenderId() {
        return mFcmSenderId;
    }

	public RegistrationResultReceiver getReceiver() {
		return mReceiver;
	}

	/**
	 * The type follows mbIsFCM: on an Amazon device with a stored ID the result has type ADM, and
	 * an empty ID gives null.
	 */
	public RegistrationID getRegistrationID() {
		if (ObjectUtils.isEmpty(mRegistrationId)) {
			return null;
		}

		if (mbIsFCM)
			return new RegistrationID(RegistrationID.TYPE.FCM, mRegistrationId);
		else
			return new RegistrationID(RegistrationID.TYPE.ADM, mRegistrationId);
	}

	/**
	 * Copies mInitCallback to a final local and posts to mContext's main looper, so the callback
	 * runs on the UI thread with code -500 whatever thread failed. It needs initialize to have set
	 * mContext.
	 */
	private void doErrorCallback(final String ErrorMessage) {
		if (mInitCallback != null) {
			final JoypleResultCallback<Void> callback = mInitCallback;
			Handler mainLooperHandler = new Handler(mContext.getMainLooper());
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(JoypleResult.<Void> getFailResult(-500, ErrorMessage));
				}
			});

		}
	}

	/**
	 * Same main-thread posting as doErrorCallback, carrying a success result.
	 */
	private void doSuccessCallback() {
		if (mInitCallback != null) {
			final JoypleResultCallback<Void> callback = mInitCallback;
			Handler mainLooperHandler = new Handler(mContext.getMainLooper());
			mainLooperHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(JoypleResult.<Void> getSuccessResult());
				}
			});

		}

	}

	/**
	 * Three checks, each returning false on failure: the ADM class must load, the app must hold
	 * both the app-specific ADM permission and the ADM receive permission, and a broadcast
	 * receiver must resolve for the ADM RECEIVE action in the app's package category.
	 */
	private boolean isADMAvailableServices() {
		try {
			Class.forName("com.amazon.device.messaging.ADM");
		} catch (ClassNotFoundException e) {
			JoypleLogger.e(e, TAG + ", ADM Not Found %s", e.getMessage());
			return false;
		}
		PackageManager packageManager = mContext.getPackageManager();

		List<String> permissions = new ArrayList<String>();
		permissions.add(mContext.getPackageName() + ".permission.RECEIVE_ADM_MESSAGE");
		permissions.add("com.amazon.device.messaging.permission.RECEIVE");

		boolean bCheck = DeviceUtilsManager.isValidPermissions(mContext, permissions);
		JoypleLogger.d(TAG + "CheckPermissionsResult : " + bCheck);
		if (!bCheck) {
			return false;
		}
		Intent admReceiverIntent = new Intent("com.amazon.device.messaging.intent.RECEIVE");
		admReceiverIntent.addCategory(mContext.getPackageName());
		List<ResolveInfo> admIntentResult = packageManager.queryBroadcastReceivers(admReceiverIntent, 0);
		if (admIntentResult.isEmpty()) {
			JoypleLogger.d(TAG + "ADM BroadcastReceiver not set. : " + admReceiverIntent);
			return false;
		}
		return true;
	}

	/**
	 * Libraries present and Play services reporting SUCCESS come first; then both permissions;
	 * then a service resolving for MESSAGING_EVENT in the app's package category. bResult is reset
	 * before the later checks, so it ends true only if every step passes.
	 */
	private boolean isFCMAvailableServices() {
		boolean bResult = false;
		if (ApplicationUtils.existsGoogleLib() && ApplicationUtils.existsFCMLib()) {
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
				bResult = true;
			}
		}

		if (bResult) {
			bResult = false;
			PackageManager packageManager = mContext.getPackageManager();
			List<String> permissions = new ArrayList<String>();
			permissions.add("android.permission.VIBRATE");
			permissions.add("com.google.android.c2dm.permission.RECEIVE");

			boolean bCheck = DeviceUtilsManager.isValidPermissions(mContext, permissions);
			JoypleLogger.d(TAG + "CheckPermissionsResult : " + bCheck);
			if (bCheck) {
                Intent FCMIntentResult = new Intent("com.google.firebase.MESSAGING_EVENT");
                FCMIntentResult.addCategory(mContext.getPackageName());
                final List<ResolveInfo> result = packageManager.queryIntentServices(FCMIntentResult, 0);
                if (!result.isEmpty()) {
                    bResult = true;
                }
                else {
                    JoypleLogger.d(TAG + "FCM Intent Service not set. : " + FCMIntentResult);
                }
            }
		}

		return bResult;
	}

	/**
	 * The lifecycle registration happens before the early return, so it also takes place on calls
	 * that do nothing else.
	 */
	public void initialize(Activity activity, JoypleResultCallback<Void> callback) {
		if (REGISTER_ACTIVITY_LIFECYCLED.compareAndSet(false, true)) {
			// APP의 백그라운드/포그라운드 여부를 체크하기 위한 처리
			mAppStatus = new JoypleAppStatus();
			activity.getApplication().registerActivityLifecycleCallbacks(mAppStatus);
		}

		// When a start is already running or has succeeded, the new callback is neither stored nor
		// called.
		if (mbReceiverRegistered) {
			return;
		}

		mInitCallback = callback;
		mContext = activity.getApplicationContext();
		// Registration results are handed over on the main thread, whichever thread initialize runs
		// on (the engine calls it from its game thread, which has no Looper).
		mReceiver = new RegistrationResultReceiver(new Handler(Looper.getMainLooper()));
		mReceiver.setReceiver(JoyplePushService.this);

		// Set before the start methods run so their failure paths can set it back and allow
		// another initialize.
		mbReceiverRegistered = true;
		// Exact, case-sensitive match on the manufacturer string.
		if (Build.MANUFACTURER.equals("Amazon")) {
			mbIsFCM = false;
			// Amazon
			startADMService();
		} else {
			startFCMService();
		}
	}

	/**
	 * Creates the ADM object once and reuses it. An existing registration ID is stored but posts
	 * no success callback from here; startRegister is called only when the stored ID is empty.
	 */
	private void startADMService() {
		if (!isADMAvailableServices()) {
			doErrorCallback("ADM service unavailable.");
			mbReceiverRegistered = false;
			return;
		}

		final ADM admInstance;
		if (mAmazonDeviceMessaging == null) {
			try {
				mAmazonDeviceMessaging = new ADM(mContext);
			} catch (Exception e) {
				// A constructor exception leaves admInstance null, so nothing further happens and
				// no error callback is posted.
				mbReceiverRegistered = false;
				JoypleLogger.d(TAG + "ADM init fail!!");
			}
		}
		admInstance = mAmazonDeviceMessaging;

		if (admInstance != null && admInstance.isSupported()) {
			mRegistrationId = admInstance.getRegistrationId();

			if (TextUtils.isEmpty(mRegistrationId)) {
				admInstance.startRegister();
			}
		}

	}

	/**
	 * Fails through doErrorCallback when checks fail or no sender ID was set. Otherwise it builds
	 * FirebaseOptions from the sender ID and asks for the instance token.
	 */
	private void startFCMService() {
		if (!isFCMAvailableServices()) {
			JoypleLogger.d(TAG + "FCM service is not available!");
			doErrorCallback("FCM service unavailable.");
			mbReceiverRegistered = false;
			return;
		}

		if (TextUtils.isEmpty(mFcmSenderId)) {
			doErrorCallback("FCM SenderId is null");
			mbReceiverRegistered = false;
			return;
		}
		FirebaseOptions options = new FirebaseOptions.Builder().setGcmSenderId(mFcmSenderId).build();
        try{
            FirebaseApp.initializeApp(mContext, options);
        }catch(Exception e){
            e.printStackTrace();
        }

        // Only a success listener is attached: a failed task, or an empty token, posts nothing to
        // the init callback.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                if (!ObjectUtils.isEmpty(newToken)) {
                    mRegistrationId = newToken;
                    JoypleLogger.d("FCM Token : " + newToken);
                    doSuccessCallback();
                }
            }
        });
	}

	/**
	 * Runs on the main thread through the receiver's Handler. Activity.RESULT_OK (-1) stores the
	 * ID from the PROPERTY_REG_ID extra; RESULT_CANCELED (0) and RESULT_FIRST_USER (1) post
	 * errors; any other code is ignored.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver == null) {
			return;
		}

		if (resultCode == Activity.RESULT_OK) {
			JoypleLogger.d(TAG + "Registration is RESULT_OK");
			mRegistrationId = resultData.getString(PROPERTY_REG_ID);
			doSuccessCallback();
		}

		if (resultCode == Activity.RESULT_CANCELED) {
			JoypleLogger.d(TAG + "Registration from FCM RESULT_CANCELED.");
			doErrorCallback("Registration from FCM RESULT_CANCELED.");
		}

		if (resultCode == Activity.RESULT_FIRST_USER) {
			JoypleLogger.d(TAG + "Registration from FCM was null or empty.");
			doErrorCallback("Registration from FCM was null or empty.");
		}
	}

	/**
	 * callback must be non-null; each path calls it directly. The GET carries the login user key
	 * and game code.
	 */
	public void requestPushStatus(final JoypleResultCallback<PUSH_STATUS> callback) {
		if (!mbPushAvailable) {
			JoypleLogger.d(TAG + "Push Serivce is not ready!!!");
			callback.onResult(JoypleResult.<PUSH_STATUS> getFailResult(-500, "Push Serivce is not ready!!!"));
			return;
		}

		String userKey = Profile.getLoginUserKey();
		if (TextUtils.isEmpty(userKey)) {
			JoypleLogger.d(TAG + "UserKey is null");
			callback.onResult(JoypleResult.<PUSH_STATUS> getFailResult(-500, "UserKey is null!!!"));
			return;
		}

		AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.url(JoyplePushAPI.PUSH_STATUS_PATH)).method(HttpMethod.GET).addParameters("userkey",
				userKey).addParameters("game_code", GameInfoManager.GetInstance().GetGameCode());

		JSONRequestRunner runner = new JSONRequestRunner(builder);
		runner.call(new JoypleServerResponseHandler(TAG + "requestPushStatus", new JoypleResultCallback<JSONObject>() {
			@Override
			public void onResult(JoypleResult<JSONObject> result) {
				if (!result.isSuccess()) {
					callback.onResult(JoypleResult.getFailResult(result));

				} else {
					PUSH_STATUS status;
					JSONObject json = result.getContent();

					// optInt gives 0 for a missing or non-numeric status, so only 2 maps to
					// PUSH_OFF; for example 0 or 1 both give PUSH_ON.
					switch (json.optInt("status")) {
					case 2:
						status = PUSH_STATUS.PUSH_OFF;
						break;
					default:
						status = PUSH_STATUS.PUSH_ON;
						break;
					}

					callback.onResult(JoypleResult.getSuccessResult(status));
				}
			}
		}));
	}

	public void requestRegisterPushToken(String userKey, JoypleResultCallback<Void> callback) {
		// mbPushAvailable is set by a register call (here and by the engine's form below), and it is
		// cleared again when no registration ID exists yet. requestPushStatus, requestSendMessage and
		// requestUpdatePushStatus fail until this succeeds locally. A later server failure does not
		// clear it.
		mbPushAvailable = true;
		// For example, a call made before the token arrives fails with "FCM RegId is NULL!", or
		// the ADM wording on Amazon, and leaves the flag false.
		if (TextUtils.isEmpty(mRegistrationId)) {
			String errorMessage = "FCM RegId is NULL!";
			if (mbIsFCM == false) {
				errorMessage = "ADM RegId is NULL!";
			}
			JoypleLogger.d(TAG + "%s", errorMessage);

			if (callback != null) {
				callback.onResult(JoypleResult.<Void> getFailResult(-500, errorMessage));
			}
			mbPushAvailable = false;
			return;
		}

		requestRegisterPushToken(userKey, mRegistrationId, callback);
	}

	/**
	 * Sets the flag without checking regId. If a put throws, the fields after it are skipped and
	 * the request is still sent. callback may be null here.
	 */
	public void requestRegisterPushToken(String userKey, String regId, final JoypleResultCallback<Void> callback) {
		mbPushAvailable = true;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userkey", userKey);
			jsonObject.put("game_code", GameInfoManager.GetInstance().GetGameCode());
			jsonObject.put("market", GameInfoManager.GetInstance().GetMarket().GetMarketCode(false));
			jsonObject.put("token", regId);
			jsonObject.put("mcc", DeviceUtilsManager.getMcc(mContext));
			jsonObject.put("lan", GameInfoManager.GetInstance().GetJoypleLanguage());

		} catch (JSONException e) {
		}

		// Unlike the other requests, which use addParameters, this POST sends the JSON object as
		// its params.
		AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.url(JoyplePushAPI.PUSH_SETTING_PATH)).method(HttpMethod.POST).params(jsonObject);

		JSONRequestRunner runner = new JSONRequestRunner(builder);
		runner.call(new JoypleServerResponseHandler(TAG + "requestRegisterPushToken", new JoypleResultCallback<JSONObject>() {
			@Override
			public void onResult(JoypleResult<JSONObject> result) {
				if (!result.isSuccess()) {
					if (callback != null) {
						callback.onResult(JoypleResult.getFailResult(result));
					}
				} else if (callback != null) {
					callback.onResult(JoypleResult.<Void> getSuccessResult());
				}

			}
		}));
	}

	/**
	 * callback must be non-null. userKeyList goes to the server as one string, unchanged.
	 */
	public void requestSendMessage(String userKeyList, String pushTitle, String pushMessage, JoypleResultCallback<Void> callback) {

		if (!mbPushAvailable) {
			JoypleLogger.d(TAG + "Push Serivce is not ready!!!");
			callback.onResult(JoypleResult.<Void> getFailResult(-500, "Push Serivce is not ready!!!"));
			return;
		}

		AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.url(JoyplePushAPI.PUSH_EACH_SEND_PATH)).method(HttpMethod.POST)
				.addParameters("userkey_list", userKeyList).addParameters("game_code", GameInfoManager.GetInstance().GetGameCode())
				.addParameters("title", pushTitle).addParameters("body", pushMessage);
		JSONRequestRunner runner = new JSONRequestRunner(builder);
		runner.call(new JoypleServerResponseHandler(TAG + "requestSendMessage", new JoypleResultCallback<JSONObject>() {
			@Override
			public void onResult(JoypleResult<JSONObject> result) {
				if (!result.isSuccess()) {
					callback.onResult(JoypleResult.getFailResult(result));

				} else {
					callback.onResult(JoypleResult.<Void> getSuccessResult());
				}

			}
		}));
	}

	/**
	 * Not gated by mbPushAvailable; it needs only a login user key. It posts status 1, a value
	 * neither PUSH_STATUS constant carries, to the same path that requestUpdatePushStatus uses.
	 */
	public void requestUnregisterPushToken(JoypleResultCallback<Void> callback) {
		String userKey = Profile.getLoginUserKey();
		if (TextUtils.isEmpty(userKey)) {
			JoypleLogger.d(TAG + "UserKey is null");
			callback.onResult(JoypleResult.<Void> getFailResult(-500, "UserKey is null!!!"));
			return;
		}

		AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.url(JoyplePushAPI.PUSH_UPDATED_STATUS_PATH)).method(HttpMethod.POST)
				.addParameters("userkey", userKey).addParameters("game_code", GameInfoManager.GetInstance().GetGameCode()).addParameters("status", 1);
		JSONRequestRunner runner = new JSONRequestRunner(builder);
		runner.call(new JoypleServerResponseHandler(TAG + "requestUnregisterPushToken", new JoypleResultCallback<JSONObject>() {
			@Override
			public void onResult(JoypleResult<JSONObject> result) {
				if (!result.isSuccess()) {
					callback.onResult(JoypleResult.getFailResult(result));

				} else {
					callback.onResult(JoypleResult.<Void> getSuccessResult());
				}

			}
		}));
	}

	/**
	 * Needs mbPushAvailable and a login user key, then sends status.getValue(); for example
	 * PUSH_OFF sends 2.
	 */
	public void requestUpdatePushStatus(PUSH_STATUS status, final JoypleResultCallback<Void> callback) {

		if (!mbPushAvailable) {
			JoypleLogger.d(TAG + "Push Serivce is not ready!!!");
			callback.onResult(JoypleResult.<Void> getFailResult(-500, "Push Serivce is not ready!!!"));
			return;
		}

		String userKey = Profile.getLoginUserKey();
		if (TextUtils.isEmpty(userKey)) {
			JoypleLogger.d(TAG + "UserKey is null");
			callback.onResult(JoypleResult.<Void> getFailResult(-500, "UserKey is null!!!"));
			return;
		}

		AbstractRequest.Builder builder = new AbstractRequest.Builder(JoyplePushAPI.url(JoyplePushAPI.PUSH_UPDATED_STATUS_PATH)).method(HttpMethod.POST)
				.addParameters("userkey", userKey).addParameters("game_code", GameInfoManager.GetInstance().GetGameCode())
				.addParameters("status", status.getValue());
		JSONRequestRunner runner = new JSONRequestRunner(builder);

		runner.call(new JoypleServerResponseHandler(TAG + "requestUpdatePushStatus", new JoypleResultCallback<JSONObject>() {
			@Override
			public void onResult(JoypleResult<JSONObject> httpResult) {
				if (!httpResult.isSuccess()) {
					callback.onResult(JoypleResult.getFailResult(httpResult));
				} else {
					callback.onResult(JoypleResult.<Void> getSuccessResult());
				}
			}
		}));
	}

	/**
	 *
	 * @param context
	 * @param eventId
	 * @param showDialog
	 *            Notification 창을 표시하지 않고 Dialog 형태로 표시함
	 * @param secondsDelay
	 * @param title
	 * @param body
	 */
	public void sendLocalPush(Context context, int eventId, boolean showDialog, long secondsDelay, String title, String body) {
		Bundle bundle = new Bundle();
		bundle.putInt("display_type", showDialog ? JoyplePushMessage.DISPLAY_TYPE_DIALOG : JoyplePushMessage.DISPLAY_TYPE_NOTIFICATION);
		bundle.putString("title", title);
		bundle.putString("body", body);
		bundle.putInt("local_push_event_id", eventId);
		// A delay of zero or less shows the message at once through the notification handler;
		// nothing is scheduled or stored.
		if (secondsDelay <= 0) {
			// 딜레이 없이 즉시 호출
			JoyplePushMessage message = new JoyplePushMessage(context, bundle);
			JoypleNotificationHandler.getInstance().onReceive(context, message);
		} else {
			// 딜레이 후 호출되도록 Broadcast를 전달
			Intent intent = new Intent("com.galvano.platform.push.LOCAL_PUSH_RECEIVE");
			intent.setClass(context, JoypleLocalPushReceiver.class);
			intent.putExtras(bundle);
			// eventId is the request code. With FLAG_UPDATE_CURRENT, reusing an eventId updates
			// the existing PendingIntent's extras, and setting an alarm with that PendingIntent
			// replaces the earlier alarm.
			PendingIntent pi = PendingIntent.getBroadcast(context, eventId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (am != null) {
				// 19 버전 부터 API 변경이 됨
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// setExact from API 19, where set became inexact. For example, a 60 s delay
					// fires at wall-clock now plus 60000 ms and wakes the device.
					am.setExact(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + (secondsDelay * 1000)), pi);
				} else {
					am.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + (secondsDelay * 1000)), pi);
				}

			}
			//나중에 cancel 하기 위해서 일단 저장해 둠
			JoypleSharedPreferenceManager.addLocalPushEventID(context, eventId);
		}
	}

    /**
     * Stores the ID, then runs initialize with a callback that only logs. After a successful
     * start, initialize returns early, so a new sender ID is stored but no new registration
     * starts.
     */
    public void setFcmSenderId(Activity activity, String FcmSenderId) {
        mFcmSenderId = FcmSenderId;
        initialize(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (result.isSuccess()) {
                    JoypleLogger.d(TAG + "Joyple Push initialize Success");
                } else {
                    JoypleLogger.d(TAG + "Joyple Push initialize Fail.. Message : %s", result.getErrorMessage());
                }
            }
        });
    }

    @Deprecated
    public void setGcmSenderId(Activity activity, String gcmSenderId) {
        setFcmSenderId(activity, gcmSenderId);
    }

	public void setNotificationIconStyle(Context context, final String Input_Normal, final String Input_Bold) {
		JoypleSharedPreferenceManager.setNotificationIconName(context, Input_Normal, Input_Bold);
	}
}
