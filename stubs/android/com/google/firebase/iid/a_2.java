/*
 * Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (firebase-iid), under the
 * shrunk name the code uses (com.google.firebase.iid.a_2). a() is getToken.
 */
package com.google.firebase.iid;

public final class a_2 {
	private final String mId;
	private final String mToken;

	a_2(String id, String token) {
		mId = id;
		mToken = token;
	}

	/**
	 * InstanceIdResult.getId.
	 */
	public String getId() {
		return mId;
	}

	/**
	 * InstanceIdResult.getToken.
	 */
	public String a() {
		return mToken;
	}
}
