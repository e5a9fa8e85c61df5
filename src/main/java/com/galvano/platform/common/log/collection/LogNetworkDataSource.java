/*
 * Posts one log record as a JSON body to the log server and reduces the reply to its status and
 * error before handing it back. The target URL comes from JoypleServer, falling back to the
 * built-in base when that value is an empty string. The delete and list operations have empty
 * bodies and never call their callback.
 */
package com.galvano.platform.common.log.collection;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpContentType;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;

import org.json.JSONObject;

public class LogNetworkDataSource implements LogDataSource {
    private final static String TAG = JoypleUtil.GetClassTagName(LogNetworkDataSource.class);
    private static LogNetworkDataSource INSTANCE = null;

    private final static String BASE_URL = "https://logserver.example";

    private LogNetworkDataSource(){
    }

    /**
     * Creates the single instance on first call; it holds no state beyond the constants.
     */
    public static LogNetworkDataSource getInstance(){
        if(LogNetworkDataSource.INSTANCE == null){
            LogNetworkDataSource.INSTANCE = new LogNetworkDataSource();
        }

        return LogNetworkDataSource.INSTANCE;
    }


    /**
     * Empty body: nothing is removed and the callback is never invoked, so a caller waiting on it
     * never gets a result.
     */
    @Override
    public void deleteLogInfo(String localDate, LogInfo logInfo, JoypleResultCallback<Void> callback) {

    }

    @Override
    public void getLogInfos(JoypleResultCallback<List<LogInfo>> callback) {

    }

    @Override
    public void sendLogInfo(LogInfo logInfo, JoypleResultCallback<Void> callback) {
        String logServerUrl = JoypleServer.getInstance().getLogServerUrl();
        // Only an empty string selects the fallback, giving BASE_URL followed by /clients as the
        // target.
        if (logServerUrl.equals("")){
            logServerUrl = LogNetworkDataSource.BASE_URL;
        }
        String url = logServerUrl + "/clients";

        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.POST)
                .params(logInfo.getInfoJson())
                .contentType(HttpContentType.JSON);

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "sendLogInfo", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // The response body is dropped; only status, error code and message reach the
                // caller, so a success carries no content.
                callback.onResult(new JoypleResult.Builder<Void>()
                        .status(result.getStatus())
                        .error(result.getErrorCode(), result.getErrorMessage())
                        .build());
            }
        }));

    }
}
