/*
 * Stand-in for Firebase's com.google.firebase.FirebaseOptions (firebase-common), under the shrunk
 * name the code uses (com.google.firebase.c_2; the library's shrunk class is
 * com.google.firebase.c, renamed because a package com.google.firebase.b exists beside
 * com.google.firebase.b_2). Nested a_2 is FirebaseOptions.Builder: a(String) is
 * setGcmSenderId, a() is build.
 */
package com.google.firebase;

public final class c_2 {

	private final String mGcmSenderId;

	private c_2(String gcmSenderId) {
		mGcmSenderId = gcmSenderId;
	}

	/**
	 * FirebaseOptions.getGcmSenderId.
	 */
	public String getGcmSenderId() {
		return mGcmSenderId;
	}

	public static final class a_2 {
		private String mGcmSenderId;

		public a_2() {
		}

		/**
		 * FirebaseOptions.Builder.setGcmSenderId.
		 */
		public a_2 a(String gcmSenderId) {
			mGcmSenderId = gcmSenderId;
			return this;
		}

		/**
		 * FirebaseOptions.Builder.build.
		 */
		public c_2 a() {
			return new c_2(mGcmSenderId);
		}
	}
}
