/*
 * Gives the app one shared entry point for maintenance notices. requestMaintenanceInfo fetches a
 * notice through the repository, which caches it on success. isGameMaintenance,
 * isJoypleMaintenance, isMaintenancedMarket and showMaintenanceInfoDialog read only that cache, so
 * they return false or show nothing until a successful request has stored a notice. The dialog
 * shows the title, the content and the start-to-end time. It has an optional details button that
 * opens the notice url in an external viewer, and it reports success to the caller on confirm or
 * on the back key.
 */
package com.galvano.platform.common.notice.maintenance;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.Market;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.DeviceUtilsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MaintenanceManager {
    private static MaintenanceManager INSTANCE;

    private MaintenanceRepository mMaintenanceRepository;

    private MaintenanceManager(MaintenanceRepository repository) {
        mMaintenanceRepository =  repository;
    }

    /**
     * The first call builds the whole chain, from the thread manager to the network source to the
     * repository; later calls return the same object.
     */
    public static MaintenanceManager getInstance() {
        if(INSTANCE  == null) {
            INSTANCE = new MaintenanceManager(
                    MaintenanceRepository.getInstance(
                            MaintenanceNetworkDataSource.getInstance(JoypleThreadManager.getInstance())
                    )
            );
        }
        return INSTANCE;
    }

    private static final String PROTOCOL_DELIMITER = "://";
    private static final String DEFAULT_PROTOCOL = "http";

    private void openWebViewer(String linkUrl, final Activity activity) {

        if(!linkUrl.contains(PROTOCOL_DELIMITER)) {
            linkUrl = DEFAULT_PROTOCOL + PROTOCOL_DELIMITER + linkUrl;
        }

        try {

            Uri uri = Uri.parse(linkUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);

        } catch (Exception e) {
            // ignore error
        }
    }

    /**
     * The dialog is not cancelable, so only confirm or the back key ends it and runs callback. The
     * details button opens the link and leaves the dialog showing.
     */
    private void showMaintenanceDialog(final Activity activity, final MaintenanceInfo maintenanceInfo, final JoypleResultCallback<Void> callback)
    {
        String dialogMessage = maintenanceInfo.getContent();
        StringBuilder timeMessage = new StringBuilder();
        // Builds the sub-line as start, " ~ ", end, each formatted by timeStampToDate.
        timeMessage.append(timeStampToDate(maintenanceInfo.getStartDate()));
        timeMessage.append(" ~ ");
        timeMessage.append(timeStampToDate(maintenanceInfo.getEndDate()));

        // Appending "" turns a null content into the text "null" instead of passing null on.
        JoypleDialog.Builder dialogBuilder = new JoypleDialog.Builder(activity)
                .setTitle(maintenanceInfo.getTitle())
                .setCancelable(false)
                .setMainContent(dialogMessage + "")
                .setSubContent(timeMessage.toString())
                .setPositiveButton(LanguageDataAdapter.getInstance().getLocalizeString("permission_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(JoypleResult.getSuccessResult());
                        dialog.dismiss();
                    }
                });

        // The details button is added only when the url is non-empty.
        if(!maintenanceInfo.getUrl().isEmpty()) {
            dialogBuilder.setNegativeButton(LanguageDataAdapter.getInstance().getLocalizeString("permission_detail"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openWebViewer(maintenanceInfo.getUrl(), activity);
                }
            }).setNegativeButtonBackGroundToLight();
        }

        final DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    callback.onResult(JoypleResult.getSuccessResult());
                    dialog.dismiss();
                }
                // Returning false leaves the key event to the dialog's normal handling after the
                // callback has run.
                return false;
            }
        };
        JoypleDialog dialog = dialogBuilder.create();
        dialog.setOnKeyListener(onKeyListener);
        dialog.show();
    }

    /**
     * Multiplies seconds by 1000L into epoch milliseconds in long arithmetic. The pattern gives
     * month.day, then the am/pm marker, then hour:minute, for example "03.15 PM 2:30" in the US
     * locale. The Korean locale uses its own am/pm marker.
     */
    private String timeStampToDate(final long timeStamp){

        final Date date = new Date(timeStamp * 1000L);
        final SimpleDateFormat sdf;

        if (GameInfoManager.GetInstance().IsKorea()) {
            sdf = new SimpleDateFormat("MM.dd a h:mm", Locale.KOREA);
        } else {
            sdf = new SimpleDateFormat("MM.dd a h:mm", Locale.US);
        }

        return sdf.format(date);
    }

    /**
     * Returns null until a successful request brings a notice. A later success with no notice
     * resets it to null.
     */
    public MaintenanceInfo getMaintenanceInfo() {
        return  mMaintenanceRepository.getMaintenanceInfo();
    }

    /**
     * With no cached notice, or a flag of no known type, this method and isJoypleMaintenance both
     * return false.
     */
    public boolean isGameMaintenance() {
        MaintenanceInfo cachedInfo = getMaintenanceInfo();

        if(cachedInfo == null) {
            return false;
        }

        return cachedInfo.getMaintenanceType() == MaintenanceType.GameMaintenance;
    }

    public boolean isJoypleMaintenance() {
        MaintenanceInfo cachedInfo = getMaintenanceInfo();
        if(cachedInfo == null) {
            return false;
        }
        return cachedInfo.getMaintenanceType() == MaintenanceType.JoypleMaintenance;
    }

    /**
     * A platform code of 0 means maintenance on every market, so any target returns true. Any
     * other code must map to target and must also equal one of target's two market codes.
     */
    public boolean isMaintenancedMarket(Market target) {
        MaintenanceInfo cachedInfo = getMaintenanceInfo();
        if(cachedInfo == null) {
            return false;
        }

        boolean isBeingMaintenance = false;

        int maintenancePlatformCode = cachedInfo.getPlatformCode();

        if(maintenancePlatformCode == 0) {
            JoypleLogger.d("Being Service Maintenance on All Market");
            isBeingMaintenance = true;
        } else {
            // ValueOf answers GOOGLE for an unknown code, so the code must map back to the market
            Market maintenanceTarget = Market.ValueOf(maintenancePlatformCode);
            if (maintenanceTarget.equals(target) && (target.GetMarketCode(true) == maintenancePlatformCode || target.GetMarketCode(false) == maintenancePlatformCode)) {
                JoypleLogger.d("Being Service Maintenance on " + target.name() + " Market");
                isBeingMaintenance = true;
            }
        }

        return isBeingMaintenance;
    }


    /**
     * A null context fails at once with -500 on the calling thread. Otherwise the game code, the
     * language and the device MCC go to the repository. Its result is passed on unchanged, so a
     * success with null content means there is no current notice.
     */
    public void requestMaintenanceInfo(Context context, final JoypleResultCallback<MaintenanceInfo> callback) {

        if (context == null){
            callback.onResult(JoypleResult.getFailResult(-500, "CONTEXT_NULL"));
            return;
        }

        mMaintenanceRepository.requestMaintenanceInfo(GameInfoManager.GetInstance().GetGameCode(),
                GameInfoManager.GetInstance().GetJoypleLanguage(),
                DeviceUtilsManager.getMcc(context),
                new JoypleResultCallback<MaintenanceInfo>() {
                    @Override
                    public void onResult(JoypleResult<MaintenanceInfo> result) {

                        if(!result.isSuccess()) {
                            JoypleLogger.d("requestMaintenanceInfo fail");
                        }

                        callback.onResult(result);
                    }
                });
    }

    /**
     * The callback gets a failure only for a null activity. With no cached notice, or with the
     * popup UI off and force false, it gets success at once and no dialog is shown.
     */
    public void showMaintenanceInfoDialog(final Activity activity, boolean force, final JoypleResultCallback<Void> callback) {

        if (activity == null){
            callback.onResult(JoypleResult.getFailResult(-500, "ACTIVTY_IS_NULL"));
            return;
        }

        MaintenanceInfo maintenanceInfo = mMaintenanceRepository.getMaintenanceInfo();
        if (maintenanceInfo == null) {
            callback.onResult(JoypleResult.getSuccessResult());
            return;
        }

        if (!force && !GameInfoManager.GetInstance().IsUseMaintenanceJoyplePopUpUi()){
            callback.onResult(JoypleResult.getSuccessResult());
            return;
        }

        // Whatever the dialog reports, the caller receives a fresh success result.
        showMaintenanceDialog(activity, maintenanceInfo, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                callback.onResult(JoypleResult.getSuccessResult());
            }
        });
    }
}
