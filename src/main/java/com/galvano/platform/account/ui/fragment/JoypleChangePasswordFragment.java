/*
 * Runs a two-step password change for an email account, with both steps handled by this one class.
 * In check mode (the default) the first field shows the account email read-only and the second
 * takes the current password, which goes to Profile.requestCheckPassword. On success the fragment
 * switches to a new instance whose arguments set REQUEST_CHANGE_PWD and carry the email. That
 * instance reuses the same two fields for a new password and its confirmation. It sends the new
 * password with Profile.requestEditPassword, then logs out, logs back in with the email and new
 * password, refreshes profile data and goes back. The Next button, the keyboard actions and the
 * text watchers all read the same mode flag and view fields, and they report errors in the two
 * labels under the fields.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

/**
 * One class serves both steps; _isRequestChangePwd, set in init(), picks which step an instance
 * runs.
 */
public class JoypleChangePasswordFragment extends BaseFragment {
    private LockableScrollView _scrollView;
    /**
     * Bundle keys, written by requestCheckPassword's success path and read in init().
     */
    public static String REQUEST_CHANGE_PWD = "request_change_pwd";
    public static String EMAIL_ACCOUNT = "email_account";
    private TextView _txtEmailNPwd;
    private TextView _txtPassword;
    private TextView _txtEmailNPwdErr;
    private TextView _txtPasswordErr;
    private BackPressEditText _editEmailNPwd;
    private BackPressEditText _editPassword;
    private View _lineEmailNPwd;
    private View _linePassword;
    private RelativeLayout _btnDisableNext;
    private RelativeLayout _btnNext;
    private TextView _txtBtnNext;
    /**
     * Account email: taken from the profile's "joyple" service id, or from the EMAIL_ACCOUNT
     * argument when arguments exist. It is passed to the second step and used there to log in
     * again.
     */
    private String _email;
    /**
     * false means check the current password and true means set a new one. Every listener branches
     * on it, so it must be set before any input arrives.
     */
    private boolean _isRequestChangePwd = false;

    /**
     * Both steps use the same layout. The constructor's fragment type is the check-mode one, and
     * the second step replaces it with setFragmentType.
     */
    public JoypleChangePasswordFragment() {
        this.fragmentType = FragmentType.JOYPLE_CHANGE_PASSWORD;
        super.layoutId = JR.layout("fragment_joyple_change_password");
    }

