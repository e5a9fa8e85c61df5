/*
 * Fetches the maintenance notice from the common server's "/urgent-notice/info" by GET with the
 * game code, language and MCC. A successful body is parsed into a MaintenanceInfo. Every outcome,
 * including the early failure, is posted to the main thread through the thread manager. Error -700
 * becomes a success with null content. An empty server URL fails with -500 before any request is
 * made.
 */
package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

class MaintenanceNetworkDataSource implements MaintenanceDataSource {
    private static MaintenanceNetworkDataSource INSTANCE;
    private JoypleThreadManager joypleThreadManager;

    private MaintenanceNetworkDataSource(JoypleThreadManager threadManager)
    {
        joypleThreadManager = threadManager;
    }

    private static final String TAG = JoypleUtil.GetClassTagName(MaintenanceNetworkDataSource.class);

    /**
     * Posting to the main-thread executor means callers receive results on the main thread, never
     * on the network thread.
     */
    private <T> void executeCallback(final JoypleResultCallback<T> callback, final JoypleResult<T> resultObject) {

        final Runnable callbackRunnable = new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultObject);
            }
        };

        joypleThreadManager.mainThread().execute(callbackRunnable);
    }

    /**
     * The thread manager is used only on the first call; later arguments are ignored.
     */
    public static MaintenanceNetworkDataSource getInstance(JoypleThreadManager threadManager) {
        if(INSTANCE == null) {
            INSTANCE = new MaintenanceNetworkDataSource(threadManager);
        }

        return INSTANCE;
    }

    @Override
    public void requestMaintenanceInfo(int gameCode, String lan, String mcc, final JoypleResultCallback<MaintenanceInfo> callback) {

        // An empty common server URL is taken to mean the server is not set up yet.
        if (JoypleServer.getInstance().getCommonServerUrl().equals("")) {
            this.executeCallback(callback, JoypleResult.getFailResult(-500, "JOYPLE_SERVER_NOT_INIT"));
            return;
        }

        JoypleLogger.d(TAG + "Request Maintenance Info");
        String url = JoypleServer.getInstance().getCommonServerUrl() + "/urgent-notice/info";

        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode", gameCode)
                .addParameters("lan", lan)
                .addParameters("mcc", mcc);

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestMaintenanceInfo", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    // no maintenance data on the server is reported as success without info
                    if(result.getErrorCode() == -700) {
                        executeCallback(callback, JoypleResult.getSuccessResult(null));
                        return;
                    }

                    // Other errors keep the server's failure details for the caller.
                    executeCallback(callback, JoypleResult.getFailResult(result));
                    return;
                } else {
                    // The MaintenanceInfo constructor catches its own parse errors, so a malformed
                    // body still gives a success carrying a partly filled notice.
                    executeCallback(callback, JoypleResult.getSuccessResult(new MaintenanceInfo(result.getContent())));
                }

            }
        }));
    }
}
