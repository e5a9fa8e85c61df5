/*
 * Shows the local user's key and, for each login service (email, Google, the three Facebook
 * variants and Apple), either an already-linked row or a link-now row, and lets the user copy the
 * key, link a provider, open enrollment or change the password. onCreateView binds every view,
 * then init underlines two labels, draws the rows through setAccountsInfo or
 * setAccountsInfoWithGuest depending on fragmentType, and attaches one shared touch listener and
 * one shared click listener. Linking runs through requestThirdPartyConnect, which links, refreshes
 * the profile, then either redraws the rows or ends the activity with a result code, branching on
 * the error code when it fails. Two fields carry state between steps: _isSettingFacebook is reset
 * by init and set while drawing, and _emailAccount is filled while drawing and later handed to the
 * change-password screen.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.GalvanoEvent;
import com.galvano.platform.common.GalvanoEventReceiver;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.utils.MessageUtils;

import org.json.JSONObject;

public class JoypleAccountSettingFragment extends BaseFragment {

    /**
     * Compared against JoypleService.isConnected(); only SERVICE_ON counts as linked, so any other
     * value gets the link-now row.
     */
    private static final int SERVICE_OFF = 0;
    private static final int SERVICE_ON = 1;
    /**
     * Service keys passed to Profile.getService and matched in setAddAccountInfo.
     */
    private static final String SERVICE_TYPE_EMAIL = "joyple";
    private static final String SERVICE_TYPE_FACEBOOK = "facebook";
    private static final String SERVICE_TYPE_GOOGLE = "google";
    private static final String SERVICE_TYPE_APPLE = "sign_in_with_apple";
    private static final String SERVICE_TYPE_FACEBOOK_CANVAS = "facebook_canvas";
    private static final String SERVICE_TYPE_FACEBOOK_ARCADE = "facebook_arcade";

    /**
     * setAccountsInfo walks these keys in this order. The three Facebook keys share one pair of
     * rows, so the first of them found linked claims the Facebook row for the rest of the pass.
     */
    private static final String[] ServiceList = {
            SERVICE_TYPE_EMAIL,
            SERVICE_TYPE_GOOGLE,
            SERVICE_TYPE_FACEBOOK,
            SERVICE_TYPE_FACEBOOK_CANVAS,
            SERVICE_TYPE_FACEBOOK_ARCADE,
            SERVICE_TYPE_APPLE,
    };

    /**
     * Result of setAddAccountInfo for one key. NOT_SUPPORTED means the provider is disabled and
     * both of its rows are hidden, CONNECTED means the linked row is shown, and ADD means the
     * link-now row is shown. setAccountsInfo uses it to decide whether each section container is
     * visible.
     */
    enum ConnectServceState
    {
        NOT_SUPPORTED,
        CONNECTED,
        ADD,
    }
    /**
     * Shown in a linked row that has no id to display: always for Apple, and for Facebook when the
     * service id is empty.
     */
    private static final String NO_INFORMATION = "No info to show up";

    //Header
    private TextView _txtAccountSettingNumLab;
    private TextView _txtAccountSettingAddLab;
    private TextView _txtAccountSettingConnectLab;
    private TextView _txtChangePassword;

    //Main
    private LockableScrollView _mainScroll;
    private TextView _txtUserKey;
    private RelativeLayout _btnUserkeyCopy;
    private RelativeLayout _layoutConnect;
    private RelativeLayout _layoutAdd;

    //Connect
    private RelativeLayout _layoutConnectGoogle;
    private RelativeLayout _layoutConnectFacebook;
    private RelativeLayout _layoutConnectEmail;
    private RelativeLayout _layoutConnectApple;

    //Add
    private RelativeLayout _layoutAddGoogle;
    private RelativeLayout _layoutAddFacebook;
    private RelativeLayout _layoutAddEmail;
    private RelativeLayout _layoutAddApple;

    //Button
    private RelativeLayout _btnConnectGoogle;
    private RelativeLayout _btnConnectFacebook;
    private RelativeLayout _btnConnectEmail;
    private RelativeLayout _btnConnectApple;
    private RelativeLayout _btnAddGoogle;
    private RelativeLayout _btnAddFacebook;
    private RelativeLayout _btnAddEmail;
    private RelativeLayout _btnAddApple;


    //Text label
    private TextView _txtUserKeyCopy;
    private TextView _txtConnectGoogleAccount;
    private TextView _txtConnectFacebookAccount;
    private TextView _txtConnectEmailAccount;
    private TextView _txtConnectAppleAccount;


    /**
     * Becomes true once a Facebook-family key is drawn as linked, so the later Facebook keys in
     * the same pass leave the row alone. init resets it.
     */
    private boolean _isSettingFacebook = false;
    /**
     * Id from the last layoutEmailAccounts call, empty when email is not linked. The guest layout
     * never assigns it, so there it stays null.
     */
    private String _emailAccount;

    public JoypleAccountSettingFragment()
    {
        // init and the click handlers compare against this value; any other fragmentType takes the
        // guest path.
        fragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;
        layoutId = JR.layout("fragment_joyple_account_settings");
    }

    /**
     * Initialize settings Account Layout
     */
    private void init()
    {
        // Cleared so the Facebook row can be drawn again on this pass.
        _isSettingFacebook = false;
        _mainScroll.setScrollingEnabled(true);

        // 밑줄
        SpannableString content = new SpannableString(_txtUserKeyCopy.getText());
        // The span covers the whole text, from 0 to length, with no flags.
        content.setSpan(new UnderlineSpan(),0,content.length(),0);
        _txtUserKeyCopy.setText(content);

        SpannableString content2 = new SpannableString(_txtChangePassword.getText());
        content2.setSpan(new UnderlineSpan(),0,content2.length(),0);
        _txtChangePassword.setText(content2);

        // The settings type gets the per-service layout. Every other type gets the guest layout,
        // which only shows the add section.
        if(fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING)
            setAccountsInfo(); // Load accounts info
        else
            setAccountsInfoWithGuest();

        // Touch only recolours the label and returns false, so the click listener below still
        // receives the tap.
        _btnUserkeyCopy.setOnTouchListener(onTouchListener);
        _txtChangePassword.setOnTouchListener(onTouchListener);

        //Register listener events
        _btnUserkeyCopy.setOnClickListener(onClickListener);
        _btnConnectGoogle.setOnClickListener(onClickListener);
        _btnConnectFacebook.setOnClickListener(onClickListener);
        _btnConnectEmail.setOnClickListener(onClickListener);
        _btnConnectApple.setOnClickListener(onClickListener);
        _btnAddGoogle.setOnClickListener(onClickListener);
        _btnAddFacebook.setOnClickListener(onClickListener);
        _btnAddEmail.setOnClickListener(onClickListener);
        _btnAddApple.setOnClickListener(onClickListener);
        _txtChangePassword.setOnClickListener(onClickListener);
    }

    /**
     * Apple Account region
     */
    private boolean layoutAppleAccounts(int status, String Id)
    {
        // Returns true when linked. The linked row always shows NO_INFORMATION rather than the id.
        boolean result = true;
        if (status == SERVICE_ON)
        {
            _layoutConnectApple.setVisibility(View.VISIBLE);
            _layoutAddApple.setVisibility(View.GONE);
            _txtConnectAppleAccount.setText(NO_INFORMATION);
        }
        else
        {
            _layoutConnectApple.setVisibility(View.GONE);
            _layoutAddApple.setVisibility(View.VISIBLE);
            result = false;
        }

        return result;
    }

    /**
     * Email Account Region
     */
    private boolean layoutEmailAccounts(int status, String Id)
    {
        boolean result = true;
        // Stored before the status check, so a not-linked email leaves it as the empty string.
        _emailAccount = Id;
        if (status == SERVICE_ON)
        {
            _layoutConnectEmail.setVisibility(View.VISIBLE);
            _layoutAddEmail.setVisibility(View.GONE);
            _txtConnectEmailAccount.setText(Id);
        }
        else
        {
            _layoutConnectEmail.setVisibility(View.GONE);
            _layoutAddEmail.setVisibility(View.VISIBLE);
            result = false;
        }
        return result;
    }

    /**
     * Facebook Account Layout
     */
    private boolean layoutFacebookAccounts(int status, String Id)
    {
        boolean result = true;
        // When the flag is already set, nothing is redrawn and result stays true. For example, if
        // facebook is ON, its row is drawn as linked; then facebook_canvas with OFF is skipped
        // here and still reports CONNECTED instead of switching the row to link-now.
        if(_isSettingFacebook == false)
        {
            if (status == SERVICE_ON)
            {
                _isSettingFacebook = true;
                _layoutConnectFacebook.setVisibility(View.VISIBLE);
                _layoutAddFacebook.setVisibility(View.GONE);

                // An empty id falls back to NO_INFORMATION so the linked row is never blank.
                if(Id.length() > 0)
                    _txtConnectFacebookAccount.setText(Id);
                else
                    _txtConnectFacebookAccount.setText(NO_INFORMATION);
            }
            else
            {
                _layoutConnectFacebook.setVisibility(View.GONE);
                _layoutAddFacebook.setVisibility(View.VISIBLE);
                result = false;
            }
        }

        return result;
    }

    /**
     * Google Account Layout
     */
    private boolean layoutGoogleAccounts(int status, String Id)
    {
        // Same pattern as email: returns true and shows the id when linked, otherwise shows the
        // link-now row and returns false.
        boolean result = true;
        if (status == SERVICE_ON)
        {
            _layoutConnectGoogle.setVisibility(View.VISIBLE);
            _layoutAddGoogle.setVisibility(View.GONE);
            _txtConnectGoogleAccount.setText(Id);
        }
        else
        {
            _layoutConnectGoogle.setVisibility(View.GONE);
            _layoutAddGoogle.setVisibility(View.VISIBLE);
            result = false;
        }
        return result;
    }

    private void requestDisconnectService(AuthType type)
    {

    }

    /**
     * Links a third-party provider to the current account. On success it reloads the profile
     * services and redraws or closes the screen; on failure the error code picks the dialog or
     * result.
     */
    private void requestThirdPartyConnect(AuthType type)
    {
        // Every success and failure branch below hides this progress again.
        JoypleLoadingManager.getInstance().showProgress(true, getActivity());

        // Turns off the auth client's own link-error dialog, so the failure branch here alone
        // decides what the user sees.
        AuthClient.getInstance(type.getLoginType()).setShowThirdPartyLinkErrorDialog(false);
        Joyple.getInstance().linkServiceWithAuthType(activity, type, new AuthClient.ThirdConnectServiceCallback() {
            @Override
            public void success(final JSONObject jsonData) {
                // Profile services are refreshed before redrawing, so Profile.getService reflects
                // the new link.
                Profile.requestProfileUserInfoServices(getActivity(), new JoypleEventReceiver(){

                    @Override
                    public void onSuccessEvent(JoypleEvent event, JSONObject jsonData) {

                        JoypleLoadingManager.getInstance().hideProgress(getActivity());
                        // The settings screen redraws its rows in place. The guest link screen
                        // instead closes the activity with result 15010 for the caller.
                        if(fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING)
                        {
                            setAccountsInfo();
                        }
                        else
                        {
                            getActivity().setResult(15010);
                            finish();
                        }
                    }

                    @Override
                    public void onFailedEvent(JoypleEvent event, int errorCode, String message) {

                        JoypleLoadingManager.getInstance().hideProgress(getActivity());
                        new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_server_status")).show();
                    }
                });
            }

            @Override
            public void failed(final int errorCode, String message) {
                JoypleLoadingManager.getInstance().hideProgress(getActivity());

                // A cancelled login only closes the progress; no dialog is shown.
                if(errorCode == JoypleExceptionType.USER_LOGIN_CANCELED.getErrorCode())
                {
                    //取消登录
                    return;
                }
                else if(errorCode == -121 || errorCode == -122)
                {
                    // For either of these two codes, the non-settings screen just shows the
                    // already-linked message. The settings screen checks the GameInfoManager flag
                    // to either run the duplicate-account check or return the error to the caller.
                    if(fragmentType != FragmentType.JOYPLE_ACCOUNT_SETTING)
                    {
                        new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("errorui_account_connected_label_title")).show();
                    }
                    else
                    {
                        if(GameInfoManager.GetInstance().IsUIAccountLinkByDuplicate())
                        {
                            // A second progress covers the verify call, and both of its callbacks
                            // hide it.
                            JoypleLoadingManager.getInstance().showProgress(true, getActivity());
                            Joyple.getInstance().requestVerityAccount(getActivity(), new GalvanoEventReceiver(){
                                @Override
                                public void onSuccessEvent(GalvanoEvent event, JSONObject jsonData) {
                                    JoypleLoadingManager.getInstance().hideProgress(getActivity());
                                    // A dup_type of 2 offers the account switch through
                                    // showLinkDialog; any other value only shows the
                                    // already-linked message.
                                    if(jsonData.optInt("dup_type") == 2)
                                    {
                                        showLinkDialog(jsonData);
                                    }
                                    else
                                    {
                                        new AsyncErrorDialog(activity, LanguageDataAdapter.getInstance().getLocalizeString("errorui_account_connected_label_title")).show();
                                    }
                                }

                                @Override
                                public void onFailedEvent(GalvanoEvent event, int statusCode, String message) {

                                    JoypleLoadingManager.getInstance().hideProgress(getActivity());
                                    new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_server_status")).show();
                                }
                            });
                        }
                        else
                        {
                            // Without the duplicate flow, the code and message go into an "error"
                            // bundle and the activity ends with result 15019.
                            Intent retIntent = new Intent();
                            Bundle bundle = new Bundle();

                            bundle.putInt("errorCode", errorCode);
                            bundle.putString("errorMsg", message);
                            retIntent.putExtra("error", bundle);
                            getActivity().setResult(15019, retIntent);
                            getActivity().finish();
                        }
                    }
                }
                else
                {
                    // Any other failure code gets the generic server-status dialog.
                    new AsyncErrorDialog(getActivity(), LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_server_status")).show();
                }

            }
        });
    }

    /**
     * Apply changes to UI
     */
    private void setAccountsInfo()
    {
        // The key stays empty when there is no local user.
        String userKey = "";
        JoypleUser user = Profile.getLocalUser();

        if (user != null)
            userKey = user.getUserKey();

        _txtUserKey.setText(userKey);

        boolean isConnectAccount = false;
        boolean isAddAccount = false;
        // Each key redraws its own rows and reports a state. Any CONNECTED makes the linked
        // section visible, and any ADD makes the link-now section visible; NOT_SUPPORTED affects
        // neither. For example, with only Google linked and Apple disabled, Google gives CONNECTED
        // and email gives ADD, so both sections show.
        for (int i = 0; i < ServiceList.length; i++)
        {
            String serviceType = ServiceList[i];
            if( setAddAccountInfo(serviceType) == ConnectServceState.CONNECTED) {
                isConnectAccount = true;
            }
            else if(setAddAccountInfo(serviceType) == ConnectServceState.ADD)
            {
                isAddAccount = true;
            }
        }

        // If every key is NOT_SUPPORTED, both sections end up hidden.
        if (isConnectAccount == true)
            _layoutConnect.setVisibility(View.VISIBLE);
        else
            _layoutConnect.setVisibility(View.GONE);

        if (isAddAccount == true)
            _layoutAdd.setVisibility(View.VISIBLE);
        else
            _layoutAdd.setVisibility(View.GONE);
    }

    private void setAccountsInfoWithGuest() {

        // The guest screen always hides the linked section and shows the add section. Only the
        // Google and Facebook rows are hidden here when their providers are disabled; the email
        // and Apple rows are not touched.
        _layoutConnect.setVisibility(View.GONE);
        _layoutAdd.setVisibility(View.VISIBLE);
        String userKey = "";
        JoypleUser user = Profile.getLocalUser();

        if (user != null)
            userKey = user.getUserKey();

        _txtUserKey.setText(userKey);

        if(!Joyple.getInstance().enableAuthProvider(AuthType.GOOGLE)) {
            _layoutConnectGoogle.setVisibility(View.GONE);
            _layoutAddGoogle.setVisibility(View.GONE);
        }

        if(!Joyple.getInstance().enableAuthProvider(AuthType.FACEBOOK) ) {
            _layoutConnectFacebook.setVisibility(View.GONE);
            _layoutAddFacebook.setVisibility(View.GONE);
        }
    }

    private ConnectServceState setAddAccountInfo(String serviceType)
    {
        JoypleService service;

        int status = SERVICE_OFF;
        String Id = "";

        // A missing service record keeps status OFF and id empty, so the key is treated as not
        // linked.
        service = Profile.getService(serviceType);

        if (service != null)
        {
            status = service.isConnected();
            if (status == SERVICE_ON)
                Id = service.getServiceId();
            else
                Id = "";
        }

        // Email has no provider check, so it never returns NOT_SUPPORTED.
        if(serviceType.equals(SERVICE_TYPE_EMAIL))
        {
            if(layoutEmailAccounts(status, Id)) {
                return ConnectServceState.CONNECTED;
            }
        }
        else if(serviceType.equals(SERVICE_TYPE_GOOGLE))
        {
            if(Joyple.getInstance().enableAuthProvider(AuthType.GOOGLE) == false) {
                _layoutConnectGoogle.setVisibility(View.GONE);
                _layoutAddGoogle.setVisibility(View.GONE);
                return ConnectServceState.NOT_SUPPORTED;
            }
            else if(layoutGoogleAccounts(status, Id)) {
                return ConnectServceState.CONNECTED;

            }
        }
        else if(serviceType.equals(SERVICE_TYPE_FACEBOOK) || serviceType.equals(SERVICE_TYPE_FACEBOOK_CANVAS) || serviceType.equals(SERVICE_TYPE_FACEBOOK_ARCADE) )
        {
            // All three Facebook keys share this provider check and the same pair of rows.
            if(Joyple.getInstance().enableAuthProvider(AuthType.FACEBOOK) == false) {
                _layoutConnectFacebook.setVisibility(View.GONE);
                _layoutAddFacebook.setVisibility(View.GONE);
                return ConnectServceState.NOT_SUPPORTED;
            }
            else if(layoutFacebookAccounts(status, Id)) {
                return ConnectServceState.CONNECTED;
            }
        }
        else if(serviceType.equals(SERVICE_TYPE_APPLE))
        {
            if(Joyple.getInstance().enableAuthProvider(AuthType.APPLE) == false) {
                _layoutConnectApple.setVisibility(View.GONE);
                _layoutAddApple.setVisibility(View.GONE);
                return ConnectServceState.NOT_SUPPORTED;
            }
            else if(layoutAppleAccounts(status, Id)) {
                return ConnectServceState.CONNECTED;
            }
        }
        // Reached whenever a layout helper returned false, meaning the link-now row was shown.
        return ConnectServceState.ADD;
    }

    /**
     * Builds the duplicate-account dialog from four localized strings, with both button labels
     * passed as null. The positive button hands the verification JSON back as a "data" string
     * (empty if null) with result 15009 and closes the activity; the negative button only
     * dismisses.
     */
    private void showLinkDialog(final JSONObject jsonData) {
        String body1 = LanguageDataAdapter.getInstance().getLocalizeString("alert_duplication_account_guide_label_text");
        String body2 = LanguageDataAdapter.getInstance().getLocalizeString("alert_duplication_account_select_label_text");
        String body3 = LanguageDataAdapter.getInstance().getLocalizeString("alert_duplication_account_small_guide_label_text");
        JoypleDialog alert = new JoypleDialog.Builder(getActivity())
                .setTitle(LanguageDataAdapter.getInstance().getLocalizeString("alert_duplication_account_head_label_title"))
                .setMainContent(body1 + "\n" + body2 + "\n\n" + body3)
                .setPositiveButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("data", jsonData == null ? "" : jsonData.toString());
                        getActivity().setResult(15009, intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alert.show();
    }

    /**
     * Turns the pressed label orange on ACTION_DOWN and back to white on ACTION_UP or
     * ACTION_CANCEL. Returning false leaves the event to the click handling.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int resId = v.getId();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (resId == _btnUserkeyCopy.getId())
                    {
                        _txtUserKeyCopy.setTextColor(JR.colorData("JoypleOrangeText"));
                    }
                    else if (resId == _txtChangePassword.getId())
                    {
                        _txtChangePassword.setTextColor(JR.colorData("JoypleOrangeText"));
                    }

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (resId == _btnUserkeyCopy.getId())
                        _txtUserKeyCopy.setTextColor(JR.colorData("JoypleWhiteText"));
                    else if (resId == _txtChangePassword.getId())
                        _txtChangePassword.setTextColor(JR.colorData("JoypleWhiteText"));
                    break;
            }
            return false;
        }
    };

    /**
     * Dispatches taps by view id. Only the first matching branch runs.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int res = v.getId();

            if (res == _btnUserkeyCopy.getId()) // Copy userkey
            {
                // With no local user, nothing is copied and no toast is shown.
                if (Profile.getLocalUser() != null)
                {
                    String message = Profile.getLocalUser().getUserKey();
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Joyple UserKey Copy", message);
                    clipboard.setPrimaryClip(clip);
                    MessageUtils.toast(getActivity(), "COPYED");
                }
            }
            else if (res == _btnConnectGoogle.getId()){
                requestDisconnectService(AuthType.GOOGLE);
            }
            else if (res == _btnConnectFacebook.getId()) {
                requestDisconnectService(AuthType.FACEBOOK);
            }
            else if (res == _btnConnectApple.getId())
            {
                requestDisconnectService(AuthType.APPLE);
            }
            else if (res == _btnConnectEmail.getId())
            {
                requestDisconnectService(AuthType.JOYPLE);
            }
            else if (res == _btnAddGoogle.getId()) // Add Google account
            {
                // On the guest link screen, the session is restored from its token info before
                // linking starts. The same step is repeated for Facebook and Apple.
                if(fragmentType == FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI) {
                    JoypleSession.restoreSessionByTokenInfo();
                }
                requestThirdPartyConnect(AuthType.GOOGLE);
            }
            else if (res == _btnAddFacebook.getId()) // Add Facebook account
            {
                if(fragmentType == FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI) {
                    JoypleSession.restoreSessionByTokenInfo();
                }
                requestThirdPartyConnect(AuthType.FACEBOOK);
            }
            else if (res == _btnAddApple.getId()) // Add Apple account
            {
                if(fragmentType == FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI) {
                    JoypleSession.restoreSessionByTokenInfo();
                }
                requestThirdPartyConnect(AuthType.APPLE);
            }
            else if (res == _btnAddEmail.getId())
            {
                // Email linking opens the enrollment fragment and passes this screen's type as its
                // main fragment type.
                JoypleRegisterNEnrollFragment fragment = new JoypleRegisterNEnrollFragment();
                fragment.setFragmentType(FragmentType.JOYPLE_ENROLL);
                fragment.setMainFragmentType(fragmentType);
                fragmentAware.fragmentSwitch(fragment);
            }
            else if (res == _txtChangePassword.getId())
            {
                JoypleChangePasswordFragment fragment = new JoypleChangePasswordFragment();

                Bundle bundle = new Bundle();
                // The value comes from the last setAccountsInfo pass: empty when email is not
                // linked, and null on the guest path.
                bundle.putString(JoypleChangePasswordFragment.EMAIL_ACCOUNT, _emailAccount);
                fragment.setArguments(bundle);

                fragmentAware.fragmentSwitch(fragment);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is read after super returns. If it is null, the fragment finishes and returns
        // no view.
        super.onCreateView(inflater, container, savedInstanceState);
        // get UI resource binding here.
        if( rootView == null) {
            finish();
            return null;
        }else {
            // Each view is looked up by resource name through JR, and header labels get localized
            // strings.
            _txtAccountSettingNumLab = (TextView) rootView.findViewById(JR.id("joyple_account_setting_number_label"));
            _txtAccountSettingNumLab.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_profile_userkey_label_title"));
            _txtAccountSettingAddLab = (TextView) rootView.findViewById(JR.id("joyple_account_setting_add_label"));
            _txtAccountSettingAddLab.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_link_link_now"));
            _txtAccountSettingConnectLab = (TextView) rootView.findViewById(JR.id("joyple_account_setting_connect_label"));
            _txtAccountSettingConnectLab.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_link_already_linked"));

            _txtChangePassword = (TextView) rootView.findViewById(JR.id("joyple_account_connect_email_change_pwd"));
            _txtChangePassword.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_email_change_password"));

            _mainScroll = (LockableScrollView) rootView.findViewById(JR.id("joyple_account_setting_scroll"));

            //Main
            _txtUserKey = (TextView) rootView.findViewById(JR.id("joyple_account_setting_userkey"));
            _btnUserkeyCopy = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_setting_userkey_copy_btn"));
            _layoutConnect = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_setting_connect_layout"));
            _layoutAdd = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_setting_add_layout"));

            //Connect
            _layoutConnectGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_google_layout"));
            _layoutConnectFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_facebook_layout"));
            _layoutConnectEmail = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_email_layout"));
            _layoutConnectApple = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_apple_layout"));

            //Add
            _layoutAddGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_google_layout"));
            _layoutAddFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_facebook_layout"));
            _layoutAddEmail = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_email_layout"));
            _layoutAddApple = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_apple_layout"));

            //Button
            _btnConnectGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_google_btn"));
            _btnConnectFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_facebook_btn"));
            _btnConnectEmail = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_email_btn"));
            _btnConnectApple = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_connect_apple_btn"));
            _btnAddGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_google_btn"));
            _btnAddFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_facebook_btn"));
            _btnAddEmail = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_email_btn"));
            _btnAddApple = (RelativeLayout) rootView.findViewById(JR.id("joyple_account_add_apple_btn"));

            _txtUserKeyCopy = (TextView) rootView.findViewById(JR.id("joyple_account_setting_userkey_text"));
            _txtConnectGoogleAccount = (TextView) rootView.findViewById(JR.id("joyple_account_connect_google_account"));
            _txtConnectFacebookAccount = (TextView) rootView.findViewById(JR.id("joyple_account_connect_facebook_account"));
            _txtConnectEmailAccount = (TextView) rootView.findViewById(JR.id("joyple_account_connect_email_account"));
            _txtConnectAppleAccount = (TextView) rootView.findViewById(JR.id("joyple_account_connect_apple_account"));

            // Must run after every lookup above, because init and the layout methods use all of
            // these fields.
            init();
        }
        return rootView;
    }
}
