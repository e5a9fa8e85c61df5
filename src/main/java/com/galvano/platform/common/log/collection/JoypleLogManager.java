/*
 * Collects crash, error and info logs, stamps each with app, device, user and server-stage fields,
 * and hands it to a LogRepository backed by a network source and a local store. initialize must
 * run first: it builds the repository and the shared base fields, and installs an
 * uncaught-exception handler that reports crashes before passing them on to the previous handler.
 * startWithLogLevel sets the level used to filter logs and, once per run, resends cached logs in
 * the background, deleting each one after it is sent.
 */
package com.galvano.platform.common.log.collection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class JoypleLogManager {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleLogManager.class);

    /**
     * Prefix matched against the current default handler's class name to tell whether this SDK's
     * crash handler is already installed.
     */
    private static final String JOYPLE_CRASH_HANDLER_PACKAGE_NAME = "com.galvano.platform";
    /**
     * Class-name prefix of the platform's own default handler; it only triggers a warning before
     * that handler is wrapped.
     */
    private static final String DEFAULT_CRASH_HANDLER_PACKAGE_NAME = "com.android.internal.os";

    private static JoypleLogManager INSTANCE;

    private LogRepository mLogRepository;
    private LogInfo.Builder mBaseLogInfoBuilder;

    /**
     * Compared with the LogType ranks in LogInfo.enableSendLog. At the default of 1 only crash
     * logs (rank 1) pass; error logs need 2 or more and info logs 3 or more.
     */
    private int mLogLevel = 1;

    /**
     * True from the start of a cache drain until its background callback ends, so a repeat call to
     * startWithLogLevel does not start a second drain.
     */
    private boolean IS_WORKING = false;

    /**
     * Recreated for each cached log, so the draining thread blocks until that one log has either
     * failed to send or been deleted.
     */
    private CountDownLatch latch;

    public static JoypleLogManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new JoypleLogManager();
        }
        return INSTANCE;
    }

    /**
     * Holds the fields that stay the same for the whole process. If the package lookup fails, the
     * app fields are simply left out.
     */
    private LogInfo.Builder getBaseLogInfoBuilder(Context context) {

        LogInfo.Builder builder = new LogInfo.Builder();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;

            builder.setAppPackageName(context.getPackageName())
                    .setAppVersionCode(versionCode)
                    .setAppVersionName(versionName);

        } catch (PackageManager.NameNotFoundException ignored) {

        }

        return builder;

    }

    private LogInfo.Builder getBuilder(int logCode) {

        // Copies the base builder so per-log fields never leak into it. The copy also gets its own
        // local_date timestamp.
        LogInfo.Builder builder = new LogInfo.Builder(mBaseLogInfoBuilder);
        builder.setLogCode(logCode);

        builder.setJoypleGameCode(GameInfoManager.GetInstance().GetGameCode())
                .setJoypleSdkVersion("2.16.5")
                .setJoypleUserKey(Profile.getLocalUser())
                .setMarketType(GameInfoManager.GetInstance().GetMarket());

        builder.setDeviceUDID(DeviceUtilsManager.getInstance().getDeviceId())
                .setDeviceCarrier(DeviceUtilsManager.getInstance().getVendor())
                .setDeviceMCC(DeviceUtilsManager.getInstance().getMcc())
                .setDeviceMNC(DeviceUtilsManager.getInstance().getMnc())
                .setDeviceModelName(Build.MODEL)
                .setDeviceOsVersion(Build.VERSION.SDK)
                .setDeviceCodeName(Build.DEVICE)
                .setDeviceManufacturer(Build.MANUFACTURER)
                .setDeviceBrand(Build.BRAND)
                .setDeviceApHardware(Build.HARDWARE)
                .setDeviceApBoard(Build.BOARD)
                .setDeviceFingerPrint(Build.FINGERPRINT)
                .setDeviceRooting(DeviceUtilsManager.getInstance().isRooted())
                .setDeviceADID(GameInfoManager.GetInstance().GetGoogleAdid());

        // The stage comes from the server branch URL; for example, a URL containing "joyple-qa"
        // yields QA.
        builder.setStageType(LogInfo.StageType.getStageTypeByBranchUrl(JoypleServer.getInstance().getBranchUrl()));

        return builder;

    }

    private LogInfo.Builder getBuilder(LogInfo.LogSubType logSubType, int logCode) {

        LogInfo.Builder builder = getBuilder(logCode);
        builder.setLogSubType(logSubType);

        return builder;

    }

    private void sendCrashLog(Throwable e, final JoypleResultCallback<Void> callback) {
        // Crash logs always use the fixed log code 99999 instead of one supplied by a caller.
        LogInfo.Builder builder = getBuilder(99999);
        builder.setCrash(e);

        sendLogInfo(builder.build(), callback);
    }

    private void sendLogInfo(LogInfo logInfo, final JoypleResultCallback<Void> callback) {
        // When the level filters the log out, the callback still gets a success result. The crash
        // handler relies on this to go on to the previous handler.
        if (!logInfo.enableSendLog(mLogLevel)) {
            if (callback != null)
                callback.onResult(JoypleResult.getSuccessResult());
            return;
        }

        mLogRepository.sendLogInfo(logInfo, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(final JoypleResult<Void> result) {
                if (callback != null)
                    callback.onResult(result);
            }
        });

    }

    public void initialize(Context context) {
        if (context == null) {
            JoypleLogger.eWithForce("Failed to initialize JoypleLogManager ( \"Context is null\" )");
            return;
        }

        // Both the repository and the base builder must exist before any send or startWithLogLevel
        // call.
        this.mLogRepository = LogRepository.getInstance(LogNetworkDataSource.getInstance(), LogLocalDataSource.getInstance(context));
        this.mBaseLogInfoBuilder = getBaseLogInfoBuilder(context);

        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Skips installation when the current handler already comes from this SDK's package (for
        // example, on a second initialize), so crashes are not reported twice through nested
        // wrappers.
        if (oldHandler != null && oldHandler.getClass().getName().startsWith(JOYPLE_CRASH_HANDLER_PACKAGE_NAME)) {
            JoypleLogger.d(TAG + "UncaughtExceptionHandler was already installed, doing nothing!");
        } else {
            if (oldHandler != null && oldHandler.getClass().getName().startsWith(DEFAULT_CRASH_HANDLER_PACKAGE_NAME)) {
                JoypleLogger.d("IMPORTANT WARNING! You already have an UncaughtExceptionHandler, are you sure this is correct? If you use a custom UncaughtExceptionHandler, you must initialize it AFTER JoypleSDK Installing anyway, but your original handler will not be called!");
            }

            // Each uncaught exception is logged and sent as a crash log. Only after that send
            // reports back is it passed to the earlier handler, if there is one.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread t, final Throwable e) {
                    JoypleLogger.e(e, TAG + "App has crashed");
                    sendCrashLog(e, new JoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                            if (oldHandler != null) {
                                oldHandler.uncaughtException(t, e);
                            }
                        }
                    });
                }
            });

        }
    }

    public void sendErrorLog(LogInfo.LogSubType logSubType, int logCode, int errorCode, String errorMessage, ExtraLogInfo... extraInfos) {
        // Error codes 1 and -3422 are dropped without building a log; every other code becomes an
        // ERROR log.
        if (errorCode != 1 && errorCode != -3422) {
            LogInfo.Builder builder = getBuilder(logSubType, logCode);
            builder.setError(errorCode, errorMessage, extraInfos);

            sendLogInfo(builder.build(), null);
        }
    }

    public void sendErrorLog(LogInfo.LogSubType logSubType, int logCode, JoypleResult result, ExtraLogInfo... extraInfos) {
        sendErrorLog(logSubType, logCode, result.getErrorCode(), result.getErrorMessage(), extraInfos);
    }

    /**
     * LogInfo.Builder.setInfo always types the log as INFO_BILLING, so it is sent only when the
     * level is 3 or higher.
     */
    public void sendInfoLog(LogInfo.LogSubType logSubType, int logCode, String data) {
        LogInfo.Builder builder = getBuilder(logSubType, logCode);
        builder.setInfo(data);

        sendLogInfo(builder.build(), null);
    }

    public void startWithLogLevel(int logLevel) {
        // The new level is stored even while a drain is running, so it applies to later sends at
        // once.
        this.mLogLevel = logLevel;
        if (IS_WORKING) {
            JoypleLogger.d("JoypleLogManager is already started!");
            return;
        }

        IS_WORKING = true;
        JoypleLogger.d("JoypleLogManager Start to Send Cached LogInfo!");
        // Runs on the thread manager because the loop below blocks on each send and sleeps between
        // sends.
        JoypleThreadManager.getInstance()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        mLogRepository.getLogInfos(new JoypleResultCallback<List<LogInfo>>() {
                            @Override
                            public void onResult(JoypleResult<List<LogInfo>> result) {
                                if (result.isSuccess() && result.getContent().size() > 0) {
                                    JoypleLogger.d("JoypleLogManager Cached LogInfo Size : " + result.getContent().size());
                                    for (final LogInfo logInfo : result.getContent()) {
                                        // Any exception, such as a missing local_date or an
                                        // interrupted wait, is swallowed and the loop moves on to
                                        // the next cached log.
                                        try {
                                            latch = new CountDownLatch(1);

                                            // local_date, written when the log was built,
                                            // identifies the cached entry to delete after a
                                            // successful send.
                                            final String localDate = logInfo.getInfoJson().getString("local_date");
                                            mLogRepository.sendLogInfo(logInfo, new JoypleResultCallback<Void>() {
                                                @Override
                                                public void onResult(JoypleResult<Void> result) {
                                                    JoypleLogger.d("JoypleLogManager : " + result.toString());
                                                    // A failed send leaves the entry in the cache for a
                                                    // later drain and just releases the waiting thread.
                                                    if (!result.isSuccess()) {
                                                        // 실패한 경우
                                                        latch.countDown();
                                                        return;
                                                    }

                                                    // 서버 전송에 성공한 경우
                                                    mLogRepository.deleteLogInfo(localDate, logInfo, new JoypleResultCallback<Void>() {
                                                        @Override
                                                        public void onResult(JoypleResult<Void> result) {
                                                            latch.countDown();
                                                        }
                                                    });
                                                }
                                            });

                                            // Sends run one at a time: the next cached log is not
                                            // sent until this one's latch is released.
                                            latch.await();

                                            // A 1.5-second pause between cached sends, so 10
                                            // cached logs take at least 15 seconds plus network
                                            // time.
                                            Thread.sleep(1500);

                                        } catch (Exception ignored) {
                                        }

                                    }

                                }

                                // Reset only after the fetch result has been handled, so a later
                                // startWithLogLevel can drain again.
                                IS_WORKING = false;
                                JoypleLogger.d("JoypleLogManager Finish to Send Cached LogInfo!");
                            }
                        });
                    }
                });

    }

    private JoypleLogManager() {

    }

}
