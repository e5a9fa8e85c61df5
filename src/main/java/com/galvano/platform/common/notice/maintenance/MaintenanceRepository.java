/*
 * Keeps the last successful notice in memory over a remote data source. requestMaintenanceInfo
 * forwards the call and, on success, replaces the cache before passing the result on unchanged.
 * Success with no notice stores null; a failure keeps the previous cache.
 */
package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;

class MaintenanceRepository implements MaintenanceDataSource {
    private static MaintenanceRepository INSTANCE;
    private MaintenanceDataSource mMaintenanceRemoteDataSource;
    private MaintenanceInfo mCachedMaintenanceInfo;

    private MaintenanceRepository(MaintenanceDataSource dataSource)
    {
        mMaintenanceRemoteDataSource = dataSource;
    }

    /**
     * The data source is used only on the first call; later arguments are ignored.
     */
    public static MaintenanceRepository getInstance(MaintenanceDataSource dataSource) {
        if(INSTANCE == null) {
            INSTANCE = new MaintenanceRepository(dataSource);
        }

        return INSTANCE;
    }

    private void refreshCache(final MaintenanceInfo maintenanceInfo) {
        mCachedMaintenanceInfo = maintenanceInfo;
    }

    public MaintenanceInfo getMaintenanceInfo() {
        return mCachedMaintenanceInfo;
    }

    @Override
    public void requestMaintenanceInfo(int gameCode, String lan, String mcc, final JoypleResultCallback<MaintenanceInfo> callback) {

        mMaintenanceRemoteDataSource.requestMaintenanceInfo(gameCode, lan, mcc, new JoypleResultCallback<MaintenanceInfo>() {
            @Override
            public void onResult(JoypleResult<MaintenanceInfo> result) {

                if(result.isSuccess()) {
                    refreshCache(result.getContent());
                }

                callback.onResult(result);
            }
        });
    }
}
