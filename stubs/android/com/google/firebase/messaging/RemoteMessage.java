/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: a message from FCM; its
 * data are the string extras of the message intent, without FCM's own (google.*, gcm.*, from,
 * collapse_key) keys.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
	private final Map<String, String> mData;

	public RemoteMessage(Bundle extras) {
		Map<String, String> data = new HashMap<>();
		if (extras != null) {
			for (String key : extras.keySet()) {
				// The library also leaves message_type out of the data; the stub keeps it.
				if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from") || key.equals("collapse_key")) {
					continue;
				}
				Object value = extras.get(key);
				if (value instanceof String) {
					data.put(key, (String) value);
				}
			}
		}
		mData = Collections.unmodifiableMap(data);
	}

	public Map<String, String> getData() {
		return mData;
	}
}
