/*
 * Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADMMessageHandlerBase: the
 * base of the app's ADM service. Intents from ADMMessageReceiver are dispatched on the service's
 * worker thread: REGISTRATION to onRegistered / onRegistrationError / onUnregistered, RECEIVE to
 * onMessage.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	protected ADMMessageHandlerBase(String className) {
		super(className);
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String errorId);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ADM.ACTION_REGISTRATION.equals(action)) {
			if (intent.hasExtra(ADM.EXTRA_ERROR)) {
				onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
			} else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
				onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
			} else {
				onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
			}
		} else if (ADM.ACTION_RECEIVE.equals(action)) {
			onMessage(intent);
		}
	}
}
