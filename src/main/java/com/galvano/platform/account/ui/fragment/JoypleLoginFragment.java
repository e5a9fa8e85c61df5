/*
 * Presents a login screen with Google, Facebook, Apple and email sign-in, showing only the
 * provider rows that Joyple reports an auth provider for. onCreateView binds the views, registers
 * a status callback and calls init, which wires the click handlers and builds the email login
 * view. Social buttons start loginWithType, and email credentials go through
 * requestJoypleLoginAPI; both end in authorizationCallback, which sets an activity result code and
 * finishes, or restores the screen. mbIsClickJoypleRegister is shared between the register flow
 * and the status callback, so the policy display opened by a register click does not hide the main
 * view.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.account.ui.view.JoypleEmailLoginView;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.internal.JoypleStatusManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;

public class JoypleLoginFragment extends BaseFragment
{
    /**
     * Used as a log prefix; authorizationCallback joins it directly to its message text.
     */
    private static String TAG = JoypleUtil.GetClassTagName(JoypleLoginFragment.class);

    private RelativeLayout mBtnGoogle;
    private RelativeLayout mBtnFacebook;
    private RelativeLayout mBtnEmail;
    private RelativeLayout mBtnApple;
    /**
     * The layout rows wrap the buttons; init hides all three and then shows only those with a
     * matching provider.
     */
    private RelativeLayout mLayoutGoogle;
    private RelativeLayout mLayoutFacebook;
    private RelativeLayout mLayoutApple;

    private JoypleEmailLoginView mJoypleEmailLoginView = null;

    /**
     * Set just before the policy UI opens from the register link, and cleared by the next
     * JOYPLE_POLICY_SHOW in _joypleStatusCallback.
     */
    private boolean mbIsClickJoypleRegister = false;

    public JoypleLoginFragment()
    {
        super();
        fragmentType = FragmentType.JOYPLE_LOGIN;
        layoutId = JR.layout("fragment_joyple_login");
    }


    /**
     * Scrolling stays locked until the email button sets bmEnableScroll.
     */
    private LockableScrollView mMainScroll;

    /**
     * Runs on every onCreateView: listeners and visibility are reapplied to the newly found views,
     * while the email login view is built once and re-bound to the current rootView.
     */
    private void init()
    {
        // Reads bmEnableScroll, so once email has been opened, a recreated view stays scrollable.
        mMainScroll.setScrollingEnabled(bmEnableScroll);

        mBtnGoogle.setOnClickListener(onClickListener);
        mBtnFacebook.setOnClickListener(onClickListener);
        mBtnEmail.setOnClickListener(onClickListener);
        mBtnApple.setOnClickListener(onClickListener);

        if(mJoypleEmailLoginView == null)
        {
            mJoypleEmailLoginView = new JoypleEmailLoginView(getActivity(), new JoypleEmailLoginView.JoypleEmailLisener()
            {
                @Override
                public void onClick(JoypleEmailLoginView.JoypleEmailClickEvent clickEvent)
                {
                    // Any other click event from the email view is treated as find-password.
                    if (clickEvent == JoypleEmailLoginView.JoypleEmailClickEvent.REGISTER_N_ENROLL) {
                        // EULA acceptance is cleared before either register path.
                        Joyple.getInstance().setAllowedEULA(false);

                        // Skip the policy UI when the app ignores the EULA
                        if (Joyple.getInstance().isIgnoreEURA())
                        {
                            JoypleRegisterNEnrollFragment fragmentTerm = new JoypleRegisterNEnrollFragment();
                            fragmentTerm.setFragmentType(FragmentType.JOYPLE_REGISTER);
                            fragmentAware.fragmentSwitch(fragmentTerm);
                        }
                        else
                        {
                            // Lets the status callback tell this policy display apart from others.
                            mbIsClickJoypleRegister = true;
                            JoypleLoadingManager.getInstance().showProgress(getActivity());

                            JoyplePolicyManager.GetInstance().ShowSelectPolicyUI(getActivity(), new JoypleResultCallback<List<JoyplePolicyInfo>>()
                            {
                                @Override
                                public void onResult(JoypleResult<List<JoyplePolicyInfo>> result)
                                {
                                    // Progress is hidden for both outcomes before branching.
                                    JoypleLoadingManager.getInstance().hideProgress(getActivity());

                                    if (result.isSuccess())
                                    {
                                        // Restores the main view, which the status callback may
                                        // have hidden while a policy was shown.
                                        setMainVisibility(View.VISIBLE);

                                        JoypleRegisterNEnrollFragment fragmentTerm = new JoypleRegisterNEnrollFragment();
                                        fragmentTerm.setFragmentType(FragmentType.JOYPLE_REGISTER);
                                        fragmentAware.fragmentSwitch(fragmentTerm);
                                    }
                                    else
                                    {
                                        // The error dialog is created through runOnUiThread, with
                                        // code -521 passed as is.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new AsyncErrorDialog(getActivity()).show(-521);
                                            }
                                        });
                                    }
                                }
                            });

                        }
                    }
                    else
                    {
                        fragmentAware.fragmentSwitch(new JoypleFindPasswordFragment());
                    }
                }

                @Override
                public void result(String id, String password)
                {
                    // The email view hands over the entered credentials here.
                    requestJoypleLoginAPI(id, password);
                }
            });

        }

        // Binds to the current rootView on each call, since views are looked up again after
        // recreation.
        mJoypleEmailLoginView.init(rootView);

        // With no providers, or only null or other AuthType entries, all three rows stay hidden;
        // the email button is not affected.
        mLayoutGoogle.setVisibility(View.GONE);
        mLayoutFacebook.setVisibility(View.GONE);
        mLayoutApple.setVisibility(View.GONE);

        for (IIdpAuthInfo authInfo : Joyple.getInstance().getIAuthProviders())
        {
            if (authInfo != null)
            {
                if (authInfo.getAuthType() == AuthType.GOOGLE)
                {
                    mLayoutGoogle.setVisibility(View.VISIBLE);
                }
                else if (authInfo.getAuthType() == AuthType.FACEBOOK)
                {
                    mLayoutFacebook.setVisibility(View.VISIBLE);
                }
                else if (authInfo.getAuthType() == AuthType.APPLE)
                {
                    mLayoutApple.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Shows blocking progress and calls loginWithEmail; on any non-OPEN state it passes the API
     * error code to the email view on the UI thread, then forwards every outcome to
     * authorizationCallback, so email and social logins share success and failure handling.
     */
    private void requestJoypleLoginAPI(String id, String password)
    {
        JoypleLoadingManager.getInstance().showProgress(true, getActivity());


        Joyple.getInstance().loginWithEmail(getActivity(), id, password, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                JoypleLoadingManager.getInstance().hideProgress(getActivity());
                if (state != JoypleSession.State.OPEN) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int errorCode = exception.getAPIError().getErrorCode();
                            mJoypleEmailLoginView.setResultInfo(errorCode);
                        }
                    });
                }

                // Also reached for OPEN, so a successful email login sets result 15010 and
                // finishes.
                authorizationCallback.callback(session, state, exception);

            }
        });
    }
    private boolean bmEnableScroll = false;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatch is by comparing the clicked view's ID with the four buttons.
            int id = v.getId();
            if (id == mBtnGoogle.getId()) {
                // All buttons stay unclickable until an unhandled ACCESS_FAILED in
                // authorizationCallback re-enables them.
                setBtnEnable(false);

                JoypleLoadingManager.getInstance().showProgress(true, getActivity());
                Joyple.getInstance().loginWithType(getActivity(), AuthType.GOOGLE, authorizationCallback);
            } else if (id == mBtnFacebook.getId()) {
                setBtnEnable(false);
                JoypleLoadingManager.getInstance().showProgress(true, getActivity());
                Joyple.getInstance().loginWithType(getActivity(), AuthType.FACEBOOK, authorizationCallback);
            } else if (id == mBtnApple.getId()) {
                setBtnEnable(false);
                JoypleLoadingManager.getInstance().showProgress(true, getActivity());
                Joyple.getInstance().loginWithType(getActivity(), AuthType.APPLE, authorizationCallback);
            } else if (id == mBtnEmail.getId()) {
                // The email button starts no login: it unlocks scrolling and opens the email form,
                // leaving the other buttons clickable.
                bmEnableScroll = true;
                mMainScroll.setScrollingEnabled(bmEnableScroll);
                mJoypleEmailLoginView.onClickEmail();
            }
        }
    };

   /**
    * Handles the outcome of every login route. OPEN sets result 15010 and finishes. ACCESS_FAILED
    * with -517 sets 15018; with -104 it sets 15012 with an intent carrying the error code and the
    * API error type; any other code re-enables the buttons, reports through
    * finishLoginActivityByLoginError and shows the main view on the UI thread. Other states only
    * hide progress.
    */
   private JoypleSession.JoypleStatusCallback authorizationCallback = new JoypleSession.JoypleStatusCallback() {
        @Override
        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
            JoypleLogger.d(TAG + "authorizationCallback, callback() , state:%s", state.name());
            JoypleLoadingManager.getInstance().hideProgress(getActivity());
            if (state == JoypleSession.State.OPEN) {
                // Any exception from setResult or finish is printed here rather than propagated.
                try {
                    getActivity().setResult(15010);
                            finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if(state == JoypleSession.State.ACCESS_FAILED) {
                if(exception.getErrorCode() == -517) {
                    getActivity().setResult(15018);
                    finish();
                }else if(exception.getErrorCode() == -104){
                    Intent intent = new Intent();
                    intent.putExtra("error_code" , exception.getErrorCode());
                    intent.putExtra("error_msg" , exception.getAPIError().getErrorType());
                    getActivity().setResult(15012,intent);
                    finish();
                }else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setBtnEnable(true);
                            finishLoginActivityByLoginError(exception);
                            setMainVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };

    /**
     * Toggles clickability only; enabled state and appearance are unchanged.
     */
    private void setBtnEnable(boolean bEnable) {
        mBtnGoogle.setClickable(bEnable);
        mBtnFacebook.setClickable(bEnable);
        mBtnEmail.setClickable(bEnable);
        mBtnApple.setClickable(bEnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // If the base class left no rootView, the fragment finishes, returns no view and skips
        // init.
        if (rootView == null) {
            this.finish();
            return null;
        }

        mMainScroll = (LockableScrollView) rootView.findViewById(JR.id("joyple_login_scroll"));

        mLayoutGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_login_google_layout"));
        mLayoutFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_login_facebook_layout"));
        mLayoutApple = (RelativeLayout) rootView.findViewById(JR.id("joyple_login_apple_layout"));

        mBtnGoogle = (RelativeLayout) rootView.findViewById(JR.id("joyple_login_google_btn"));
        mBtnFacebook = (RelativeLayout) rootView.findViewById(JR.id("joyple_login_facebook_btn"));
        mBtnEmail = (RelativeLayout) rootView.findViewById(JR.id("joyple_login_email_btn"));
        mBtnApple = (RelativeLayout) rootView.findViewById(JR.id("joyple_login_apple_btn"));
        // Paired with removeStatusCallback in onDestroyView, so each view lifetime registers once.
        JoypleStatusManager.getInstance().addStatusCallback(_joypleStatusCallback);

        init();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        JoypleStatusManager.getInstance().removeStatusCallback(_joypleStatusCallback);
    }

    private JoypleStatusManager.StatusCallback _joypleStatusCallback = new JoypleStatusManager.StatusCallback() {
        @Override
        public void notityStatus(JoypleStatusManager.Status status) {
            // Only JOYPLE_POLICY_SHOW is handled: the first one after a register click just clears
            // the flag, and any other hides the main view (INVISIBLE keeps its layout space).
            if (status == JoypleStatusManager.Status.JOYPLE_POLICY_SHOW) {
                if (mbIsClickJoypleRegister) {
                    mbIsClickJoypleRegister = false;
                } else {
                    setMainVisibility(View.INVISIBLE);
                }
            }
        }
    };
}
