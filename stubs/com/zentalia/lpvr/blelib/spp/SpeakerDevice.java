// Stands in for the Bluetooth speaker (a device that can't be had here), on Robolectric's Bluetooth
// shadows: paired and connected for audio to the phone, serving the RFCOMM socket the app opens.
package com.zentalia.lpvr.blelib.spp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The speaker takes each write the phone makes on the socket as one frame
 * {@code [cmd][0x80][len lo][len hi][payload]} and answers it on its own thread: the frame handlers
 * added by {@link #addFrameHandler} first (the first that returns true has answered it), then its own
 * rules: {@code readVersionCommand} gets the device information ({@code [0x04][0x80][len][0x02]} and
 * the fields set by {@link #put} as JSON); {@code startStreamCommand} starts the microphone stream,
 * {@code stopStreamCommand} stops it. While streaming, every 10 ms it sends 10 ms of 16 kHz 16-bit
 * mono PCM as an audio frame {@code [AUDIO_COMMAND][0x80][len][pcm]}: what {@link #speak} gave, then
 * silence.
 * <p>Robolectric hands every RFCOMM socket out as one shared object until it is reset, and never ends
 * a socket's streams; so the speaker always has the next socket prepared (reset and made anew as soon
 * as the app has connected the last one), watches the one in use, and when the app closes it (or the
 * link breaks) ends the stream the app reads.
 */
public class SpeakerDevice {
    /**
     * No file gives the command of the speaker's audio frames: the app takes the payload of every frame
     * but the 0x04/0x05 replies as audio while it captures, so the stand-in marks them 0x00.
     */
    public static final byte AUDIO_COMMAND = 0x00;
    private static final int AUDIO_FRAME_BYTES = 320;
    private static final int PIPE_SIZE = 1024;
    private static SpeakerDevice current;

    /**
     * Answers one frame from the phone; returns true when it has (no other handler sees it then).
     * Runs on the speaker's thread.
     */
    public interface FrameHandler {
        boolean onFrame(SpeakerDevice speaker, byte[] frame);
    }

    private final String name;
    private final String address;
    private final JsonObject information = new JsonObject();
    private final List<FrameHandler> handlers = new CopyOnWriteArrayList<>();
    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "speaker");
        thread.setDaemon(true);
        return thread;
    });
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothA2dp a2dp;
    private volatile BluetoothSocket next;
    private volatile BluetoothSocket socket;
    private volatile PipedOutputStream toPhone;
    private volatile boolean present = true;
    private volatile boolean answering = true;
    private volatile boolean streaming;
    private volatile boolean discovering;
    private byte[] microphone = new byte[0];
    private int microphoneOffset;

    public SpeakerDevice(String name, String address) {
        this.name = name;
        this.address = address;
        put("MainVersion", "1.0");
        put("SubVersion", "1.0");
        put("Project", name);
        put("dsp", "1.0");
    }

    /**
     * Turns the speaker on next to the phone: bonded, connected for audio (so the phone's Bluetooth
     * is on and its A2DP profile lists the speaker), and ready for the RFCOMM connection. Call it
     * before the app makes its Bluetooth manager, once. A speaker switched on before is switched off.
     */
    public SpeakerDevice switchOn() {
        if (current != null && current != this) {
            current.switchOff();
        }
        current = this;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        prepareSocket();
        radio.scheduleWithFixedDelay(this::watch, 10, 10, TimeUnit.MILLISECONDS);
        return this;
    }

    /**
     * Sets one field of the device information it answers with (MainVersion, SubVersion, Project,
     * Hardware, dsp, ...).
     */
    public SpeakerDevice put(String key, String value) {
        synchronized (information) {
            information.addProperty(key, value);
        }
        return this;
    }

    public void addFrameHandler(FrameHandler handler) {
        handlers.add(handler);
    }

    /**
     * Sends one frame to the phone (from the speaker's thread); dropped when no link is up.
     */
    public void send(byte[] frame) {
        final byte[] copy = frame.clone();
        radio.execute(() -> write(copy));
    }

    /**
     * Every frame the phone has written, in order.
     */
    public List<byte[]> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /**
     * What the microphone hears next: 16 kHz 16-bit mono PCM, streamed while the phone has the stream
     * started.
     */
    public void speak(byte[] pcm) {
        radio.execute(() -> {
            microphone = pcm.clone();
            microphoneOffset = 0;
        });
    }

    public boolean isLinked() {
        return socket != null;
    }

    /**
     * false: the speaker leaves RFCOMM connects unanswered (they hang until the phone gives up).
     */
    public void setAnswering(boolean answering) {
        radio.execute(() -> {
            this.answering = answering;
            prepareSocket();
        });
    }

    /**
     * The RFCOMM link breaks; the speaker stays, so the phone can connect again.
     */
    public void dropLink() {
        radio.execute(this::endLink);
    }

    /**
     * The speaker leaves (out of range or off): no longer connected for audio, the link breaks and
     * connects fail.
     */
    public void goAway() {
        radio.execute(() -> {
            present = false;
            shadowOf(a2dp).removeDevice(device);
            endLink();
            prepareSocket();
        });
    }

    /**
     * Goes away and stops its thread.
     */
    public void switchOff() {
        goAway();
        radio.shutdown();
        try {
            radio.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (current == this) {
            current = null;
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /**
     * For tests: the app keeps its Bluetooth manager for the life of the process, but each Robolectric
     * test is a new start with new Bluetooth; this makes the next setProtocolType build it anew.
     */
    public static void forgetBtManager() throws ReflectiveOperationException {
        Field field = LPAVSManager.class.getDeclaredField("btManager");
        field.setAccessible(true);
        field.set(LPAVSManager.getInstance(), null);
    }

    /**
     * Makes the socket the app's next createRfcommSocketToServiceRecord returns, with its output
     * coming here; a speaker that is away or not answering makes its connect fail or hang.
     */
    private void prepareSocket() {
        ShadowBluetoothDevice.reset();
        final BluetoothSocket next;
        try {
            next = device.createRfcommSocketToServiceRecord(BtConfig.sppUuid);
        } catch (IOException e) {
            return;
        }
        shadowOf(next).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                final byte[] frame = Arrays.copyOfRange(b, off, off + len);
                frames.add(frame);
                radio.execute(() -> {
                    // the phone may write and close before the socket is seen connected
                    promote(next);
                    onFrame(frame);
                });
            }
        });
        if (!present) {
            try {
                next.close();
            } catch (IOException ignored) {
            }
        } else if (!answering) {
            shadowOf(next).blockConnect();
        }
        this.next = next;
    }

    /**
     * The prepared socket is the link now; the next one is made.
     */
    private void promote(BluetoothSocket connected) {
        if (connected == next) {
            toPhone = shadowOf(connected).getInputStreamFeeder();
            socket = connected;
            prepareSocket();
        }
    }

    private void watch() {
        if (next != null && next.isConnected()) {
            promote(next);
        }
        if (socket != null && !socket.isConnected()) {
            // The phone closed the socket.
            endLink();
        }
        if (streaming && socket != null) {
            byte[] pcm = new byte[AUDIO_FRAME_BYTES];
            int n = Math.min(pcm.length, microphone.length - microphoneOffset);
            System.arraycopy(microphone, microphoneOffset, pcm, 0, n);
            microphoneOffset += n;
            write(frame(AUDIO_COMMAND, pcm));
        }
        reportDiscovery();
    }

    /**
     * Ends the stream the app reads (its read returns -1).
     */
    private void endLink() {
        streaming = false;
        if (socket == null) {
            return;
        }
        try {
            socket.close();
            toPhone.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    private void onFrame(byte[] frame) {
        for (FrameHandler handler : handlers) {
            if (handler.onFrame(this, frame)) {
                return;
            }
        }
        if (Arrays.equals(frame, InstructionConstants.readVersionCommand)) {
            String json;
            synchronized (information) {
                json = information.toString();
            }
            byte[] text = json.getBytes(StandardCharsets.UTF_8);
            byte[] payload = new byte[text.length + 1];
            payload[0] = InstructionConstants.readVersionCommand[4];
            System.arraycopy(text, 0, payload, 1, text.length);
            write(frame(InstructionConstants.readVersionCommand[0], payload));
        } else if (Arrays.equals(frame, InstructionConstants.startStreamCommand)) {
            streaming = true;
        } else if (Arrays.equals(frame, InstructionConstants.stopStreamCommand)) {
            streaming = false;
        }
    }

    public static byte[] frame(byte command, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = command;
        frame[1] = (byte) 0x80;
        frame[2] = (byte) payload.length;
        frame[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    /**
     * Writes while the link is up, waiting (up to a second) for room in the phone's read buffer so a
     * phone that stopped reading never blocks the speaker.
     */
    private void write(byte[] data) {
        BluetoothSocket socket = this.socket;
        try {
            for (int waited = 0; socket != null && socket.getInputStream().available() + data.length > PIPE_SIZE; waited += 5) {
                if (waited > 1000) {
                    return;
                }
                Thread.sleep(5);
            }
            if (socket != null && socket.isConnected()) {
                toPhone.write(data);
                toPhone.flush();
            }
        } catch (IOException ignored) {
            // the link has ended
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Robolectric's adapter only records that a discovery runs; the stand-in reports itself to it as
     * the stack would: started, found (while present), finished.
     */
    private void reportDiscovery() {
        boolean now = adapter.isDiscovering();
        if (now == discovering) {
            return;
        }
        discovering = now;
        if (now) {
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            if (present) {
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, name));
            }
        } else {
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    private void broadcast(final Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }
}
