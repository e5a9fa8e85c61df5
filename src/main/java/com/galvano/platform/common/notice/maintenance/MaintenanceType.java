/*
 * Maps the server flag to a maintenance type: 1 is JoypleMaintenance and 0 is GameMaintenance. Any
 * other flag gives null, which MaintenanceManager's checks treat as neither type.
 */
package com.galvano.platform.common.notice.maintenance;

public enum MaintenanceType {

    JoypleMaintenance(1),
    GameMaintenance(0);

    private int serverValueType;

    private MaintenanceType(int serverValueType) {
        this.serverValueType = serverValueType;
    }

    public static MaintenanceType getMaintenanceTypeByServerValue(int serverValueType) {
        for (MaintenanceType maintenanceType: MaintenanceType.values()) {
            if (maintenanceType.serverValueType == serverValueType) {
                return maintenanceType;
            }
        }

        return null;
    }
};
