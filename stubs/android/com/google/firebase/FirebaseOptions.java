/*
 * Stand-in for Firebase's com.google.firebase.FirebaseOptions (firebase-common) and its Builder,
 * holding the GCM sender id only.
 */
package com.google.firebase;

public final class FirebaseOptions {

	private final String mGcmSenderId;

	private FirebaseOptions(String gcmSenderId) {
		mGcmSenderId = gcmSenderId;
	}

	public String getGcmSenderId() {
		return mGcmSenderId;
	}

	public static final class Builder {
		private String mGcmSenderId;

		public Builder() {
		}

		public Builder setGcmSenderId(String gcmSenderId) {
			mGcmSenderId = gcmSenderId;
			return this;
		}

		/**
		 * Builds with no check; the public builder rejects a missing application id.
		 */
		public FirebaseOptions build() {
			return new FirebaseOptions(mGcmSenderId);
		}
	}
}
