/*
 * Bridges UE4 calls to the permission helper, and every call that needs an activity uses
 * JoypleConfig.UEGameActivity. The query methods return the helper's answer directly. The request
 * and view methods pass a callback that forwards the outcome through the shared SendMessage, which
 * builds a UE4SendObject tagged with the caller's callback ID and a method name. Each reply
 * carries a JSON body listing every permission's short name and status plus the overall status.
 * The result code is 1 unless the helper reported an exception, in which case it is 0 with that
 * exception's code and message.
 */
package com.galvano.platform.ue4.plugin;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.IPermissionCallback;
import com.galvano.platform.common.permission.JoyplePermissionException;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.permission.PermissionStatus;
import com.galvano.platform.common.permission.RuntimePermissions;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 권한 플러그인.
 * 
 * UE4에서 권한 모듈에 접근하여 권한 상태를 확인 및 요청하는 플러그인 클래스입니다.
 * 
 */
public class PermissionPlugin {

	private static String TAG = JoypleUtil.GetClassTagName(PermissionPlugin.class);

	/**
	 * Returns the helper's flag unchanged; SetAutoOpenPermissionView below is the matching setter.
	 */
	public static boolean IsAutoOpenPermissionView() {

		JoypleLogger.v(TAG + "IsAutoOpenPermissionView ()");

		return JoyplePermissionHelper.IsAutoOpenPermissionView();
	}

	/**
	 * permissionsInfo is handed to the helper as given, so its format is whatever the helper
	 * expects, and the answer reflects the game activity's current grants.
	 */
	public static boolean IsPermissionGranted(String permissionsInfo) {

		JoypleLogger.v(TAG + "IsPermissionGranted ( permissionsJson : %s )", permissionsInfo);

		return JoyplePermissionHelper.IsPermissionGranted(JoypleConfig.UEGameActivity, permissionsInfo);
	}

	/**
	 * Returns at once; the outcome reaches UE4 later through SendMessage under the method name
	 * RequestPermission and the given callbackId.
	 */
	public static void RequestPermission(String permissions, boolean isRequestAll, final String callbackId) {

		JoypleLogger.v(TAG + "RequestPermission ( permissionName : %s, enableChoiceStr : %s, callbackID : %s )", permissions, isRequestAll, callbackId);

		JoyplePermissionHelper.RequestPermission(JoypleConfig.UEGameActivity, permissions, isRequestAll, new IPermissionCallback() {
			
			@Override
			public void callback(PermissionStatus status, RuntimePermissions[] items, JoyplePermissionException exception) {
				
				SendMessage("RequestPermission", callbackId, status, items, exception);
			}
		});
	}

	/**
	 * Shapes every callback reply. For example, one granted item with no exception yields code 1,
	 * a one-element permissions array and null error fields; any non-null exception turns the same
	 * body into code 0 with its error details.
	 */
	private static void SendMessage(String methodName, String callbackId, PermissionStatus status, RuntimePermissions[] items, JoyplePermissionException exception) {

		// 1 : 성공, 0 : 실패
		int ue4Code = 1;
		Integer errorCode = null;
		String errorMessage = null;

		JSONObject responseJSON = new JSONObject();

		try {
			JSONArray jsArr = new JSONArray();
			// Each item becomes an object holding its simple name and the enum name of its own
			// status.
			for (RuntimePermissions permission : items) {
				JSONObject json = new JSONObject();

				json.put("permission_name", permission.getSimplePermissionName());
				json.put("permission_status", permission.getStatus().name());

				jsArr.put(json);
			}

			responseJSON.put("permissions", jsArr);
			responseJSON.put("permisison_status", status.name());
		}
		catch (JSONException e) {
			JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
		}
		
		// Failure is decided by the exception alone, not by the overall status value.
		if (exception != null) {
			ue4Code = 0;
			errorCode = exception.getErrorCode();
			errorMessage = exception.getErrorMessage();
		}

		UE4SendObject.Builder builder = new UE4SendObject.Builder(callbackId, ue4Code);
		builder.methodName(methodName);
        // The permission body is attached on failure too, so UE4 sees the per-item state either
        // way.
        builder.responseData(responseJSON);
		builder.errorCode(errorCode);
		builder.errorMessage(errorMessage);
		builder.logTag(TAG);

		builder.build().SendUE4Message();
	}

	public static void SetAutoOpenPermissionView(boolean isAutoOpen) {

		JoypleLogger.v(TAG + "SetAutoOpenPermissionView ( enabled : %s )", isAutoOpen);

		JoyplePermissionHelper.SetAutoOpenPermissionView(isAutoOpen);
	}

	public static boolean ShouldShowRequestPermissionRationale(String permission) {

		JoypleLogger.v(TAG + "IsPermissionGranted ( permission : %s )", permission);

		return JoyplePermissionHelper.ShouldShowRequestPermissionRationale(JoypleConfig.UEGameActivity, permission);
	}

	public static void ShowApplicationDetailSetting(String permission, final String callbackId) {

		JoypleLogger.v(TAG + "ShowApplicationDetailSetting ( permission : %s, callbackID : %s )", permission, callbackId);

		JoyplePermissionHelper.ShowApplicationDetailSetting(JoypleConfig.UEGameActivity, permission, new IPermissionCallback() {

			@Override
			public void callback(PermissionStatus status, RuntimePermissions[] items, JoyplePermissionException exception) {
				SendMessage("ShowApplicationDetailSetting", callbackId, status, items, exception);
			}
		});
	}

	public static void ShowDetailPermissionViewByUI(String permissions, boolean isRequestAll, final String callbackId) {

		JoypleLogger.v(TAG + "ShowDetailPermissionView ( permissionName : %s, enableChoiceStr : %s, callbackID : %s )", permissions, isRequestAll, callbackId);

		JoyplePermissionHelper.ShowDetailPermissionView(JoypleConfig.UEGameActivity, permissions, isRequestAll, new IPermissionCallback() {

			@Override
			public void callback(PermissionStatus status, RuntimePermissions[] items, JoyplePermissionException exception) {
				SendMessage("ShowDetailPermissionView", callbackId, status, items, exception);
			}
		});
	}

	public static void ShowPermissionSnack(String permissions, boolean isRequestAll, final String callbackId) {

		JoypleLogger.v(TAG + "ShowPermissionSnack ( permission : %s, enableChoiceStr : %s, callbackID : %s )", permissions, isRequestAll, callbackId);

		// Fixed display time passed to the snack on every call; callers cannot change it.
		long showTime = 2000;

		JoyplePermissionHelper.ShowPermissionSnack(JoypleConfig.UEGameActivity, permissions, isRequestAll, showTime, new IPermissionCallback() {

			@Override
			public void callback(PermissionStatus status, RuntimePermissions[] items, JoyplePermissionException exception) {
				SendMessage("ShowPermissionSnack", callbackId, status, items, exception);
			}
		});
	}
}
