// Stands in for the BLE speaker, a device that can't be had here: on Robolectric's Bluetooth/GATT
// shadows it advertises, takes GATT links, exposes its service and answers what the app writes.
package com.zentalia.bluetooth_utils2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.zentalia.oontz_component.BleConstants;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * One speaker, known by its address. While on and not linked it advertises every 100 ms to each LE
 * scan that its filters let through: the service UUID and the manufacturer structure
 * {@code 0F FF <company 2> <MAC 6> <device type 2> <customer id 2> <flag1> <flag2>}. It takes the
 * GATT links the app opens (while off it refuses them with GATT error 133), exposes the service of
 * BleConstants (placeholder UUIDs) with the notify characteristic (and its 0x2902 descriptor) and the
 * write characteristic, and once notifications are on answers each command frame
 * {@code 00 70 <cmd> 80 <len 2> <params>} with
 * {@code 00 70 00 80 <len 2> <cmd|0x8000 2> <error 2> <data length 2> <data>} (little-endian); an
 * unknown command gets error 1, missing parameters error 4. A get answers what the last set stored.
 * Firmware: command 0x0A {@code 02 <chip> <1 enter, 2 leave>} switches its update mode; JieLi (chip 1)
 * takes the raw writes as the image; Actions (chips 2, 3) answers the Actions OTA packets (head
 * 0xAA55) and checks the image against the handshake's size and CRC32; BA2 frames ({@code 09 <cmd>
 * 80 <len 2> <sub-TLVs>}) are answered at any time, the image size being the first 4 bytes
 * (little-endian) of the 16-byte header the app sends.
 */
public class BleSpeaker {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int GATT_ERROR = 133;
    private static final int COMPANY_ID = 0xFFFF;
    private static final int DEVICE_TYPE = 0x0001;
    private static final int CUSTOMER_ID = 0x001E;
    public static final String MODULE = "SPK01";
    private static final int BA2_BLOCK = 256;
    private static final int BA2_WINDOW = 16 * BA2_BLOCK;

    public final String address;
    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // the speaker's own thread, one task at a time, gone when idle
    private final ExecutorService device = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private volatile boolean on;
    private volatile Link link;
    private volatile boolean leaving;
    /** Links the speaker has taken. */
    public volatile int links;
    /** The firmware images that updates completed, in their order. */
    public final List<byte[]> firmware = new CopyOnWriteArrayList<>();

    private int bass = 6, treble = 4, eqMode = 1, sync = 1, left = 20, right = 20;
    private int soundMode, soundModeDevice1, soundModeDevice2, audioSource = 1, mix;
    private int power = 1, battery = 80, charging, maxPower = 10, rfPower = 6;
    private int surroundMode = 1, surroundRole = 1, surroundCommand;
    private final byte[] features = {0x01, 0x03, 0x0F, 0x1B, 0x03, 0x02, 0x01};
    private final String mainVersion = "1.0.0", subVersion = "1.0.0", project = "P1";

    private int otaChip;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int imageSize, received = -1;
    private long imageCrc;
    private byte partIndex;
    private boolean handshaken, finished;
    private int windowStart, windowLength, windowBlocks, windowReceived;
    private byte[] ba2Image;

    /** A speaker in range, off until powerOn. */
    public BleSpeaker(String address, String name) {
        this.address = address;
        this.name = name;
        shadowOf(device()).setName(name);
        shadowOf(device()).setGattConnectionInterceptor(gatt -> handler.postDelayed(() -> accept(gatt), 20));
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Switches on: the speaker advertises and takes links. */
    public void powerOn() {
        on = true;
        handler.post(this::advertise);
    }

    /** Switches off: the link drops, and a link attempt fails as the stack reports it (GATT error 133). */
    public void powerOff() {
        on = false;
        dropLink();
    }

    /** The link is lost without notice, as when the speaker goes out of range. */
    public void dropLink() {
        Link current = link;
        if (current != null) {
            handler.post(() -> shadowOf(current.gatt).notifyDisconnection(address));
        }
    }

    /** Tells the app with the link command (0x800C, 1) that it leaves, and drops the link on the reply. */
    public void leave() {
        device.execute(() -> {
            leaving = true;
            send(new byte[]{0x00, 0x70, 0x0C, (byte) 0x80, 0x01, 0x00, 0x01});
        });
    }

    private void advertise() {
        if (!on) {
            return;
        }
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (link == null && scanner != null) {
            ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(record()), -50, System.nanoTime());
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                boolean passes = scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters()) {
                    passes |= filter.matches(result);
                }
                if (passes && scan.scanCallback() != null) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        handler.postDelayed(this::advertise, 100);
    }

