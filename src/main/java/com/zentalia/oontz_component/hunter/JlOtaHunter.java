/*
 * Runs a firmware update through the JlOtaManager singleton on top of a BleController. Data on the
 * controller's data UUID is forwarded to the manager. queryMandatoryUpdate sends enterOtaChip1
 * whatever the query result and calls startJlOta 500 ms later. startJlOta registers gattListener,
 * sets the firmware path and starts the update, turning progress, start, stop and error into the
 * controller's notify calls with type 2. While the manager reports an update in progress,
 * connection states are mapped for it and disconnects trigger a reconnect. Stop and error both
 * remove the listener and send leaveOtaChip1.
 */
package com.zentalia.oontz_component.hunter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.zentalia.oontz_component.BleCommands;
import com.zentalia.oontz_component.BleController;
import com.zentalia.oontz_component.BleDevice;
import com.zentalia.oontz_component.api.CommandCallback;
import com.zentalia.oontz_component.api.Hunter;
import com.zentalia.oontz_component.ota.JlOtaManager;

import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;

import java.util.UUID;

public class JlOtaHunter implements Hunter {

    /**
     * Supplies the context, device, GATT, handler, command sending and OTA notifications that
     * every step here uses.
     */
    private final BleController connection;

    /**
     * Obtained from JlOtaManager.getInstance with the controller's context and the controller
     * itself.
     */
    private final JlOtaManager otaManager;

    public JlOtaHunter(BleController connection) {
        this.connection = connection;
        otaManager = JlOtaManager.getInstance(connection.getContext(), connection);
    }

    /**
     * Returns true for every packet, even one whose UUID is not the data UUID and is not
     * forwarded.
     */
    public boolean onDataReceived(BluetoothDevice device, UUID serviceUuid, UUID dataUuid, byte[] data) {
        if (otaManager != null && connection.isDataUuid(dataUuid)) {
            otaManager.onReceiveDeviceData(device, data);
        }
        return true;
    }

    /**
     * Added only in startJlOta and removed on stop or error, so it reacts only while an update is
     * running.
     */
    private CommandCallback gattListener = new CommandCallback() {
        @Override
        public void onConnectionChanged(BleDevice bleDevice) {
            int state = bleDevice.getState();
            Log.e("JLOTAHunter", "jlOtaManager.isOTA() ---> " + otaManager.isOTA());
            // State mapping happens only while otaManager.isOTA() is true. The mapping is fixed: 0
            // becomes 1, 2 becomes 3, and any other state becomes 0.
            if (otaManager.isOTA()) {
                // 转换为杰理的蓝牙状态
                int jlState;
                if (state == 0) {
                    jlState = 1;
                } else if (state == 2) {
                    jlState = 3;
                } else {
                    jlState = 0;
                }
                Log.e("JLOTAHunter", "通知杰理蓝牙状态改变 ---> " + jlState);
                otaManager.onBtDeviceConnection(connection.getDevice(), jlState);
                // States 1 and 6 schedule a reconnect to the same address after 600 ms on the
                // controller's handler.
                if (state == 1 || state == 6) {
                    connection.handler.postDelayed(() -> connection.connect(bleDevice.getAddress()), 600);
                }
            }
        }

        @Override
        public void onMtuChanged(int mtu) {
            BluetoothGatt bluetoothGatt = connection.getGatt();
            if (bluetoothGatt != null) {
                // The payload size is passed on as the ATT MTU, 3 more, so 20 becomes 23. Without
                // a GATT nothing is forwarded.
                otaManager.onMtuChanged(bluetoothGatt, mtu + 3, 0);
            }
        }
    };

    /**
     * url is passed through unchanged to startJlOta as the firmware file path.
     */
    public void queryMandatoryUpdate(String url) {
        Log.e("JLOTAHunter", "--------------    queryMandatoryUpdate    ----------------");
        // Success and error run identical steps: send enterOtaChip1, then start after 500 ms. The
        // query outcome never blocks the update.
        otaManager.queryMandatoryUpdate(new IActionCallback<TargetInfoResponse>() {

            @Override
            public void onSuccess(TargetInfoResponse result) {
                connection.sendCommand(connection.getDevice().getAddress(), BleCommands.enterOtaChip1);
                connection.handler.postDelayed(() -> startJlOta(url), 500);
            }

            @Override
            public void onError(BaseError error) {
                connection.sendCommand(connection.getDevice().getAddress(), BleCommands.enterOtaChip1);
                connection.handler.postDelayed(() -> startJlOta(url), 500);
            }
        });
    }

    /**
     * 开始杰理OTA
     */
    private void startJlOta(String url) {
        Log.e("JLOTAHunter", "--------------    startJLOta    ----------------");
        // With no default adapter the method does nothing and no callback is notified.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(connection.getDevice().getAddress());
            if (bluetoothDevice == null) {
                Log.e("JLOTAHunter", "--------------    RemoteDevice == null    ----------------");
                return;
            }
            connection.addListener(gattListener);
            // The path must be set before startOTA, which reads the update options.
            otaManager.getBluetoothOption().setFirmwareFilePath(url);
            otaManager.startOTA(new IUpgradeCallback() {

                @Override
                public void onProgress(float progress) {
                    Log.i("JLOTAHunter", "onProgress:    " + String.valueOf(progress));
                    // Progress is divided by 100, so 45.0 becomes 0.45; type 2 matches the one
                    // given to notifyOtaStarted.
                    connection.notifyOtaProgress(2, progress / 100);
                }

                @Override
                public void onError(BaseError error) {
                    Log.e("JLOTAHunter", "--------------    onError    ----------------\n" + error.toString());
                    // The manager's error code is handed to the controller before the listener is
                    // detached.
                    connection.notifyOtaError(error.getCode());
                    // Both end paths detach the listener and send leaveOtaChip1.
                    connection.removeListener(gattListener);
                    connection.sendCommand(connection.getDevice().getAddress(), BleCommands.leaveOtaChip1);
                }

                @Override
                public void onStartOTA() {
                    Log.i("JLOTAHunter", "--------------    onStartOTA    ----------------");
                    connection.notifyOtaStarted(2);
                }

                @Override
                public void onStopOTA() {
                    Log.i("JLOTAHunter", "--------------    onStopOTA    ----------------");
                    connection.notifyOtaStopped();
                    connection.removeListener(gattListener);
                    connection.sendCommand(connection.getDevice().getAddress(), BleCommands.leaveOtaChip1);
                }
            });
        }
    }

}
