/*
 * Checks that Google Play services is present and usable, then creates one Google sign-in service
 * and one Play Games service and exposes them through the IGoogleHelper methods. init must succeed
 * first. Until then both fields stay null, so the forwarding methods do nothing: methods that take
 * a callback never invoke it, and the getters return an empty string or false. init answers
 * through its callback either at once or, when it shows the update dialog, only after that dialog
 * is dismissed. The services are created once and reused on later init calls, so a repeated init
 * keeps an existing sign-in.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.google.IGoogleHelper;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.ApplicationUtils;
import com.galvano.platform.common.utils.JoypleUtil;

public class GoogleImpl implements IGoogleHelper
{
	private static String TAG 							= JoypleUtil.GetClassTagName(GoogleImpl.class);
	/**
	 * Request code handed to the Play services error dialog for the recovery screen it can launch
	 * from this activity.
	 */
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES      = 3001;
	
	private GoogleSignService mGoogleSignService;
	private GooglePlayGameService mGooglePlayGameService;

	@Override
	public void init(final Activity activity, final boolean isSignInCheck, final JoypleResultCallback<Void> callback)
	{
		// When ApplicationUtils reports the Google library missing, init fails at once and neither
		// service is created.
		if ( ApplicationUtils.existsGoogleLib() == false )
		{
			callback.onResult( JoypleResult.getFailResult( -500, "Not Find Google library..."));
			return;
		}
		
		// google 서비스 설치 여부 확인. 
		GoogleApiAvailability googleAPI		= GoogleApiAvailability.getInstance();
		final int gmsStatus 						= googleAPI.isGooglePlayServicesAvailable(activity);

		if( gmsStatus != ConnectionResult.SUCCESS )
		{
			// 사용자가 해결할 수 있는 오류입니다.
			if( googleAPI.isUserResolvableError(gmsStatus) )
			{
				// During a sign-in check, a resolvable problem is reported as a failure without
				// prompting, so no update dialog interrupts the user.
				if( isSignInCheck )
				{
					callback.onResult( JoypleResult.getFailResult( -500, "Ignore Google Update"));
					return;
				}
				else
				{
					// The error dialog is UI, so it is built and shown on the activity's UI
					// thread. init returns before the callback fires, which happens only when the
					// dialog is dismissed, and that result is a failure whatever the user chose.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							// dialog 를 띄워서 업데이트를 유도하자~
							Dialog errDialog = googleAPI.getErrorDialog(activity, gmsStatus, REQUEST_CODE_RECOVER_PLAY_SERVICES );
							errDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
							{
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									JoypleLogger.d(TAG + "isGooglePlayServicesAvailable false ");
									callback.onResult( JoypleResult.getFailResult( -500, "Google Play Services must be installed" ) );
								}
							});
							errDialog.show();
						}
					});
					return;
				}
			}
			else
			{
				// Unresolvable status: the user is told with a toast, init fails, and no service
				// is created.
				Toast.makeText(activity, "This device does not support Google Play services.", Toast.LENGTH_LONG).show();
				callback.onResult( JoypleResult.getFailResult( -500, "This device does not support Google Play services." ) );
				return;
			}
		}
		else
		{
			// The null checks make creation happen once per GoogleImpl. GooglePlayGameService.init
			// clears its account, so calling it again would drop an active Play Games sign-in.
			if ( mGoogleSignService == null )
			{
				mGoogleSignService		= new GoogleSignService();
				mGoogleSignService.init();
			}

			if ( mGooglePlayGameService == null )
			{
				mGooglePlayGameService		= new GooglePlayGameService();
				mGooglePlayGameService.init(activity);
			}

			callback.onResult( JoypleResult.getSuccessResult() );
		}
	}

	@Override
	public void goolgeLogIn(Activity activity, JoypleResultCallback<Void> callback)
	{
		if ( mGoogleSignService != null )
			mGoogleSignService.logIn(activity, callback);
	}

	@Override
	public void googleAutoLogin(Activity activity, JoypleResultCallback<Void> callback)
	{
		if ( mGoogleSignService != null )
			mGoogleSignService.autoLogin(activity, callback);
	}

	@Override
	public void expires()
	{
		// Signs out of both services. The Play Games logout gets a null callback, which it skips,
		// and it also clears the stored auto-login permission.
		if ( mGoogleSignService != null )
			mGoogleSignService.logOut();

		if ( mGooglePlayGameService != null )
			mGooglePlayGameService.logOut(null);
	}

	@Override
	public String getIdToken()
	{
		// Returns an empty string rather than null while init has not created the sign-in service.
		return ( mGoogleSignService != null ) ? mGoogleSignService.getIdToken() : "";
	}

	@Override
	public String getUserId()
	{
		return ( mGoogleSignService != null ) ? mGoogleSignService.getUserId() : "";
	}

	@Override
	public boolean isPlayGmaeLoginIn()
	{
		return ( mGooglePlayGameService != null ) ? mGooglePlayGameService.isSignedIn() : false;
	}

	@Override
	public void submitScore(Activity activity, long score, String googleLeaderBoardId)
	{
		if ( mGooglePlayGameService != null )
			mGooglePlayGameService.submitScore(activity, score, googleLeaderBoardId);
	}

	@Override
	public void playGameLogIn(Activity activity, JoypleResultCallback<Void> callback)
	{
		if ( mGooglePlayGameService != null )
			mGooglePlayGameService.logIn(activity, callback);
	}

	@Override
	public void playGameAutoLogin(Activity activity, JoypleResultCallback<Void> callback)
	{
		if ( mGooglePlayGameService != null )
			mGooglePlayGameService.autoLogin(activity, callback);
	}

	@Override
	public void playGameLogOut(JoypleResultCallback<Void> callback)
	{
		if ( mGooglePlayGameService != null )
			mGooglePlayGameService.logOut(callback);
	}

	@Override
	public void reportProgress(Activity activity, String achId, double pValue, JoypleResultCallback<Void> callback )
	{
		if ( mGooglePlayGameService != null )
			mGooglePlayGameService.reportProgress(activity, achId, pValue, callback);
	}

	@Override
	public void showLeaderBoardById(Activity activity, String googleLeaderBoardId, JoypleResultCallback<Void> callback )
	{
		if ( mGooglePlayGameService != null )
			mGooglePlayGameService.showLeaderBoardById(activity, googleLeaderBoardId, callback);
	}

	@Override
	public void showAchievements(Activity activity, JoypleResultCallback<Void> callback)
	{
		if ( mGooglePlayGameService != null )
			mGooglePlayGameService.showAchievements(activity, callback);
	}

	@Override
	public void videoRecording(Activity activity, JoypleResultCallback<Void> callback)
	{
		if ( mGooglePlayGameService != null )
			mGooglePlayGameService.videoRecording(activity, callback);
	}
}
