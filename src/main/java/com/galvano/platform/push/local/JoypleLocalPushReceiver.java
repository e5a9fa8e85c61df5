/*
 * Turns the extras of each local push alarm into a JoyplePushMessage and hands it to the shared
 * notification handler.
 */
package com.galvano.platform.push.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.push.JoyplePushMessage;
import com.galvano.platform.push.JoypleNotificationHandler;

/**
 * Receives the alarms of JoyplePushService.sendLocalPush (action
 * com.galvano.platform.push.LOCAL_PUSH_RECEIVE) and shows each local push, as sendLocalPush does
 * for a push without delay.
 */
public class JoypleLocalPushReceiver extends BroadcastReceiver {
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleLocalPushReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		JoypleLogger.d(TAG + "onReceive : %s", intent.getExtras());

		// Null extras are accepted and give an empty message titled with the app label. The event
		// id in the extras lets a later push with the same id replace this notification.
		JoyplePushMessage message = new JoyplePushMessage(context, intent.getExtras());
		JoypleNotificationHandler.getInstance().onReceive(context, message);
	}
}
