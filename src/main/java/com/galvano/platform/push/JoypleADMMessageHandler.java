/*
 * Receives Amazon Device Messaging callbacks in a service and passes them on: the registration id
 * to the FCM token path, registration errors to the push service's result receiver, and messages
 * to the notification handler.
 */
package com.galvano.platform.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * The ADM message handler of the SDK. ADM's broadcasts (com.amazon.device.messaging.intent.RECEIVE
 * and REGISTRATION, category the package) reach Receiver, which hands them to this service. The
 * registration id goes to the push service; a message's extras are shown by
 * JoypleNotificationHandler.
 */
public class JoypleADMMessageHandler extends ADMMessageHandlerBase {
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleADMMessageHandler.class);

	/**
	 * The ADM broadcast receiver declared in the manifest.
	 */
	public static class Receiver extends ADMMessageReceiver {
		public Receiver() {
			// Passing the handler class tells the base receiver which service to start for each
			// ADM intent.
			super(JoypleADMMessageHandler.class);
		}
	}

	public JoypleADMMessageHandler() {
		super(JoypleADMMessageHandler.class.getName());
	}

	@Override
	protected void onRegistered(String registrationId) {
		JoypleLogger.d(TAG + "onRegistered : %s", registrationId);
		// Handed over as the FCM token is: RESULT_OK with registration_id, RESULT_FIRST_USER for an
		// empty id.
		JoypleFirebaseMessagingService.deliverRegistrationId(registrationId);
	}

	@Override
	protected void onRegistrationError(String errorId) {
		JoypleLogger.d(TAG + "onRegistrationError : %s", errorId);
		// With no receiver set, the error is only logged; otherwise RESULT_CANCELED with no bundle
		// reports the failure.
		RegistrationResultReceiver receiver = JoyplePushService.getInstance().getReceiver();
		if (receiver != null) {
			receiver.send(Activity.RESULT_CANCELED, null);
		}
	}

	@Override
	protected void onUnregistered(String registrationId) {
		// Unregistration is only logged; nothing is cleared.
		JoypleLogger.d(TAG + "onUnregistered : %s", registrationId);
	}

	@Override
	protected void onMessage(Intent intent) {
		Bundle extras = intent.getExtras();
		JoypleLogger.d(TAG + "onMessage : %s", extras);

		// The service itself serves as the context; extras are null when the intent carries none.
		JoyplePushMessage message = new JoyplePushMessage(this, extras);
		JoypleNotificationHandler.getInstance().onReceive(this, message);
	}
}
