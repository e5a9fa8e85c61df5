/*
 * Shows the signed-in user's key with an underlined copy link and a two-point notice, and lets the
 * user copy that key or withdraw the account. onCreateView looks up every view and sets the label
 * text, then calls init, which fills the text and attaches the listeners; init relies on those
 * lookups having run first. A single click listener sends the copy button to the clipboard and the
 * delete button to Joyple's withdraw call, which runs behind a progress indicator. When withdrawal
 * succeeds with a CLOSED session, the host activity receives result code 15004 and finishes; an
 * error shows a localized server-status dialog instead.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.utils.MessageUtils;
import com.galvano.platform.common.utils.ObjectUtils;

public class JoypleDeleteAccountFragment extends BaseFragment {

    private RelativeLayout _btnUserKeyCopy;
    private RelativeLayout _btnDelete;

    private TextView _txtUserKey;
    private TextView _txtUserKeyCopy;
    private TextView _txtDesc;
    private TextView _txtUserKeyLab;

    public JoypleDeleteAccountFragment() {
        super();

        // Both values are fields inherited from BaseFragment; the layout resource is resolved by
        // name through JR rather than through a generated R constant.
        this.fragmentType = FragmentType.JOYPLE_DELETE_ACCOUNT;
        this.layoutId = JR.layout("fragment_joyple_delete_account");
    }

    /**
     * Both buttons share this listener, and it picks a branch by comparing the clicked view's id
     * with the ids of the bound buttons.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int btnId = view.getId();

            if (btnId == _btnUserKeyCopy.getId()) {
                // With no local user nothing is copied and no toast appears.
                if (Profile.getLocalUser() != null) {
                    String userKey = Profile.getLocalUser().getUserKey();
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The first argument is only the clip's label; the copied text is the user key
                    // itself.
                    ClipData clip = ClipData.newPlainText("Joyple UserKey Copy", userKey);
                    clipboard.setPrimaryClip(clip);

                    MessageUtils.toast(getActivity(), "COPYED");
                }
            } else if (btnId == _btnDelete.getId()) {
                // The progress indicator is shown before the asynchronous call, and the callback
                // hides it first on every outcome, so it never stays on screen.
                JoypleLoadingManager.getInstance().showProgress(true, getActivity());
                Joyple.getInstance().withdraw(getActivity(), new JoypleSession.JoypleStatusCallback() {
                    @Override
                    public void callback(JoypleSession joypleSession, JoypleSession.State state, JoypleException e) {
                        JoypleLoadingManager.getInstance().hideProgress(getActivity());
                        // An exception takes priority over the reported state.
                        if (e != null) {
                            new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_server_status")).show();
                        } else {
                            // Any other state without an error leaves this screen open with the
                            // progress already hidden.
                            if(state.equals(JoypleSession.State.CLOSED)) {//계정삭제에성공
                                getActivity().setResult(15004);
                                getActivity().finish();
                            }
                        }
                    }

                });
            }
        }
    };

    private void init() {
        // The empty-string default makes the key field show blank when there is no local user.
        String userKey = "";
        if(!ObjectUtils.isEmpty(Profile.getLocalUser())) {
            userKey = Profile.getLocalUser().getUserKey();
        }

        _txtUserKey.setText(userKey);
        // This wraps whatever copy-link text the layout supplies and underlines it from 0 to its
        // full length.
        SpannableString content = new SpannableString(_txtUserKeyCopy.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        _txtUserKeyCopy.setText(content);

        String desc1 = LanguageDataAdapter.getInstance().getLocalizeString("ui_possible_contact_custmer_support");
        String desc2 = LanguageDataAdapter.getInstance().getLocalizeString("errorui_if_you_unregister_need_wait_seven_days");

        // With descriptions A and B this yields "* A", a blank line, then "* B".
        _txtDesc.setText("* " + desc1 + "\n\n* " + desc2);

        _btnUserKeyCopy.setOnClickListener(onClickListener);
        _btnDelete.setOnClickListener(onClickListener);

        // The touch listener only recolors the link: orange while pressed, white again on release
        // or cancel. Returning false leaves the event unconsumed, so the click listener still
        // fires.
        _btnUserKeyCopy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        _txtUserKeyCopy.setTextColor(JR.colorData("JoypleOrangeText"));
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        _txtUserKeyCopy.setTextColor(JR.colorData("JoypleWhiteText"));
                        break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without a root view from the base class, every lookup below would fail, so the fragment
        // closes itself and returns null.
        if (rootView == null) {
            finish();
            return null;
        }

        _btnUserKeyCopy = rootView.findViewById(JR.id("joyple_delete_account_userkey_btn"));
        _btnDelete = rootView.findViewById(JR.id("joyple_delete_account_delete_btn"));

        _txtUserKey = rootView.findViewById(JR.id("joyple_delete_account_userkey_text"));
        _txtUserKeyCopy = rootView.findViewById(JR.id("joyple_delete_account_userkey_copy_text"));
        _txtDesc = rootView.findViewById(JR.id("joyple_delete_account_desc_text"));
        _txtUserKeyLab= rootView.findViewById(JR.id("joyple_delete_account_number_label"));

        _txtUserKeyLab.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_profile_userkey_label_title"));

        // init must come after every findViewById above because it dereferences all the bound
        // views.
        init();

        return rootView;
    }
}
