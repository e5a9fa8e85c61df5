/*
 * Parses a permissions string into RuntimePermissions and answers at once when nothing needs
 * asking: no activity, an undeclared permission, all granted, or Android below 23. Otherwise it
 * asks Android, first shows an explanation view or a bottom bar, or sends the user to the app's
 * settings screen. A request waiting for Android is parked in sPendingRequests under its request
 * code until OnRequestPermissionsResult removes it. Names refused with "don't ask again" are saved
 * through PermissionUtils, and asking for them opens the settings screen instead; every outcome
 * ends in answer().
 */
package com.galvano.platform.common.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.JoyplePermissionException.JoyplePermissionExceptionType;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asks Android for runtime permissions (API 23 Activity.requestPermissions) and answers an
 * IPermissionCallback on the main thread.
 *
 * The "permissions" string of every method is either one permission name
 * ("android.permission.READ_PHONE_STATE") or a JSON array of names
 * ("[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"]"), as the UE4
 * PermissionPlugin sends it. A name without a dot is read as an android.permission one.
 *
 * isRequestAll: true answers USER_ALLOWED only when every asked permission was granted; false
 * answers USER_ALLOWED as soon as one of them was granted.
 *
 * The host activity must hand onRequestPermissionsResult to JoypleActivityHelper (which calls
 * OnRequestPermissionsResult here) and onActivityResult for the settings screen.
 */
public class JoyplePermissionHelper {
	private static final String TAG = JoypleUtil.GetClassTagName(JoyplePermissionHelper.class);

	/** Request code of the application detail settings screen (ActivityResultHelper). */
	private static final int REQUEST_CODE_APPLICATION_DETAIL_SETTING = 15020;

	/** Requests waiting for onRequestPermissionsResult, by request code. Touched on the UI thread. */
	private static final Map<Integer, PendingRequest> sPendingRequests = new HashMap<Integer, PendingRequest>();

	/**
	 * Off by default, so RequestPermission asks Android directly unless a caller turns this on.
	 */
	private static boolean sAutoOpenPermissionView = false;

	/**
	 * Keeps the isRequestAll choice with the request, because Android's result arrives later and
	 * carries only the code, the names and the grants.
	 */
	private static final class PendingRequest {
		final RequestPermission request;
		final boolean isRequestAll;

		PendingRequest(RequestPermission request, boolean isRequestAll) {
			this.request = request;
			this.isRequestAll = isRequestAll;
		}
	}

	/**
	 * When set, RequestPermission first opens the detail permission view (instead of asking Android
	 * at once) if Android wants a rationale shown or the user chose "don't ask again" before.
	 */
	public static void SetAutoOpenPermissionView(boolean isAutoOpen) {
		sAutoOpenPermissionView = isAutoOpen;
	}

	public static boolean IsAutoOpenPermissionView() {
		return sAutoOpenPermissionView;
	}

