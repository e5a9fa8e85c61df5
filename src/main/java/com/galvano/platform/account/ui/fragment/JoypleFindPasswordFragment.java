/*
 * Collects an email address for a temporary-password request and, after the request succeeds,
 * shows a confirmation screen; one class serves both states, chosen by fragmentType. In the entry
 * state the Next button stays disabled until the text watcher sees a well-formed address. Next, or
 * the keyboard's Done action, revalidates the address and calls Profile.requestFindPassword behind
 * a progress indicator. On success a new instance set to the finished type is swapped in through
 * fragmentAware; in that state Next simply goes back. On failure the field is cleared and known
 * error codes map to an inline message or a dialog, while a customer-support link opens the
 * service UI.
 */
package com.galvano.platform.account.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.BackPressEditText;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

public class JoypleFindPasswordFragment extends BaseFragment {

    private TextView _txtFindPwdNext;
    private TextView _txtFindSendFinish;
    private TextView _txtPwdGuide;
    private TextView _txtEmail;
    private TextView _txtEmailError;
    private TextView _txtCustomer;
    private View _lineEmail;
    private RelativeLayout _layoutSendArea;
    private RelativeLayout _layoutFinish;
    private RelativeLayout _btnNext;
    /**
     * This view is visible exactly when _btnNext is disabled and hidden when it is enabled; init
     * and the text watcher keep the two in step.
     */
    private RelativeLayout _btnDisaleNext;
    private BackPressEditText _editEmail;


