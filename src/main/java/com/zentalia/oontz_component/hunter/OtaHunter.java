/*
 * Runs firmware updates over BLE by driving either ActionOtaManager or BA2OTAManager. The
 * manager's outgoing packets go out through actionOtaListener and BleController, and notifications
 * come back in through onDataReceived. Both managers share one result callback, which sends a
 * leave command on the non-BA2 path, reports to OtaProgressListener and, when otaMode is 2,
 * schedules a second pass with the same file. While a pass runs, deviceListener tells the managers
 * when the device reports a disconnect. On the BA2 path, onDataReceived joins fragments into whole
 * packets before handing them on.
 */
package com.zentalia.oontz_component.hunter;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.zentalia.lpvr.blelib.ota.ActionOtaManager;
import com.zentalia.lpvr.blelib.ota.BA2OTAManager;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;
import com.zentalia.lpvr.lpvrlistener.ActionOtaListener;
import com.zentalia.oontz_component.BleCommands;
import com.zentalia.oontz_component.BleController;
import com.zentalia.oontz_component.BleDevice;
import com.zentalia.oontz_component.api.CommandCallback;
import com.zentalia.oontz_component.api.Hunter;

import java.util.UUID;

//实现Hunter进行数据分发接口来处理不同蓝牙数据
public class OtaHunter implements Hunter {
    private BleController bleController;
    private ActionOtaManager actionOtaManager;
    private BA2OTAManager ba2OtaManager;
    private OtaProgressListener progressListener;
    /**
     * Set to otaMode - 1 at start: 0 means a single pass, and 1 means a second pass is still due.
     * The success callback lowers it to 0 before that pass begins.
     */
    private int retryCount = 0;
    private int otaMode = 0x01;
    private String otaFilePath;
    /**
     * BA2 bytes received but not yet handed to ba2OtaManager. Set back to null after each hand-off
     * or drop.
     */
    private byte[] pendingData;
    private boolean useBa2 = false;
    // 按数据包类型（第二个字节）查找的数据长度
    private int[] packetLengthTable = {
            0x00, //0x00
            0x07, //0x01
            0x18, //0x02
            0x11, //0x03
            0x00, //0x04
            0x0E, //0x05
            0x04, //0x06
            0x07, //0x07
    };
    /**
     * Registered only while a pass runs. During OTA, a reported state of 1 is passed on to
     * whichever managers exist.
     */
    private CommandCallback deviceListener = new CommandCallback() {
        @Override
        public void onConnectionChanged(BleDevice dev) {
            if (bleController.isOta() && dev.getState() == 1) {
                if (actionOtaManager != null) {
                    actionOtaManager.deviceDisconnect();
                }
                if (ba2OtaManager != null) {
                    ba2OtaManager.deviceDisconnect();
                }
            }
        }
    };
    private LPAVSOTAManagerCallback lpavsCallback;
    private ActionOtaListener actionOtaListener;

    //这是 OTA 的构造方法。
    public OtaHunter(BleController bleController) {
        this.bleController = bleController;
        lpavsCallback = new LPAVSOTAManagerCallback() {

            @Override
            public void lpavsOTAUpgradeFailedError(int status) {
                Log.i("ActionOTAHunter", "lpavsOTAUpgradeFailedError");
                // Removed first, so state changes after the failure no longer reach the managers.
                bleController.removeListener(deviceListener);
                if (!useBa2) {
                    // leaveOtaChip3 is sent only after the second pass in mode 2. Every other outcome
                    // sends leaveOtaChip2.
                    if (otaMode == 0x02 && retryCount == 0) {
                        bleController.sendCommand(bleController.getConnectedDevice().getAddress(), BleCommands.leaveOtaChip3);
                    } else {
                        bleController.sendCommand(bleController.getConnectedDevice().getAddress(), BleCommands.leaveOtaChip2);
                    }
                }

                if (progressListener != null) {
                    progressListener.onError(status);
                    // Cleared so the failure is reported once and later manager callbacks report
                    // nothing.
                    progressListener = null;
                }
            }

            @Override
            public void lpavsOTAUpgradeSuccess() {
                // success.
                Log.i("ActionOTAHunter", "lpavsOTAUpgradeSuccess");
                bleController.removeListener(deviceListener);
                if (!useBa2) {
                    if (otaMode == 0x02 && retryCount == 0) {
                        bleController.sendCommand(bleController.getConnectedDevice().getAddress(), BleCommands.leaveOtaChip3);
                    } else {
                        bleController.sendCommand(bleController.getConnectedDevice().getAddress(), BleCommands.leaveOtaChip2);
                    }
                }

                // In mode 2, the first success still has retryCount at 1. It therefore sends
                // leaveOtaChip2, skips onStop and goes on to a second pass.
                if (progressListener != null && retryCount == 0) {
                    progressListener.onStop();
                    progressListener = null;
                }

                if (retryCount == 1) {
                    // From here the second pass counts as final. It starts about 1000 ms later:
                    // 500 ms until enterOtaChip3 is sent (not on the BA2 path, which sends no entry
                    // command), then another 500 ms. It runs on the manager of the first pass.
                    retryCount -= 1;
                    // 第一次升级完成，继续下一次升级
                    bleController.handler.postDelayed(() -> {
                        if (!useBa2) {
                            bleController.sendCommand(bleController.getConnectedDevice().getAddress(), BleCommands.enterOtaChip3);
                        }
                        // 再延迟 500ms 后开始升级
                        bleController.handler.postDelayed(() -> {
                            if (progressListener != null) {
                                progressListener.onStart();
                            }
                            bleController.addListener(deviceListener);
                            if (useBa2) {
                                ba2OtaManager.startOTA(otaFilePath);
                            } else {
                                actionOtaManager.startOTA(otaFilePath);
                            }
                        }, 500);
                    }, 500);
                }
            }

            @Override
            public void lpavsOTAUpgrading(int type, float progress) {
                Log.i("ActionOTAHunter", "lpavsOTAUpgrading: " + progress);
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            }

            @Override
            public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity otaNotifyEntity) {

            }
        };

