package com.galvano.platform.common;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

// ADID, ADID의 사용제한 여부를 조회하기위한 AsyncTask
public class GoogleAdvertisingInfoAsyncTask extends AsyncTask<Object, Object, AdvertisingIdClient.Info> 
{
	private JoypleResultCallback<JoyplePairResult<String,Boolean>> mCallback;
	private JoypleResult<JoyplePairResult<String,Boolean>> mFailResult;
	
	/**
	 * Package-private. Returns this so the call can be chained before execute.
	 */
	GoogleAdvertisingInfoAsyncTask SetCallback(final JoypleResultCallback<JoyplePairResult<String,Boolean>> callback)
	{
		mCallback = callback;
		
		return this;
	}
	
	@Override
	protected AdvertisingIdClient.Info doInBackground(Object... params)
	{
		AdvertisingIdClient.Info adInfo = null;
		
		try
		{
			// params[0] must be a Context. On any exception below, the failure is kept with code
			// -500 for onPostExecute to report on the main thread, and adInfo stays null.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo((Context)params[0]);
		}
		catch (IOException e)
		{
			mFailResult = JoypleResult.getFailResult(-500, "IOException error");
			e.printStackTrace();
		}
		catch (GooglePlayServicesNotAvailableException e)
		{
			mFailResult = JoypleResult.getFailResult(-500, "GooglePlayServicesNotAvailableException error");
			e.printStackTrace();
		}
		catch (GooglePlayServicesRepairableException e)
		{
			mFailResult = JoypleResult.getFailResult(-500, "GooglePlayServicesRepairableException error");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			mFailResult = JoypleResult.getFailResult(-500, "Exception error");
		}
		
		return adInfo;
	}
	
	@Override
	protected void onPostExecute(AdvertisingIdClient.Info info)
	{
		// A null info means the lookup failed, and the failure kept in the background is reported.
		if(mCallback != null && info != null)
		{
			// The second value is true when tracking is allowed, the inverse of the limit flag.
			JoyplePairResult<String, Boolean> pair = new JoyplePairResult<String, Boolean>(info.getId(), !info.isLimitAdTrackingEnabled());
			mCallback.onResult(JoypleResult.getSuccessResult(pair));
		}
		else if(mCallback != null && mFailResult != null)
		{
			mCallback.onResult(mFailResult);
		}
	}
}
