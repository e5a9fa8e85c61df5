/*
 * Wraps the JSON a real-name check returns: "exists" equal to 1 marks the ID as verified and
 * "value" is kept as the hash. With null JSON, isExist() is false, both hash and raw JSON are
 * null, and getRawData() returns an empty string.
 */
package com.galvano.platform.account.core.china;

import org.json.JSONObject;

/**
 * 中國身份證在實名認證過
 * 중국신분증_실명인증_상태정보
 */
public class JoypleChineseRealNameInfo
{
    private boolean mExist = false;
    private String mHashIDNumber;
    private JSONObject mRawData = null;

    public JoypleChineseRealNameInfo( JSONObject rawData )
    {
        if( rawData != null )
        {
            mRawData = rawData;
            // optInt gives 0 when "exists" is missing or not a number, so either case counts as
            // not verified.
            mExist = (mRawData.optInt("exists") == 1) ? true : false;
            mHashIDNumber = mRawData.optString("value");

        }
    }


    /**
     * @return 是否實名認證過
     */
    public boolean isExist()
    {
        return mExist;
    }

    public String getHashIDNumber()
    {
        return  mHashIDNumber;
    }

    public JSONObject getJsonRawData(){ return mRawData; }

    public String getRawData(){ return (mRawData != null) ? mRawData.toString() : ""; }

}
