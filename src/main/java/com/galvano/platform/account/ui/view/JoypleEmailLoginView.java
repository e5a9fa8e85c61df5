/*
 * Runs an email-and-password login form. init binds the child views of a parent view, fills labels
 * and hints with localized strings, prefills the saved email and attaches the shared listeners. A
 * login tap, or the Done key on the password field, checks the email and then the password, and
 * only if both pass calls the JoypleEmailLisener's result. The register and find-password buttons
 * report a JoypleEmailClickEvent instead. Text watchers switch the login button and its disabled
 * overlay as the fields fill, and setResultInfo lets the caller report a numeric outcome so the
 * form can show an error and reset fields. init must run before any listener, onClickEmail or
 * setResultInfo, since all of them use the view fields it assigns.
 */
package com.galvano.platform.account.ui.view;

import android.app.Activity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.ui.common.JoypleActivity;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleEmailLoginView {

    private BackPressEditText _editEmail;
    private BackPressEditText _editPassword;
    private TextView _txtLoginTryBtn;
    private TextView _txtRegister;
    private TextView _txtFindPassword;
    private TextView _txtEmailError;
    private TextView _txtEmailPasswordError;
    private TextView _txtEmail;
    private TextView _txtPassword;
    private View _lineEmail;
    private View _linePassword;

    private RelativeLayout _layoutEmailContext;
    /**
     * Remembered visibility of the form area. It starts INVISIBLE and init applies it, so after
     * onClickEmail sets VISIBLE, any later init call keeps the form shown.
     */
    private int _emailVisible = View.INVISIBLE;
    private RelativeLayout _btnRegister;
    private RelativeLayout _btnFindPassword;
    private RelativeLayout _btnLogin;
    /**
     * Overlay drawn when login is unavailable; the watchers and settingEnableLoginBtn keep it
     * VISIBLE exactly when they disable _btnLogin.
     */
    private RelativeLayout _btnDisableLogin;

    private JoypleActivity _mainActivity;
    /**
     * Callback supplied by the owner: onClick reports register or find-password taps, and result
     * receives the entered credentials once the local checks pass.
     */
    public interface JoypleEmailLisener {
        void onClick(JoypleEmailClickEvent event);
        void result(String email, String password);
    }

    private JoypleEmailLisener _joypleEmailLisener;

    public JoypleEmailLoginView(Activity activity, JoypleEmailLisener listener) {
        // The activity must be a JoypleActivity, or this cast throws ClassCastException; the
        // keyboard show and hide helpers used throughout come from that type.
        _mainActivity = (JoypleActivity) activity;
        _joypleEmailLisener = listener;
    }

    /**
     * REGISTER_N_ENROLL is sent by the register button and FIND_EMAIL by the find-password button.
     */
    public enum JoypleEmailClickEvent {
        REGISTER_N_ENROLL, FIND_EMAIL
    }

    /**
     * One listener serves three buttons and tells them apart by comparing view ids against the
     * bound fields, so it relies on init having assigned them.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selectId = v.getId();

            // Register and find-password read no field; they only hide the keyboard and forward
            // the event.
            if (selectId == _btnRegister.getId()) {
                // register
                _mainActivity.hideSoftKeyboard(_editEmail);
                _joypleEmailLisener.onClick(JoypleEmailClickEvent.REGISTER_N_ENROLL);
            } else if (selectId == _btnFindPassword.getId()) {
                // find pw
                _mainActivity.hideSoftKeyboard(_editEmail);
                _joypleEmailLisener.onClick(JoypleEmailClickEvent.FIND_EMAIL);

            } else if (selectId == _btnLogin.getId()) {
                // login
                String email = _editEmail.getText().toString();
                String password = _editPassword.getText().toString();

                // Email is checked before password, so a bad email returns early and only the
                // email error shows. For example, email "" and password "abc" shows the
                // empty-email message, focuses the email field and never calls result.
                if (!isValidateEmail(email)) {
                    return;
                }

                if (!isValidatePassword(password)) {
                    return;
                }

                // The keyboard is hidden here only on success, because each failing validator
                // already hides it itself.
                _mainActivity.hideSoftKeyboard(_editEmail);

                _joypleEmailLisener.result(email, password);
            }
        }
    };

    /**
     * Returning true consumes the IME action, so a failed check stops the default Next or Done
     * handling and focus stays where the validator put it. Returning false lets the default
     * handling run, such as Next moving to the password field.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            int selectId = v.getId();

            if (selectId == _editEmail.getId()) {
                // Next on the email field checks only the email; a valid email falls through to
                // return false and focus moves on.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (!isValidateEmail(_editEmail.getText().toString())) {
                        return true;
                    }
                }
            } else if (selectId == _editPassword.getId()) {
                // Done runs the same two checks, in the same order, as the login button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String email = _editEmail.getText().toString();
                    String password = _editPassword.getText().toString();

                    if (!isValidateEmail(email)) {
                        return true;
                    }

                    if (!isValidatePassword(password)) {
                        return true;
                    }

                    // After result is called the method still returns false, so the default Done
                    // handling also runs.
                    _joypleEmailLisener.result(email, password);
                }
            }

            return false;
        }
    };

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int selectId = v.getId();

            // Unfocused fields get GONE rather than INVISIBLE, so their focus line takes no space.
            int visible = View.GONE;

            if (hasFocus) {
                visible = View.VISIBLE;
            }

            // One color serves both fields: JoypleOrangeText while focused, JoypleGrayText
            // otherwise.
            int listTextColor = hasFocus ? JR.colorData("JoypleOrangeText") : JR
                    .colorData("JoypleGrayText");

            if (selectId == _editEmail.getId()) {
                _lineEmail.setVisibility(visible);
                _txtEmail.setTextColor(listTextColor);
            } else if (selectId == _editPassword.getId()) {
                _linePassword.setVisibility(visible);
                _txtPassword.setTextColor(listTextColor);
            }
        }
    };

    /**
     * Pressing colors the button label JoypleOrangeText, and release restores JoypleWhiteText.
     * Returning false leaves the event unconsumed, so the click listener still receives the tap.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int selectId = v.getId();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (selectId == _btnRegister.getId()) {
                    _txtRegister.setTextColor(JR.colorData("JoypleOrangeText"));
                } else if (selectId == _btnFindPassword.getId()) {
                    _txtFindPassword.setTextColor(JR.colorData("JoypleOrangeText"));
                }
                break;
            case MotionEvent.ACTION_UP:
            // ACTION_CANCEL shares the release branch, so a gesture that is aborted or dragged
            // away does not leave the label orange.
            case MotionEvent.ACTION_CANCEL:
                if (selectId == _btnRegister.getId()) {
                    _txtRegister.setTextColor(JR.colorData("JoypleWhiteText"));
                } else if (selectId == _btnFindPassword.getId()) {
                    _txtFindPassword.setTextColor(JR.colorData("JoypleWhiteText"));
                }
                break;
            }
            return false;
        }
    };

    /**
     * Returns true only for non-empty text that JoypleUtil.isValidateEmailAddress accepts. Each
     * branch also updates the email error label, and both failing branches focus the email field.
     */
    private boolean isValidateEmail(String email) {
        boolean isValid = false;

        // An empty email keeps the field as it is, while a badly formatted one is cleared at the
        // setText below. Clearing fires the email watcher, which disables login if the password is
        // also empty.
        if (TextUtils.isEmpty(email)) {
            // email is empty
            _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString(
                    "errorui_common_emptyemail_label_title"));
            _txtEmailError.setVisibility(View.VISIBLE);
            _editEmail.requestFocus();
            _mainActivity.hideSoftKeyboard(_editEmail);
        } else if (!JoypleUtil.isValidateEmailAddress(email)) {
            // email is invalid format
            _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString(
                    "errorui_common_invalidemail_label_title"));
            _txtEmailError.setVisibility(View.VISIBLE);
            _editEmail.setText("");
            _editEmail.requestFocus();
            _mainActivity.hideSoftKeyboard(_editEmail);
        } else {
            // On success the error is cleared and made INVISIBLE rather than GONE, so the label
            // keeps its place in the layout.
            _txtEmailError.setText("");
            _txtEmailError.setVisibility(View.INVISIBLE);
            isValid = true;
        }

        return isValid;
    }

    /**
     * The only password rule is non-emptiness; no length or format is checked. Any non-empty text
     * returns true and hides _txtEmailPasswordError.
     */
    private boolean isValidatePassword(String password) {
        boolean isValid = false;

        if (TextUtils.isEmpty(password)) {
            // password is empty
            _txtEmailPasswordError.setText(LanguageDataAdapter.getInstance().getLocalizeString(
                    "errorui_common_emptypw_label_title"));
            _txtEmailPasswordError.setVisibility(View.VISIBLE);
            _editPassword.requestFocus();
            _mainActivity.hideSoftKeyboard(_editPassword);
        } else {
            // valid password
            _txtEmailPasswordError.setText("");
            _txtEmailPasswordError.setVisibility(View.INVISIBLE);
            isValid = true;
        }

        return isValid;
    }

    private void settingEnableLoginBtn() {
        String email = _editEmail.getText().toString();
        String pass = _editPassword.getText().toString();

        // Needs both fields non-empty; for example, email "a" with password "" disables the button
        // and shows the overlay.
        if (email.length() > 0 && pass.length() > 0) {
            _btnLogin.setEnabled(true);
            _btnDisableLogin.setVisibility(View.GONE);
        } else {
            _btnLogin.setEnabled(false);
            _btnDisableLogin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every id looked up below must exist under parent, because the results are cast and used at
     * once without checks.
     */
    public void init(View parent) {
        _layoutEmailContext = (RelativeLayout) parent
                .findViewById(JR.id("joyple_email_contents_area"));
        _btnRegister = (RelativeLayout) parent.findViewById(JR.id("joyple_email_register_btn"));
        _btnFindPassword = (RelativeLayout) parent
                .findViewById(JR.id("joyple_email_forgot_password_btn"));
        _btnLogin = (RelativeLayout) parent.findViewById(JR.id("joyple_email_login_try_btn"));
        _btnDisableLogin = (RelativeLayout) parent
                .findViewById(JR.id("joyple_email_login_try_disable_btn"));
        _txtLoginTryBtn = (TextView) parent.findViewById(JR.id("joyple_email_login_try_text"));
        _txtLoginTryBtn.setText(LanguageDataAdapter.getInstance().getLocalizeString(
                "ui_login_login_top_title"));

        _editEmail = (BackPressEditText) parent.findViewById(JR.id("joyple_email_account_edit"));
        _editEmail.setHint(LanguageDataAdapter.getInstance().getLocalizeString(
                "ui_register_enter_your_email_address"));
        _editPassword = (BackPressEditText) parent
                .findViewById(JR.id("joyple_email_password_edit"));
        _editPassword.setHint(LanguageDataAdapter.getInstance().getLocalizeString(
                "ui_register_enter_your_password"));

        _txtRegister = (TextView) parent.findViewById(JR.id("joyple_email_register_text"));
        _txtRegister.setText(LanguageDataAdapter.getInstance().getLocalizeString(
                "ui_register_with_email"));
        _txtFindPassword = (TextView) parent
                .findViewById(JR.id("joyple_email_forgot_password_text"));
        _txtFindPassword.setText(LanguageDataAdapter.getInstance().getLocalizeString(
                "ui_forgot_passsword"));

        _txtEmailError = (TextView) parent.findViewById(JR.id("joyple_email_account_error_text"));
        _txtEmailPasswordError = (TextView) parent
                .findViewById(JR.id("joyple_email_password_error_text"));

        _txtEmail = (TextView) parent.findViewById(JR.id("joyple_email_account_text"));
        _txtEmail.setText(LanguageDataAdapter.getInstance().getLocalizeString(
                "ui_register_email_account"));
        _txtPassword = (TextView) parent.findViewById(JR.id("joyple_email_password_text"));
        _txtPassword.setText(LanguageDataAdapter.getInstance().getLocalizeString(
                "ui_register_password"));

        _lineEmail = parent.findViewById(JR.id("joyple_email_account_edit_focus_line"));
        _linePassword = parent.findViewById(JR.id("joyple_email_password_edit_focus_line"));

        // Focus lines start hidden; onFocusChangeListener shows the one for the focused field.
        _lineEmail.setVisibility(View.GONE);
        _linePassword.setVisibility(View.GONE);

        _layoutEmailContext.setVisibility(_emailVisible);

        _txtEmailError.setText("");
        _txtEmailPasswordError.setText("");

        // under the register text draw underline
        Spannable registerSpan = new SpannableString(_txtRegister.getText());
        // The underline spans from index 0 to the full length, so it covers the whole localized
        // label; wrapping the text in a SpannableString is what allows the span.
        registerSpan.setSpan(new UnderlineSpan(), 0, registerSpan.length(), 0);
        _txtRegister.setText(registerSpan);

        // under the find password text draw underline
        Spannable findPasswordSpan = new SpannableString(_txtFindPassword.getText());
        findPasswordSpan.setSpan(new UnderlineSpan(), 0, findPasswordSpan.length(), 0);
        _txtFindPassword.setText(findPasswordSpan);

        _txtEmailError.setVisibility(View.INVISIBLE);
        _txtEmailPasswordError.setVisibility(View.INVISIBLE);

        // The watchers are attached further down, so this prefill triggers none of them. Login
        // stays disabled because of the setEnabled(false) below until a field is edited.
        _editEmail.setText(JoypleSharedPreferenceManager.getLoginEmail(_mainActivity));

        _btnRegister.setOnClickListener(onClickListener);
        _btnFindPassword.setOnClickListener(onClickListener);
        _btnRegister.setOnTouchListener(onTouchListener);
        _btnFindPassword.setOnTouchListener(onTouchListener);
        _btnLogin.setOnClickListener(onClickListener);

        // Only _btnLogin is disabled here; init leaves _btnDisableLogin's visibility to the layout
        // until a watcher runs.
        _btnLogin.setEnabled(false);

        _editEmail.setOnEditorActionListener(onEditorActionListener);
        _editPassword.setOnEditorActionListener(onEditorActionListener);

        _editEmail.setOnFocusChangeListener(onFocusChangeListener);
        _editPassword.setOnFocusChangeListener(onFocusChangeListener);

        // Once the email field changes, login is enabled when either field is non-empty. For
        // example, email "a" with an empty password enables it, and a tap then goes on to show the
        // empty-password error from isValidatePassword.
        _editEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    int passwordLength = _editPassword.getText().toString().length();

                    if (passwordLength == 0) {
                        _btnLogin.setEnabled(false);
                        _btnDisableLogin.setVisibility(View.VISIBLE);
                    } else {
                        _btnLogin.setEnabled(true);
                        _btnDisableLogin.setVisibility(View.GONE);
                    }
                } else {
                    _btnLogin.setEnabled(true);
                    _btnDisableLogin.setVisibility(View.GONE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The password watcher mirrors the email watcher: with an empty password, it checks the
        // email length.
        _editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    int emailLength = _editEmail.getText().toString().length();

                    if (emailLength == 0) {
                        _btnLogin.setEnabled(false);
                        _btnDisableLogin.setVisibility(View.VISIBLE);
                    } else {
                        _btnLogin.setEnabled(true);
                        _btnDisableLogin.setVisibility(View.GONE);
                    }
                } else {
                    _btnLogin.setEnabled(true);
                    _btnDisableLogin.setVisibility(View.GONE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Reveals the form and records VISIBLE for later init calls, then focuses the email field and
     * opens the soft keyboard on it.
     */
    public void onClickEmail() {
        _emailVisible = View.VISIBLE;
        _layoutEmailContext.setVisibility(_emailVisible);
        // Focusability is set before requestFocus, since a view that cannot take focus ignores the
        // request.
        _editEmail.setFocusable(true);
        _editEmail.requestFocus();
        _mainActivity.showSoftkeyboard(_editEmail);
    }

    /**
     * Maps a result code from the caller to an error label and a field reset; each clearing
     * setText also fires the matching text watcher.
     */
    public void setResultInfo(int result) {
        // Shows the email error text and clears both fields. With both fields empty, the watchers
        // leave login disabled and the overlay visible.
        if (result == -100) {
            _txtEmailError.setVisibility(View.VISIBLE);
            _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString(
                    "errorui_findpw_notexist_label_title"));

            _editEmail.setText("");
            _editPassword.setText("");
            _editEmail.requestFocus();
        } else if (result == -101) {
            _txtEmailPasswordError.setVisibility(View.VISIBLE);
            _txtEmailPasswordError.setText(LanguageDataAdapter.getInstance().getLocalizeString(
                    "errorui_invalid_account_password"));

            _editPassword.setText("");
            _editPassword.requestFocus();
        } else if (result == -113) {
            _txtEmailError.setVisibility(View.VISIBLE);
            _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString(
                    "errorui_common_duplemail_label_title"));

            _editEmail.setText("");
            _editPassword.setText("");
            _editEmail.requestFocus();
        } else if (result == -513) {
            _editPassword.setText("");
            _editPassword.requestFocus();
        } else {
            _editEmail.setText("");
            _editPassword.setText("");
            _editEmail.requestFocus();
        }
    }
}
