package com.zentalia.oontz_component;

/**
 * GATT UUIDs of the speaker. The speaker's own values are not in this project: these are
 * placeholders that stand in for them (all zero but the last digits), and the BLE speaker
 * stand-in in stubs/ uses the same ones.
 */
public class BleConstants {
    // service of the speaker (placeholder)
    public static final String SERVICE_UUID = "00000000-0000-0000-0000-0000000000a0";
    // characteristic the speaker notifies on (placeholder)
    public static final String NOTIFY_UUID = "00000000-0000-0000-0000-0000000000a1";
    // characteristic the app writes commands to (placeholder)
    public static final String WRITE_UUID = "00000000-0000-0000-0000-0000000000a2";
    // services a scan looks for
    public static final String[] SCAN_FILTER_UUIDS = {SERVICE_UUID};
}