        // The boolean answers the manager. It is true when nothing needed sending (not in OTA, or
        // no data), the real write result on BA2, and true on the non-BA2 path.
        actionOtaListener = data -> {
            //在执行操作之前，先检查当前的状态是否适合进行操作。
            if (!bleController.isOta() || data == null) {
                return true;
            }
            //在某些场景下，蓝牙设备可能需要使用其他方式（如 BA2 协议）进行数据传输。这时，通过判断 useBa2 标志位来决定是否使用 BA2 协议。
            if (useBa2) {
                Log.i("ActionOTAHunter", "sendDataBa2: " + data.length);
                return bleController.sendDataWithResult(bleController.getConnectedDevice().getAddress(), data);
            }
            Log.i("ActionOTAHunter", "sendDataAsyn: " + data.length);
            // sendData only queues the write, so true is returned whether or not the write later
            // succeeds.
            bleController.sendData(bleController.getConnectedDevice().getAddress(), data);
            return true;
        };
    }

    private void initActionOtaManager() {
        // Created on first use with the same listener and callback objects as the BA2 manager, so
        // both managers report through the same code.
        actionOtaManager = new ActionOtaManager(bleController.getContext());
        actionOtaManager.setActionOtaListener(actionOtaListener);
        actionOtaManager.setLPAVSOTAManagerCallback(lpavsCallback);
    }

    public void startBa2Ota(String filePath, int otaMode, OtaProgressListener progressListener) {
        if (ba2OtaManager == null) {
            initBa2OtaManager();
        }
        // Unlike startActionOta, no entry command is sent, and onStart and the listener
        // registration happen at once with no delay.
        if (ba2OtaManager != null) {
            useBa2 = true;
            this.progressListener = progressListener;
            this.otaFilePath = filePath;
            this.otaMode = otaMode;
            retryCount = otaMode - 1;
            // 注册设备监听器。
            bleController.addListener(deviceListener);
            if (progressListener != null) {
                progressListener.onStart();
            }
            ba2OtaManager.startOTA(filePath);
        }
    }

    private void initBa2OtaManager() {
        ba2OtaManager = new BA2OTAManager(bleController.getContext(), null);
        ba2OtaManager.setActionOtaListener(actionOtaListener);
        ba2OtaManager.setLPAVSOTAManagerCallback(lpavsCallback);
    }

    // 接收数据的时候调用
    @Override
    public boolean onDataReceived(BluetoothDevice dev, UUID serviceUuid, UUID characterUuid, byte[] data) {
        //是否使用了 BA2 协议进行蓝牙通信
        if (useBa2) {
            //检查是否存在有效的 Ba2OtaManager 对象，如果存在则继续处理。
            if (ba2OtaManager != null) {
                // Bytes are appended only when the pending data starts with 0x09. Otherwise the
                // new data replaces the pending bytes, so an unfinished packet of another kind is
                // lost.
                if (pendingData == null) {
                    pendingData = data;
                } else if (pendingData[0] == (byte)0x09) {
                    byte[] newWillSendPackage = new byte[pendingData.length + data.length];
                    System.arraycopy(pendingData, 0, newWillSendPackage, 0, pendingData.length);
                    System.arraycopy(data, 0, newWillSendPackage, pendingData.length, data.length);
                    pendingData = newWillSendPackage;
                } else {
                    pendingData = data;
                }
                // At least two bytes are needed to read the type. An empty array is discarded, and
                // a single byte is kept for the next call.
                if (pendingData.length < 2) {
                    if (pendingData.length == 0) {
                        pendingData = null;
                    }
                    // 还未接收完整数据
                    return false;
                }
                //处理当前已获得的数据包
                //如果当前数据包的第二个字节不等于 0x7D，则需要根据数据包中的类型查表得到长度，判断是否已经接收完整的数据包。
                if (pendingData[1] != (byte)0x7D) {
                    // 标示符
                    int len = pendingData[1] & 0xff;
                    // A type of 0x08 or more has no table entry, so the pending bytes are dropped.
                    if (len >= packetLengthTable.length) {
                        pendingData = null;
                        return false;
                    }
                    len = packetLengthTable[len];
                    // The table entry plus 5 is the total length needed. A type 0x02 packet (entry
                    // 0x18) is handed on only once 24 + 5 = 29 bytes are pending, and longer data
                    // is passed on whole. Types 0x00 and 0x04 need just 5 bytes.
                    if (pendingData.length < len + 5) {
                        // 还未接收完整数据
                        return false;
                    }
                    ba2OtaManager.onReceive(pendingData);
                    pendingData = null;
                } else {
                    // A second byte of 0x7D is handed on at any length of two or more, without a
                    // length check.
                    ba2OtaManager.onReceive(pendingData);
                    pendingData = null;
                }
            }
        } else {
            if (actionOtaManager != null) {
                // The non-BA2 manager gets each notification as it arrives, with no joining.
                actionOtaManager.onReceive(data);
            }
        }
        // Returns false on every path.
        return false;
    }

    /**
     * 这个方法的参数可以分为几个部分：
     * filePath: 这是一个字符串，表示要进行固件升级的源文件的路径。在这个路径下的文件包含了要升级到蓝牙设备上的新版本固件。
     * otaMode: 这是一个整数值，用于表示 OTA（Over-The-Air）升级的模式。不同的模式可能会对应不同的行为或步骤。
     * progressListener: 这是一个指向 OtaProgressListener 接口的引用，用于接收升级过程中的进度信息和状态更新。
     */
    public void startActionOta(String filePath, int otaMode, OtaProgressListener progressListener) {
        if (actionOtaManager == null) {
            initActionOtaManager();
        }
        if (actionOtaManager != null) {
            // Set before the start so that actionOtaListener, onDataReceived and the result
            // callback all take the non-BA2 path.
            useBa2 = false;
            this.progressListener = progressListener;
            this.otaFilePath = filePath;//设置OTA文件路径。
            this.otaMode = otaMode;//设置OTA升级模式。
            this.retryCount = otaMode - 1;//根据OTA模式计算重试次数（otaMode-1）。
            // 发送一个命令给连接的蓝牙设备以进入OTA升级模式。
            bleController.sendCommand(bleController.getConnectedDevice().getAddress(), BleCommands.enterOtaChip2);
            // The device first gets enterOtaChip2, then 500 ms before the update starts. The
            // disconnect listener is registered only from that point.
            bleController.handler.postDelayed(() -> {
                if (progressListener != null) {
                    progressListener.onStart();
                }
                // 注册设备监听器。
                bleController.addListener(deviceListener);
                // 开始升级固件。
                actionOtaManager.startOTA(filePath);
            }, 500);//延迟500毫秒开始OTA操作。
        }
    }

    /**
     * interface 是一个关键字，用于声明接口。
     * OtaProgressListener 是接口的名称，用于标识这个接口，在代码中可以使用这个名称来引用它。
     * 接口可以定义一个抽象方法，在后面的{}代码块中
     */
    public interface OtaProgressListener {
        /**
         * 当 OTA 升级开始时被调用，表示 OTA 操作已开始进行。
         */
        void onStart();

        /**
         * 当 OTA 升级错误发生时被调用，用于报告升级过程中的错误情况。
         * @param errorCode
         */
        void onError(int errorCode);

        /**
         * @param percent
         * 当 OTA 升级进度更新时被调用，用于报告当前的进度百分比。
         * percent 参数表示当前的升级进度百分比。
         */
        void onProgress(double percent);

        /**
         * 当 OTA 升级操作完成时被调用，表示升级已经完成。
         */
        void onStop();

    }
}
