/*
 * Parses notification packets that arrive on the service and notify UUIDs of whichever owner was
 * passed in, a BleController or a SlaveBleManager. Only packets starting 0x00 0x70 with at least 6
 * bytes are read. The hex of bytes 2-3 is looked up in the active command codes. A match is sent
 * to onDeviceResponse and reported consumed. Otherwise bytes 2-3 equal to 0x00 0x80 mark a
 * response carrying command, error code and data, which goes to onPacket and onDevicePacket but is
 * returned unconsumed. Each constructor sets one owner, and matchesUuids and getCallbacks both
 * pick the list and UUIDs from that owner.
 */
package com.zentalia.oontz_component.hunter;

import android.bluetooth.BluetoothDevice;

import com.zentalia.oontz_component.BleCommands;
import com.zentalia.oontz_component.BleController;
import com.zentalia.lpvr.utils.HexUtil;
import com.zentalia.oontz_component.SlaveBleManager;
import com.zentalia.oontz_component.api.CommandCallback;
import com.zentalia.oontz_component.api.Hunter;

import app.log.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * 主动指令接收者
 */
public class InstructionHunter implements Hunter {

    /**
     * Set only by the BleController constructor; when non-null it wins over client in matchesUuids
     * and getCallbacks.
     */
    private BleController connection;

    /**
     * Set only by the SlaveBleManager constructor.
     */
    private SlaveBleManager client;

    // 主动指令标识
    private List<String> activeCodes = Arrays.asList(BleCommands.ACTIVE_COMMAND_CODES);

    /**
     * True only when both UUIDs equal the owner's serviceUuid and notifyUuid; with neither owner
     * set nothing matches.
     */
    private boolean matchesUuids(UUID serviceUuid, UUID notifyUuid) {
        if (connection != null) {
            return connection.serviceUuid.equals(serviceUuid) &&
                    connection.notifyUuid.equals(notifyUuid);
        }

        if (client != null) {
            return client.serviceUuid.equals(serviceUuid) &&
                    client.notifyUuid.equals(notifyUuid);
        }

        return false;
    }

    public InstructionHunter(BleController bleController) {
        connection = bleController;
    }

    public InstructionHunter(SlaveBleManager slaveBleManager) {
        client = slaveBleManager;
    }

    /**
     * 解析透穿指令响应数据，主动指令交给 handleActiveResponse 处理
     */
    public boolean onDataReceived(BluetoothDevice device, UUID serviceUuid, UUID dataUuid, byte[] data) {
        // Data from any other characteristic is returned as not consumed, before any logging or
        // parsing.
        if (!matchesUuids(serviceUuid, dataUuid)) {
            return false;
        }
        String receivedPackage = HexUtil.encodeHexStr(data, false);
        Logger.info("InstructionHunter", "receivedPackage: " + receivedPackage);
        // The 6-byte minimum keeps the hex string at 12 or more characters, so substring(4, 8)
        // below is in range.
        if (data.length >= 6 && data[0] == (byte) 0x00 && data[1] == (byte) 0x70) {
            // Characters 4-7 are the hex of bytes 2 and 3 in wire order, so bytes 0x00 0x80 give
            // "0080".
            String subStr = receivedPackage.substring(4, 8);
            if (activeCodes.contains(subStr)) {
                Logger.info("InstructionHunter", "主动指令");
                return handleActiveResponse(device, data);
            } else {
                // 8000开头
                if (data[2] == 0x00 && data[3] == (byte) 0x80) {
                    // Any exception in this block, such as an index out of range or a length
                    // mismatch, is logged and yields false.
                    try {
                        // 参数长度
                        int len = ((data[5] & 0xFF) << 8) | (data[4] & 0xFF);
                        // Parameters are every byte after the 6-byte header; a 10-byte packet
                        // gives 4 parameter bytes, so len must be 4.
                        byte[] receivedPara = Arrays.copyOfRange(data, 6, data.length);
                        if (receivedPara.length != len) {
                            throw new IllegalArgumentException("Response instruction length mismatch.");
                        }
                        // At least 4 parameter bytes are needed to hold the command (bytes 6-7)
                        // and the error code (bytes 8-9).
                        if (len < 4) {
                            throw new IllegalArgumentException("Response instruction length mismatch.  len < 4");
                        }
                        // 发送过来的指令
                        int sendCommand = ((data[7] & 0xFF) << 8) | (data[6] & 0xFF);
                        // 解析错误码
                        int errorCode = ((data[9] & 0xFF) << 8) | (data[8] & 0xFF);
                        // Bytes 10-11 hold the length of the data that starts at byte 12. For
                        // example, len 8 with dataLength 2 gives the two bytes 12-13, which passes
                        // the length check downstream.
                        if (len > 6) {
                            // Little-endian like the other fields; len above 6 means the packet is
                            // at least 13 bytes, so byte 11 exists.
                            int dataLength = ((data[11] & 0xFF) << 8) | (data[10] & 0xFF);
                            // A zero data length forces an empty array, so the lengths match even
                            // when trailing bytes exist.
                            if (dataLength > 0) {
                                // 有数据
                                data = Arrays.copyOfRange(data, 12, data.length);
                            } else {
                                // 无数据
                                data = new byte[]{};
                            }
                            // notifyResponseWithAddress compares dataLength with the array size
                            // and drops the packet on a mismatch.
                            notifyResponseWithAddress(device.getAddress(), errorCode, sendCommand, dataLength, data);
                        } else {
                            // With len 4 to 6 there is no data-length field, so the command is
                            // reported with an empty payload.
                            notifyResponseWithAddress(device.getAddress(), errorCode, sendCommand, 0, new byte[]{});
                        }
                        // Response packets are passed to listeners but still returned as not
                        // consumed, unlike active ones.
                        return false;
                    } catch (Exception e) {
                        Logger.error("InstructionHunter", "解析响应出错。。。。  " + e.getMessage());
                        e.printStackTrace();
                        return false;
                    }
                }
                Logger.info("InstructionHunter", "不是8000开头");
                return false;
            }
        }
        Logger.info("InstructionHunter", "不是透穿指令响应数据");
        return false;
    }