	/**
	 * True when every named permission is granted; false for no context or no name.
	 */
	public static boolean IsPermissionGranted(Context context, String permissions) {
		RuntimePermissions[] items = parsePermissions(permissions);
		// Parsing comes first, so a null or empty string gives false rather than a true with
		// nothing checked.
		if (context == null || items.length == 0) {
			return false;
		}
		for (RuntimePermissions item : items) {
			// Checks against this process's pid and uid; the first missing grant ends the loop
			// with false.
			if (context.checkPermission(item.getPermissionName(), Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when Android asks to explain any of the named permissions before requesting it again.
	 */
	public static boolean ShouldShowRequestPermissionRationale(Activity activity, String permissions) {
		List<String> names = new ArrayList<String>();
		for (RuntimePermissions item : parsePermissions(permissions)) {
			names.add(item.getPermissionName());
		}
		// One name that wants a rationale makes the whole set true.
		return shouldShowRationale(activity, names.toArray(new String[0]));
	}

	private static boolean shouldShowRationale(Activity activity, String[] permissionNames) {
		// Below API 23 there is no runtime prompt, so there is nothing to explain.
		if (activity == null || Build.VERSION.SDK_INT < 23) {
			return false;
		}
		for (String name : permissionNames) {
			if (activity.shouldShowRequestPermissionRationale(name)) {
				return true;
			}
		}
		return false;
	}

	public static void RequestPermission(Activity activity, String permissions, IPermissionCallback callback) {
		// The short form requires every permission, since isRequestAll is true.
		RequestPermission(activity, permissions, true, callback);
	}

	public static void RequestPermission(Activity activity, String permissions, boolean isRequestAll, IPermissionCallback callback) {
		JoypleLogger.d(TAG + "RequestPermission : %s, isRequestAll : %s", permissions, isRequestAll);

		RequestPermission request = new RequestPermission(activity, parsePermissions(permissions), callback);
		// Null as the allowed exception: a set that is all granted already is answered
		// USER_ALLOWED with no error.
		if (answerWithoutAsking(request, null)) {
			return;
		}

		// The detail view comes first only when the setting is on, a description exists, and the
		// user is either blocked by "don't ask again" or Android wants a rationale; otherwise
		// Android is asked, or the settings screen opens.
		if (IsAutoOpenPermissionView() && request.getExistDesc()
				&& (isDontAskAgain(request) || shouldShowRationale(activity, request.getNeedPermissionsWithStr()))) {
			showDetailPermissionView(request, permissions, isRequestAll);
			return;
		}

		askOrOpenSetting(request, permissions, isRequestAll);
	}

	/**
	 * Opens the app's settings screen; when the user comes back, answers with the status the named
	 * permissions have then.
	 */
	public static void ShowApplicationDetailSetting(Activity activity, String permissions, IPermissionCallback callback) {
		// isRequestAll is always true here, so the answer after the settings screen is
		// USER_ALLOWED only when nothing is still needed.
		showApplicationDetailSetting(activity, permissions, true, callback);
	}

	/**
	 * Shows a view that explains the permissions (language keys permission_desc_*), with a
	 * "permission_detail" button that opens the settings screen and a "permission_confirm" button
	 * that asks Android (or opens the settings screen when Android will not ask any more).
	 */
	public static void ShowDetailPermissionView(Activity activity, String permissions, boolean isRequestAll, IPermissionCallback callback) {
		RequestPermission request = new RequestPermission(activity, parsePermissions(permissions), callback);
		if (answerWithoutAsking(request, null)) {
			return;
		}
		// Without a description the view would be empty, so the request is answered NOT_OPEND with
		// NOT_DESC instead.
		if (!request.getExistDesc()) {
			answer(callback, PermissionStatus.NOT_OPEND, request.getRequestPermissions(), exception(JoyplePermissionExceptionType.NOT_DESC));
			return;
		}
		showDetailPermissionView(request, permissions, isRequestAll);
	}

	/**
	 * Shows a bar at the bottom of the activity for showTime ms, with the permission description and
	 * a "permission_confirm" button that asks Android. Left alone, it goes away and answers NOT_OPEND.
	 */
	public static void ShowPermissionSnack(Activity activity, final String permissions, final boolean isRequestAll, final long showTime, final IPermissionCallback callback) {
		final RequestPermission request = new RequestPermission(activity, parsePermissions(permissions), callback);
		// A set that is already granted is still answered USER_ALLOWED, but with
		// SNACKBAR_ALREADY_PERMISSION, which tells the caller that no bar was shown.
		if (answerWithoutAsking(request, exception(JoyplePermissionExceptionType.SNACKBAR_ALREADY_PERMISSION))) {
			return;
		}
		if (!request.getExistDesc()) {
			answer(callback, PermissionStatus.NOT_OPEND, request.getRequestPermissions(), exception(JoyplePermissionExceptionType.NOT_DESC));
			return;
		}

		final Activity host = request.getActivity();
		host.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Inflated without a parent; addContentView below attaches it to the activity's
				// content frame at the bottom.
				final View snack = host.getLayoutInflater().inflate(JR.layout("joyple_permission_snack"), null);
				((TextView) snack.findViewById(JR.id("joyple_permission_snack_text"))).setText(getDescription(request.getRequestPermissions()));

				// Fires after showTime ms unless the button removed it first, so the callback gets
				// exactly one answer: NOT_OPEND or the request's outcome.
				final Runnable timeout = new Runnable() {
					@Override
					public void run() {
						removeView(snack);
						answer(callback, PermissionStatus.NOT_OPEND, request.getRequestPermissions(), null);
					}
				};

				TextView button = (TextView) snack.findViewById(JR.id("joyple_permission_snack_btn"));
				button.setText(LanguageDataAdapter.getInstance().getLocalizeString("permission_confirm"));
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The timeout is cancelled before asking; otherwise it would later answer
						// NOT_OPEND a second time.
						snack.removeCallbacks(timeout);
						removeView(snack);
						askOrOpenSetting(request, permissions, isRequestAll);
					}
				});

				host.addContentView(snack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
				// Posted on the bar view itself, so removeCallbacks on the same view can cancel
				// it.
				snack.postDelayed(timeout, showTime);
			}
		});
	}

	/**
	 * Called through JoypleActivityHelper.onRequestPermissionsResult. Results of request codes this
	 * helper did not ask for are ignored.
	 */
	public static void OnRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// remove rather than get: each code is answered once, and a repeated or unknown code ends
		// at the log line.
		PendingRequest pending = sPendingRequests.remove(requestCode);
		if (pending == null) {
			JoypleLogger.d(TAG + "OnRequestPermissionsResult : no request for code %d", requestCode);
			return;
		}

		RequestPermission request = pending.request;
		RuntimePermissions[] items = request.getRequestPermissions();

		// Empty arrays mean Android cancelled the request (e.g. the activity was recreated).
		if (permissions == null || grantResults == null || grantResults.length == 0) {
			answer(request.getCallback(), PermissionStatus.NOT_OPEND, items, exception(JoyplePermissionExceptionType.PERMISSION_ERROR));
			return;
		}

		// Android's arrays go to the request before the checks below, which read what it stores.
		request.setRequestResult(permissions, grantResults);

		// Android no longer shows its dialog for "don't ask again" permissions: remember them, and
		// forget the ones granted now.
		if (request.isDontShowPermission()) {
			PermissionUtils.saveLocalPermissionCheck(request.getActivity(), request.getDontShowPermissionNames());
		}
		// Granted names leave the saved list, so a later request for them asks Android again
		// instead of opening the settings screen.
		PermissionUtils.removeLocalPermissionCheck(request.getActivity(), getAllowedNames(items));

		// Example, CAMERA granted and RECORD_AUDIO denied: with isRequestAll false the answer is
		// USER_ALLOWED because one name is allowed; with isRequestAll true it depends only on
		// getGrantResult() being 0.
		boolean allowed = pending.isRequestAll ? request.getGrantResult() == 0 : getAllowedNames(items).length > 0;
		answerAllowedOrDenied(request.getCallback(), items, allowed);
	}

	/**
	 * Answers the requests that need no question to Android. Returns true when it answered.
	 */
	private static boolean answerWithoutAsking(RequestPermission request, JoyplePermissionException allowedException) {
		IPermissionCallback callback = request.getCallback();
		RuntimePermissions[] items = request.getRequestPermissions();

		// The checks run in order, so a missing activity wins over every other case, and the
		// PERMISSION_NOT_EXIST check wins over an already granted set.
		if (request.getActivity() == null) {
			answer(callback, PermissionStatus.NOT_OPEND, items, exception(JoyplePermissionExceptionType.ACTIVITY_NULL));
			return true;
		}
		if (!request.isExist()) {
			answer(callback, PermissionStatus.PERMISSION_NOT_EXIST, items, exception(JoyplePermissionExceptionType.PERMISSION_NOT_EXIST));
			return true;
		}
		// Nothing is left to ask: either everything was granted, or the string named nothing.
		if (request.getNeedPermissionsWithStr().length == 0) {
			if (request.isAllowed()) {
				answer(callback, PermissionStatus.USER_ALLOWED, items, allowedException);
			} else {
				// No permission named at all.
				answer(callback, PermissionStatus.PERMISSION_NOT_EXIST, items, exception(JoyplePermissionExceptionType.PERMISSION_NOT_EXIST));
			}
			return true;
		}
		// Checked last, so below API 23 granted or undeclared permissions still get their own
		// answers, and anything still needed is reported as denied.
		if (Build.VERSION.SDK_INT < 23) {
			answer(callback, PermissionStatus.USER_DENIED, items, exception(JoyplePermissionExceptionType.NOT_BULID_VERSION));
			return true;
		}
		return false;
	}

	/**
	 * Asks Android for the permissions still needed, unless the user chose "don't ask again" for
	 * them: then only the settings screen can grant them.
	 */
	private static void askOrOpenSetting(final RequestPermission request, String permissions, boolean isRequestAll) {
		if (isDontAskAgain(request)) {
			showApplicationDetailSetting(request.getActivity(), permissions, isRequestAll, request.getCallback());
			return;
		}

		// The request is parked before requestPermissions, so the result always finds it; both the
		// put and OnRequestPermissionsResult touch the map on the UI thread.
		final PendingRequest pending = new PendingRequest(request, isRequestAll);
		request.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int requestCode = request.getRequestCode();
				sPendingRequests.put(requestCode, pending);
				request.getActivity().requestPermissions(request.getNeedPermissionsWithStr(), requestCode);
			}
		});
	}

	private static boolean isDontAskAgain(RequestPermission request) {
		// Reads the list that OnRequestPermissionsResult saves through saveLocalPermissionCheck,
		// for the names still needed.
		return PermissionUtils.isPermissionCheck(request.getActivity(), request.getNeedPermissionsWithStr());
	}

	private static void showApplicationDetailSetting(final Activity activity, final String permissions, final boolean isRequestAll, final IPermissionCallback callback) {
		// activity can be null when this is reached from the public ShowApplicationDetailSetting,
		// which checks nothing first.
		if (activity == null) {
			answer(callback, PermissionStatus.NOT_OPEND, parsePermissions(permissions), exception(JoyplePermissionExceptionType.ACTIVITY_NULL));
			return;
		}

		// The package URI opens this app's own details page.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
		ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_APPLICATION_DETAIL_SETTING, intent, new ActivityResultHelper.ActivityResultListener() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				// The settings screen always returns RESULT_CANCELED; only the permissions tell.
				RequestPermission request = new RequestPermission(activity, parsePermissions(permissions), callback);
				RuntimePermissions[] items = request.getRequestPermissions();
				// Names granted in the settings screen leave the saved "don't ask again" list, as
				// they do after a normal result.
				PermissionUtils.removeLocalPermissionCheck(activity, getAllowedNames(items));

				if (answerWithoutAsking(request, null)) {
					return;
				}

				// What is still needed stayed refused.
				for (String name : request.getNeedPermissionsWithStr()) {
					for (RuntimePermissions item : items) {
						if (item.getPermissionName().equals(name)) {
							item.setPermissionStatus(PermissionStatus.USER_DENIED);
						}
					}
				}
				// Example, CAMERA granted in settings and RECORD_AUDIO still refused: isRequestAll
				// false answers USER_ALLOWED, isRequestAll true answers USER_DENIED, because
				// reaching this line means something is still needed.
				answerAllowedOrDenied(callback, items, !isRequestAll && getAllowedNames(items).length > 0);
			}
		});
	}

	private static void showDetailPermissionView(final RequestPermission request, final String permissions, final boolean isRequestAll) {
		final Activity host = request.getActivity();
		host.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final View view = host.getLayoutInflater().inflate(JR.layout("joyple_permission_detail"), null);
				((TextView) view.findViewById(JR.id("joyple_permission_detail_text"))).setText(getDescription(request.getRequestPermissions()));

				TextView detailButton = (TextView) view.findViewById(JR.id("joyple_permission_detail_btn"));
				detailButton.setText(LanguageDataAdapter.getInstance().getLocalizeString("permission_detail"));
				detailButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeView(view);
						showApplicationDetailSetting(host, permissions, isRequestAll, request.getCallback());
					}
				});

				TextView confirmButton = (TextView) view.findViewById(JR.id("joyple_permission_confirm_btn"));
				confirmButton.setText(LanguageDataAdapter.getInstance().getLocalizeString("permission_confirm"));
				confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeView(view);
						askOrOpenSetting(request, permissions, isRequestAll);
					}
				});

				// Covers the whole content area and has no timeout or dismissal of its own, so
				// only its two buttons remove it and lead to an answer.
				host.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}

	/**
	 * Does nothing when the view is already detached, so removing it a second time has no effect.
	 */
	private static void removeView(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
	}

	/**
	 * One line per described permission (PermissionUtils.existDescription), each text once.
	 */
	private static String getDescription(RuntimePermissions[] items) {
		Set<String> lines = new LinkedHashSet<String>();
		for (RuntimePermissions item : items) {
			if (!PermissionUtils.existDescription(item.getPermission())) {
				continue;
			}
			// Only two texts exist: READ_PHONE_STATE gets the phone text and every other described
			// permission gets the storage text; the set keeps one copy, so read and write storage
			// give a single line.
			if (item.getPermission() == RuntimePermissions.Permission.READ_PHONE_STATE) {
				lines.add(LanguageDataAdapter.getInstance().getLocalizeString("permission_desc_phone"));
			} else {
				lines.add(LanguageDataAdapter.getInstance().getLocalizeString("permission_desc_storage"));
			}
		}
		return TextUtils.join("\n", lines);
	}

	private static String[] getAllowedNames(RuntimePermissions[] items) {
		List<String> names = new ArrayList<String>();
		for (RuntimePermissions item : items) {
			// Counts only items already marked USER_ALLOWED; items that are NOT_OPEND or
			// USER_DENIED are left out.
			if (item.getStatus() == PermissionStatus.USER_ALLOWED) {
				names.add(item.getPermissionName());
			}
		}
		return names.toArray(new String[0]);
	}

	private static void answerAllowedOrDenied(IPermissionCallback callback, RuntimePermissions[] items, boolean allowed) {
		if (allowed) {
			answer(callback, PermissionStatus.USER_ALLOWED, items, null);
		} else {
			answer(callback, PermissionStatus.USER_DENIED, items, exception(JoyplePermissionExceptionType.USER_DENIED));
		}
	}

	private static void answer(final IPermissionCallback callback, final PermissionStatus status, final RuntimePermissions[] items, final JoyplePermissionException exception) {
		JoypleLogger.d(TAG + "answer : %s, exception : %s", status, exception);
		// A null callback is still logged above, so the outcome shows in the debug log.
		if (callback == null) {
			return;
		}
		// Posted through JoypleThreadManager's main-thread executor, whatever thread reached the
		// answer.
		JoypleThreadManager.getInstance().mainThread().execute(new Runnable() {
			@Override
			public void run() {
				callback.callback(status, items, exception);
			}
		});
	}

	private static JoyplePermissionException exception(JoyplePermissionExceptionType type) {
		return JoyplePermissionException.getExceptionTemplate(type);
	}

	/**
	 * One name, or a JSON array of names; null or "" gives an empty array.
	 */
	static RuntimePermissions[] parsePermissions(String permissions) {
		List<RuntimePermissions> items = new ArrayList<RuntimePermissions>();
		if (!TextUtils.isEmpty(permissions)) {
			// Trimmed first, so a string with leading spaces before "[" is still read as an array.
			String text = permissions.trim();
			if (text.startsWith("[")) {
				try {
					JSONArray names = new JSONArray(text);
					for (int i = 0; i < names.length(); i++) {
						// Blank entries are skipped; for example ["CAMERA", ""] gives one item,
						// android.permission.CAMERA.
						String name = names.optString(i).trim();
						if (name.length() > 0) {
							items.add(new RuntimePermissions(name));
						}
					}
				} catch (JSONException e) {
					// A malformed array fails before any item is added, so the result is an empty
					// array.
					JoypleLogger.d(TAG + "parsePermissions : %s", e.getMessage());
				}
			} else if (text.length() > 0) {
				items.add(new RuntimePermissions(text));
			}
		}
		return items.toArray(new RuntimePermissions[0]);
	}
}
