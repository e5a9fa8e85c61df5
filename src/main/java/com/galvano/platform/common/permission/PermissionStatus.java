package com.galvano.platform.common.permission;

/**
 * State of one runtime permission, and the overall answer of a permission request. The names are
 * sent as they are to UE4 (PermissionPlugin).
 */
public enum PermissionStatus {
	/** Granted, either before the request or by the user. */
	USER_ALLOWED,
	/** Refused by the user (or still refused after the settings screen). */
	USER_DENIED,
	/** Nothing was asked yet: no activity, the request was cancelled, or the view was left alone. */
	NOT_OPEND,
	/** Not declared in AndroidManifest.xml, so Android can never grant it. */
	PERMISSION_NOT_EXIST
}
