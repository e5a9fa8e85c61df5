/*
 * Keeps pending purchase records in a map keyed by unique ID and mirrors them into a private
 * SharedPreferences string set. The whole set is rewritten after each change. initialize must run
 * first, since it sets both the preferences and the map. Its first call loads stored records,
 * drops expired ones and keeps only the newest per product ID; later calls only replace the
 * preferences handle.
 */
package com.galvano.platform.billing.pg.google.v2;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GoogleLocalDataManager {

    /**
     * A ConcurrentHashMap, so entries can be removed while iterating over its values without a
     * ConcurrentModificationException.
     */
    private Map<String, GoogleLocalDataInfo> mCachedMap;

    private static final String PREF_KEY = "google_billng_local_data";
    private static final String LOG_INFO_KEY = "log_info_key";
    private static final String ORDER_ID_KEY = "order_id";

    private SharedPreferences mSharedPreferences;

    private static class GoogleLocalDataHolder {
        public static final GoogleLocalDataManager INSTANCE = new GoogleLocalDataManager();
    }


    public static GoogleLocalDataManager getInstance() {
        return GoogleLocalDataManager.GoogleLocalDataHolder.INSTANCE;
    }

    /**
     * Serialises every cached record and replaces the stored set in one edit. apply writes
     * asynchronously, so storage may briefly lag the map.
     */
    private void saveCachedLocaldata() {
        Set<String> values = new HashSet<>();
        Iterator<Entry<String, GoogleLocalDataInfo>> iter = mCachedMap.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, GoogleLocalDataInfo> entry = iter.next();
            values.add(entry.getValue().getInfoJson());
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putStringSet(LOG_INFO_KEY, values);
        editor.apply();
    }

    public void deletePurchaseData(GoogleLocalDataInfo localdata) {
        if (mCachedMap.containsKey(localdata.getUniqID())) {
            mCachedMap.remove(localdata.getUniqID());
            saveCachedLocaldata();
        }
    }

    /**
     * Matches only the key paymentKey + "#", that is a record with an empty order ID or no
     * purchase. "p1" removes "p1#" but not "p1#order".
     */
    public void deletePurchaseData(String paymentKey) {
        if (mCachedMap.containsKey(paymentKey + "#")) {
            mCachedMap.remove(paymentKey + "#");
            saveCachedLocaldata();
        }
    }

    /**
     * Removes every record with this product ID and then persists once, only if something was
     * removed.
     */
    public void deletePurchaseDataWithProductID(String productID) {
        boolean isDelete = false;
        Collection<GoogleLocalDataInfo> cachedInfos = mCachedMap.values();
        for (GoogleLocalDataInfo info : cachedInfos) {
            if (info.getProductID().equals(productID)) {
                mCachedMap.remove(info.getUniqID());
                isDelete = true;
            }
        }
        if (isDelete) {
            saveCachedLocaldata();
        }
    }

    /**
     * Passes a new list holding the current records, so changing it leaves the cache untouched.
     * The callback runs synchronously.
     */
    public void getPurcaseLocalData(JoypleResultCallback<List<GoogleLocalDataInfo>> callback) {
        List<GoogleLocalDataInfo> localdatas = new LinkedList<>();
        localdatas.addAll(mCachedMap.values());
        callback.onResult(JoypleResult.getSuccessResult(localdatas));
    }



    public void initialize(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if (mCachedMap == null) {
            mCachedMap = new ConcurrentHashMap<>();
            Set<String> values = mSharedPreferences.getStringSet(LOG_INFO_KEY, new HashSet<String>());
            boolean isneedSave = false;
            for (String stringData : values) {
                // Entries that fail to parse are skipped and stay in storage unless a save happens
                // later.
                try {
                    JSONObject jsonObject = new JSONObject(stringData);
                    GoogleLocalDataInfo localDataInfo = new GoogleLocalDataInfo(jsonObject);
                    // An expired record is left out of the map, and a save is requested so the
                    // stored set drops it.
                    if (localDataInfo.isDeleteData()) {
                        isneedSave = true;
                        JoypleLogger.d("기간이 지나서 삭제!!");
                        isneedSave = true;
                        continue;
                    }
                    mCachedMap.put(localDataInfo.getUniqID(), localDataInfo);
                } catch (Exception ex) {
                }
            }

            // Keep only the newest entry per product ID
            Collection<GoogleLocalDataInfo> cachedInfos = mCachedMap.values();
            // For each pair sharing a product ID, the older record is removed. Records with equal
            // save times are both kept. Because every record matches itself, any loaded record
            // sets isneedSave.
            for (GoogleLocalDataInfo source : cachedInfos) {
                for (GoogleLocalDataInfo target : cachedInfos) {
                    if (source.getProductID().equals(target.getProductID())) {
                        if (source.getSaveTime() > target.getSaveTime()) {
                            mCachedMap.remove(target.getUniqID());
                            JoypleLogger.d("equl product ID");
                        }
                        isneedSave = true;
                    }
                }
            }
            if (isneedSave) {
                saveCachedLocaldata();
            }
        }
    }

    /**
     * Adds or replaces the record under its unique ID, so the same payment key and order ID
     * overwrite the earlier record, then persists the whole map.
     */
    public void savePurcaseData(GoogleLocalDataInfo localdata) {
        mCachedMap.put(localdata.getUniqID(), localdata);
        saveCachedLocaldata();
    }
}
