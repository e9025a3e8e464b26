/*
 * Stand-in for libmad ("mad"), the native MP3 decoder behind com.zentalia.mp3decode.MP3Decoder, which
 * can't be had. A Robolectric shadow of MP3Decoder: it takes the place of the library load and of
 * the native methods, keeps the bytes written to it, finds the MPEG audio layer III frames in them
 * and gives each frame's samples (interleaved 16-bit PCM) as silence, at the frames' sample rate.
 * Robolectric uses it once it is listed under shadows= in robolectric.properties.
 */
package com.zentalia.mp3decode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@Implements(value = MP3Decoder.class, isInAndroidSdk = false)
public class ShadowMP3Decoder {
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private ByteArrayOutputStream input = new ByteArrayOutputStream();
    private int sampleRate;

    /**
     * The library load: nothing to load.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public boolean nativeInitDecoder() {
        return nativeReset();
    }

    @Implementation
    public boolean nativeReset() {
        input = new ByteArrayOutputStream();
        sampleRate = 0;
        return true;
    }

    @Implementation
    public int nativeWriteBuffer(byte[] buffer) {
        input.write(buffer, 0, buffer.length);
        return buffer.length;
    }

    @Implementation
    public int nativeGetSamplerate() {
        return sampleRate;
    }

    /**
     * Decodes the next whole frame into buffer: the number of samples written, 0 when no whole frame
     * is buffered yet or buffer is too small for one.
     */
    @Implementation
    public int nativeDecodeBytes(short[] buffer) {
        byte[] data = input.toByteArray();
        for (int i = 0; i + 4 <= data.length; i++) {
            int b1 = data[i + 1] & 0xFF, b2 = data[i + 2] & 0xFF, b3 = data[i + 3] & 0xFF;
            int version = (b1 >> 3) & 3, bitrateIndex = b2 >> 4, rateIndex = (b2 >> 2) & 3;
            // frame sync, layer III, a known version, bitrate and sample rate
            if ((data[i] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || ((b1 >> 1) & 3) != 1 || version == 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                continue;
            }
            int rate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            int length = (version == 3 ? 144 : 72) * bitrate / rate + ((b2 >> 1) & 1);
            int samples = (version == 3 ? 1152 : 576) * (((b3 >> 6) & 3) == 3 ? 1 : 2);
            if (i + length > data.length || buffer.length < samples) {
                return 0;
            }
            sampleRate = rate;
            Arrays.fill(buffer, 0, samples, (short) 0);
            input = new ByteArrayOutputStream();
            input.write(data, i + length, data.length - i - length);
            return samples;
        }
        return 0;
    }
}
