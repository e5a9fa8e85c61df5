/*
 * Builds a read-only text notice from one JSON object, adding content and a frequency flag with
 * its time to the shared notice fields. The constructor reads each key once with opt getters, so
 * absent keys become "", 0 or false rather than errors. The "gserver" text is turned into a list,
 * and toString dumps everything for logging.
 */
package com.galvano.platform.common.notice.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class CommonNoticeInfo {

	private String mRawData;
	private int mIdx;
	private String mTitle;
	private String mUrl;
	private String mContent;
	private int mPlatform;
	private boolean mFrequency;
	private int mFrequencyTime;
	private List<String> mGameServers;

	/**
	 * A null object leaves every field at its default: null strings and list, zero numbers, false
	 * flag.
	 */
	public CommonNoticeInfo(JSONObject job) {
		if (null == job) {
			return;
		}

		mRawData = job.toString();
		mIdx = job.optInt("idx");
		mTitle = job.optString("title");
		mUrl = job.optString("url");
		mContent = job.optString("content");
		mPlatform = job.optInt("platform");
		// optBoolean also accepts the strings "true" and "false", and optInt accepts numeric
		// strings such as "30".
		mFrequency = job.optBoolean("frequency");
		mFrequencyTime = job.optInt("frequency_time");

		String serverList = job.optString("gserver");

		// Empty, single-space or "null" server text gives an empty LinkedList; anything else is
		// split on commas without trimming into a fixed-size Arrays.asList view.
		if (null == serverList || serverList.equals("") || serverList.equals(" ") || serverList.equals("null")) {
			mGameServers = new LinkedList<String>();

		} else {
			String[] serverArr = serverList.split(",");
			mGameServers = Arrays.asList(serverArr);
		}
    }

	public String getContent() {
		return this.mContent;
	}

	public int getFrequencyTime() {
		return this.mFrequencyTime;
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

	public boolean isFrequency() {
		return this.mFrequency;
	}

	@Override
    public String toString() {
		StringBuilder buff = new StringBuilder();

		buff.append("---CommonNoticeInfo---\n");
		buff.append("RawData : ").append(this.getRawData()).append("\n");
		buff.append("Idx : ").append(this.getIdx()).append("\n");
		buff.append("Title : ").append(this.getTitle()).append("\n");
		buff.append("Url : ").append(this.getUrl()).append("\n");
		buff.append("Content : ").append(this.getContent()).append("\n");
		buff.append("Platform : ").append(this.getPlatform()).append("\n");
		buff.append("Frequency : ").append(this.isFrequency()).append("\n");
		buff.append("FrequencyTime : ").append(this.getFrequencyTime()).append("\n");
		buff.append("-GameServers-\n");

		// Every entry gets a trailing ", " with no newline, so "a,b" prints "a, b, " followed
		// directly by the closing dashes.
		for (String gameServer : this.getGameServers()) {
			buff.append(gameServer).append(", ");
		}

		buff.append("----------------------\n");

		return buff.toString();
	}
}
