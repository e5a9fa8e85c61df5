/*
 * Normalizes a push Bundle into immutable fields once, when the object is built. Missing text
 * becomes empty, a missing title becomes the app label, and any display type other than 1 becomes
 * notification. Readers such as JoypleNotificationHandler therefore never see null text or an
 * unknown type.
 */
package com.galvano.platform.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * A push to show, read from its Bundle: a local push (JoyplePushService.sendLocalPush) or the data
 * of a message from FCM or ADM, whose values arrive as strings. Keys: title, body, display_type
 * (1 dialog, 2 notification; default notification) and, for local pushes, local_push_event_id.
 */
public class JoyplePushMessage {

	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	public static final String KEY_DISPLAY_TYPE = "display_type";
	public static final String KEY_LOCAL_PUSH_EVENT_ID = "local_push_event_id";

	public static final int DISPLAY_TYPE_DIALOG = 1;
	public static final int DISPLAY_TYPE_NOTIFICATION = 2;

	private final String mTitle;
	private final String mBody;
	private final int mDisplayType;
	private final boolean mLocalPush;
	private final int mEventId;

	/**
	 * Without a title the application's label is the title.
	 */
	public JoyplePushMessage(Context context, Bundle bundle) {
		if (bundle == null) {
			bundle = new Bundle();
		}

		// get plus stringOf accepts a value of any type, whereas Bundle.getString returns null for
		// a value that is not a String.
		String title = stringOf(bundle.get(KEY_TITLE));
		if (TextUtils.isEmpty(title)) {
			ApplicationInfo info = context.getApplicationInfo();
			title = String.valueOf(context.getPackageManager().getApplicationLabel(info));
		}
		mTitle = title;
		mBody = stringOf(bundle.get(KEY_BODY));

		// Only a value that parses to 1 becomes a dialog. For example, "1" or 1 gives dialog,
		// while "2", "7", "x" or a missing key gives notification.
		mDisplayType = (intOf(bundle.get(KEY_DISPLAY_TYPE), DISPLAY_TYPE_NOTIFICATION) == DISPLAY_TYPE_DIALOG) ? DISPLAY_TYPE_DIALOG : DISPLAY_TYPE_NOTIFICATION;

		// A local push is recognized by the key's presence, not its value. An event id of 0, or
		// one that cannot be parsed (which intOf turns into 0), still marks the push as local.
		mLocalPush = bundle.containsKey(KEY_LOCAL_PUSH_EVENT_ID);
		mEventId = intOf(bundle.get(KEY_LOCAL_PUSH_EVENT_ID), 0);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getBody() {
		return mBody;
	}

	public int getDisplayType() {
		return mDisplayType;
	}

	public boolean isLocalPush() {
		return mLocalPush;
	}

	/**
	 * The event id of a local push; 0 for other pushes.
	 */
	public int getEventId() {
		return mEventId;
	}

	private static String stringOf(Object value) {
		return (value == null) ? "" : String.valueOf(value);
	}

	private static int intOf(Object value, int defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				// trim lets " 3 " parse as 3. A Number goes through intValue, which truncates, so
				// 2.9 gives 2.
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}
}
