/*
 * Collects a user's name and ID number and registers them as a Chinese real-name record before
 * returning a result to the caller. The layout is inflated and bound in onCreate, then init wires
 * listeners that share one TextWatcher, one focus listener and one click listener across both
 * fields and buttons. Submitting runs two asynchronous steps in order: an optional duplicate-ID
 * check, then the add call. Success finishes with result code 15015. Closing or pressing back
 * finishes with 15016. Any failure only reveals the error text and keeps the screen open.
 */
package com.galvano.platform.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.china.JoypleChineseRealNameInfo;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JoypleChineseRealNameActivity extends FragmentActivity {
	private static String TAG = JoypleUtil.GetClassTagName(JoypleChineseRealNameActivity.class);

	private View mDecorView;
	private int mUiOption;

	private RelativeLayout mDisableConfirm;
	private RelativeLayout mBtnClose;
	private RelativeLayout mBtnConfirm;

	private EditText mEditName;
	private EditText mEditIdNumber;
	private View mLineFocusName;
	private View mLineFocusIdNumber;
	private TextView mTxtError;

	/**
	 * Must run after onCreate has bound every view field, because each listener reads those
	 * fields. The confirm button starts disabled until the TextWatcher sees both fields filled.
	 */
	private void init() {
		mBtnClose.setOnClickListener(onClickListener);
		mBtnConfirm.setOnClickListener(onClickListener);

		mBtnConfirm.setEnabled(false);

		mEditName.addTextChangedListener(textWatcher);
		mEditIdNumber.addTextChangedListener(textWatcher);
		mEditName.setOnFocusChangeListener(onFocusChangeListener);
		mEditIdNumber.setOnFocusChangeListener(onFocusChangeListener);

		// Pressing the keyboard's Done action on the ID field submits exactly as the confirm
		// button does. Returning false leaves the IME's default handling of the action in place.
		mEditIdNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					sendAddChineseRealName(mEditName.getText().toString(), mEditIdNumber.getText().toString());
				}
				return false;
			}
		});

		// Only CJK characters are accepted in the name field
		mEditName.setFilters(new InputFilter[] { new InputFilter() {
			// The pattern is tested against the whole inserted chunk, so the chunk is kept whole
			// when at least one of its characters is in the listed ranges. Returning null keeps
			// the input; returning "" drops it. Typing "a" returns "", so nothing is inserted,
			// while a chunk with one matching character passes unchanged.
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String unicodePattern = ".*[\\u2e80-\\u2eff\\u31c0-\\u31ef\\u3200-\\u32ff\\u3400-\\u4dbf\\u4e00-\\u9fbf\\uf900-\\ufaff].*";
				Pattern pattern = Pattern.compile(unicodePattern);
				Matcher matcher = pattern.matcher(source);
				if (!matcher.matches()) {
					return "";
				}
				return null;
			}
		} });

	}

	/**
	 * Shows the underline view of whichever field holds focus and hides it when focus leaves. Only
	 * the two edit fields register this listener, so any id other than the name field's is treated
	 * as the ID field.
	 */
	private EditText.OnFocusChangeListener onFocusChangeListener = new EditText.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			int visibility = hasFocus ? View.VISIBLE : View.GONE;
			int id = v.getId();

			if (id == mEditName.getId()) {
				mLineFocusName.setVisibility(visibility);
			} else {
				mLineFocusIdNumber.setVisibility(visibility);
			}
		}
	};

	/**
	 * The close button and the confirm button are the only views registered here, so every click
	 * that is not on close is treated as a submit.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == mBtnClose.getId()) {
				setResult(15016);
				finish();
			} else {
				sendAddChineseRealName(mEditName.getText().toString(), mEditIdNumber.getText().toString());
			}
		}

	};

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// Both fields share this watcher and it reads both fields on every edit, whichever one
		// changed. The confirm button is enabled, and the disabled overlay hidden, only while
		// neither field is empty.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			String name = mEditName.getText().toString();
			String idNumber = mEditIdNumber.getText().toString();

			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNumber)) {
				mBtnConfirm.setEnabled(false);
				mDisableConfirm.setVisibility(View.VISIBLE);
			} else {
				mDisableConfirm.setVisibility(View.GONE);
				mBtnConfirm.setEnabled(true);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Nothing is added unless the duplicate check succeeds. A failure in either step shows
	 * mTxtError and leaves the activity open so the user can correct the input and retry.
	 */
	private void sendAddChineseRealName(String name, String idNumber) {

		checkDuplicateExistChineseIDNumber(idNumber, new JoypleResultCallback<JoypleChineseRealNameInfo>() {
			@Override
			public void onResult(JoypleResult<JoypleChineseRealNameInfo> result) {

				if (result.isSuccess()) {

					Joyple.getInstance().addChineseRealName(JoypleChineseRealNameActivity.this, name, idNumber, new JoypleResultCallback<String>() {
						@Override
						public void onResult(JoypleResult<String> result) {

							if (!result.isSuccess()) {
								mTxtError.setVisibility(View.VISIBLE);
								return;
							}

							mTxtError.setVisibility(View.GONE);

							Intent intent = new Intent();
							// The result carries an empty Intent. The caller learns only that
							// registration succeeded through result code 15015.
							setResult(15015, intent);

							finish();

						}
					});

				} else {
					mTxtError.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * When the duplicate setting is enabled, the server check is skipped and a success with null
	 * data is delivered synchronously. Otherwise the server result is forwarded unchanged once it
	 * arrives.
	 */
	private void checkDuplicateExistChineseIDNumber(String idNumber,JoypleResultCallback<JoypleChineseRealNameInfo> callback){

		if(GameInfoManager.GetInstance().IsEnableChineseRelaNameDuplicate()){
			callback.onResult(JoypleResult.getSuccessResult(null));
		}else{
			Joyple.getInstance().checkDuplicateExistChineseIDNumber(JoypleChineseRealNameActivity.this, idNumber, new JoypleResultCallback<JoypleChineseRealNameInfo>() {
				@Override
				public void onResult(JoypleResult<JoypleChineseRealNameInfo> result) {
					callback.onResult(result);
				}
			});
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a main context the activity finishes before inflating its layout. The view
		// fields then stay null and init is never run.
		if (GameInfoManager.GetInstance().GetMainContext() == null) {

			Log.d(TAG, "Galvano.getStaticContext() is null");
			finish();

		} else {

			mDecorView = getWindow().getDecorView();
			// The window's UI visibility flags are captured once here so onWindowFocusChanged can
			// reapply the same hiding later.
			mUiOption = getWindow().getDecorView().getSystemUiVisibility();
			JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);

			setContentView(JR.layout("joyple_chinese_realname"));

			mBtnClose = (RelativeLayout) findViewById(JR.id("joyple_chinese_realname_close_btn"));
			mBtnConfirm = (RelativeLayout) findViewById(JR.id("joyple_chinese_realname_confirm_btn"));
			mDisableConfirm = (RelativeLayout) findViewById(JR.id("joyple_chinese_realname_disable_btn"));

			mEditName = (EditText) findViewById(JR.id("joyple_chinese_realname_name_edit"));
			mEditIdNumber = (EditText) findViewById(JR.id("joyple_chinese_realname_idnumber_edit"));
			mLineFocusName = findViewById(JR.id("joyple_chinese_realname_name_focus"));
			mLineFocusIdNumber = findViewById(JR.id("joyple_chinese_realname_idnumber_focus"));
			mTxtError = (TextView) findViewById(JR.id("joyple_chinese_realname_err_text"));

			init();

		}

	}

	@Override
	public void onBackPressed() {
		// Back reports the same result code as the close button.
		setResult(15016);
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Reapplies the soft-key hiding each time the window regains focus, using the decor
			// view and flags captured in onCreate.
			JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
		}
	}
}
