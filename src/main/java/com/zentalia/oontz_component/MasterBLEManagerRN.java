/*
 * Exposes the BLE controller from BleFactory to React Native JavaScript. Methods marked
 * @ReactMethod turn JS calls into command byte arrays and send them through sendData. Device
 * output comes back through the one CommandCallback registered in the constructor, which unpacks
 * payload bytes into WritableMaps or ints and emits them as named device events. The
 * ConnectionManager methods only forward to that controller, so all connection, OTA and
 * device-info state lives there, not in this module. getConstants gives JS the event names and OTA
 * state codes so its listeners can match what sendEvent emits.
 */
package com.zentalia.oontz_component;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.oontz_component.api.CommandCallback;
import com.zentalia.oontz_component.api.ConnectionManager;
import com.zentalia.oontz_component.api.Marker;

import app.log.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class MasterBLEManagerRN extends ReactContextBaseJavaModule implements ConnectionManager, Marker {
    private static final String TAG = "MasterBLEManagerRN";
    /**
     * OTA state codes carried in the "state" field of EVENT_OTA maps. JS reads the same numbers
     * through getConstants, so changing a value here changes what JS compares against.
     */
    private static final int EVENT_OTA_START = 0;
    private static final int EVENT_OTA_STOP_SUCCESS = 1;
    private static final int EVENT_OTA_STOP_FAIL = 2;
    private static final int EVENT_START_OTA_PROGRESS = 3;
    /**
     * Event names passed to sendEvent and received in JS through RCTDeviceEventEmitter. JS
     * subscribes by these exact strings.
     */
    private static final String EVENT_FOUND_DEVICE = "event_found_device";
    private static final String EVENT_DEVICE_STATE_CHANGE = "event_device_state_change";
    private static final String EVENT_GET_EQ = "event_get_eq";
    private static final String EVENT_GET_VOLUME = "event_get_volume";
    private static final String EVENT_GET_SOUND_MODE = "event_get_sound_mode";
    private static final String EVENT_GET_AUDIO_SOURCE = "event_get_audio_source";
    private static final String EVENT_GET_DEVICE_INFO = "event_get_device_info";
    private static final String EVENT_GET_POWER_ON_OFF = "event_get_power_on_off";

    private static final String EVENT_GET_DEVICE_FEATURE = "event_get_device_feature";
    private static final String EVENT_NOTIFY_TWS_STATE = "event_notify_tws_state";
    /**
     * Battery, RF power and surround mode events are emitted by onPacket, but getConstants does
     * not list them, so JS has to use these literal strings.
     */
    private static final String EVENT_NOTIFY_GET_BATTERY = "event_notify_get_battery";

    //返回发射功率
    private static final String EVENT_NOTIFY_GET_RF_POWER = "event_notify_get_rf_power";

    private static final String EVENT_NOTIFY_GET_SURROUND_MODE = "event_notify_get_surround_mode";

    /**
     * One event name covers every OTA phase. The integer "state" field tells start, success,
     * failure and progress apart.
     */
    private static final String EVENT_OTA = "event_ota";


    /**
     * Needed only to reach the JS event emitter in sendEvent.
     */
    private final ReactApplicationContext mReactContext;
    /**
     * The shared controller from BleFactory. Every command, query and OTA call in this module ends
     * up on it.
     */
    private final ConnectionManager mBleManager;

    /**
     * BleFactory.create must already have run. Otherwise mBleManager is null and the addListener
     * call below throws during module construction.
     */
    public MasterBLEManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mBleManager = BleFactory.get();
        // This anonymous callback is the only path from device output to JS. Each method builds a
        // WritableMap or int from native data and passes it to sendEvent.
        mBleManager.addListener(new CommandCallback() {
            @Override
            public void onScanStarted() {
                Logger.info(TAG, "onStartScan：... ");
            }

            @Override
            public void onScanStopped() {
                Logger.info(TAG, "onStopScan： end ");
            }

            @Override
            public void onDeviceFound(BleDevice bleDevice) {
                Logger.info(TAG, "onFound： " + bleDevice.toString());
                // Device fields copy the BleDevice getters one to one. The same set of keys is
                // built again for connection changes, so JS can treat both events alike.
                WritableMap params = Arguments.createMap();
                params.putString("name", bleDevice.getName());
                params.putString("", bleDevice.getAddress());
                params.putString("BT_MAC", bleDevice.getMac());
                params.putInt("state", bleDevice.getState());
                params.putInt("customerId", bleDevice.getCustomerId());
                params.putInt("deviceType", bleDevice.getDeviceType());
                params.putInt("flag1", bleDevice.getFlag1());
                params.putInt("flag2", bleDevice.getFlag2());
                params.putInt("rssi", bleDevice.getRssi());
                sendEvent(EVENT_FOUND_DEVICE, params);
            }

            @Override
            public void onConnectionChanged(BleDevice bleDevice) {
                Logger.info(TAG, "onStateChange： " + bleDevice.toString());
                // While the controller reports an OTA in progress, connection changes are logged
                // but not forwarded. During an update JS hears only EVENT_OTA events.
                if (mBleManager.isOta()) return;
                WritableMap params = Arguments.createMap();
                params.putString("name", bleDevice.getName());
                params.putString("", bleDevice.getAddress());
                params.putString("BT_MAC", bleDevice.getMac());
                params.putInt("state", bleDevice.getState());
                params.putInt("customerId", bleDevice.getCustomerId());
                params.putInt("deviceType", bleDevice.getDeviceType());
                params.putInt("flag1", bleDevice.getFlag1());
                params.putInt("flag2", bleDevice.getFlag2());
                params.putInt("rssi", bleDevice.getRssi());
                sendEvent(EVENT_DEVICE_STATE_CHANGE, params);
            }


            @Override
            public void onOtaStarted(BleDevice bleDevice, int chipType) {
                //OTA
                Logger.debug(TAG, " startOta: " + bleDevice.getAddress());
                // State 0 is the same value as EVENT_OTA_START. The chip type goes under "type"
                // here but under "chipType" in progress events.
                WritableMap writableMap = Arguments.createMap();
                writableMap.putInt("state", 0);
                writableMap.putInt("type", chipType);
                sendEvent(EVENT_OTA, writableMap);
            }

            @Override
            public void onOtaStopped(BleDevice bleDevice, int state) {
                //OTA
                Logger.debug(TAG, "" + bleDevice.getAddress() + " state: " + state);

                // Only a stop state of 0 counts as success. For example, state 0 gives 1
                // (EVENT_OTA_STOP_SUCCESS), while state 5 or -1 gives 2 (EVENT_OTA_STOP_FAIL).
                int ota_status = state == 0 ? EVENT_OTA_STOP_SUCCESS : EVENT_OTA_STOP_FAIL;
                WritableMap writableMap = Arguments.createMap();
                writableMap.putInt("state", ota_status);
                sendEvent(EVENT_OTA, writableMap);


            }

            @Override
            public void onProgress(BleDevice device, int chipType, double progress) {
                //OTA
                WritableMap writableMap = Arguments.createMap();
                // Progress reuses the EVENT_OTA name with state 3, so the JS listener must switch
                // on "state". The progress double is passed through unchanged.
                writableMap.putInt("state", EVENT_START_OTA_PROGRESS);
                writableMap.putInt("chipType", chipType);
                writableMap.putDouble("progress", progress);
                sendEvent(EVENT_OTA, writableMap);
            }

            @Override
            public void onPacket(int errorCode, int commandCode, int parameterLength, byte[] data) {
                Logger.info(TAG, "onCommandResponse  commandCode: " + commandCode);
                // Dispatches on the reply's command code. Each getter checks parameterLength
                // before reading data at fixed indices, so a short reply is logged and dropped
                // instead of throwing. Set replies are only logged, and codes not listed fall
                // through silently.
                switch (commandCode) {
                    case 32770: // get EQ
                        // The EQ reply carries either two bytes, or three with a mode byte. With
                        // two bytes, EQMode is reported as 0.
                        if (parameterLength != 2 && parameterLength != 3) {
                            Logger.error(TAG, "Get EQ parameter error: " + Arrays.toString(data));
                            return;
                        }
                        // Masking with 0xff reads each byte as unsigned, so a raw byte of -1
                        // becomes 255 rather than staying negative.
                        int bass = data[0] & 0xff;
                        int treble = data[1] & 0xff;
                        int eqMode = 0;
                        if (parameterLength == 3) {
                            eqMode = data[2] & 0xff;
                        }
                        Logger.info(TAG, "Get EQ Bass: " + bass + "  Treble： " + treble + " EQMode:" + eqMode);
                        WritableMap writableMap = Arguments.createMap();
                        writableMap.putInt("Bass", bass);
                        writableMap.putInt("Treble", treble);
                        writableMap.putInt("EQMode", eqMode);
                        sendEvent(EVENT_GET_EQ, writableMap);

                        break;
                    case 32769: // set EQ
                        Logger.info(TAG, "Set EQ Success");
                        break;
                    case 32772: // get volume
                        // Volume needs exactly three bytes, in the order sync, left, right,
                        // matching the order of setVolume's arguments.
                        if (parameterLength != 3) {
                            Logger.error(TAG, "Get Volume parameter error: " + Arrays.toString(data));
                            return;
                        }
                        int sync = data[0] & 0xff;
                        int ChannelL = data[1] & 0xff;
                        int ChannelR = data[2] & 0xff;
                        Logger.info(TAG, "Get Volume Sync:" + sync + "  Left:" + ChannelL + "  Right:" + ChannelR);
                        WritableMap param = Arguments.createMap();
                        param.putInt("Sync", sync);
                        param.putInt("Left", ChannelL);
                        param.putInt("Right", ChannelR);
                        sendEvent(EVENT_GET_VOLUME, param);
                        break;
                    case 32771: // set volume
                        Logger.info(TAG, "Set Volume Success");
                        break;
                    case 32774: // get sound mode
                        // Sound mode needs exactly three bytes: the mode, then one value for each
                        // of two devices.
                        if (parameterLength != 3) {
                            Logger.error(TAG, "Get Sound mode parameterLength: " + parameterLength);
                            return;
                        }
                        int soundMode = data[0] & 0xff;
                        int soundModeDevice1 = data[1] & 0xff;
                        int soundModeDevice2 = data[2] & 0xff;

                        Logger.info(TAG, "Get Sound mode  soundMode： " + soundMode + ",  soundModeDevice1: " + soundModeDevice1 + "， soundModeDevice2：" + soundModeDevice2);
                        WritableMap writableMapSoundMode = Arguments.createMap();
                        writableMapSoundMode.putInt("soundMode", soundMode);
                        writableMapSoundMode.putInt("soundModeDevice1", soundModeDevice1);
                        writableMapSoundMode.putInt("soundModeDevice2", soundModeDevice2);
                        sendEvent(EVENT_GET_SOUND_MODE, writableMapSoundMode);
                        break;

                    case 32773: // set sound mode
                        Logger.info(TAG, "Set Sound mode Success");
                        break;
                    case 32776: // get audio source
                        // The audio source reply must be exactly two bytes: the source, then the
                        // mix byte.
                        if (parameterLength != 2) {
                            Logger.error(TAG, "Get audio source parameterLength: " + parameterLength);
                            return;
                        }
                        int audioSource = data[0] & 0xff;
                        int MIX = data[1] & 0xff;
                        Logger.info(TAG, "Get audio source  audioSource： " + audioSource + ", MIX: " + MIX);
                        WritableMap writableMapAudioSource = Arguments.createMap();
                        writableMapAudioSource.putInt("audioSource", audioSource);
                        writableMapAudioSource.putInt("MIX", MIX);
                        sendEvent(EVENT_GET_AUDIO_SOURCE, writableMapAudioSource);
                        break;
                    case 32775: // set audio source
                        Logger.info(TAG, "Set audio source Success");
                        break;

                    case 32781: // get update info
                        // Only logged, as text decoded with the platform default charset. Nothing
                        // is sent to JS for this code.
                        Logger.error(TAG, "OP_GET_UPDATE_INFO: " + new String(data));
                        break;
                    case 32778: // start OTA
                        Logger.info(TAG, "Start OTA Success");
                        break;

                    case 32783: // get power on/off
                        if (parameterLength != 1) {
                            Logger.error(TAG, "Get power on/off parameterLength: " + parameterLength);
                            return;
                        }
                        int power = data[0] & 0xff;
                        // Emitted as a bare int, not a map, so the JS listener receives a plain
                        // number. sendEvent can log it because the int is boxed to an Integer.
                        sendEvent(EVENT_GET_POWER_ON_OFF, power);
                        break;

                    case 32779: // device feature
                        // Parsing is done in the helper below, which also tells the controller
                        // that the feature reply arrived.
                        handleDeviceFeature(parameterLength, data);
                        break;

                    case 32784: // get battery
                        if (parameterLength != 2) {
                            Logger.error(TAG, "OP_GET_Battery parameterLength: " + parameterLength);
                            return;
                        }
                        // The second byte goes out under the key "mode".
                        int battery = data[0] & 0xff;
                        int charge = data[1] & 0xff;
                        WritableMap writableMapBattery = Arguments.createMap();
                        writableMapBattery.putInt("battery", battery);
                        writableMapBattery.putInt("mode", charge);
                        sendEvent(EVENT_NOTIFY_GET_BATTERY, writableMapBattery);
                        break;

                    case 32785: // set RF power
                        Logger.info(TAG, "OP_SET_RF_POWER " + "Success");
                        break;

                    case 32786: // get RF power
                        if (parameterLength != 2) {
                            Logger.error(TAG, "OP_GET_RF_POWER parameterLength: " + parameterLength);
                            return;
                        }

                        // The first byte is the maximum power and the second the current power.
                        // Both must be present or nothing is emitted.
                        int power_max = data[0] & 0xff;
                        int power_current = data[1] & 0xff;

                        WritableMap writableMapPower = Arguments.createMap();
                        writableMapPower.putInt("maxPower", power_max);
                        writableMapPower.putInt("", power_current);
                        sendEvent(EVENT_NOTIFY_GET_RF_POWER, writableMapPower);

                        break;

                    case 32787: // set surround mode
                        Logger.info(TAG, "OP_SET_SURROUND_MODE " + "Success");
                        break;

                    case 32788: // get surround mode
                        // The surround mode reply needs exactly three bytes. The map keys
                        // "sourceMode", "role" and "commend" are the names JS reads.
                        if (parameterLength != 3) {
                            Logger.error(TAG, "OP_GET_SURROUND_MODE parameterLength: " + parameterLength);
                            return;
                        }
                        int surround_mode = data[0] & 0xff;
                        int role = data[1] & 0xff;
                        int commend = data[2] & 0xff;
                        WritableMap writableMapSurround = Arguments.createMap();
                        writableMapSurround.putInt("sourceMode", surround_mode);
                        writableMapSurround.putInt("role", role);
                        writableMapSurround.putInt("commend", commend);
                        sendEvent(EVENT_NOTIFY_GET_SURROUND_MODE, writableMapSurround);
                        break;

                }
            }

            @Override
            public void onDeviceResponse(String address, int command, int parameterLength, byte[] data) {
                // Handles commands the device starts itself. Only 32780 is handled, and every path
                // through it, valid or not, answers the same address with an empty payload.
                Logger.info(TAG, "onCommandActive  commandCode: " + Integer.toHexString(command));
                if (command == 32780) {
                    // A link command must carry exactly one byte. Both too long and empty payloads
                    // take an early return but are still acknowledged.
                    if (parameterLength > 1) {
                        // 参数错误
                        Logger.error(TAG, "OP_LINK_CMD : 0x800c : 参数长度错误" + " parameterLength: " + parameterLength);
                        sendData(address, new byte[]{});
                        return;
                    } else if (parameterLength < 1) {
                        // 为空时，回复
                        Logger.error(TAG, "OP_LINK_CMD : 0x800c : 参数长度错误" + " parameterLength: " + parameterLength);
                        sendData(address, new byte[]{});
                        return;
                    }

                    byte linkState = data[0];
                    // Link state 0x01 clears the controller's auto-connection address before the
                    // acknowledgement is sent. Any other state byte only gets the acknowledgement.
                    if (linkState == 0x01) {
                        Logger.info(TAG, "OP_LINK_CMD  设备主动断开链接 ");
                        clearAutoConnectionAddress();
                    }
                    sendData(address, new byte[]{});
                }
            }

            // Needs exactly seven bytes, which DeviceFeature.parse turns into flags. The map keys
            // below are the names JS reads, spellings included, so renaming one here changes the
            // contract with JS.
            private void handleDeviceFeature(int parameterLength, byte[] data) {
                if (parameterLength != 7) {
                    Logger.error(TAG, "Get device feature on off parameterLength: " + parameterLength);
                    return;
                }
                DeviceFeature deviceFeature = DeviceFeature.parse(data);
                Logger.info(TAG, "deviceFeature: " + deviceFeature.toString());
                WritableMap writableMap = Arguments.createMap();
                writableMap.putBoolean("isSupportEQ", deviceFeature.isSupportEq());
                writableMap.putBoolean("isSupportSyncVolme", deviceFeature.isSupportSyncVolume());
                writableMap.putBoolean("isSupportIndepentVolume", deviceFeature.isSupportIndependentVolume());
                writableMap.putBoolean("isSupportDualStereo", deviceFeature.isSupportDualStereo());
                writableMap.putBoolean("isSupportLeftRightChanel", deviceFeature.isSupportLeftRightChannel());
                writableMap.putBoolean("isSupportDualStereoConnect", deviceFeature.isSupportDualStereoConnect());
                writableMap.putBoolean("isSupportDualStereoDisconnect", deviceFeature.isSupportDualStereoDisconnect());
                writableMap.putBoolean("isSupportAudioSourceBlutooth", deviceFeature.isSupportBluetoothSource());
                writableMap.putBoolean("isSupportMIX", deviceFeature.isSupportMix());
                writableMap.putBoolean("isSupportAuxInOrOptical", deviceFeature.isSupportAuxOrOptical());
                writableMap.putBoolean("isSupportLineIn", deviceFeature.isSupportLineIn());
                writableMap.putBoolean("isSupportOptical", deviceFeature.isSupportOptical());
                writableMap.putBoolean("isSupportPowerOnOff", deviceFeature.isSupportPowerOnOff());
                writableMap.putBoolean("isSupportSurroundMode", deviceFeature.isSupportSurroundMode());

                // The TWS number and device type are ints, while every other feature entry is a
                // boolean.
                writableMap.putInt("isSupportTWSNumber", deviceFeature.getTwsNumber());

                writableMap.putInt("DeviceType", deviceFeature.getDeviceType());


                // After the event is emitted, the controller is told the feature reply arrived.
                // The cast holds because BleFactory.get() is declared to return a BleController.
                sendEvent(EVENT_GET_DEVICE_FEATURE, writableMap);

                ((BleController) mBleManager).onFeatureReceived();
            }


        });
    }

    /**
     * parms must be non-null because its toString is logged first. It must also be a type the
     * bridge can emit, such as a WritableMap or a boxed int.
     */
    private void sendEvent(String eventName, Object parms) {
        Logger.info(TAG, "eventName: " + eventName + parms.toString());
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, parms);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    @ReactMethod
    public void startScan() {
        mBleManager.startScan();
    }

    @ReactMethod
    public void btIsConnectedByAddress(String address, Callback callback) {
        boolean isConnectedByAddress = btIsConnectedByAddress(address);
        Logger.info(TAG, "isConnectedByAddress: " + isConnectedByAddress);
        callback.invoke(isConnectedByAddress);
    }

    @ReactMethod
    public void checkOta(String address, String mainVersion, String subVersion, String dspVersion, String projectId, final Callback callback) {
        OtaManager.getInstance(mReactContext).checkOta(projectId, mainVersion, subVersion, dspVersion, new OtaManager.OtaCallback() {
            @Override
            public void onResult(OtaEntity otaEntity) {
                WritableMap writableMap = Arguments.createMap();
                writableMap.putBoolean("hasUpdate", otaEntity.isHasUpdate());
                if (otaEntity.isHasUpdate()) {
                    writableMap.putString("remoteMainVersion", otaEntity.getRemoteMainVersion());
                    writableMap.putString("remoteSubVersion", otaEntity.getRemoteSubVersion());
                    writableMap.putString("remoteDspVersion", otaEntity.getRemoteDspVersion());
                }
                callback.invoke(writableMap);
            }

            @Override
            public void onError() {
                WritableMap writableMap = Arguments.createMap();
                writableMap.putBoolean("hasUpdate", false);
                callback.invoke(writableMap);

            }
        });
    }

    @Override
    public void addListener(CommandCallback callback) {

    }

    @Override
    @ReactMethod
    public void connect(String address) {
        mBleManager.connect(address);
    }

    @ReactMethod
    public void disconnect(String address) {
        // A disconnect from JS also clears the controller's auto-connection address, because it
        // routes through disconnectAndClearAutoConnectionAddress.
        disconnectAndClearAutoConnectionAddress(address);
    }

    @Override
    @ReactMethod
    public void stopScan() {
        mBleManager.stopScan();
    }

    @ReactMethod
    public void getEq(String address) {
        // Queries only send a prebuilt command. The answer arrives later through onPacket as an
        // event, here EVENT_GET_EQ, not as a return value.
        sendData(address, BleCommands.getEqCmd);
    }

    /**
     * Not a @ReactMethod: the bridge takes one method of a name, and JS sets the short EQ through
     * setEq(address, bass, treble, -1).
     */
    public void setEq(String address, int bass, int treble) {
        sendData(address, BleCommands.buildSetEqShortCmd((byte) bass, (byte) treble));
    }


    @ReactMethod
    public void startOta(String address, Callback callback) {
        // The int result of the controller's startOta is handed straight to the JS callback.
        callback.invoke(startOta());
    }

    @ReactMethod
    public void getVolume(String address) {
        sendData(address, BleCommands.getVolumeCmd);
    }


    @ReactMethod
    public void getSoundMode(String address) {
        sendData(address, BleCommands.getSoundModeCmd);
    }


    @ReactMethod
    public void getAudioSource(String address) {
        sendData(address, BleCommands.getAudioSourceCmd);
    }

    @ReactMethod
    public void getDeviceFeature(String address) {
        sendData(address, BleCommands.getDeviceFeatureCmd);
    }

    @ReactMethod
    public void powerOnOff(String address, int onOff) {
        // The int is cast to byte, so only its low eight bits reach the device.
        sendData(address, BleCommands.buildPowerOnOffCmd((byte) onOff));
    }


    @ReactMethod
    public void getPowerOnOffState(String address) {
        sendData(address, BleCommands.getPowerOnOffCmd);
    }

    @ReactMethod
    public void getBatter(String address) {
        // The reply comes back as EVENT_NOTIFY_GET_BATTERY, carrying battery and mode.
        sendData(address, BleCommands.getBatteryCmd);
    }

    @ReactMethod
    public void setVolume(String address, int sync, int left, int right) {
        // Each value is cast to byte, keeping only its low eight bits. For example, 256 is sent as
        // 0, and 200 is sent as -56, which the device side reads back as 200 when it masks with
        // 0xff as onPacket does.
        sendData(address, BleCommands.buildSetVolumeCmd((byte) sync, (byte) left, (byte) right));
    }

    @ReactMethod
    public void setSoundMode(String address, int soundMode, int soundModeDevice) {
        // Sends a mode and a device selector. The reply to a get carries the mode plus one value
        // for each of two devices.
        sendData(address, BleCommands.buildSetSoundModeCmd((byte) soundMode, (byte) soundModeDevice));
    }


    @ReactMethod
    public void setAudioSource(String address, int audioSource, int mix) {
        // The source and mix bytes are sent in the same order that the audio source reply returns
        // them.
        sendData(address, BleCommands.buildSetAudioSourceCmd((byte) audioSource, (byte) mix));
    }

    @ReactMethod
    public void setSurroundMode(String address, int surroundMode) {
        sendData(address, BleCommands.buildSetSurroundModeCmd((byte) surroundMode));
    }

    @ReactMethod
    public void getSurroundMode(String address) {
        sendData(address, BleCommands.getSurroundModeCmd);
    }


    @ReactMethod
    public void setEq(String address, int bass, int treble, int mix) {
        byte bass1 = (byte) (bass);
        byte treble1 = (byte) (treble);
        // A mix of -1 selects the two-byte command. Any other value, for example 2, builds the
        // three-byte command with that mix byte.
        if (mix == -1) {
            sendData(address, BleCommands.buildSetEqShortCmd(bass1, treble1));
        } else {
            byte mix1 = (byte) (mix);
            sendData(address, BleCommands.buildSetEqCmd(bass1, treble1, mix1));
        }
    }

    @ReactMethod
    public void setRFPower(String address, int power) {
        // The power is cast to byte before sending. The matching get reports maximum and current
        // power through EVENT_NOTIFY_GET_RF_POWER.
        sendData(address, BleCommands.buildSetRfPowerCmd((byte) power));
    }

    @ReactMethod
    public void getRFPower(String address) {
        sendData(address, BleCommands.getRfPowerCmd);
    }

    public void clearListener() {

    }

    @ReactMethod
    public void getDeviceInfo(final String address, final Callback callback) {
        // Reads the controller's stored DeviceInfo synchronously. If it is null, JS still gets an
        // empty map, so the JS side must handle missing keys.
        DeviceInfo deviceInfo = getDeviceInfo();
        WritableMap params = Arguments.createMap();
        if (deviceInfo != null) {
            params.putString("DeviceName", deviceInfo.DeviceName);
            params.putString("MainVersion", deviceInfo.MainVersion);
            params.putString("SubVersion", deviceInfo.SubVersion);
            params.putString("Project", deviceInfo.Project);
            callback.invoke(params);

        } else {
            callback.invoke(params);
        }


    }


    @Override
    public void clearAutoConnectionAddress() {
        mBleManager.clearAutoConnectionAddress();
    }

    @Override
    public void disconnectAndClearAutoConnectionAddress(String address) {
        mBleManager.disconnectAndClearAutoConnectionAddress(address);
    }

    @Override
    public boolean btIsConnectedByAddress(String address) {
        return mBleManager.btIsConnectedByAddress(address);
    }

    @Override
    public boolean sendData(String address, byte[] data) {
        return mBleManager.sendData(address, data);
    }

    @Override
    public boolean isOta() {
        return mBleManager.isOta();
    }

    @Override
    public int startOta() {
        return mBleManager.startOta();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return mBleManager.getDeviceInfo();
    }

    @Override
    public DeviceInformation getDeviceInformation(String address) {
        return mBleManager.getDeviceInformation(address);
    }

    /**
     * Exposed to JS as constants on the module. The four OTA entries are ints, and all the rest
     * are event name strings.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("EVENT_FOUND_DEVICE", EVENT_FOUND_DEVICE);
        constants.put("EVENT_DEVICE_STATE_CHANGE", EVENT_DEVICE_STATE_CHANGE);
        constants.put("EVENT_GET_EQ", EVENT_GET_EQ);
        constants.put("EVENT_GET_VOLUME", EVENT_GET_VOLUME);
        constants.put("EVENT_GET_SOUND_MODE", EVENT_GET_SOUND_MODE);
        constants.put("EVENT_GET_AUDIO_SOURCE", EVENT_GET_AUDIO_SOURCE);
        constants.put("EVENT_GET_DEVICE_INFO", EVENT_GET_DEVICE_INFO);
        constants.put("EVENT_GET_POWER_ON_OFF", EVENT_GET_POWER_ON_OFF);
        constants.put("EVENT_GET_DEVICE_FEATURE", EVENT_GET_DEVICE_FEATURE);
        constants.put("EVENT_NOTIFY_TWS_STATE", EVENT_NOTIFY_TWS_STATE);
        constants.put("EVENT_OTA", EVENT_OTA);
        constants.put("EVENT_OTA_START", EVENT_OTA_START);
        constants.put("EVENT_OTA_STOP_SUCCESS", EVENT_OTA_STOP_SUCCESS);
        constants.put("EVENT_OTA_STOP_FAIL", EVENT_OTA_STOP_FAIL);
        constants.put("EVENT_START_OTA_PROGRESS", EVENT_START_OTA_PROGRESS);
        return constants;
    }


}