    private byte[] record() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // The record is 39 bytes plus the name, more than the 31 bytes a legacy BLE advertisement
        // holds.
        ByteBuffer buffer = ByteBuffer.allocate(3 + 18 + 16 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{0x02, 0x01, 0x06, 0x11, 0x07});
        UUID service = UUID.fromString(BleConstants.SERVICE_UUID);
        buffer.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        buffer.put((byte) 0x0F).put((byte) 0xFF).putShort((short) COMPANY_ID);
        for (String part : address.split(":")) {
            buffer.put((byte) Integer.parseInt(part, 16));
        }
        buffer.putShort((short) DEVICE_TYPE).putShort((short) CUSTOMER_ID).put((byte) 0).put((byte) 0);
        buffer.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return buffer.array();
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        if (!on) {
            app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleConstants.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(BleConstants.NOTIFY_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleConstants.WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        link = new Link(gatt, app, notify);
        shadowOf(gatt).setGattCallback(link);
        links++;
        shadowOf(gatt).notifyConnection(address);
    }

    private void send(byte[] value) {
        Link current = link;
        if (current != null && current.notifying) {
            current.app.onCharacteristicChanged(current.gatt, current.notify, value);
        }
    }

    private void receive(byte[] frame) {
        if (frame.length == 0) {
            // the app's reply to the link command
            if (leaving) {
                leaving = false;
                dropLink();
            }
        } else if (otaChip == 1 && !(frame.length == 9 && frame[0] == 0x00 && frame[2] == 0x0A)) {
            image.write(frame, 0, frame.length);
        } else if (frame.length >= 16 && (frame[0] & 0xff) == 0xAA && (frame[1] & 0xff) == 0x55) {
            actions(frame);
        } else if (frame.length >= 5 && frame[0] == 0x09 && (frame[2] & 0xff) == 0x80) {
            ba2(frame);
        } else if (frame.length >= 6 && frame[0] == 0x00 && frame[1] == 0x70 && (frame[3] & 0xff) == 0x80) {
            send(answer(frame[2] & 0xff, Arrays.copyOfRange(frame, 6, frame.length)));
        }
    }

    private byte[] answer(int cmd, byte[] params) {
        int[] needs = {0, 2, 0, 3, 0, 2, 0, 2, 0, 0, 3, 0, 0, 0, 1, 0, 0, 1, 0, 3, 0};
        if (cmd < needs.length && params.length < needs[cmd]) {
            return reply(cmd, 4);
        }
        switch (cmd) {
            case 0x01: // set EQ: bass, treble and, when sent, the EQ mode
                bass = params[0];
                treble = params[1];
                eqMode = params.length > 2 ? params[2] : eqMode;
                return reply(cmd, 0);
            case 0x02:
                return reply(cmd, 0, bass, treble, eqMode);
            case 0x03:
                sync = params[0];
                left = params[1];
                right = params[2];
                return reply(cmd, 0);
            case 0x04:
                return reply(cmd, 0, sync, left, right);
            case 0x05: // set sound mode: the mode and the device's mode
                soundMode = params[0];
                soundModeDevice1 = params[1];
                return reply(cmd, 0);
            case 0x06:
                return reply(cmd, 0, soundMode, soundModeDevice1, soundModeDevice2);
            case 0x07:
                audioSource = params[0];
                mix = params[1];
                return reply(cmd, 0);
            case 0x08:
                return reply(cmd, 0, audioSource, mix);
            case 0x0A: // update mode: chip, enter (1) or leave (2)
                if (params[2] == 1) {
                    otaChip = params[1];
                    image.reset();
                    received = -1;
                    handshaken = finished = false;
                } else {
                    if (otaChip == 1) {
                        firmware.add(image.toByteArray());
                    }
                    otaChip = 0;
                }
                return reply(cmd, 0);
            case 0x0B:
                return reply(cmd, 0, features);
            case 0x0D:
                return reply(cmd, 0, ("{\"DeviceName\":\"" + name + "\",\"MainVersion\":\"" + mainVersion + "\",\"SubVersion\":\""
                        + subVersion + "\",\"Project\":\"" + project + "\"}").getBytes(StandardCharsets.UTF_8));
            case 0x0E:
                power = params[0];
                return reply(cmd, 0);
            case 0x0F:
                return reply(cmd, 0, power);
            case 0x10:
                return reply(cmd, 0, battery, charging);
            case 0x11:
                rfPower = params[0];
                return reply(cmd, 0);
            case 0x12:
                return reply(cmd, 0, maxPower, rfPower);
            case 0x13: // set surround: its third byte is the command
                surroundCommand = params[2];
                return reply(cmd, 0);
            case 0x14:
                return reply(cmd, 0, surroundMode, surroundRole, surroundCommand);
            default:
                return reply(cmd, 1);
        }
    }

    private static byte[] reply(int cmd, int error, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return reply(cmd, error, bytes);
    }

    private static byte[] reply(int cmd, int error, byte[] data) {
        return ByteBuffer.allocate(12 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x00).put((byte) 0x70)
                .put((byte) 0x00).put((byte) 0x80).putShort((short) (6 + data.length)).putShort((short) (0x8000 | cmd))
                .putShort((short) error).putShort((short) data.length).put(data).array();
    }

    /**
     * Actions OTA, key = (group << 8) | code: 3 queries, 4 commands, 5 answers. Version (112) is
     * answered with PID, VID, version and module; the handshake (4,112) gives part, image size,
     * packet count and CRC32; the state (3,113) answers the last good packet, or 0 (send again), 2
     * (image complete and good) or 3 (bad) once finished (4,116).
     */
    private void actions(byte[] packet) {
        int key = ((packet[4] & 0xff) << 8) | (packet[5] & 0xff);
        ByteBuffer payload = ByteBuffer.wrap(packet, 16, packet.length - 16).slice().order(ByteOrder.LITTLE_ENDIAN);
        switch (key) {
            case 0x0370:
                byte[] version = new byte[16];
                version[0] = 1;
                version[2] = 2;
                System.arraycopy("1000".getBytes(StandardCharsets.US_ASCII), 0, version, 4, 4);
                System.arraycopy(MODULE.getBytes(StandardCharsets.US_ASCII), 0, version, 8, MODULE.length());
                send(actionsPacket(0x0570, version));
                break;
            case 0x0470:
                partIndex = payload.get(0);
                imageSize = payload.getInt(1);
                imageCrc = payload.getInt(7) & 0xFFFFFFFFL;
                image.reset();
                received = -1;
                handshaken = true;
                finished = false;
                break;
            case 0x0372:
                send(actionsPacket(0x0572, new byte[]{(byte) (handshaken ? 2 : 0)}));
                break;
            case 0x0471:
                int index = payload.getShort(1) & 0xffff;
                if (index == received + 1) {
                    image.write(packet, 16 + 3, packet.length - 16 - 3);
                    received = index;
                }
                break;
            case 0x0371:
                int state = received < 0 ? 0 : 1;
                if (finished) {
                    CRC32 crc = new CRC32();
                    crc.update(image.toByteArray());
                    state = image.size() == imageSize && crc.getValue() == imageCrc ? 2 : 3;
                }
                byte[] answer = new byte[12];
                answer[8] = (byte) Math.max(received, 0);
                answer[9] = (byte) (Math.max(received, 0) >> 8);
                answer[10] = partIndex;
                answer[11] = (byte) state;
                send(actionsPacket(0x0571, answer));
                break;
            case 0x0474:
                finished = true;
                break;
            case 0x0472: // confirm: the image is taken
                firmware.add(image.toByteArray());
                break;
            default:
                break;
        }
    }

    private static byte[] actionsPacket(int key, byte[] payload) {
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xff;
        }
        return ByteBuffer.allocate(16 + payload.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0xAA).put((byte) 0x55)
                .putShort((short) 0).put((byte) (key >> 8)).put((byte) key).putShort((short) (16 + payload.length))
                .putShort((short) 0).putShort((short) 0).putShort((short) sum).putShort((short) 0).put(payload).array();
    }

