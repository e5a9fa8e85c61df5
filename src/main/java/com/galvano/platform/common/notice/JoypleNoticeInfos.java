/*
 * Parses a notice response into four typed lists: common, image, banner and webview. Each list is
 * read from its own array key and is built by reflection, through a constructor that takes one
 * JSONObject. The raw JSON is kept for callers that need the whole payload. toString dumps the raw
 * data and then each list in labelled sections.
 */
package com.galvano.platform.common.notice;

import com.galvano.platform.common.notice.model.BannerNoticeInfo;
import com.galvano.platform.common.notice.model.CommonNoticeInfo;
import com.galvano.platform.common.notice.model.ImageNoticeInfo;
import com.galvano.platform.common.notice.model.WebviewNoticeInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoypleNoticeInfos {

    private JSONObject mRawData;

    private List<CommonNoticeInfo> mCommonNoticeInfos;
    private List<ImageNoticeInfo> mImageNoticeInfos;
    private List<BannerNoticeInfo> mBannerNoticeInfos;
    private List<WebviewNoticeInfo> mWebviewNoticeInfos;

    /**
     * data must not be null. A missing key, or a value that is not an array, gives an empty list
     * rather than null.
     */
    public JoypleNoticeInfos(JSONObject data) {
        mRawData = data;
        mCommonNoticeInfos = createNoticeInfo(CommonNoticeInfo.class, data.optJSONArray("noticeList"));
        mImageNoticeInfos = createNoticeInfo(ImageNoticeInfo.class, data.optJSONArray("imageNoticeList"));
        mBannerNoticeInfos = createNoticeInfo(BannerNoticeInfo.class, data.optJSONArray("bannerNoticeList"));
        mWebviewNoticeInfos = createNoticeInfo(WebviewNoticeInfo.class, data.optJSONArray("webviewNoticeList"));
    }

    /**
     * An element whose construction throws, including a class with no JSONObject constructor, is
     * skipped silently. The list can therefore be shorter than the array; a non-object entry
     * reaches the constructor as null.
     */
    private static <T> List<T> createNoticeInfo(Class<T> clazz, JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<>();
        }

        List<T> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor(JSONObject.class);
                list.add(constructor.newInstance(jsonArray.optJSONObject(i)));
            } catch (Exception e) {
            }
        }
        return list;
    }


    /**
     * Returns the stored list itself, so changes made by the caller show up in this object and in
     * toString.
     */
    public List<BannerNoticeInfo> getBannerNoticeInfos() {
        return mBannerNoticeInfos;
    }

    public List<CommonNoticeInfo> getCommonNoticeInfos() {
        return mCommonNoticeInfos;
    }

    public List<ImageNoticeInfo> getImageNoticeInfos() {
        return mImageNoticeInfos;
    }

    /**
     * Compact JSON text of the stored object; getRawDataWithJson returns the object itself.
     */
    public String getRawData() {
        return mRawData.toString();
    }

    public JSONObject getRawDataWithJson() {
        return mRawData;
    }

    public List<WebviewNoticeInfo> getWebviewNoticeInfos() {
        return mWebviewNoticeInfos;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("--------JoypleNoticeInfos------\n\n");
        sb.append("RawData : ").append(mRawData).append("\n");
        sb.append("--------CommonNoticeInfos------\n");
        for (CommonNoticeInfo info : getCommonNoticeInfos())
            sb.append(info).append("\n");
        sb.append("-------------------------------\n");
        sb.append("--------ImageNoticeInfos------\n");
        for (ImageNoticeInfo info : getImageNoticeInfos())
            sb.append(info).append("\n");
        sb.append("-------------------------------\n");
        sb.append("--------BannerNoticeInfos------\n");
        for (BannerNoticeInfo info : getBannerNoticeInfos())
            sb.append(info).append("\n");
        sb.append("-------------------------------\n");
        sb.append("--------WebviewNoticeInfos------\n");
        for (WebviewNoticeInfo info : getWebviewNoticeInfos())
            sb.append(info).append("\n");
        sb.append("-------------------------------\n");
        return sb.toString();
    }
}