    /**
     * 解析主动响应
     */
    private boolean handleActiveResponse(BluetoothDevice device, byte[] data) {
        // Repeats the header and code checks of onDataReceived, so the else branches log and
        // return false.
        String receivedPackage = HexUtil.encodeHexStr(data, false);
        Logger.info("InstructionHunter", "ActiveHunter: receivedPackage: " + receivedPackage);
        if (data.length >= 6 && data[0] == (byte) 0x00 && data[1] == (byte) 0x70) {
            // 如果是主动指令
            String subStr = receivedPackage.substring(4, 8);
            if (activeCodes.contains(subStr)) {
                try {
                    // 透穿指令响应数据，再次往下解析
                    int command = ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
                    // len is bytes 4-5 and the payload is every byte after byte 5; notifyResponse
                    // drops it if the two sizes differ.
                    int len = ((data[5] & 0xFF) << 8) | (data[4] & 0xFF);
                    if (len > 0) {
                        // 有数据
                        data = Arrays.copyOfRange(data, 6, data.length);
                        notifyResponse(device.getAddress(), command, len, data);
                    } else {
                        // 无数据
                        notifyResponse(device.getAddress(), command, 0, new byte[]{});
                    }
                    // 是主动指令，消化掉
                    return true;
                } catch (Exception e) {
                    Logger.error("InstructionHunter", "解析响应出错。。。。  " + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            } else {
                // 不是主动指令
                Logger.info("InstructionHunter", "不是主动指令");
                return false;
            }
        }
        Logger.info("InstructionHunter", "不是透穿指令响应数据");
        return false;
    }

    /**
     * 通知响应指令
     */
    private void notifyResponse(String address, int command, int length, byte[] data) {
        // A declared length of 3 with 4 trailing bytes is logged and reaches no callback.
        if (length != data.length) {
            Logger.error("InstructionHunter", "参数长度不匹配。。。。");
            return;
        }
        List<CommandCallback> callbacks = getCallbacks();
        for (CommandCallback callback : callbacks) {
            // Each callback runs in its own try, so one that throws does not stop the rest.
            try {
                callback.onDeviceResponse(address, command, length, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通知响应指令，需要处理错误码
     */
    private void notifyResponseWithAddress(String address, int errorCode, int command, int length, byte[] data) {
        // A nonzero code is logged by reportError and reaches the callbacks with the packet, so
        // that they learn the command failed.
        if (errorCode != 0) {
            reportError(errorCode);
        }
        // The error code is logged before this check, so it is logged even when the packet is then
        // dropped.
        if (length != data.length) {
            Logger.error("InstructionHunter", "参数长度不匹配。。。。");
            return;
        }
        List<CommandCallback> callbacks = getCallbacks();
        for (CommandCallback callback : callbacks) {
            try {
                // Each callback gets both forms, without and with the address; if onPacket throws,
                // that callback's onDevicePacket is skipped.
                callback.onPacket(errorCode, command, length, data);
                callback.onDevicePacket(address, errorCode, command, length, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the listener list from whichever owner is set, or an empty list when neither is.
     */
    private List<CommandCallback> getCallbacks() {
        if (connection != null) {
            return connection.getCallbacks();
        }

        if (client != null) {
            return client.getListeners();
        }

        return Collections.emptyList();
    }

    /**
     * Only logs: codes 1 to 8 each have their own message, and any other code gets a generic one.
     */
    private void reportError(int errorCode) {
        switch (errorCode) {
            case 0x01:
                // 无效的指令码
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Invalid command code");
                break;
            case 0x02:
                // 无效的数据包格式
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Invalid data packet format");
                break;
            case 0x03:
                // 参数长度超过范围
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Parameter length out of range");
                break;
            case 0x04:
                // 参数长度小于范围
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Parameter length too short");
                break;
            case 0x05:
                // 指令处理失败
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Command handling failed");
                break;
            case 0x06:
                // 等待响应超时
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Waiting response time-out");
                break;
            case 0x07:
                // 数据传输已经开始
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  The data transfer has already been started");
                break;
            case 0x08:
                // 数据传输未开始
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Data transmission has not yet started");
                break;
            default:
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  ...");
                break;
        }
    }

}
