/*
 * Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADMMessageReceiver: the
 * app's receiver of ADM broadcasts, which hands each one to the app's ADMMessageHandlerBase
 * service.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

	private final Class<? extends ADMMessageHandlerBase> mHandlerClass;

	public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
		mHandlerClass = handlerClass;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClass(context, mHandlerClass);
		try {
			context.startService(serviceIntent);
		} catch (IllegalStateException e) {
			// background start not allowed
		}
	}
}
