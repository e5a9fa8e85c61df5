/*
 * Broadcasts status events, such as policy screen steps and billing outcomes, to listeners held in
 * one list on a singleton.
 */
package com.galvano.platform.common.internal;

import java.util.ArrayList;
import java.util.List;

public class JoypleStatusManager {

	public static interface StatusCallback {
		void notityStatus(Status status);
	}

	public static enum Status {
		JOYPLE_POLICY_START,
		JOYPLE_POLICY_SHOW,
		JOYPLE_POLICY_END,
		JOYPLE_AUTH_SHOW,
		BILLING_GOOGLE_PENDING_SUCCESS,
		BILLING_GOOGLE_EXTERNAL_PAYMENT,
		;
	}

	private List<StatusCallback> _joypleStatusCallback = new ArrayList<JoypleStatusManager.StatusCallback>();

	private JoypleStatusManager() {
	}

	private static final class JoypleStatusHolder {
		public static final JoypleStatusManager instance = new JoypleStatusManager();
	}

	public static JoypleStatusManager getInstance() {
		return JoypleStatusHolder.instance;
	}


	public void addStatusCallback(StatusCallback statusCallback) {
		// Duplicates are allowed, so a listener added twice is notified twice per event.
		_joypleStatusCallback.add(statusCallback);
	}

	public void notityStatus( Status status ) {
		// Listeners run in registration order on the caller's thread; adding or removing one
		// inside a callback can make this loop throw ConcurrentModificationException.
		for( StatusCallback callback : _joypleStatusCallback ) {
			callback.notityStatus( status );
		}
	}

	public void removeStatusCallback(StatusCallback statusCallback) {
		_joypleStatusCallback.remove( statusCallback );
	}
}
