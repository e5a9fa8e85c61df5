/*
 * Parses a user-policy check response into a list of per-policy entries and one flag telling
 * whether every required policy is agreed. The constructor does all the work in one pass over
 * "policyList" and keeps the raw JSON alongside; the getters only return what it built.
 */
package com.galvano.platform.common.policy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoypleCheckUserPolicyResult
{
	private JSONObject mRawData;
	private List<JoypleUserPolicyInfo> mJoypleUserPolicyInfoList = new ArrayList<>();
	private boolean mAgreedRequirePolicy;

	/**
	 * Keeps a reference to the given object rather than a copy; a missing "policyList" leaves the
	 * entry list empty.
	 */
	public JoypleCheckUserPolicyResult(JSONObject raw)
	{
		mRawData = raw;
		// Starts true, so an empty or missing list counts as all required policies agreed. Any required entry
		// not agreed clears it, and nothing sets it back.
		mAgreedRequirePolicy = true;
		JSONArray jsonArray = raw.optJSONArray("policyList");
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
		{
			JoypleUserPolicyInfo info = new JoypleUserPolicyInfo(jsonArray.optJSONObject(i));

			if (info.isRequired() && !info.isAgreePolicy())
				mAgreedRequirePolicy = false;

			mJoypleUserPolicyInfoList.add(info);
		}

	}

	public List<JoypleUserPolicyInfo> getJoypleUserPolicyInfoList()
	{
		return mJoypleUserPolicyInfoList;
	}

	public JSONObject getRawData()
	{
		return mRawData;
	}

	public boolean isAgreedRequirePolicy()
	{
		return mAgreedRequirePolicy;
	}

	/**
	 * One policy entry; "required" and "agreed" are true only for "Y" in any letter case, so "y"
	 * counts as true while "N", a missing key or any other text is false.
	 */
	public class JoypleUserPolicyInfo
	{
		private PolicyType mType;
		private boolean mRequired;
		private boolean mAgreePolicy;
		private String mRawData;

		JoypleUserPolicyInfo(JSONObject jsonData)
		{
			mRawData = jsonData.toString();
			// A missing or unknown "type" makes valueOf throw IllegalArgumentException, which
			// aborts the whole outer constructor.
			mType = PolicyType.valueOf(jsonData.optString("type"));
			mRequired = jsonData.optString("required").toUpperCase().equals("Y") ? true : false;
			mAgreePolicy = jsonData.optString("agreed").toUpperCase().equals("Y") ? true : false;
		}

		/**
		 * Rebuilds a new object from the stored string on each call, so edits to the returned
		 * object don't reach this entry; a parse failure yields an empty object.
		 */
		public JSONObject getJsonData()
		{
			JSONObject resultObject = null;
			try
			{
				resultObject = new JSONObject(mRawData);

			}
			catch (JSONException e)
			{
				resultObject = new JSONObject();
			}

			return resultObject;
		}

		public String getRawData()
		{
			return mRawData;
		}

		public PolicyType getType()
		{
			return mType;
		}

		public boolean isAgreePolicy()
		{
			return mAgreePolicy;
		}

		public boolean isRequired()
		{
			return mRequired;
		}

		@Override
		public String toString()
		{
			return "JoypleUserPolicyInfo\n" + "{\n" + "mType=" + mType + "\n" + "mRequired=" + mRequired + "\n"
					+ "mAgreePolicy=" + mAgreePolicy + "\n" + "mRaw=" + mRawData + "}\n";
		}

	}

}
