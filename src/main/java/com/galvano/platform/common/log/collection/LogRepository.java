/*
 * Routes log records between a network source and a local source. Records flagged for local saving
 * go straight to local storage; others are posted, and a failed post is stored locally. Listing
 * and deleting go to the local source only. The singleton keeps the two sources supplied by the
 * first getInstance call.
 */
package com.galvano.platform.common.log.collection;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;

import java.util.List;

public class LogRepository implements LogDataSource {

    /**
     * Either source may be any LogDataSource; the roles come only from the constructor's argument
     * order.
     */
    private LogDataSource mLogNetworkDataSource, mLogLocalDataSource;

    private static LogRepository INSTANCE = null;

    LogRepository(LogDataSource logNetworkDataSource, LogDataSource logLocalDataSource){
        this.mLogNetworkDataSource = logNetworkDataSource;
        this.mLogLocalDataSource = logLocalDataSource;
    }

    /**
     * Once an instance exists, the sources passed to later calls are ignored.
     */
    protected static LogRepository getInstance(LogDataSource logNetworkDataSource, LogDataSource logLocalDataSource){
        if (INSTANCE == null){
            INSTANCE = new LogRepository(logNetworkDataSource, logLocalDataSource);
        }

        return INSTANCE;
    }

    //Log를 로컬에 저장
    private void saveLogInfoInLocal(final LogInfo logInfo, final JoypleResultCallback<Void> callback){
        mLogLocalDataSource.sendLogInfo(logInfo, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                callback.onResult(result);
            }
        });
    }

    //JoypleServer에 전송
    private void sendLogInfoToJoypleServer(final LogInfo logInfo, final JoypleResultCallback<Void> callback){
        mLogNetworkDataSource.sendLogInfo(logInfo, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(final JoypleResult<Void> resultNet) {
                //Log 전송 실패시 로컬에 저장
                if (resultNet.isSuccess()){
                    callback.onResult(resultNet);
                } else {
                    // The caller still receives the network failure, not the local save's result.
                    // A failed post is therefore reported as a failure even when the record was
                    // kept on the device.
                    LogRepository.this.saveLogInfoInLocal(logInfo, new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            callback.onResult(resultNet);
                        }
                    });

                }
            }
        });
    }

    @Override
    public void deleteLogInfo(String localDate, LogInfo logInfo, JoypleResultCallback<Void> callback) {
        mLogLocalDataSource.deleteLogInfo(localDate, logInfo, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                callback.onResult(result);
            }
        });
    }

    @Override
    public void getLogInfos(JoypleResultCallback<List<LogInfo>> callback) {
        mLogLocalDataSource.getLogInfos(new JoypleResultCallback<List<LogInfo>>() {
            @Override
            public void onResult(JoypleResult<List<LogInfo>> result) {
                callback.onResult(result);
            }
        });
    }

    @Override
    public void sendLogInfo(final LogInfo logInfo, final JoypleResultCallback<Void> callback) {
        // A true flag skips the network entirely, and the caller gets the local save's result.
        if(logInfo.IsSaveLocalData()){
            saveLogInfoInLocal(logInfo, callback);
        } else {
            sendLogInfoToJoypleServer(logInfo, callback);
        }
    }
}
