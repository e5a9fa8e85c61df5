/*
 * Counts the required policy entries and decides when the agree button may be enabled; item views
 * register here and report each required checkbox click.
 */
package com.galvano.platform.common.policy.ui;

import com.galvano.platform.common.policy.JoyplePolicyInfo;

import java.util.ArrayList;

class JoyplePolicyUIManager {

	private MainView mMainView;
	private ArrayList<ItemView> mItemViews = new ArrayList<>();
	private ArrayList<JoyplePolicyInfo> mJoyplePolicyInfos = new ArrayList<>();
	private int mTotalRequired = 0;

	public JoyplePolicyUIManager(MainView view) {
		mMainView = view;
	}

	public void addItemView(ItemView view) {
		mItemViews.add(view);
	}

	public void addTotalRequired() {
		++mTotalRequired;
	}

	public void allCheckedClickwrap() {
		for(ItemView view: mItemViews) {
			view.setCheckBoxState(true);
		}
	}

	public void checkRequiredPolicy(JoyplePolicyInfo info, boolean isCheck) {
		if (info.isRequired()) {
			// Remove then add keeps each entry once, and the agreement, an AND over their flags,
			// is reported only when every required entry has been clicked at least once; with two
			// required, the first click gives size 1 and no report.
			mJoyplePolicyInfos.remove(info);
			mJoyplePolicyInfos.add(info);

			if(mTotalRequired == mJoyplePolicyInfos.size()) {
				boolean result = true;
				for (JoyplePolicyInfo policyInfo : mJoyplePolicyInfos)
					result = policyInfo.isAgreePolicy() && result;
				mMainView.notifyRequiredClickwrap(result);
			}
		}
	}

	interface ItemView {
		void setCheckBoxState(boolean isChecked);
	}

	interface MainView {
		void notifyRequiredClickwrap(boolean isChecked);
	}
}
