/*
 * Routes each push to one of two displays. onReceive chooses a dialog only for a dialog-type push
 * while the push service reports the foreground and JoypleAppStatus still holds a resumed
 * activity; showDialog then posts an AlertDialog to that activity's UI thread. Every other case
 * goes to showNotification, which creates the channel when needed, resolves icons from names
 * stored in preferences and attaches a launch intent for the app. The singleton keeps no state
 * between calls.
 */
package com.galvano.platform.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Shows a received or local push. A dialog push (display_type 1) is shown as a dialog on the game's
 * resumed activity while the game is in the foreground; every other push, and a dialog push while
 * the game is in the background, is posted as a notification that opens the game. The notification
 * icons are the drawables named by JoyplePushService.setNotificationIconStyle (small icon
 * defaults to the application icon).
 */
public class JoypleNotificationHandler {
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleNotificationHandler.class);

	public static final String NOTIFICATION_CHANNEL_ID = "joyple_push";
	private static final String NOTIFICATION_CHANNEL_NAME = "Notifications";

	private static final class JoypleNotificationHandlerHolder {
		static final JoypleNotificationHandler INSTANCE = new JoypleNotificationHandler();
	}

	public static JoypleNotificationHandler getInstance() {
		return JoypleNotificationHandlerHolder.INSTANCE;
	}

	private JoypleNotificationHandler() {
	}

	public void onReceive(Context context, JoyplePushMessage message) {
		JoypleLogger.d(TAG + "onReceive title : %s, body : %s, displayType : %d", message.getTitle(), message.getBody(), message.getDisplayType());

		// The resumed activity is read after IsForeground, in a separate call, so it can already
		// be null. The dialog push then falls through to a notification rather than being lost.
		if (message.getDisplayType() == JoyplePushMessage.DISPLAY_TYPE_DIALOG && JoyplePushService.getInstance().IsForeground()) {
			Activity activity = JoypleAppStatus.getForegroundActivity();
			if (activity != null) {
				showDialog(activity, message);
				return;
			}
		}

		showNotification(context.getApplicationContext(), message);
	}

	private void showDialog(final Activity activity, final JoyplePushMessage message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The runnable can run after the activity has begun finishing. The push is then
				// not shown at all, neither as a dialog nor as a notification.
				if (activity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(activity)
						.setTitle(message.getTitle())
						.setMessage(message.getBody())
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	private void showNotification(Context context, JoyplePushMessage message) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android 8 a notification needs a channel; it is created on the first post and
			// found on later ones. Older versions have no channels and take sound, vibration and
			// lights from DEFAULT_ALL.
			if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
				manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
			}
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
			builder.setDefaults(Notification.DEFAULT_ALL);
		}

		builder.setSmallIcon(getSmallIcon(context))
				.setContentTitle(message.getTitle())
				.setContentText(message.getBody())
				.setStyle(new Notification.BigTextStyle().bigText(message.getBody()))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		Bitmap largeIcon = getLargeIcon(context);
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}

		// A local push replaces an earlier one with the same event id; other pushes each get
		// their own notification.
		int notificationId = message.isLocalPush() ? message.getEventId() : (int) (System.currentTimeMillis() & 0x7fffffff);

		// The notification id also serves as the PendingIntent request code. A local push
		// therefore replaces its earlier notification and intent, while other pushes use the
		// current time masked with 0x7fffffff, which keeps the id at 0 or above. Two such pushes
		// in the same millisecond share an id, and the second replaces the first.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent != null) {
			// NEW_TASK is needed because the intent is started from outside any activity task.
			// RESET_TASK_IF_NEEDED brings an existing game task forward, as a launcher tap would.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// FLAG_IMMUTABLE exists only from Android 6, hence the check. Apps targeting
				// Android 12 or later must set a mutability flag or getActivity throws.
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launchIntent, flags));
		}

		manager.notify(notificationId, builder.build());
	}

	private int getSmallIcon(Context context) {
		int icon = findDrawable(context, JoypleSharedPreferenceManager.getNotificationSmallIconName(context));
		// Fallback order is the named icon, then the application icon, then the platform's default
		// app icon, so setSmallIcon never receives 0.
		if (icon == 0) {
			icon = context.getApplicationInfo().icon;
		}
		if (icon == 0) {
			icon = android.R.drawable.sym_def_app_icon;
		}
		return icon;
	}

	private Bitmap getLargeIcon(Context context) {
		int icon = findDrawable(context, JoypleSharedPreferenceManager.getNotificationLargeIconName(context));
		if (icon == 0) {
			return null;
		}
		return BitmapFactory.decodeResource(context.getResources(), icon);
	}

	/**
	 * The drawable (or mipmap) of the app with this name, 0 when there is none.
	 */
	private int findDrawable(Context context, String name) {
		if (TextUtils.isEmpty(name)) {
			return 0;
		}
		Resources res = context.getResources();
		// getIdentifier answers 0 when nothing matches. drawable is tried first, so a name found
		// in both folders resolves to the drawable, and a name kept only under mipmap is found on
		// the second lookup.
		int id = res.getIdentifier(name, "drawable", context.getPackageName());
		if (id == 0) {
			id = res.getIdentifier(name, "mipmap", context.getPackageName());
		}
		return id;
	}
}
