/*
 * Delivers the maintenance notice for a gameCode, lan and mcc through the callback instead of
 * returning it.
 */
package com.galvano.platform.common.notice.maintenance;

import com.galvano.platform.common.JoypleResultCallback;

/**
 * Source of the maintenance notice. A success with null content means no maintenance.
 */
interface MaintenanceDataSource {
    void requestMaintenanceInfo(int gameCode, String lan, String mcc, JoypleResultCallback<MaintenanceInfo> callback);
}
