/*
 * Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (firebase-iid).
 */
package com.google.firebase.iid;

/**
 * The library's InstanceIdResult is an interface, not a final class.
 */
public final class InstanceIdResult {
	private final String mId;
	private final String mToken;

	InstanceIdResult(String id, String token) {
		mId = id;
		mToken = token;
	}

	public String getId() {
		return mId;
	}

	public String getToken() {
		return mToken;
	}
}
