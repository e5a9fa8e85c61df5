/*
 * Holds one policy entry (order, type, required flag, link, comment, company, agreement) that can
 * be built from server JSON or from just a type, written back out as JSON, and sorted by its order
 * value. It is Serializable so that lists of it can travel in Intent extras and Bundles, as the
 * policy manager does under "arrJoyplePolicyInfo". getUpdatePolicyJsonData gives the reduced form
 * sent when agreements are saved.
 */
package com.galvano.platform.common.policy;

import android.text.Html;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class JoyplePolicyInfo implements Serializable, Comparable<JoyplePolicyInfo>
{
	private static final long serialVersionUID = 1L;

	private int mOrder;
	private PolicyType mType;
	private boolean mRequired;
	private String mUrl;
	private String mComment;
	private String mCompany;
	private String mRawData;

	private boolean mAgreePolicy;

	/**
	 * Builds an entry with no server data: only PRIVACY, SERVICE and SERVICE_AD are required,
	 * order stays 0, and url, comment, company and raw data stay null, which the string getters
	 * return as empty strings.
	 */
	public JoyplePolicyInfo(PolicyType type, boolean agreePolicy)
	{
		mType = type;
		mAgreePolicy = agreePolicy;

		mRequired = false;
		if (mType == PolicyType.PRIVACY || mType == PolicyType.SERVICE || mType == PolicyType.SERVICE_AD)
			mRequired = true;
	}

	public JoyplePolicyInfo(JSONObject jsonData)
	{
		mRawData = jsonData.toString();
		mOrder = jsonData.optInt("ordering");
		mType = PolicyType.valueOf(jsonData.optString("type"));
		mRequired = jsonData.optString("required").toUpperCase().equals("Y") ? true : false;
		mUrl = jsonData.optString("url");
		mComment = jsonData.optString("comment");
		mCompany = jsonData.optString("company");
		// Unlike "required", "agreed" is read as a JSON boolean, which matches the form
		// getJsonData writes.
		mAgreePolicy = jsonData.optBoolean("agreed");
	}

	/**
	 * Orders by mOrder alone: orders 1 and 3 give -1, 3 and 1 give 1, and equal orders give 0
	 * whatever the types are.
	 */
	@Override
	public int compareTo(JoyplePolicyInfo comparePolicyInfo)
	{
		int value = 0;
		if (mOrder < comparePolicyInfo.getOrder())
		{
			value = -1;
		}
		else if (getOrder() > comparePolicyInfo.getOrder())
		{
			value = 1;
		}
		return value;
	}

	public String getComment()
	{
		return TextUtils.isEmpty(mComment) ? "" : mComment;
	}

	public String getCompany()
	{
		return TextUtils.isEmpty(mCompany) ? "" : mCompany;
	}

	public CharSequence getHtmlComment()
	{
		CharSequence resultComment = "";
		if (!isRequired())
		{
			resultComment = mComment;
		}
		else
		{
			// Only a comment that opens with "(" and whose first ")" sits at index 2 or later gets
			// styled: "(Req) Terms" has first 0 and last 4, so "(Req)" turns orange and " Terms"
			// follows it; "()" has last 1 and stays plain.
			int first = mComment.indexOf("(");
			int last = mComment.indexOf(")");

			if (first == 0 && last >= 2)
			{
				String bracketedPart = mComment.substring(first, (last + 1));
				String restPart = mComment.substring(last + 1);
				String changeHtml = "<font color=\"#ff9600\">" + bracketedPart + "</font>";

				resultComment = Html.fromHtml(changeHtml + restPart);
			}
			else
			{
				resultComment = mComment;
			}
		}

		return resultComment;
	}

	public JSONObject getJsonData()
	{
		JSONObject resultObject = null;
		try
		{
			resultObject = new JSONObject();
			resultObject.put("ordering", mOrder);
			resultObject.put("type", mType.toString());
			resultObject.put("required", mRequired ? "Y" : "N");
			resultObject.put("url", mUrl);
			resultObject.put("comment", mComment);
			resultObject.put("company", mCompany);
			resultObject.put("agreed", mAgreePolicy);
		}
		catch (JSONException e)
		{
			resultObject = new JSONObject();
		}

		return resultObject;
	}

	public int getOrder()
	{
		return mOrder;
	}

	public String getRawData()
	{
		return TextUtils.isEmpty(mRawData) ? "" : mRawData;
	}

	public PolicyType getType()
	{
		return mType;
	}

	/**
	 * Sends "agreed" as "Y" or "N", while getJsonData writes it as a boolean.
	 */
	public JSONObject getUpdatePolicyJsonData()
	{
		JSONObject resultObject = new JSONObject();
		try
		{
			resultObject.put("type", mType);
			resultObject.put("agreed", mAgreePolicy ? "Y" : "N");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return resultObject;
	}

	public String getUrl()
	{
		return TextUtils.isEmpty(mUrl) ? "" : mUrl;
	}

	public boolean isAgreePolicy()
	{
		return mAgreePolicy;
	}

	public boolean isRequired()
	{
		return mRequired;
	}

	public void setIsAgreePolicy(boolean isAgreePolicy)
	{
		mAgreePolicy = isAgreePolicy;
	}

	@Override
	public String toString()
	{
		return "JoyplePolicyInfo\n{\n" + "mOrder=" + mOrder + "\n" + "mType=" + mType + "\n" + "mRequired=" + mRequired
				+ "\n" + "mUrl=" + mUrl + "\n" + "mComment=" + mComment + "\n" + "mRaw=" + mRawData + "\n"
				+ "mAgreePolicy=" + mAgreePolicy + "}\n";
	}

}
