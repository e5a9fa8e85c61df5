/*
 * Launches a caller's intent from its own activity and relays the result. RunJoypleActivity packs
 * a ResultReceiver and the intent into extras, onCreate starts that intent for a result, and
 * onActivityResult sends the result code and extras to the receiver and then finishes.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleProxyActivity extends Activity 
{
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleProxyActivity.class);
	
	private ResultReceiver mResultReceiver;
	/**
	 * Incremented before use, so the single launched request uses code 1.
	 */
	private int mRequestCode = 0;
	
	public static final String JOYPLE_KEY_RESULT_RECEIVER = "joyple_result_receiver";
	public static final String JOYPLE_EXTRA_INTENT = "joyple_extra_intent";
	
	public static void RunJoypleActivity(Activity activity, Intent intent, ResultReceiver receiver)
	{
		Intent i = new Intent(activity, JoypleProxyActivity.class);
		
		i.putExtra(JOYPLE_KEY_RESULT_RECEIVER, receiver);
		i.putExtra(JOYPLE_EXTRA_INTENT, (Intent) null); // None until the caller gives one
		
		if(intent != null)
		{
			i.putExtra(JOYPLE_EXTRA_INTENT, intent); // Extra intent by caller
		}
		
		// Uses startActivity, not startActivityForResult, so the outcome reaches the caller only
		// through the receiver.
		activity.startActivity(i);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The receiver always gets a non-null Bundle: the result's extras, or an empty one when
		// there is no data or no extras.
		Bundle b = (data!=null)?data.getExtras():null;
		
		if(b == null)
		{
			b = new Bundle();
		}
		
		mResultReceiver.send(resultCode, b);
		
		// The proxy finishes after relaying one result.
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		JoypleLogger.d(TAG + "Launching Joyple ProxyActivity");
		
		mResultReceiver = getIntent().getParcelableExtra(JOYPLE_KEY_RESULT_RECEIVER);
		
		// A proxy made again from saved state waits for the result of the activity it started before.
		if(savedInstanceState == null && getIntent().hasExtra(JOYPLE_EXTRA_INTENT))
		{
			Intent intent = getIntent().getParcelableExtra(JOYPLE_EXTRA_INTENT);
			
			if(intent != null)
			{
				startActivityForResult(intent, ++mRequestCode);
			}
			else
			{
				JoypleLogger.d(TAG + "Intent is null!!");
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
