/*
 * A single-method callback, so one anonymous class receives the overall status, the per-permission
 * array and any error.
 */
package com.galvano.platform.common.permission;

/**
 * Answer of every JoyplePermissionHelper request. permissions is never null (it may be empty) and
 * each entry carries its own status. A null exception means the request succeeded.
 */
public interface IPermissionCallback {
	void callback(PermissionStatus status, RuntimePermissions[] permissions, JoyplePermissionException exception);
}