    public JoypleFindPasswordFragment() {
        super();

        // The entry state is the default; the success path overrides it on a fresh instance
        // through setFragmentType before that instance is shown.
        this.fragmentType = FragmentType.JOYPLE_FIND_PASSWORD;
        this.layoutId = JR.layout("fragment_joyple_find_password");
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int btnId = view.getId();

            if (btnId == _btnNext.getId()) {
                // In the finished state there is no email to send, so Next only navigates back.
                if (fragmentType == FragmentType.JOYPLE_FIND_PASSWROD_FINISHED) {
                    back();
                } else {
                    String email = _editEmail.getText().toString();
                    // isValidateEmail also shows the inline error and moves focus when it rejects
                    // the address, so nothing further is needed here on failure.
                    if (isValidateEmail(email))
                        callPasswordFindAPI(email);
                }

            } else if (btnId == _txtCustomer.getId()) {
                // The result of the customer-service screen is ignored; the callback is empty.
                Joyple.getInstance().showCustomerServiceByUI(getActivity(), new JoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {

                    }
                });
            }

        }
    };


    private void callPasswordFindAPI(final String email) {
        // The keyboard is hidden before the progress indicator appears so it does not cover the
        // screen during the request.
        hideSoftKeyboard(_editEmail);
        JoypleLoadingManager.getInstance().showProgress(true, getActivity());
        Profile.requestFindPassword(activity, email, new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject jsonObject) {
                JoypleLoadingManager.getInstance().hideProgress(getActivity());
                // Rather than switching layouts in place, a fresh fragment in the finished state
                // replaces this one.
                JoypleFindPasswordFragment fragment = new JoypleFindPasswordFragment();
                fragment.setFragmentType(FragmentType.JOYPLE_FIND_PASSWROD_FINISHED);
                fragmentAware.fragmentSwitch(fragment);
            }

            @Override
            public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorMsg) {
                JoypleLoadingManager.getInstance().hideProgress(getActivity());
                // Clearing the text fires the text watcher with an empty string, which disables
                // Next again until a valid address is typed.
                _editEmail.setText("");
                _editEmail.requestFocus();
                // Codes -100, -115 and -127 show an inline message under the field; -141 and any
                // unlisted code show a dialog instead.
                if (errorCode == -100) {
                    //이메일정보가없습니다.
                    _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_notexist_label_title"));
                    _txtEmailError.setVisibility(View.VISIBLE);
                } else if (errorCode == -115) {
                    //이메일주소가 잘못되었습니다.
                    _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
                    _txtEmailError.setVisibility(View.VISIBLE);
                } else if (errorCode == -127) {
                    //탈퇴처리로인한임시비밀번호설정금지
                    _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_withdraw_label_title"));
                    _txtEmailError.setVisibility(View.VISIBLE);
                } else if (errorCode == -141) {
                    //비밀번호 설정할 수 없습니다.
                    new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("errorui_findpw_notcert_label_title")).show();
                } else {
                    //알수없는에러
                    new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("alert_common_errortry_label_title")).show();
                }
            }
        });
    }

    /**
     * Returns true only for a non-empty address that JoypleUtil accepts, and hides the error in
     * that case. An empty input keeps the field as it is and shows the empty-email message; a
     * rejected address also clears the field before showing the invalid-email message.
     */
    private boolean isValidateEmail(String email) {
        boolean isVlaidate = false;
        if (TextUtils.isEmpty(email)) {
            _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_emptyemail_label_title"));
            _txtEmailError.setVisibility(View.VISIBLE);
            _editEmail.requestFocus();
            hideSoftKeyboard(_editEmail);
        } else if (!JoypleUtil.isValidateEmailAddress(email)) {
            _txtEmailError.setText(LanguageDataAdapter.getInstance().getLocalizeString("errorui_common_invalidemail_label_title"));
            _txtEmailError.setVisibility(View.VISIBLE);
            _editEmail.setText("");
            _editEmail.requestFocus();
            hideSoftKeyboard(_editEmail);
        } else {
            isVlaidate = true;
            _txtEmailError.setVisibility(View.GONE);
        }

        return isVlaidate;
    }

    private void init() {
        // The error line starts hidden in both states and appears only after a failed validation
        // or request.
        _txtEmailError.setVisibility(View.GONE);

        SpannableString content = new SpannableString(_txtCustomer.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        _txtCustomer.setText(content);
        _btnNext.setOnClickListener(onClickListener);
        _txtCustomer.setOnClickListener(onClickListener);

        // The finished state hides the input area and enables Next, because no address is needed
        // to go back. The entry state starts with Next disabled.
        if (fragmentType == FragmentType.JOYPLE_FIND_PASSWROD_FINISHED) {
            _layoutSendArea.setVisibility(View.GONE);
            _layoutFinish.setVisibility(View.VISIBLE);
            _btnNext.setEnabled(true);
            _btnDisaleNext.setVisibility(View.GONE);
        } else {
            _layoutSendArea.setVisibility(View.VISIBLE);
            _layoutFinish.setVisibility(View.GONE);
            _btnNext.setEnabled(false);
            _btnDisaleNext.setVisibility(View.VISIBLE);
        }

        // Gives the same pressed-color feedback as a button; returning false lets the click still
        // reach onClickListener.
        _txtCustomer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        _txtCustomer.setTextColor(JR.colorData("JoypleOrangeText"));
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        _txtCustomer.setTextColor(JR.colorData("JoypleWhiteText"));
                        break;
                    }
                }
                return false;
            }
        });

        _editEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit and only toggles Next; it does not hide an error message left
                // from an earlier attempt.
                String email = s.toString();
                if (!TextUtils.isEmpty(email) && JoypleUtil.isValidateEmailAddress(email)) {
                    _btnNext.setEnabled(true);
                    _btnDisaleNext.setVisibility(View.GONE);
                } else {
                    _btnNext.setEnabled(false);
                    _btnDisaleNext.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // For Done with a valid address, handled stays false so the default Done handling still
        // runs after the request starts. For an invalid address it returns true and consumes the
        // action.
        _editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String email = _editEmail.getText().toString();
                    if (isValidateEmail(email)) {
                        callPasswordFindAPI(email);
                    } else
                        handled = true;
                }
                return handled;
            }
        });


        _editEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focused, the field shows its underline and an orange label; when unfocused,
                // the underline is hidden and the label turns gray.
                int state = hasFocus ? View.VISIBLE : View.GONE;
                int textColor = hasFocus ? JR.colorData("JoypleOrangeText") : JR.colorData("JoypleGrayText");

                _lineEmail.setVisibility(state);
                _txtEmail.setTextColor(textColor);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // This is the same guard as elsewhere: without a root view the lookups below cannot run,
        // so the fragment closes.
        if (rootView == null) {
            finish();
            return null;
        }

        _layoutSendArea = rootView.findViewById(JR.id("joyple_find_password_contents_send_area"));
        _layoutFinish = rootView.findViewById(JR.id("joyple_find_send_finish"));
        _btnNext = rootView.findViewById(JR.id("joyple_find_password_next_btn"));
        _btnDisaleNext = rootView.findViewById(JR.id("joyple_find_password_next_disable_btn"));
        _editEmail = rootView.findViewById(JR.id("joyple_find_password_email_edit"));
        _editEmail.setHint(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_enter_your_email_address"));
        _lineEmail = rootView.findViewById(JR.id("joyple_find_password_email_edit_focus_line"));
        _txtEmail = rootView.findViewById(JR.id("joyple_find_password_email_text"));
        _txtEmail.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_register_email_account"));
        _txtEmailError = rootView.findViewById(JR.id("joyple_find_password_email_error_text"));
        _txtCustomer = rootView.findViewById(JR.id("joyple_find_password_customer_btn"));
        _txtCustomer.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_game_customer_support"));
        _txtPwdGuide = rootView.findViewById(JR.id("joyple_find_password_guide_text"));
        _txtPwdGuide.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_forgot_passsword_temporary_password_send"));
        _txtFindPwdNext = rootView.findViewById(JR.id("joyple_find_password_next_text"));
        _txtFindPwdNext.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_button_title_next"));
        _txtFindSendFinish = rootView.findViewById(JR.id("joyple_find_send_finish_text"));
        _txtFindSendFinish.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_forgot_passsword_temporary_password_sent"));
        // init runs after every lookup; in the finished state the email views are still bound and
        // given listeners, only hidden.
        init();

        return rootView;
    }
}
