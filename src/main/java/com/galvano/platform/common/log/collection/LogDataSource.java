/*
 * Every operation reports its outcome through a JoypleResultCallback instead of a return value;
 * deleteLogInfo takes a localDate string alongside the entry.
 */
package com.galvano.platform.common.log.collection;

import com.galvano.platform.common.JoypleResultCallback;

import java.util.List;

/**
 * A place log entries are sent to or kept in: the log server, local storage, or the repository
 * in front of both.
 */
public interface LogDataSource {
    void sendLogInfo(LogInfo logInfo, JoypleResultCallback<Void> callback);

    void getLogInfos(JoypleResultCallback<List<LogInfo>> callback);

    void deleteLogInfo(String localDate, LogInfo logInfo, JoypleResultCallback<Void> callback);
}
