/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService
 * (firebase-messaging): the base of the app's FCM service. A started intent with action
 * com.google.firebase.messaging.NEW_TOKEN is handed to onNewToken; one with action
 * com.google.android.c2dm.intent.RECEIVE or com.google.firebase.MESSAGING_EVENT is a message,
 * whose extras are handed to onMessageReceived. (The library calls both on a background thread;
 * the stand-in calls them from onStartCommand.)
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_TOKEN = "token";

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_NEW_TOKEN.equals(action)) {
				onNewToken(intent.getStringExtra(EXTRA_TOKEN));
			} else if (ACTION_RECEIVE.equals(action) || ACTION_MESSAGING_EVENT.equals(action)) {
				// Every RECEIVE intent becomes a message here, whatever its message_type, whereas
				// the library passes deleted-messages, send-event and send-error types to
				// onDeletedMessages, onMessageSent and onSendError instead.
				onMessageReceived(new RemoteMessage(intent.getExtras()));
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}
}
