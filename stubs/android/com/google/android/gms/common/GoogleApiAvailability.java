/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability. The
 * stand-in library is itself the Play services of the device, so they are always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class GoogleApiAvailability {

	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		// Returns SUCCESS without looking at the device; the public method checks the installed
		// Play services and can return SERVICE_MISSING and the other error codes.
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Missing, outdated, disabled or invalid Play services can be fixed by the user.
	 */
	public boolean isUserResolvableError(int errorCode) {
		switch (errorCode) {
		case ConnectionResult.SERVICE_MISSING:
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
		case ConnectionResult.SERVICE_DISABLED:
		case ConnectionResult.SERVICE_INVALID:
			return true;
		default:
			return false;
		}
	}

	/**
	 * A dialog explaining the error whose button opens the Play services page in the store, for a
	 * result with requestCode. null when the error is not one the user can resolve.
	 */
	public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
		if (!isUserResolvableError(errorCode)) {
			return null;
		}

		String message;
		switch (errorCode) {
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			message = "This app won't run unless you update Google Play services.";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			message = "This app won't run unless you enable Google Play services.";
			break;
		default:
			message = "This app won't run without Google Play services, which are missing from your device.";
			break;
		}

		return new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
						try {
							activity.startActivityForResult(intent, requestCode);
						} catch (ActivityNotFoundException e) {
							// no store on this device
						}
					}
				})
				.create();
	}
}
