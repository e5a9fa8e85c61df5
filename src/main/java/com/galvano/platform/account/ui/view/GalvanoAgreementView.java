/*
 * Builds a localized click-wrap overlay and routes its three clicks. The agree button notifies the
 * registered listener. Each of the two links asks the policy manager for a page address and opens
 * that page in a web view. All text is set once in the constructor, so showing another language
 * needs a new view. A failed link request shows an error dialog with the network-status message
 * and the request's error code; without a listener, agreeing does nothing.
 */
package com.galvano.platform.account.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.PolicyType;

import java.util.List;

import org.json.JSONObject;

/**
 * Click-wrap overlay (JoyplePolicyManager.ShowClickWrap): links to the terms of service and the
 * privacy policy, each opened in the SDK web view, and an agree button that reports
 * SUCCESS_AGREEMENT. The caller adds the view full screen and removes it.
 */
public class GalvanoAgreementView extends RelativeLayout {

    /**
     * Kept for the policy requests, the web view and the error dialogs, which all need an Activity
     * rather than a plain Context.
     */
    private Activity mActivity;
    private TextView mTxtTitle;
    private TextView mTxtGuide;
    private TextView mTxtService;
    private TextView mTxtPrivacy;
    private TextView mTxtAgree;
    private RelativeLayout mBtnAgree;
    private GalvanoViewEventListener mListener;

    public GalvanoAgreementView(Activity activity) {
        super(activity);
        mActivity = activity;

        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout as this view's content; the findViewById
        // lookups below only work after this call.
        li.inflate(JR.layout("galvano_agreement_view"), this, true);

        mTxtTitle = (TextView) findViewById(JR.id("galvano_agreement_title"));
        mTxtGuide = (TextView) findViewById(JR.id("galvano_agreement_guide"));
        mTxtService = (TextView) findViewById(JR.id("galvano_agreement_service_link"));
        mTxtPrivacy = (TextView) findViewById(JR.id("galvano_agreement_privacy_link"));
        mBtnAgree = (RelativeLayout) findViewById(JR.id("galvano_agreement_agree_btn"));
        mTxtAgree = (TextView) findViewById(JR.id("galvano_agreement_agree_text"));

        mTxtTitle.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_policy_title"));
        mTxtGuide.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_clickwrap_guide"));
        mTxtService.setText(underline(LanguageDataAdapter.getInstance().getLocalizeString("ui_see_more_term_of_use")));
        mTxtPrivacy.setText(underline(LanguageDataAdapter.getInstance().getLocalizeString("ui_clickwrap_privacy_policy")));
        mTxtAgree.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_agree_button"));

        // One shared listener serves all three clickable views and tells them apart by view id.
        mTxtService.setOnClickListener(onClickListener);
        mTxtPrivacy.setOnClickListener(onClickListener);
        mBtnAgree.setOnClickListener(onClickListener);
    }

    /**
     * Replaces any earlier listener; passing null means agree clicks are no longer reported.
     */
    public void setOnGalvanoViewEvent(GalvanoViewEventListener listener) {
        mListener = listener;
    }

    /**
     * Underlines the whole text, from index 0 to its length, so the two links look like links.
     */
    private static SpannableString underline(String text) {
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        return content;
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Checked in the order agree, terms, privacy; a click whose id matches none of the
            // three is ignored.
            if (id == mBtnAgree.getId()) {
                if (mListener != null) {
                    mListener.onReceiveEvent(GalvanoViewEventListener.GalvanoViewEvent.SUCCESS_AGREEMENT);
                }
            } else if (id == mTxtService.getId()) {
                showServiceTerms();
            } else if (id == mTxtPrivacy.getId()) {
                showPrivacyPolicy();
            }
        }
    };

    /**
     * The click-wrap terms page ("url2" of the policy info), or the default terms page when the
     * server gives none.
     */
    private void showServiceTerms() {
        JoyplePolicyManager.GetInstance().RequestClickBarPolicyInfo(mActivity, GameInfoManager.GetInstance().GetJoypleLanguage(), new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    showNetworkError(result.getErrorCode());
                    return;
                }

                // optString gives an empty string instead of null when "url2" is absent, so the
                // isEmpty check covers both an absent key and a blank value.
                String url = result.getContent().optString("url2");
                if (url.isEmpty()) {
                    url = JoyplePolicyManager.GetInstance().GetClickBarGalvanoPolicy();
                }
                Joyple.Common.ShowWebview(mActivity, false, url, null);
            }
        });
    }

    /**
     * The page of the PRIVACY entry in the game's policy list.
     */
    private void showPrivacyPolicy() {
        JoyplePolicyManager.GetInstance().RequestPopUpPolicyInfo(mActivity, new JoypleResultCallback<List<JoyplePolicyInfo>>() {
            @Override
            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                if (!result.isSuccess()) {
                    showNetworkError(result.getErrorCode());
                    return;
                }

                // Starts empty so that a list without a PRIVACY entry falls through to the error
                // dialog. The loop does not stop at the first match, so when several entries are
                // PRIVACY the last one is used.
                String url = "";
                for (JoyplePolicyInfo info : result.getContent()) {
                    if (info.getType() == PolicyType.PRIVACY) {
                        url = info.getUrl();
                    }
                }

                if (url.isEmpty()) {
                    // With no page to open, the plain error dialog is shown with the fixed code
                    // -500 instead of the network message.
                    new AsyncErrorDialog(mActivity).show(-500);
                    return;
                }
                Joyple.Common.ShowWebview(mActivity, false, url, null);
            }
        });
    }

    /**
     * Used by both link requests for any failed reply; the text is the localized network-status
     * message whatever the code is.
     */
    private void showNetworkError(int errorCode) {
        String content = LanguageDataAdapter.getInstance().getLocalizeString("joyple_alert_network_status");
        new AsyncErrorDialog(mActivity, content).show(errorCode);
    }
}
