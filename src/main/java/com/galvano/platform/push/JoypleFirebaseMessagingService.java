/*
 * Bridges FCM callbacks into the SDK. A refreshed token goes through deliverRegistrationId to the
 * push service's result receiver. Each data message is copied into a Bundle, wrapped in a
 * JoyplePushMessage and handed to the notification handler's singleton, which picks dialog or
 * notification.
 */
package com.galvano.platform.push;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The FCM service of the SDK (action com.google.firebase.MESSAGING_EVENT, with the package as
 * category, which JoyplePushService looks for). A new token goes to the push service as its
 * registration id; a message's data is shown by JoypleNotificationHandler.
 */
public class JoypleFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleFirebaseMessagingService.class);

	@Override
	public void onNewToken(String token) {
		JoypleLogger.d(TAG + "onNewToken : %s", token);
		deliverRegistrationId(token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Bundle bundle = new Bundle();
		// A message with no data part leaves the bundle empty, and it is still shown: as a
		// notification titled with the app label and with an empty body.
		for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}
		JoypleLogger.d(TAG + "onMessageReceived : %s", bundle);

		JoyplePushMessage message = new JoyplePushMessage(this, bundle);
		JoypleNotificationHandler.getInstance().onReceive(this, message);
	}

	/**
	 * Hands the token to JoyplePushService through its
	 * RegistrationResultReceiver: RESULT_OK with registration_id, or RESULT_FIRST_USER when the id
	 * is empty. Nothing is handed before the push service is initialized.
	 */
	static void deliverRegistrationId(String registrationId) {
		RegistrationResultReceiver receiver = JoyplePushService.getInstance().getReceiver();
		// getReceiver is null until the push service is initialized. A token that arrives before
		// then is dropped here and not queued, so it is only delivered if onNewToken runs again
		// later.
		if (receiver == null) {
			JoypleLogger.d(TAG + "push service not initialized, registration id not handed over");
			return;
		}

		if (TextUtils.isEmpty(registrationId)) {
			receiver.send(Activity.RESULT_FIRST_USER, null);
			return;
		}

		Bundle data = new Bundle();
		data.putString(JoyplePushService.PROPERTY_REG_ID, registrationId);
		receiver.send(Activity.RESULT_OK, data);
	}
}
