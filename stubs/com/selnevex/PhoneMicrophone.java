// Stands in for the phone's microphone (no audio input here): a source for Robolectric's AudioRecord.
package com.selnevex;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * What the phone's microphone hears once it is opened (a source for Robolectric's AudioRecord):
 * one second of speech (noise), then digital silence, as 16 kHz 16-bit mono PCM in real time.
 * Keeps what it gave.
 */
class PhoneMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private static final int SPEECH_BYTES = 32000;
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private final Random random = new Random(7);

    /**
     * Every AudioRecord opened from now on hears its own utterance (Robolectric asks for the source
     * at each read).
     */
    static void speakToEachRecording() {
        Map<AudioRecord, PhoneMicrophone> microphones = Collections.synchronizedMap(new WeakHashMap<AudioRecord, PhoneMicrophone>());
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new PhoneMicrophone()));
    }

    @Override
    public synchronized int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
        try {
            // Sleeps even when not blocking, unlike AudioRecord's non-blocking read; 16 kHz 16-bit
            // mono is 32 bytes per ms.
            Thread.sleep(size / 32);
        } catch (InterruptedException e) {
            return 0;
        }
        for (int i = offset; i + 1 < offset + size; i += 2) {
            int sample = heard.size() + i - offset < SPEECH_BYTES ? random.nextInt(16000) - 8000 : 0;
            buffer[i] = (byte) sample;
            buffer[i + 1] = (byte) (sample >> 8);
        }
        heard.write(buffer, offset, size);
        return size;
    }

    synchronized byte[] heard() {
        return heard.toByteArray();
    }

    synchronized int size() {
        return heard.size();
    }
}
