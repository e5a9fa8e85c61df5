/*
 * Collects an email address, a password and its confirmation, checks them locally, and then either
 * joins and logs in or enrolls an email account on the server. onCreateView binds every widget and
 * then calls init, which wires the text, focus, editor-action and click listeners. Submission can
 * start from the register button or from the keyboard Done action on the confirm field. Both paths
 * run the same short-circuit validation chain and the same Korea-only policy check, and then
 * choose requestJoin or requestAddEmailAccount from fragmentType. Server errors are shown inline
 * on the email error label or in a dialog, and success ends the screen with an activity result or
 * a fragment pop.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

public class JoypleRegisterNEnrollFragment extends BaseFragment {
	/**
	 * Prefixed to log messages in requestJoin.
	 */
	private static String TAG = JoypleUtil.GetClassTagName(JoypleRegisterNEnrollFragment.class);
	
	/**
	 * Scrolled to the bottom when the policy checkbox needs attention, and re-enabled for
	 * scrolling on every focus change.
	 */
	private LockableScrollView mScrollView;
	
	private BackPressEditText mEditEmailNPwd;
	private BackPressEditText mEditPwd;
	private BackPressEditText mEditPwdConfirm;
	
	private TextView mTxtEmailNPwd;
	private TextView mTxtEmailPwd;
	private TextView mTxtEmailConfirm;

	private View mLineEmailNPwd;
	private View mLinePassword;
	private View mLineConfirm;
	
	private TextView mTxtEmailNPwdErr;
	private TextView mTxtEmailPwdErr;
	private TextView mTxtEmailConfirmErr;
	
	private RelativeLayout mLayoutPolicy;
	private CheckBox mCheckPolicy;
	private TextView mTxtPolicy;
	private TextView mTxtPolicyErr;
	
	private TextView mBtnRegisterText;
	private RelativeLayout mBtnRegister;
	private RelativeLayout mBtnDisableRegister;
	
	/**
	 * Decides where requestAddEmailAccount goes after success. Unless setMainFragmentType changes
	 * it, success pops the fragment stack.
	 */
	private FragmentType mMainFragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;
	
	/**
	 * The constructor sets fragmentType to JOYPLE_REGISTER, so unless it is changed elsewhere,
	 * submission goes through requestJoin rather than requestAddEmailAccount.
	 */
	public JoypleRegisterNEnrollFragment() {
		fragmentType = FragmentType.JOYPLE_REGISTER;
        layoutId = JR.layout("fragment_joyple_register_n_enroll");
	}
	
	// Init
	private void init() {
		mLayoutPolicy.setVisibility(View.GONE);
		mTxtPolicyErr.setVisibility(View.GONE);
		mTxtPolicy.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_policy_14"));
		mTxtPolicyErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_register_policy_14"));
		
		// The policy block stays hidden outside Korea, and the submit paths only demand the
		// checkbox when IsKorea is true, so the two checks must stay in step.
		if (GameInfoManager.GetInstance().IsKorea()) {
			mLayoutPolicy.setVisibility(View.VISIBLE);
		}
		
		mCheckPolicy.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking the box shows the policy error right away, and checking it hides the
				// error. The box is never checked programmatically here.
				if (isChecked) {
					mTxtPolicyErr.setVisibility(View.GONE);
				} else {
					mTxtPolicyErr.setVisibility(View.VISIBLE);
				}
			}
		});
		
		mLineEmailNPwd.setVisibility(View.GONE);
		mLinePassword.setVisibility(View.GONE);
		mLineConfirm.setVisibility(View.GONE);

		mTxtEmailNPwdErr.setText("");
		mTxtEmailPwdErr.setText("");
		mTxtEmailConfirmErr.setText("");
		
		// INVISIBLE rather than GONE keeps the space for each error label, so showing an error
		// later does not shift the layout.
		mTxtEmailNPwdErr.setVisibility(View.INVISIBLE);
		mTxtEmailPwdErr.setVisibility(View.INVISIBLE);
		mTxtEmailConfirmErr.setVisibility(View.INVISIBLE);

		//enter key
		mEditEmailNPwd.setOnEditorActionListener(onEditorActionListener);
		mEditPwd.setOnEditorActionListener(onEditorActionListener);
		mEditPwdConfirm.setOnEditorActionListener(onEditorActionListener);
		
		//edittext Focus
		mEditEmailNPwd.setOnFocusChangeListener(onFocusChangeListener);
		mEditPwd.setOnFocusChangeListener(onFocusChangeListener);
		mEditPwdConfirm.setOnFocusChangeListener(onFocusChangeListener);
		
		//edittext text changed
		mEditEmailNPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The three watchers share one rule: the register button is disabled only when all
				// three fields are empty. For example, clearing the email while the password still
				// holds "a" leaves the button enabled. Any non-empty field enables it.
				if (TextUtils.isEmpty(s.toString())) {
					if (mEditPwd.getText().toString().length() == 0 
							&& mEditPwdConfirm.getText().toString().length() == 0) {
						mBtnRegister.setEnabled(false);
						mBtnDisableRegister.setVisibility(View.VISIBLE);
					} else {
						mBtnRegister.setEnabled(true);
						mBtnDisableRegister.setVisibility(View.GONE);
					}
				} else {
					mBtnRegister.setEnabled(true);
					mBtnDisableRegister.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mEditPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TextUtils.isEmpty(s.toString())) {
					if (mEditEmailNPwd.getText().toString().length() == 0 
							&& mEditPwdConfirm.getText().toString().length() == 0) {
						mBtnRegister.setEnabled(false);
						mBtnDisableRegister.setVisibility(View.VISIBLE);
					} else {
						mBtnRegister.setEnabled(true);
						mBtnDisableRegister.setVisibility(View.GONE);
					}
				} else {
					mBtnRegister.setEnabled(true);
					mBtnDisableRegister.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mEditPwdConfirm.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TextUtils.isEmpty(s.toString())) {
					if (mEditEmailNPwd.getText().toString().length() == 0 
							&& mEditPwd.getText().toString().length() == 0) {
						mBtnRegister.setEnabled(false);
						mBtnDisableRegister.setVisibility(View.VISIBLE);
					} else {
						mBtnRegister.setEnabled(true);
						mBtnDisableRegister.setVisibility(View.GONE);
					}
				} else {
					mBtnRegister.setEnabled(true);
					mBtnDisableRegister.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		//register btn
		mBtnRegister.setOnClickListener(onClickListener);
		// Starts disabled until the first keystroke reaches a watcher. It is set after the
		// listener because setEnabled does not fire a click.
		mBtnRegister.setEnabled(false);
	}
	
	/**
	 * Empties all three fields, which also triggers the watchers and disables the register button.
	 * It then puts focus and the soft keyboard back on the email field.
	 */
	private void initAccountsField() {
		mEditEmailNPwd.setText("");
		mEditPwd.setText("");
		mEditPwdConfirm.setText("");
		
		mEditEmailNPwd.requestFocus();
		showSoftkeyboard(mEditEmailNPwd);
	}
	
	/**
	 * Each validator returns false on the first problem and has side effects. It shows a localized
	 * message on its own error label, moves focus to its field and hides the keyboard. On success
	 * it clears and hides that label.
	 */
	private boolean isValidateEmail(String value){
		if (TextUtils.isEmpty(value)) {
			mTxtEmailNPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptyemail_label_title"));
			mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
			
			mEditEmailNPwd.requestFocus();
			hideSoftKeyboard(mTxtEmailNPwdErr);
			return false;
		} else if (!JoypleUtil.isValidateEmailAddress(value)) {
			mTxtEmailNPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
			mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
			// An invalid address is wiped from the field, but an empty one simply stays empty.
			// Either way the user retypes the address.
			mEditEmailNPwd.setText("");
			
			mEditEmailNPwd.requestFocus();
			hideSoftKeyboard(mTxtEmailNPwdErr);
			return false;
		} else {
			mTxtEmailNPwdErr.setText("");
			mTxtEmailNPwdErr.setVisibility(View.INVISIBLE);
			return true;
		}
	}
	
	/**
	 * This method follows the same pattern as isValidateEmail, applied to the password field.
	 * JoypleUtil.isValidatePassword decides the format rule.
	 */
	private boolean isValidatePwd(String value){
		if (TextUtils.isEmpty(value)) {
			mTxtEmailPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
			mTxtEmailPwdErr.setVisibility(View.VISIBLE);
			
			mEditPwd.requestFocus();
			hideSoftKeyboard(mTxtEmailPwdErr);
			return false;
		} else if (!JoypleUtil.isValidatePassword(value)) {
			mTxtEmailPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
			mTxtEmailPwdErr.setVisibility(View.VISIBLE);
			mEditPwd.setText("");
			
			mEditPwd.requestFocus();
			hideSoftKeyboard(mTxtEmailPwdErr);
			return false;
		} else {
			mTxtEmailPwdErr.setText("");
			mTxtEmailPwdErr.setVisibility(View.INVISIBLE);
			return true;
		}
	}
	
	/**
	 * Only the confirmation can be empty here. By the time this runs, isValidatePwd has already
	 * passed because the callers chain the checks with &&, so value is non-empty.
	 */
	private boolean isValidatePwdConfirm(String value, String confirmValue){
		if (TextUtils.isEmpty(confirmValue)) {
			mTxtEmailConfirmErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
			mTxtEmailConfirmErr.setVisibility(View.VISIBLE);
			
			mEditPwdConfirm.requestFocus();
			hideSoftKeyboard(mTxtEmailConfirmErr);
			return false;
		} else if (!value.equals(confirmValue)) {
			mTxtEmailConfirmErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_login_differpw_label_title"));
			mTxtEmailConfirmErr.setVisibility(View.VISIBLE);
			mEditPwdConfirm.setText("");
			
			mEditPwdConfirm.requestFocus();
			hideSoftKeyboard(mTxtEmailConfirmErr);
			return false;
		} else {
			mTxtEmailConfirmErr.setText("");
			mTxtEmailConfirmErr.setVisibility(View.INVISIBLE);
			return true;
		}
	}
	
	/**
	 * Shows the progress overlay, enrolls the account, and on success refreshes the profile user
	 * info before leaving. Every callback branch hides the overlay again.
	 */
	private void requestAddEmailAccount(String email, String pwd) {
		JoypleLoadingManager.getInstance().showProgress(true, getActivity());
		
		Profile.requestEnrollAccount(getActivity(), email, pwd, new JoypleEventReceiver() {
			
			@Override
			public void onSuccessEvent(JoypleEvent event, JSONObject object) {
				// Navigation waits for this second request. If the profile refresh fails, the
				// overlay is hidden and the user stays on this screen with the fields still
				// filled.
				Profile.requestProfileUserInfoServices(activity, new JoypleEventReceiver() {
					
					@Override
					public void onSuccessEvent(JoypleEvent event, JSONObject object) {
						JoypleLoadingManager.getInstance().hideProgress(getActivity());
						
						// With the default mMainFragmentType, the fragment is popped. Otherwise
						// the activity finishes with result code 15010.
						if (mMainFragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
							fragmentAware.fragmentPushBack();
						} else {
							getActivity().setResult(15010);
							finish();
						}
					}
					
					@Override
					public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
						JoypleLoadingManager.getInstance().hideProgress(getActivity());
					}
				});
			}
			
			@Override
			public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage) {
				JoypleLoadingManager.getInstance().hideProgress(getActivity());
				
				// duplicated email
				if (errorCode == -137) {
					mTxtEmailNPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_duplemail_label_title"));
					mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
					
					//Keyboard on
					mEditEmailNPwd.requestFocus();
					showSoftkeyboard(mEditEmailNPwd);
				} else {
					initAccountsField();
					new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("alert_enroll_unknown_label_title")).show();
				}
			}
		});
	}
	
	/**
	 * Joins and logs in through Joyple in a single call. The progress overlay is hidden on every
	 * callback, whatever its state.
	 */
	private void requestJoin(String email, String pwd) {
		JoypleLoadingManager.getInstance().showProgress(true, getActivity());
		
		Joyple.getInstance().loginWithJoin(getActivity(), email, pwd, new JoypleSession.JoypleStatusCallback() {
			@Override
			public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
				JoypleLoadingManager.getInstance().hideProgress(getActivity());
				
				// OPEN finishes the activity with result code 15011. A non-OPEN state with a null
				// exception falls through both branches, so nothing further changes on screen.
				if (state == JoypleSession.State.OPEN) {
					JoypleLogger.i(TAG + "callJoinAPI() - onJoin, SESSION STATE:%s", state);
					
					getActivity().setResult(15011);
					finish();
				} else if (exception != null) {
					setMainVisibility(View.VISIBLE);
					
					JoypleAPIError err = exception.getAPIError();

					JoypleLogger.i(TAG + "callJoinAPI() - onException:%s", err.getErrorType());

					// The fields are cleared before the error label is set. Clearing fires the
					// watchers but does not touch the label, so the -113 message stays visible on
					// an empty form.
					initAccountsField();
					// account already exists
					if (err.getErrorCode() == -113) {
						mTxtEmailNPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_duplemail_label_title"));
						mTxtEmailNPwdErr.setVisibility(View.VISIBLE);
					} else {
						new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("alert_enroll_unknown_label_title")).show();
					}
				}
			}
		});
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass is expected to inflate layoutId into rootView. If rootView is still null,
        // the fragment finishes and returns no view.
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
        	finish();
        	return null;
        }
        
        //init view
        mScrollView = (LockableScrollView) rootView.findViewById(JR.id("joyple_register_scroll"));
        
        mEditEmailNPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_email_edit"));
        mEditEmailNPwd.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_email_address"));
        mEditPwd = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_password_edit"));
        mEditPwd.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_password"));
        mEditPwdConfirm = (BackPressEditText) rootView.findViewById(JR.id("joyple_register_confirm_password_edit"));
        mEditPwdConfirm.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_password_again"));
        
        mTxtEmailNPwd = (TextView) rootView.findViewById(JR.id("joyple_register_account_text"));
        mTxtEmailNPwd.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_email_account"));
        mTxtEmailPwd = (TextView) rootView.findViewById(JR.id("joyple_register_password_text"));
        mTxtEmailPwd.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_password"));
        mTxtEmailConfirm = (TextView) rootView.findViewById(JR.id("joyple_register_confirm_password_text"));
        mTxtEmailConfirm.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_comfirm_password"));
        
        mTxtEmailNPwdErr = (TextView) rootView.findViewById(JR.id("joyple_register_email_error_text"));
        mTxtEmailPwdErr = (TextView) rootView.findViewById(JR.id("joyple_register_password_error_text"));
        mTxtEmailConfirmErr = (TextView) rootView.findViewById(JR.id("joyple_register_confirm_password_error_text"));
        
        mLineEmailNPwd = rootView.findViewById(JR.id("joyple_register_email_edit_focus_line"));
        mLinePassword = rootView.findViewById(JR.id("joyple_register_password_edit_focus_line"));
        mLineConfirm = rootView.findViewById(JR.id("joyple_register_confirm_password_edit_focus_line"));
        
        mLayoutPolicy = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_policy_layout"));
        mCheckPolicy = (CheckBox) rootView.findViewById(JR.id("joyple_register_policy_checkBox"));
        mTxtPolicy = (TextView) rootView.findViewById(JR.id("joyple_register_policy_text"));
        mTxtPolicyErr = (TextView) rootView.findViewById(JR.id("joyple_register_policy_error_text"));
        
        mBtnRegisterText = (TextView) rootView.findViewById(JR.id("joyple_register_try_btn_text"));
        mBtnRegisterText.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_button_title_next"));
        mBtnRegister = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_try_btn"));
        mBtnDisableRegister = (RelativeLayout) rootView.findViewById(JR.id("joyple_register_try_disable_btn"));
        
        // init runs only after every view lookup above, because it uses them all.
        init();

        return rootView;
    }

	/**
	 * Must be called before an enrollment succeeds to have any effect. It is read only in the
	 * profile-refresh success callback.
	 */
	public void setMainFragmentType(FragmentType mainFragmentType) {
		mMainFragmentType = mainFragmentType;
	}

	/**
	 * Returning true consumes the IME action, so focus stays on the field that failed validation.
	 * Returning false lets the default handling move focus onward.
	 */
	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			int viewid = v.getId();
			if(viewid == mEditEmailNPwd.getId()){

				// The email and password fields react only to the Next action. Other action ids
				// fall through to return false without validation.
				if (actionId == EditorInfo.IME_ACTION_NEXT){
					String email = mEditEmailNPwd.getText().toString();

					if(!isValidateEmail(email)) {
						return true;
					}
				}
			} else if(viewid == mEditPwd.getId()){

				if (actionId == EditorInfo.IME_ACTION_NEXT){
					String pwd = mEditPwd.getText().toString();

					if(!isValidatePwd(pwd)) {
						return true;
					}
				}
			} else if(viewid == mEditPwdConfirm.getId()){

				if (actionId == EditorInfo.IME_ACTION_DONE){
					String email = mEditEmailNPwd.getText().toString();
					String pwd = mEditPwd.getText().toString();
					String confirmPwd = mEditPwdConfirm.getText().toString();

					// The && chain stops at the first failure. For example, with a bad email and
					// an empty password, only the email error is shown, and the password error
					// only appears on a later attempt.
					if(isValidateEmail(email) && isValidatePwd(pwd) && isValidatePwdConfirm(pwd, confirmPwd)) {
						
						// When the policy box is unchecked in Korea, the keyboard is hidden and
						// the view scrolls to the bottom so the policy error is visible. Returning
						// true keeps the action from moving focus.
						if (GameInfoManager.GetInstance().IsKorea() && !mCheckPolicy.isChecked()) {
							mTxtPolicyErr.setVisibility(View.VISIBLE);
							
							hideSoftKeyboard(mEditEmailNPwd);
							mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
							return true;
						} else {
							if (fragmentType == FragmentType.JOYPLE_REGISTER) {
								// The confirmation is sent instead of pwd. After
								// isValidatePwdConfirm passes, the two strings are equal, so the
								// server receives the same password either way.
								requestJoin(email, confirmPwd);
							} else {
								requestAddEmailAccount(email, confirmPwd);
							}
						}
					} else {
						return true;
					}
				}

			}

			// A successful Done also reaches this line after the request has started, so the
			// default Done handling still runs.
			return false;
		}
	};
	
	/**
	 * Each edit field shows its focus underline while focused and hides it with GONE otherwise.
	 * The matching label turns orange or gray at the same time.
	 */
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Scrolling on the lockable view is turned back on with every focus change, whichever
			// field is involved.
			mScrollView.setScrollingEnabled(true);

			int viewid = v.getId();
			int visible = (hasFocus)? View.VISIBLE : View.GONE;
			int txtColor = (hasFocus)? JR.colorData("JoypleOrangeText") : JR.colorData("JoypleGrayText");
			
			if(viewid == mEditEmailNPwd.getId()){
				mLineEmailNPwd.setVisibility(visible);
				mTxtEmailNPwd.setTextColor(txtColor);
			} else if(viewid == mEditPwd.getId()){
				mLinePassword.setVisibility(visible);
				mTxtEmailPwd.setTextColor(txtColor);
			} else if(viewid == mEditPwdConfirm.getId()){
				mLineConfirm.setVisibility(visible);
				mTxtEmailConfirm.setTextColor(txtColor);
			}	
		}
	};
	
	/**
	 * Attached only to mBtnRegister, so the id check always matches here. The button is disabled
	 * whenever all fields are empty, so this cannot fire on a completely blank form.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewid = v.getId();
			
			if(viewid == mBtnRegister.getId()){
				String email = mEditEmailNPwd.getText().toString();
				String pwd = mEditPwd.getText().toString();
				String confirmPwd = mEditPwdConfirm.getText().toString();
				
				if(isValidateEmail(email) && isValidatePwd(pwd) && isValidatePwdConfirm(pwd, confirmPwd)) {
					// Unlike the keyboard path, a failed policy check here only shows the policy
					// error. It neither scrolls nor touches the keyboard.
					if (GameInfoManager.GetInstance().IsKorea() && !mCheckPolicy.isChecked()) {
						mTxtPolicyErr.setVisibility(View.VISIBLE);
					} else {
						// Uses the same branch as the Done action: the default fragmentType joins
						// and logs in, and any other type enrolls an email account.
						if (fragmentType == FragmentType.JOYPLE_REGISTER) {
							requestJoin(email, confirmPwd);
						} else {
							requestAddEmailAccount(email, confirmPwd);
						}
					}
				}
			}
		}
	};
}
