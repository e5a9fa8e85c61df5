/*
 * Shows the policy agreement screen: it reads a list of policy entries from the starting intent,
 * sorts them, builds one row per entry and wires each row to a shared JoyplePolicyUIManager that
 * counts the required entries. Rows write each agreement straight into the same entry objects, so
 * the list returned on close carries the user's choices. The agree button stays inert until the
 * manager reports that every required entry is agreed, while the all-agree button checks every row
 * and closes after a short pause.
 */
package com.galvano.platform.common.policy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 조이플 약관 동의 화면
 */

public class JoyplePolicyActivity extends FragmentActivity implements JoyplePolicyUIManager.MainView {

    private static String TAG = JoypleUtil.GetClassTagName(JoyplePolicyActivity.class);

    private LinearLayout mContentLayout;
    private RelativeLayout mAgreeBg, mAgreeBtn, mNoTouchLayout;
    private JoyplePolicyUIManager mJoyplePolicyUIManager;
    private ArrayList<JoyplePolicyInfo> mJoyplePolicyInfos;

    private int mUiOption;
    private View mDecorView;

    /**
     * Returns the sorted entry list, with the agree flags set by the rows, under the same extra
     * key it came in on; the result code is RESULT_CANCELED on both the agree and all-agree paths.
     */
    private void finishJoyplePolicyUI() {
        Intent intent = new Intent();
        intent.putExtra("arrJoyplePolicyInfo", mJoyplePolicyInfos);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void uiInit() {
        // A full-screen overlay whose touch listener consumes every event; it is shown during the
        // all-agree delay so no further taps reach the rows or buttons.
        mNoTouchLayout = (RelativeLayout) findViewById(JR.id("joyple_policy_no_touch"));
        mNoTouchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        TextView title = (TextView) findViewById(JR.id("joyple_policy_title"));
        title.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_policy_title"));

        TextView agree_text = (TextView) findViewById(JR.id("joyple_policy_agree_text"));
        agree_text.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_agree_button"));

        TextView all_agree_text = (TextView) findViewById(JR.id("joyple_policy_all_agree_text"));
        all_agree_text.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_all_agree_button"));

        mContentLayout = (LinearLayout) findViewById(JR.id("joyple_policy_content"));

        mAgreeBg = (RelativeLayout) findViewById(JR.id("joyple_policy_agree_bg"));
        mAgreeBtn = (RelativeLayout) findViewById(JR.id("joyple_policy_agree_btn"));
        mAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishJoyplePolicyUI();
            }
        });
        // Starts disabled; in this code only notifyRequiredClickwrap enables it again.
        mAgreeBtn.setClickable(false);
        mAgreeBtn.setFocusable(false);

        findViewById(JR.id("joyple_policy_all_agree_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are checked through setCheckBoxState, which does not go through
                // checkRequiredPolicy, so the agree button is not enabled here; the screen instead
                // closes by itself after 500 ms.
                mJoyplePolicyUIManager.allCheckedClickwrap();

                mNoTouchLayout.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishJoyplePolicyUI();
                    }
                }, 500);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 필수항목을 모두 체크해야 닫을 수 있습니다.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the main context the screen closes before any layout is inflated, so no other
        // field is set up.
        if (GameInfoManager.GetInstance().GetMainContext() == null) {
            Log.d(TAG,"Galvano.getStaticContext() is null");
            finish();
            return;
        }

        mDecorView = getWindow().getDecorView();
        // The window's original visibility flags are kept so onWindowFocusChanged can hide the
        // soft keys again from the same base flags.
        mUiOption = getWindow().getDecorView().getSystemUiVisibility();
        JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);

        setContentView(JR.layout("joyple_policy_main"));
        uiInit();

        mJoyplePolicyUIManager = new JoyplePolicyUIManager(this);
        // The starting intent must supply this list, and the sort needs JoyplePolicyInfo to be
        // Comparable; the sorted order fixes the row order.
        mJoyplePolicyInfos = (ArrayList<JoyplePolicyInfo>) getIntent().getSerializableExtra("arrJoyplePolicyInfo");
        Collections.sort(mJoyplePolicyInfos);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (JoyplePolicyInfo info : mJoyplePolicyInfos) {
            JoyplePolicyItemView view = new JoyplePolicyItemView(this);

            view.setPolicyInfo(mJoyplePolicyUIManager, info);
            mJoyplePolicyUIManager.addItemView(view);

            mContentLayout.addView(view, params);

            // Each required entry raises the manager's total, which checkRequiredPolicy compares
            // with the number of distinct required entries clicked.
            if (info.isRequired())
                mJoyplePolicyUIManager.addTotalRequired();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An item's detail web view is started for a result on this screen: its listener is handed the result.
        ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Hiding is applied again each time this window regains focus.
        if (hasFocus)
            JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
    }

    @Override
    public void notifyRequiredClickwrap(boolean checked) {
        // The manager calls this once every required entry has been clicked; checked is true only
        // if all of them are agreed, and it both toggles the button and swaps its background.
        mAgreeBtn.setClickable(checked);
        mAgreeBtn.setFocusable(checked);

        if (checked)
            mAgreeBg.setBackgroundResource(JR.drawable("joyple_dialog_confirm_btn"));
        else
            mAgreeBg.setBackgroundResource(JR.drawable("joyple_dialog_cancel_btn"));
    }
}
