/*
 * Shows one loading dialog per activity class and counts nested show and hide requests, so the
 * dialog closes only when every show has been matched. Entries live in a map keyed by the
 * activity's local class name, so two live instances of the same activity class share one entry
 * and one count. Show and hide both post their work with runOnUiThread, which keeps the count
 * changes in posting order. initialize reads a manifest flag that can turn off loading bars not
 * requested as focusable.
 */
package com.galvano.platform.common.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.galvano.platform.common.JR;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

public class JoypleLoadingManager {

	/**
	 * Holds one count and one dialog per map entry; the dialog is always created focusable,
	 * whatever flag was passed to showProgress.
	 */
	class JoypleLoadingInfo {
		private JoypleLoadingDialog joypleLoadingDialog;
		private int loadingCnt;

		JoypleLoadingInfo(Activity activity) {
			joypleLoadingDialog = new JoypleLoadingDialog(activity, true);

			loadingCnt = 0;
		}

		/**
		 * Two shows make the count 2. The first hide leaves 1 and keeps the dialog up; the second
		 * reaches 0 and dismisses it.
		 */
		void hideProgress() {
			loadingCnt--;
			if (loadingCnt <= 0) {
				if (loadingCnt < 0) {
					JoypleLogger.d(TAG + "loadingCnt < 0, Make sure it is called multiple times");
				}
				if (joypleLoadingDialog.isShowing()) {
					joypleLoadingDialog.dismiss();
				}
			}
		}

		boolean isDelete() {
			return loadingCnt <= 0;
		}

		boolean isShowing() {
			return joypleLoadingDialog.isShowing();
		}

		void showProgress() {
			loadingCnt++;

			// A repeated show while visible only raises the count; if the dialog was dismissed
			// some other way, it is shown again.
			if (loadingCnt > 1 && joypleLoadingDialog.isShowing()) {
				return;
			}

			joypleLoadingDialog.show();
		}
	}

	public class JoypleLoadingDialog extends Dialog {

		private Context _context;
		boolean _isFocusAble;

		public JoypleLoadingDialog(Context context, boolean isFocusAble) {
			super(context);
			_context = context;
			_isFocusAble = isFocusAble;
			// The back key cannot close it; only hideProgress dismisses a tracked loading dialog.
			setCancelable(false);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			setContentView(JR.layout("custom_progress"));

		}

		@Override
		public void show() {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

			super.show();

			// Uses the same focus sequence as JoypleDialog.show; without it the window stays not
			// focusable after showing.
			if (_isFocusAble) {
				getWindow().getDecorView().setSystemUiVisibility(
						((Activity) _context).getWindow().getDecorView().getSystemUiVisibility());
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}

		}
	}

	private final static String TAG = JoypleUtil.GetClassTagName(JoypleLoadingManager.class);

	private boolean mbEnableLoading = true;

	private Map<String, JoypleLoadingInfo> mJoypleLoadings = new HashMap<String, JoypleLoadingInfo>();

	private static class JoypleLoadingManagerHolder {
		public static final JoypleLoadingManager INSTANCE = new JoypleLoadingManager();
	}

	private JoypleLoadingManager() {
	}

	public static JoypleLoadingManager getInstance() {
		return JoypleLoadingManagerHolder.INSTANCE;
	}

	/**
	 * Returns a dialog outside the map, so its shows and dismissals are not counted.
	 */
	public JoypleLoadingDialog createJoypleLoadingDialog(Context context, boolean isFocusAble) {
		return new JoypleLoadingDialog(context, isFocusAble);
	}

	public void hideProgress(final Activity activity) {

		// Like a show, a hide runs on the UI thread, so it follows a show posted before it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				JoypleLoadingInfo joypleLoadingInfo = mJoypleLoadings.get(activity.getLocalClassName());

				if (null == joypleLoadingInfo) {
					JoypleLogger.d(TAG + " Error not find Activity : " + activity.getLocalClassName());
					return;
				}

				joypleLoadingInfo.hideProgress();

				// Once the count reaches zero the entry is dropped. The next show then builds a
				// fresh dialog, and a further hide only logs.
				if (joypleLoadingInfo.isDelete()) {
					mJoypleLoadings.remove(activity.getLocalClassName());
				}
			}
		});
	}

	public void initialize(Context context) {

		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Only an explicit meta-data entry changes the default of true; a missing key or a
			// failed package lookup leaves it unchanged.
			if (ai.metaData != null && ai.metaData.containsKey("joyple:enable_loading_bar")) {
				mbEnableLoading = ai.metaData.getBoolean("joyple:enable_loading_bar");
			}
		} catch (PackageManager.NameNotFoundException e) {
			JoypleLogger.d(TAG + " Could not get package name " + e);
		}
		JoypleLogger.d(TAG + "Joyple Loading Enable : " + mbEnableLoading);

	}

	public boolean isLoading(Activity activity) {
		JoypleLoadingInfo joypleLoadingInfo = mJoypleLoadings.get(activity.getLocalClassName());
		// Reads the map on the calling thread without posting, so a show still queued on the UI
		// thread is not seen yet.
		return null == joypleLoadingInfo ? false : joypleLoadingInfo.isShowing();
	}

	public void showProgress(Activity activity) {
		showProgress(false, activity);
	}

	public void showProgress(final boolean isFocusAble, final Activity activity) {

		if (null == activity)
			return;

		// A focusable request is shown even when the manifest flag turns loading off.
		if (mbEnableLoading || isFocusAble) {
			try {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						JoypleLoadingInfo joypleLoadingInfo = mJoypleLoadings.get(activity.getLocalClassName());

						if (null == joypleLoadingInfo) {
							joypleLoadingInfo = new JoypleLoadingInfo(activity);
							mJoypleLoadings.put(activity.getLocalClassName(), joypleLoadingInfo);
						}

						joypleLoadingInfo.showProgress();

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
