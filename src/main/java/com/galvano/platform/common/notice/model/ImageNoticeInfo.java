/*
 * Builds a read-only image notice from one JSON object, carrying two image paths, frequency
 * settings, two time values, top, rate and order numbers, and the target server list. The
 * constructor is the only writer: it reads each key once with opt getters, so a missing key never
 * throws but leaves "", 0 or false. Getters return the stored values unchanged, and toString
 * prints every field for logging.
 */
package com.galvano.platform.common.notice.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ImageNoticeInfo {

	/*
	  	rawData	전체 데이터
	    imagePath	이미지 주소
	    gserver	게임서버
    */

	private String mRawData;
	private int mIdx;
	private String mTitle;
	private String mUrl;
	private String mImagePath;
	private String mImagePath2;
	private int mPlatform;
	private boolean mFrequency;
	private int mFrequencyTime;
	private long mCurrentTime;
	private long mEndTime;
	private int mIsTop;
	private int mRate;
	private int mOrder;
	private List<String> mGameServers;

	/**
	 * For a null object nothing is read, so strings and the server list stay null and all numbers
	 * stay zero.
	 */
	public ImageNoticeInfo(JSONObject job) {
		if (null == job) {
			return;
		}

		mRawData = job.toString();
		mIdx = job.optInt("idx");
		mTitle = job.optString("title");
		mUrl = job.optString("url");
		mImagePath = job.optString("image_path");
		mImagePath2 = job.optString("image_path2");
		mPlatform = job.optInt("platform");
		mFrequency = job.optBoolean("frequency");
		mFrequencyTime = job.optInt("frequency_time");
		// Both times are read as long, so values beyond the int range are kept; a missing key
		// gives 0.
		mCurrentTime = job.optLong("current_time");
		mEndTime = job.optLong("end_time");
		// "is_top" is held as an int, not a boolean, so callers compare it to a number; absent, it
		// is 0.
		mIsTop = job.optInt("is_top");
		mRate = job.optInt("rate");
		mOrder = job.optInt("order");

		String serverList = job.optString("gserver");

		// A missing key reads as "", and a JSON null can come back as the text "null", so both,
		// like a lone space, give an empty LinkedList.
		if (null == serverList || serverList.equals("") || serverList.equals(" ") || serverList.equals("null")) {
			mGameServers = new LinkedList<String>();

		} else {
			// No trimming is done: "7,8" gives ["7", "8"] but "7, 8" gives ["7", " 8"]; the list
			// is a fixed-size view whose add and remove throw.
			String[] serverArr = serverList.split(",");
			mGameServers = Arrays.asList(serverArr);
		}
	}

	public long getCurrentTime() {
		return this.mCurrentTime;
	}

	public long getEndTime() {
		return this.mEndTime;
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

	public String getImagePath() {
		return this.mImagePath;
	}

	public String getImagePath2() {
		return this.mImagePath2;
	}

	public int getIsTop() {
		return this.mIsTop;
	}

	public int getOrder() { return this.mOrder;}

	public int getPlatform() {
		return this.mPlatform;
	}

	public int getRate() {
		return this.mRate;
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

		buff.append("---ImageNoticeInfo---\n");
		buff.append("RawData : ").append(this.getRawData()).append("\n");
		buff.append("Idx : ").append(this.getIdx()).append("\n");
		buff.append("Title : ").append(this.getTitle()).append("\n");
		buff.append("Url : ").append(this.getUrl()).append("\n");
		buff.append("mImagePath : ").append(this.getImagePath()).append("\n");
		buff.append("mImagePath2 : ").append(this.getImagePath2()).append("\n");
		buff.append("Platform : ").append(this.getPlatform()).append("\n");
		buff.append("Frequency : ").append(this.isFrequency()).append("\n");
		buff.append("FrequencyTime : ").append(this.getFrequencyTime()).append("\n");
		buff.append("CurrentTime : ").append(this.getCurrentTime()).append("\n");
		buff.append("EndTime : ").append(this.getEndTime()).append("\n");
		buff.append("IsTop : ").append(this.getIsTop()).append("\n");
		buff.append("Rate : ").append(this.getRate()).append("\n");
		buff.append("mOrder : ").append(this.getOrder()).append("\n");
		buff.append("-GameServers-\n");

		// Each server is written with a trailing ", " and no line break, so the closing dashes
		// follow the last entry on the same line.
		for (String gameServer : this.getGameServers()) {
			buff.append(gameServer).append(", ");
		}

		buff.append("----------------------\n");

		return buff.toString();
	}
}
