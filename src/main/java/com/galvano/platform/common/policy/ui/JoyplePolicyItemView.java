/*
 * Renders one policy entry as a row with its HTML text, a checkbox and a detail icon that opens
 * the entry's URL in a web view. A user click on the checkbox writes the agree flag into the
 * shared entry and reports it to the manager, and for the night-push entry it also shows a dated
 * toast. setPolicyInfo must run before any click, since the listeners read the entry and manager
 * it stores.
 */
package com.galvano.platform.common.policy.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.PolicyType;
import com.galvano.platform.common.utils.MessageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JoyplePolicyItemView extends RelativeLayout implements JoyplePolicyUIManager.ItemView {

    private Activity mActivity;
    private TextView mPolicyComment;
    private CheckBox mCheckBox;
    private ImageView mPolicyDetail;
    private JoyplePolicyInfo mJoyplePolicyInfo;
    private JoyplePolicyUIManager mJoyplePolicyUIManager;

    public JoyplePolicyItemView(Context context) {
        super(context);
        // The context must be an Activity, because it is needed for the web view, the toasts and
        // runOnUiThread.
        mActivity = (Activity) context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(JR.layout("joyple_policy_item"), this, true);

        mPolicyComment = (TextView) findViewById(JR.id("joyple_policy_text"));

        mPolicyDetail = (ImageView) findViewById(JR.id("joyple_policy_btn_detail"));
        mPolicyDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Joyple.Common.ShowWebview(mActivity, false, mJoyplePolicyInfo.getUrl(), null);
            }
        });

        mCheckBox = (CheckBox) findViewById(JR.id("joyple_policy_checkBox"));
        // An OnClickListener fires only on user taps, not on setChecked, so changes made by
        // setCheckBoxState bypass the manager.
        mCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                boolean isChecked = checkBox.isChecked();
                mJoyplePolicyInfo.setIsAgreePolicy(isChecked);

                if (isChecked) {
                    JoypleLogger.d("CheckBox is checked.");
                    mJoyplePolicyUIManager.checkRequiredPolicy(mJoyplePolicyInfo, true);
                    if (mJoyplePolicyInfo.getType() == PolicyType.NIGHT_PUSH)
                        MessageUtils.toast(mActivity, getNightPushToastMessage(true));
                } else {
                    JoypleLogger.d("CheckBox is unchecked.");
                    mJoyplePolicyUIManager.checkRequiredPolicy(mJoyplePolicyInfo, false);
                    if (mJoyplePolicyInfo.getType() == PolicyType.NIGHT_PUSH)
                        MessageUtils.toast(mActivity, getNightPushToastMessage(false));
                }
            }
        });
    }

    private String getCurrentTimeData() {
        // Formats today's date as year-month-day in UTC, so near local midnight it can differ from
        // the device's calendar date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
                Locale.KOREA);
        TimeZone utcZone = TimeZone.getTimeZone("UTC");
        format.setTimeZone(utcZone);
        Date date = new Date();
        return format.format(date);
    }

    private String getNightPushToastMessage(boolean isAgree) {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ").append(mJoyplePolicyInfo.getCompany()).append(" ] ");

        String agree;
        if (isAgree)
            agree = LanguageDataAdapter.getInstance().getLocalizeString("ui_agree_night_push");
        else
            agree = LanguageDataAdapter.getInstance().getLocalizeString("ui_disagree_night_push");


        // With company C, text T and date D, Russian gives "[ C ] T(D)" and every other language
        // gives "[ C ] D T".
        if (GameInfoManager.GetInstance().GetJoypleLanguage().equals("ru")) {
            sb.append(agree).append("(").append(getCurrentTimeData()).append(")");
        } else {
            sb.append(getCurrentTimeData()).append(" ").append(agree);
        }
        return sb.toString();
    }

    @Override
    public void setCheckBoxState(boolean isChecked) {
        // Sets the box and the entry flag together without notifying the manager; the all-agree
        // path uses this.
        mCheckBox.setChecked(isChecked);
        mJoyplePolicyInfo.setIsAgreePolicy(isChecked);
    }

    public void setPolicyInfo(JoyplePolicyUIManager joyplePolicyUIManager, JoyplePolicyInfo info) {
        mJoyplePolicyUIManager = joyplePolicyUIManager;
        mJoyplePolicyInfo = info;

        // The text and icon updates are queued on the activity's UI thread; when called from that
        // thread, as in onCreate, they run at once.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPolicyComment.setText(mJoyplePolicyInfo.getHtmlComment());
                // An empty URL hides the detail icon, and INVISIBLE keeps its layout space; getUrl
                // must not return null.
                if (mJoyplePolicyInfo.getUrl().isEmpty())
                    mPolicyDetail.setVisibility(View.INVISIBLE);
            }
        });
    }
}
