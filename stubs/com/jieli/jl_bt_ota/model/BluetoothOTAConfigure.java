// Stands in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which cannot be had: only the members
// this project calls, written from its callers.
package com.jieli.jl_bt_ota.model;

/**
 * Settings of the next update: the path of the firmware file to send.
 */
public class BluetoothOTAConfigure {
    private String firmwareFilePath;

    public void setFirmwareFilePath(String firmwareFilePath) {
        this.firmwareFilePath = firmwareFilePath;
    }

    public String getFirmwareFilePath() {
        return firmwareFilePath;
    }
}
