/*
 * Singleton whose Initialize starts JoyplePushService on the game's activity. The callback only
 * logs the outcome, so a push setup failure is never passed back to the caller of Initialize.
 */
package com.galvano.platform.push;

import android.app.Activity;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Push entry point of Joyple.Common.Init: starts the push service on the game's activity.
 */
public class MessageImpl {
	private static final String TAG = JoypleUtil.GetClassTagName(MessageImpl.class);

	/**
	 * The holder class delays creating the instance until the first GetInstance call. JVM class
	 * initialization makes that creation thread-safe without locking.
	 */
	private static final class MessageImplHolder {
		static final MessageImpl Instance = new MessageImpl();
	}

	public static MessageImpl GetInstance() {
		return MessageImplHolder.Instance;
	}

	/**
	 * Runs JoyplePushService.initialize. The outcome is only logged; without an FCM sender id the
	 * FCM path fails here and starts again when the sender id is set.
	 */
	public void Initialize(Activity activity) {
		JoyplePushService.getInstance().initialize(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				// The result carries no content; only its success flag and error message are read.
				if (result.isSuccess()) {
					JoypleLogger.d(TAG + "Joyple Push initialize Success");
				} else {
					JoypleLogger.d(TAG + "Joyple Push initialize Fail.. Message : %s", result.getErrorMessage());
				}
			}
		});
	}
}
