/*
 * Subclasses ResultReceiver to forward each result to a single IRegistrationReceiver; with the
 * main-looper Handler that JoyplePushService passes, the forwarding runs on the main thread.
 * Results that arrive before setReceiver is called, or with no receiver set, are dropped.
 */
package com.galvano.platform.push;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.galvano.platform.common.utils.JoypleUtil;

public class RegistrationResultReceiver extends ResultReceiver {
	public static final String TAG = JoypleUtil.GetClassTagName(RegistrationResultReceiver.class);
	
	private IRegistrationReceiver mReceiver;
	public RegistrationResultReceiver(Handler handler) {
		super(handler);
	}
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		if(mReceiver!=null){
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
	
	public void setReceiver(IRegistrationReceiver receiver){
		mReceiver = receiver;
	}
	
	public interface IRegistrationReceiver{
		void onReceiveResult(int resultCode, Bundle resultData);
	}
}
