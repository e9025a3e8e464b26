package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zentalia.lpvr.avslib.requestbody.DataRequestBody;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import app.log.Logger;

/**
 * The phone microphone: records 16 kHz 16-bit mono PCM into a speech request, and routes call
 * audio over Bluetooth SCO for comms. Switching SCO on is the record mode and switching it off the
 * playback mode; both are told to the AVS listeners.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    /**
     * 16-bit mono at this rate is 32000 bytes a second.
     */
    static final int SAMPLE_RATE = 16000;
    private final LPAVSManager manager;
    private final AudioManager audioManager;
    /**
     * Set by startRecord and stopRecord on the caller's thread, and read by the loop on the pooled
     * thread.
     */
    private volatile boolean recording;

    AudioRecorder(Context context, LPAVSManager manager) {
        this.manager = manager;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Reads on a pooled thread until stopRecord; every buffer goes into body and then to the
     * manager for the meter and the end of speech. Does nothing while a recording runs.
     */
    synchronized void startRecord(final DataRequestBody body) {
        // The flag is checked under the lock, so two startRecord calls can't start two recorders.
        if (recording) {
            return;
        }
        recording = true;
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                AudioRecord audioRecord = null;
                try {
                    // At least 3200 bytes, which is 100 ms of audio at 32000 bytes a second.
                    int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    audioRecord.startRecording();
                    Logger.info(TAG, "start record, buffer = " + bufferSize);
                    byte[] buffer = new byte[bufferSize];
                    while (recording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        // A negative count is an error code from AudioRecord and ends the
                        // recording. A count of 0 just reads again.
                        if (read < 0) {
                            Logger.error(TAG, "record read error = " + read);
                            break;
                        }
                        if (read > 0) {
                            body.write(buffer, 0, read);
                            // The manager gets the same buffer, which the next read overwrites, so
                            // it must use the data before returning.
                            manager.onAudioCaptured(buffer, read);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "record error : " + e.toString());
                } finally {
                    if (audioRecord != null) {
                        try {
                            audioRecord.stop();
                        } catch (Exception ignored) {
                        }
                        audioRecord.release();
                    }
                    // Cleared in finally, so an error or a failed read also ends the state and
                    // allows a new startRecord.
                    recording = false;
                    Logger.info(TAG, "stop record");
                }
            }
        });
    }

    void stopRecord() {
        recording = false;
    }

    boolean isRecording() {
        return recording;
    }

    /**
     * Routes call audio to the Bluetooth headset. The callback, if any, runs once the route is
     * asked for.
     */
    public void startSco(Runnable callback) {
        Logger.info(TAG, "startSco");
        // Communication mode is set before SCO is started.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        for (AVSListener listener : manager.getAVSListeners()) {
            listener.lpAvsRecorderModeRecord();
        }
        if (callback != null) {
            callback.run();
        }
    }

    public void stopSco(Runnable callback) {
        Logger.info(TAG, "stopSco");
        // Undoes startSco in reverse order.
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        for (AVSListener listener : manager.getAVSListeners()) {
            listener.lpAvsRecorderModePlayback();
        }
        if (callback != null) {
            callback.run();
        }
    }
}
