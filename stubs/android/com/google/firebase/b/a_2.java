/*
 * Stand-in for Firebase's com.google.firebase.events.Event (firebase-components), under the shrunk
 * name the code uses (com.google.firebase.b.a_2): an event of a type with its payload. a() is
 * getType, b() is getPayload.
 */
package com.google.firebase.b;

import com.google.android.gms.common.internal.Preconditions;

public class a_2<T> {
	private final Class<T> mType;
	private final T mPayload;

	public a_2(Class<T> type, T payload) {
		mType = Preconditions.checkNotNull(type);
		mPayload = Preconditions.checkNotNull(payload);
	}

	public Class<T> a() {
		return mType;
	}

	public T b() {
		return mPayload;
	}
}
