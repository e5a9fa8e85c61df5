/*
 * Builds a read-only banner notice from one JSON object: the constructor copies each field once,
 * the getters expose them, and toString dumps them all for logging. The comma-separated "gserver"
 * text becomes a list of entries, and the source object is also kept as text.
 */
package com.galvano.platform.common.notice.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class BannerNoticeInfo {

	/*
	  	rawData	전체 데이터
	    bannerPath	배너 이미지 주소
	    gserver	게임서버
	*/

	private String mRawData;
	private int mIdx;
	private String mTitle;
	private String mUrl;
	private String mBannerPath;
	private int mPlatform;
	private List<String> mGameServers;

	/**
	 * With a null object the constructor returns at once, so strings and the server list stay null
	 * and numbers stay zero.
	 */
	public BannerNoticeInfo(JSONObject job) {
		if (null == job) {
			return;
		}

		mRawData = job.toString();
		mIdx = job.optInt("idx");
		mTitle = job.optString("title");
		mUrl = job.optString("url");
		mBannerPath = job.optString("banner_path");
		mPlatform = job.optInt("platform");

		String serverList = job.optString("gserver");

		// Blank, single-space or literal "null" text gives an empty, growable LinkedList; a
		// missing key reads as "" here.
		if (null == serverList || serverList.equals("") || serverList.equals(" ") || serverList.equals("null")) {
			mGameServers = new LinkedList<String>();

		} else {
			// Splitting does not trim, so "1, 2" yields "1" and " 2"; Arrays.asList wraps the
			// array in a fixed-size list, so add or remove on it throws.
			String[] serverArr = serverList.split(",");
			mGameServers = Arrays.asList(serverArr);
		}
	}

	public String getBannerPath() {
		return this.mBannerPath;
	}

	public List<String> getGameServers() {
		return this.mGameServers;
	}

	public int getIdx() {
		return this.mIdx;
	}

	public int getPlatform() {
		return this.mPlatform;
	}

	public String getRawData() {
		return this.mRawData;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public String getUrl() {
		return this.mUrl;
	}

	@Override
    public String toString() {
		StringBuilder buff = new StringBuilder();

		buff.append("---BannerNoticeInfo---\n");
		buff.append("RawData : ").append(this.getRawData()).append("\n");
		buff.append("Idx : ").append(this.getIdx()).append("\n");
		buff.append("Title : ").append(this.getTitle()).append("\n");
		buff.append("Url : ").append(this.getUrl()).append("\n");
		buff.append("BannerPath : ").append(this.getBannerPath()).append("\n");
		buff.append("Platform : ").append(this.getPlatform()).append("\n");
		buff.append("-GameServers-\n");

		for (String gameServer : this.getGameServers()) {
			buff.append(gameServer).append(", ");
		}

		buff.append("----------------------\n");

		return buff.toString();
	}
}