    /**
     * BA2: status check (1) is answered with code 100000, the parameters (2) with the block size and
     * send flag 0, the app's ready notice (9) with a request (3) for a window of blocks (start,
     * length, bitmap of the blocks wanted), each block (4) is stored; when the image is whole the
     * result (6) is 1.
     */
    private void ba2(byte[] frame) {
        ByteBuffer sub = ByteBuffer.wrap(frame, 5, frame.length - 5).slice().order(ByteOrder.LITTLE_ENDIAN);
        switch (frame[1]) {
            case 0x01:
                for (int at = 0; at + 3 <= sub.limit(); at += 3 + (sub.getShort(at + 1) & 0xffff)) {
                    if (sub.get(at) == 0x03) {
                        ba2Image = new byte[sub.getInt(at + 3)];
                    }
                }
                send(ba2Frame(1, ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x7F).putShort((short) 4)
                        .putInt(ba2Image != null && ba2Image.length > 0 ? 100000 : 100001).array()));
                break;
            case 0x02:
                send(ba2Frame(2, ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putShort(13, (short) BA2_BLOCK).array()));
                break;
            case 0x09:
                requestWindow(0);
                break;
            case 0x04:
                int at = windowStart + (frame[5] & 0xff) * BA2_BLOCK;
                System.arraycopy(frame, 6, ba2Image, at, Math.min(frame.length - 6, ba2Image.length - at));
                if (++windowReceived == windowBlocks) {
                    if (windowStart + windowLength < ba2Image.length) {
                        requestWindow(windowStart + windowLength);
                    } else {
                        firmware.add(ba2Image);
                        send(ba2Frame(6, new byte[]{0, 0, 0, 1}));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void requestWindow(int start) {
        windowStart = start;
        windowLength = Math.min(BA2_WINDOW, ba2Image.length - start);
        windowBlocks = (windowLength + BA2_BLOCK - 1) / BA2_BLOCK;
        windowReceived = 0;
        send(ba2Frame(3, ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).putInt(3, start).putInt(10, windowLength)
                .putShort(15, (short) (BA2_WINDOW / BA2_BLOCK / 8)).array()));
    }

    private static byte[] ba2Frame(int cmd, byte[] sub) {
        return ByteBuffer.allocate(5 + sub.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x09).put((byte) cmd)
                .put((byte) 0x80).putShort((short) sub.length).put(sub).array();
    }

    /** The speaker's end of one link: it sees what the app writes, and passes every event on to the app. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        volatile boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                link = null;
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid())) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            app.onCharacteristicWrite(gatt, characteristic, status);
            device.execute(() -> receive(frame));
        }
    }
}
