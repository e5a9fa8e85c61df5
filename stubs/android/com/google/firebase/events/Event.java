/*
 * Stand-in for Firebase's com.google.firebase.events.Event (firebase-components): an event of a
 * type with its payload.
 */
package com.google.firebase.events;

import com.google.android.gms.common.internal.Preconditions;

public class Event<T> {
	private final Class<T> mType;
	private final T mPayload;

	public Event(Class<T> type, T payload) {
		mType = Preconditions.checkNotNull(type);
		mPayload = Preconditions.checkNotNull(payload);
	}

	public Class<T> getType() {
		return mType;
	}

	public T getPayload() {
		return mPayload;
	}
}
