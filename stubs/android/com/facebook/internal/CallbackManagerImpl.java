/*
 * Stand-in for the Facebook SDK's com.facebook.internal.CallbackManagerImpl: keeps one callback
 * per request code (64206 is the login's, as RequestCodeOffset.Login in the SDK).
 */
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

	public static final int LOGIN_REQUEST_CODE = 0xface;

	public interface Callback {
		boolean onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, Callback> mCallbacks = new HashMap<>();

	public synchronized void registerCallback(int requestCode, Callback callback) {
		mCallbacks.put(requestCode, callback);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Callback callback;
		synchronized (this) {
			callback = mCallbacks.get(requestCode);
		}
		// An unregistered request code gives false here; the SDK's CallbackManagerImpl first tries
		// its static callbacks for that code.
		return callback != null && callback.onActivityResult(resultCode, data);
	}
}
