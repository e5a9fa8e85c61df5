/*
 * Keeps log records on the device as a set of JSON strings in SharedPreferences, mirrored by an
 * in-memory map keyed by each record's "local_date" value. The map is loaded from storage the
 * first time any of the three data-source methods runs. Each add or delete then rewrites the whole
 * stored set from the map. Every result is passed to the callback before the method returns, on
 * the caller's thread.
 */
package com.galvano.platform.common.log.collection;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LogLocalDataSource implements LogDataSource {

    private static final String LOG_INFO_KEY = "LOG_INFO_KEY";
    private static final String ID_KEY = "local_date";
    private static final String PREF_KEY = "LogLocalDataSource";
    /**
     * Built once per process by getInstance; later calls ignore their Context and keep the
     * preferences opened from the first one.
     */
    private static LogLocalDataSource INSTANCE = null;

    /**
     * Keyed by local_date, so two records with the same value collapse into one entry; stays null
     * until the first method call loads it.
     */
    private Map<String, JSONObject> mCachedMap;
    private SharedPreferences mSharedPreferences;

    private LogLocalDataSource(Context context){
        mSharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    }

    public static LogLocalDataSource getInstance(Context context){
        if (LogLocalDataSource.INSTANCE == null){
            LogLocalDataSource.INSTANCE = new LogLocalDataSource(context);
        }

        return INSTANCE;
    }

    /**
     * Rewrites the whole stored set from the map, so an entry removed from the map leaves storage
     * on this save. commit() writes at once: a crash record is saved just before the process dies.
     */
    private void saveCachedLogInfoInLocal(){
        Set<String> _stringSet = new HashSet<>();
        for (Map.Entry<String, JSONObject> _entry : mCachedMap.entrySet()){
            _stringSet.add(_entry.getValue().toString());
        }

        SharedPreferences.Editor _editor = this.mSharedPreferences.edit();
        _editor.putStringSet(LOG_INFO_KEY, _stringSet);
        _editor.commit();
    }

    private void setCachedMap(){
        if (this.mCachedMap == null){
            this.mCachedMap = new ConcurrentHashMap<>();
        }

        // A record that fails to parse or has no local_date is skipped here. It remains in storage
        // only until the next save, which writes back just the map's contents.
        Set<String> _stringSet = this.mSharedPreferences.getStringSet(LOG_INFO_KEY, new HashSet<String>());
        for (String _value : _stringSet){
            try {
                JSONObject _jsonobj = new JSONObject(_value);
                String _idKey = _jsonobj.getString(ID_KEY);
                this.mCachedMap.put(_idKey, _jsonobj);
            } catch (Exception _ex){}

        }
    }

    @Override
    public void deleteLogInfo(String localDate, LogInfo logInfo, JoypleResultCallback<Void> callback) {
        if (this.mCachedMap == null){
            setCachedMap();
        }

        try {
            // The logInfo argument is not used; only localDate picks the entry. An unknown date
            // reports -500 with NOT_FOUND_CACHED_LOGINFO and leaves storage untouched.
            if (this.mCachedMap.containsKey(localDate)) {
                this.mCachedMap.remove(localDate);
                saveCachedLogInfoInLocal();
                callback.onResult(JoypleResult.getSuccessResult());
            } else {
                callback.onResult(JoypleResult.getFailResult(-500, "NOT_FOUND_CACHED_LOGINFO"));
            }
        } catch (Exception _ex){
            callback.onResult(JoypleResult.getFailResult(-500, _ex.getMessage()));
        }
    }

    @Override
    public void getLogInfos(JoypleResultCallback<List<LogInfo>> callback) {
        if (this.mCachedMap == null){
            setCachedMap();
        }

        // Filled from the map's values, so the order follows map iteration, not insertion or date
        // order; an empty store gives an empty list with success.
        List<LogInfo> _logInfoList = new LinkedList<>();
        for (Map.Entry<String, JSONObject> _entry : this.mCachedMap.entrySet()){
            _logInfoList.add(new LogInfo(_entry.getValue()));
        }

        callback.onResult(JoypleResult.getSuccessResult(_logInfoList));
    }

    @Override
    public void sendLogInfo(LogInfo logInfo, JoypleResultCallback<Void> callback) {

        if (this.mCachedMap == null){
            setCachedMap();
        }

        try {
            // getString throws when local_date is absent, which reports -500 and stores nothing. A
            // record whose local_date already exists replaces the old one.
            String _localDate = logInfo.getInfoJson().getString(ID_KEY);
            this.mCachedMap.put(_localDate, logInfo.getInfoJson());
            saveCachedLogInfoInLocal();
            callback.onResult(JoypleResult.getSuccessResult());
        } catch (Exception _ex){
            callback.onResult(JoypleResult.getFailResult(-500, _ex.getMessage()));
        }
    }
}
