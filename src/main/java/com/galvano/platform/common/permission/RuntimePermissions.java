/*
 * Wraps one permission name, made into a full name at construction, with its Permission kind and a
 * mutable status. The kind, and with it the request code, comes from the text after the last dot;
 * the status changes only through setPermissionStatus.
 */
package com.galvano.platform.common.permission;

/**
 * One Android runtime permission of a request, e.g. "android.permission.READ_PHONE_STATE", with the
 * status the request left on it. It starts as NOT_OPEND.
 */
public class RuntimePermissions {
	private static final String ANDROID_PERMISSION_PREFIX = "android.permission.";

	/**
	 * Permissions the SDK knows by name; every other one is OTHERS. The request code is the one
	 * Activity.requestPermissions gets (see RequestPermission.getRequestCode).
	 */
	public enum Permission {
		WRITE_EXTERNAL_STORAGE(1),
		READ_EXTERNAL_STORAGE(2),
		READ_PHONE_STATE(3),
		OTHERS(10);

		private int requestCode;

		Permission(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}

		/**
		 * Matches on the simple name only, so "some.vendor.READ_PHONE_STATE" also maps to
		 * READ_PHONE_STATE.
		 */
		static Permission findBySimpleName(String simpleName) {
			for (Permission permission : values()) {
				if (permission != OTHERS && permission.name().equals(simpleName)) {
					return permission;
				}
			}
			return OTHERS;
		}
	}

	private Permission permission;
	private String permissionName;
	private PermissionStatus status = PermissionStatus.NOT_OPEND;

	/**
	 * Takes the full name ("android.permission.CAMERA"); a bare name without a dot ("CAMERA") is
	 * read as an android.permission one.
	 */
	public RuntimePermissions(String permissionName) {
		// Any dot keeps the name as given, so "x.CAMERA" is never prefixed; a null name throws a
		// NullPointerException here.
		if (permissionName.indexOf('.') < 0) {
			permissionName = ANDROID_PERMISSION_PREFIX + permissionName;
		}
		this.permissionName = permissionName;
		this.permission = Permission.findBySimpleName(getSimplePermissionName());
	}

	public Permission getPermission() {
		return permission;
	}

	public String getPermissionName() {
		return permissionName;
	}

	/**
	 * The part after the last dot, e.g. "READ_PHONE_STATE".
	 */
	public String getSimplePermissionName() {
		return permissionName.substring(permissionName.lastIndexOf('.') + 1);
	}

	public PermissionStatus getStatus() {
		return status;
	}

	public void setPermissionStatus(PermissionStatus status) {
		this.status = status;
	}

	/**
	 * Every OTHERS permission shares request code 10, so two unknown permissions give the same
	 * code.
	 */
	public int getRequestCode() {
		return permission.getRequestCode();
	}
}