    /**
     * Must run after onCreateView has bound every view field, because it dereferences all of them.
     * It clears both error labels, hides the focus underlines, decides the mode and attaches the
     * listeners.
     */
    private void init() {
        this._txtEmailNPwdErr.setText("");
        this._txtPasswordErr.setText("");
        this._txtEmailNPwdErr.setVisibility(View.INVISIBLE);
        this._txtPasswordErr.setVisibility(View.INVISIBLE);
        this._lineEmailNPwd.setVisibility(View.GONE);
        this._linePassword.setVisibility(View.GONE);
        this._editEmailNPwd.setOnEditorActionListener(this.onEditorActionListener);
        this._editPassword.setOnEditorActionListener(this.onEditorActionListener);
        this._editEmailNPwd.setOnFocusChangeListener(this.onFocusChangeListener);
        this._editPassword.setOnFocusChangeListener(this.onFocusChangeListener);
        // Reset to check-mode defaults first, so missing arguments leave the screen asking for the
        // current password of the email account in the local profile.
        JoypleService emailService = Profile.getService("joyple");
        this._email = emailService != null ? emailService.getServiceId() : "";
        this._isRequestChangePwd = false;

        // When arguments exist, both values are taken from them. Bundle.getBoolean falls back to
        // false, but Bundle.getString returns null if EMAIL_ACCOUNT is absent, so _email can then
        // be null instead of the profile id.
        if (this.getArguments() != null) {
            this._isRequestChangePwd = this.getArguments().getBoolean(REQUEST_CHANGE_PWD);
            this._email = this.getArguments().getString(EMAIL_ACCOUNT);
        }

        // Change mode relabels the first field as the new password and the second as its
        // confirmation, replacing the labels and hints set in onCreateView.
        if (this._isRequestChangePwd) {
            this._txtEmailNPwd.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_new_password"));
            this._txtPassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_comfirm_password"));
            // TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD makes the first field
            // mask its text like the second.
            this._editEmailNPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            this._editEmailNPwd.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_enter_your_new_password"));
            this._editPassword.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_confirm_your_new_password"));
        } else {
            // Check mode shows the email in grey and makes its field unfocusable, so the user can
            // only type into the password field. This setText runs before any TextWatcher is
            // added, so it does not enable Next.
            this._editEmailNPwd.setFocusable(false);
            this._editEmailNPwd.setText(this._email);
            this._editEmailNPwd.setTextColor(JR.colorData("JoypleGrayText"));
        }

        // Next is enabled whenever either field holds text. For example, typing "a" here enables
        // it, and clearing this field keeps it enabled only while the second field is non-empty.
        this._editEmailNPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s.toString())) {
                    _btnNext.setEnabled(true);
                    _btnDisableNext.setVisibility(View.GONE);
                } else if (_editPassword.getText().toString().length() == 0) {
                    _btnNext.setEnabled(false);
                    _btnDisableNext.setVisibility(View.VISIBLE);
                } else {
                    _btnNext.setEnabled(true);
                    _btnDisableNext.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // In change mode either field having text enables Next. In check mode only this field
        // counts, because the first field always holds the email.
        this._editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s.toString())) {
                    _btnNext.setEnabled(true);
                    _btnDisableNext.setVisibility(View.GONE);
                } else if (_isRequestChangePwd) {
                    if (_editEmailNPwd.getText().toString().length() == 0) {
                        _btnNext.setEnabled(false);
                        _btnDisableNext.setVisibility(View.VISIBLE);
                    } else {
                        _btnNext.setEnabled(true);
                        _btnDisableNext.setVisibility(View.GONE);
                    }
                } else {
                    _btnNext.setEnabled(false);
                    _btnDisableNext.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Next starts disabled in both modes. Only the text watchers enable it, so it stays off
        // until the user types.
        _btnNext.setOnClickListener(this.onClickListener);
        _btnNext.setEnabled(false);
    }

    /**
     * Returning true consumes the keyboard action, so focus stays on the field showing the error.
     * Returning false lets the default handling continue, such as moving to the next field or
     * closing the keyboard.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (v.getId() == _editEmailNPwd.getId()) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String passwordEmailNPwd = _editEmailNPwd.getText().toString();

                    if (_isRequestChangePwd) {
                        // A valid first field returns false so the keyboard moves on to the
                        // confirmation field. An invalid one returns true and keeps focus where
                        // isValidatePassword put it.
                        return !isValidatePassword(_txtEmailNPwdErr, _editEmailNPwd, passwordEmailNPwd);
                    } else {
                        return !isValidatePassword(_txtPasswordErr, _editPassword, passwordEmailNPwd);
                    }
                }
            } else {
                if (v.getId() == _editPassword.getId()) {
                    // DONE on the second field runs the same checks, in the same order, as the
                    // Next button. Each failed check returns true, and a successful request falls
                    // through to return false.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String passwordEmailNPwd = _editEmailNPwd.getText().toString();
                        String confirmPassword = _editPassword.getText().toString();

                        if (_isRequestChangePwd) {
                            if (isValidatePassword(_txtEmailNPwdErr, _editEmailNPwd, passwordEmailNPwd)) {
                                if (isValidatePassword(_txtPasswordErr, _editPassword, confirmPassword)) {
                                    if (isValidatePwdConfirm(passwordEmailNPwd, confirmPassword)) {
                                        requestEditPassword(confirmPassword);
                                    } else {
                                        return true;
                                    }
                                } else {
                                    return true;
                                }
                            } else {
                                return true;
                            }
                        } else {
                            if (isValidatePassword(_txtPasswordErr, _editPassword, confirmPassword)) {
                                requestCheckPassword(confirmPassword);
                            } else {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }
    };

    /**
     * Any focus change re-enables scrolling. The thin line under a field is shown while it has
     * focus and hidden when focus leaves, so at most one underline is visible after each change.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            _scrollView.setScrollingEnabled(true);
            int visible = View.GONE;

            if (hasFocus) {
                visible = View.VISIBLE;
            }

            if (v.getId() == _editEmailNPwd.getId()) {
                _lineEmailNPwd.setVisibility(visible);
            } else if (v.getId() == _editPassword.getId()) {
                _linePassword.setVisibility(visible);
            }
        }
    };

    /**
     * Checks stop at the first failure, so only that check's message is shown. In change mode the
     * order is: new password format, confirmation format, then equality; only after all three pass
     * is the server request sent.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == _btnNext.getId()) {
                String inputEmailNPwd = _editEmailNPwd.getText().toString();
                String inputPassword = _editPassword.getText().toString();

                if (_isRequestChangePwd) {
                    if (isValidatePassword(_txtEmailNPwdErr, _editEmailNPwd, inputEmailNPwd)) {
                        if (isValidatePassword(_txtPasswordErr, _editPassword, inputPassword)) {
                            if (isValidatePwdConfirm(inputEmailNPwd, inputPassword)) {
                                requestEditPassword(inputPassword);
                            }
                        }
                    }
                } else {
                    if (isValidatePassword(_txtPasswordErr, _editPassword, inputPassword)) {
                        requestCheckPassword(inputPassword);
                    }
                }
            }
        }
    };

    /**
     * The label and field passed in decide where the error appears. An empty value keeps the
     * field's text. A value rejected by JoypleUtil.isValidatePassword also clears the field, so
     * the user retypes it. Returns true only on the last branch, which sets the label INVISIBLE so
     * it still keeps its space in the layout.
     */
    private boolean isValidatePassword(TextView textView, EditText editText, String authPassword) {
        boolean isValidate = false;

        if (TextUtils.isEmpty(authPassword)) {
            textView.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
            textView.setVisibility(View.VISIBLE);
            editText.requestFocus();
            hideSoftKeyboard(editText);
        } else if (!JoypleUtil.isValidatePassword(authPassword)) {
            textView.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
            textView.setVisibility(View.VISIBLE);
            // Clearing the field fires its TextWatcher, which can disable Next again if the other
            // field is also empty.
            editText.setText("");
            editText.requestFocus();
            hideSoftKeyboard(editText);
        } else {
            textView.setText("");
            textView.setVisibility(View.INVISIBLE);
            isValidate = true;
        }

        return isValidate;
    }

    /**
     * Always reports into the confirmation label and field. A mismatch clears only the
     * confirmation, keeping the new password. String.equals makes the comparison exact and
     * case-sensitive: "Abc1" against "abc1" fails.
     */
    private boolean isValidatePwdConfirm(String password, String confirmPassword) {
        boolean isValidate = false;

        if (TextUtils.isEmpty(confirmPassword)) {
            _txtPasswordErr.setVisibility(View.VISIBLE);
            _txtPasswordErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptypw_label_title"));
            _editPassword.requestFocus();
            hideSoftKeyboard(_editPassword);
        } else if (!password.equals(confirmPassword)) {
            _txtPasswordErr.setVisibility(View.VISIBLE);
            _txtPasswordErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_login_differpw_label_title"));
            _editPassword.setText("");
            _editPassword.requestFocus();
            hideSoftKeyboard(_editPassword);
        } else {
            _txtPasswordErr.setText("");
            _txtPasswordErr.setVisibility(View.INVISIBLE);
            isValidate = true;
        }

        return isValidate;
    }

    /**
     * The progress indicator stays up until the server replies. Each callback hides it before
     * touching the views.
     */
    private void requestCheckPassword(final String password) {
        JoypleLoadingManager.getInstance().showProgress(true, getActivity());

        Profile.requestCheckPassword(getActivity(), password, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject returnObject) {
                JoypleLoadingManager.getInstance().hideProgress(getActivity());

                // The next step is a new instance, not a mode switch on this one. Its init() reads
                // these arguments, so the email checked here is the one used for the later
                // re-login.
                JoypleChangePasswordFragment joypleChangePassword = new JoypleChangePasswordFragment();
                Bundle args = new Bundle();
                args.putBoolean(REQUEST_CHANGE_PWD, true);
                args.putString(EMAIL_ACCOUNT, _email);
                joypleChangePassword.setArguments(args);
                // Overrides the JOYPLE_CHANGE_PASSWORD type set by the constructor, so the second
                // step carries its own fragment type.
                joypleChangePassword.setFragmentType(FragmentType.JOYPLE_CHANGE_PASSWORD_CONFIRM);
                fragmentAware.fragmentSwitch(joypleChangePassword);
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int resultCode, String resultMessage) {
                JoypleLoadingManager.getInstance().hideProgress(getActivity());
                // Every failure clears the entered password and puts focus back on it. Result code
                // -114 shows the mismatch text, and any other code shows the generic error text in
                // the same label.
                _editPassword.setText("");
                _editPassword.requestFocus();

                if (resultCode == -114) {
                    // differ password
                    _txtPasswordErr.setVisibility(View.VISIBLE);
                    _txtPasswordErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_login_differpw_label_title"));
                } else {
                    _txtPasswordErr.setVisibility(View.VISIBLE);
                    _txtPasswordErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error"));
                }
            }
        });
    }

    /**
     * Runs the calls one inside another: edit password, then logout, then loginWithEmail, then a
     * profile refresh when the session is OPEN. The progress indicator spans the edit, the logout
     * and the login, and is hidden only in the login callback.
     */
    private void requestEditPassword(final String password) {
        JoypleLoadingManager.getInstance().showProgress(true, getActivity());

        Profile.requestEditPassword(getActivity(), password, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject returnObject) {
                // The logout callback ignores its state and exception, so the login is always
                // attempted after logout reports back.
                Joyple.getInstance().logout(getActivity(), new JoypleSession.JoypleStatusCallback() {
                    @Override
                    public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                        // Logs in with the stored email and the password just set, so the session
                        // is reopened with the new credentials.
                        Joyple.getInstance().loginWithEmail(getActivity(), _email, password, new JoypleSession.JoypleStatusCallback() {
                            @Override
                            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                                JoypleLoadingManager.getInstance().hideProgress(getActivity());

                                if (state == JoypleSession.State.OPEN) {
                                    // back() runs whether or not the profile refresh succeeds, so
                                    // a refresh failure still leaves this screen.
                                    Profile.requestProfileUserInfoServices(getActivity(), new JoypleEventReceiver() {
                                        @Override
                                        public void onSuccessEvent(JoypleEvent event, JSONObject returnObject) {
                                            back();
                                        }

                                        @Override
                                        public void onFailedEvent(JoypleEvent event, int resultCode, String resultMessage) {
                                            back();
                                        }
                                    });
                                } else {
                                    // If the login does not reach OPEN, only a dialog is shown and
                                    // the fragment stays open.
                                    new AsyncErrorDialog(getActivity(),
                                            LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error")).show();
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int resultCode, String resultMessage) {
                // Both fields are cleared, which through the watchers disables Next, and focus
                // returns to the new-password field. Code -124 puts the invalid-password text
                // under that field; any other code opens a dialog.
                JoypleLoadingManager.getInstance().hideProgress(getActivity());
                _editEmailNPwd.setText("");
                _editPassword.setText("");
                _editEmailNPwd.requestFocus();

                if (resultCode == -124) {
                    // invalid password
                    _txtEmailNPwdErr.setVisibility(View.VISIBLE);
                    _txtEmailNPwdErr.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidpw_label_title"));
                } else {
                    new AsyncErrorDialog(getActivity(),
                            LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error")).show();
                }
            }
        });
    }

    /**
     * rootView comes from the base class. When it is null the fragment finishes and returns no
     * view, and none of the fields below are bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            finish();
            return null;
        }

        this._scrollView = (LockableScrollView)rootView.findViewById(JR.id("joyple_change_email_scroll"));
        this._txtEmailNPwd = (TextView)rootView.findViewById(JR.id("joyple_change_email_n_pwd_text"));
        // These labels and hints are the check-mode defaults; init() replaces them when running in
        // change mode.
        this._txtEmailNPwd.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_email_account"));
        this._txtPassword = (TextView)rootView.findViewById(JR.id("joyple_change_password_password_text"));
        this._txtPassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_password"));
        this._txtEmailNPwdErr = (TextView)rootView.findViewById(JR.id("joyple_change_email_n_pwd_error_text"));
        this._txtPasswordErr = (TextView)rootView.findViewById(JR.id("joyple_change_password_error_text"));
        this._editEmailNPwd = (BackPressEditText)rootView.findViewById(JR.id("joyple_change_email_n_pwd_edit"));
        this._editEmailNPwd.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_email_address"));
        this._editPassword = (BackPressEditText)rootView.findViewById(JR.id("joyple_change_password_edit"));
        this._editPassword.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_password"));
        this._lineEmailNPwd = rootView.findViewById(JR.id("joyple_change_email_n_pwd_edit_focus_line"));
        this._linePassword = rootView.findViewById(JR.id("joyple_change_password_edit_focus_line"));
        this._btnNext = (RelativeLayout)rootView.findViewById(JR.id("joyple_change_password_next_try_btn"));
        this._btnDisableNext = (RelativeLayout)rootView.findViewById(JR.id("joyple_change_password_next_try_disable_btn"));
        this._txtBtnNext = (TextView)rootView.findViewById(JR.id("joyple_change_password_try_btn_text"));
        this._txtBtnNext.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_button_title_next"));
        // Must come last, after every view field is assigned, because init() dereferences all of
        // them.
        this.init();
        return rootView;
    }

}
