/*
 * Immutable pair of a registration id and the messaging platform that issued it. Neither value is
 * checked, so either may be null.
 */
package com.galvano.platform.push;

/**
 * A push registration id with the platform that issued it.
 */
public class RegistrationID {

	public enum TYPE {
		/**
		 * Firebase Cloud Messaging token.
		 */
		FCM,
		/**
		 * Amazon Device Messaging registration id.
		 */
		ADM
	}

	private final TYPE mType;
	private final String mRegistrationID;

	public RegistrationID(TYPE type, String registrationID) {
		mType = type;
		mRegistrationID = registrationID;
	}

	public TYPE getType() {
		return mType;
	}

	public String getRegistrationID() {
		return mRegistrationID;
	}
}
