/*
 * Holds a webview notice read from one JSON object: its index, its URL and the whole object as
 * text.
 */
package com.galvano.platform.common.notice.model;

import org.json.JSONObject;

public class WebviewNoticeInfo {

	/*
	  	rawData	전체 데이터
	*/

	private String mRawData;
	private int mIdx;
	private String mUrl;

	/**
	 * A null object leaves the index 0 and the URL and raw text null; a missing "url" key gives
	 * "".
	 */
	public WebviewNoticeInfo(JSONObject job) {
		if (null == job) {
			return;
		}

		mRawData = job.toString();
		mIdx = job.optInt("idx");
		mUrl = job.optString("url");
	}

	public int getIdx() {
		return this.mIdx;
	}

	public String getRawData() {
		return this.mRawData;
	}

	public String getUrl() {
		return this.mUrl;
	}

	@Override
    public String toString() {
		StringBuilder buff = new StringBuilder();

		buff.append("---WebviewNoticeInfo---\n");
		buff.append("RawData : ").append(this.getRawData()).append("\n");
		buff.append("Idx : ").append(this.getIdx()).append("\n");
		buff.append("Url : ").append(this.getUrl()).append("\n");

		return buff.toString();
	}
}
