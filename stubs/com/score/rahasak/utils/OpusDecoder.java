/*
 * Stand-in for com.score.rahasak.utils.OpusDecoder, a third-party JNI wrapper over the native Opus
 * decoder, which can't be had. Only what the code calls: making a decoder and setting it up.
 */
package com.score.rahasak.utils;

public class OpusDecoder {
    private int sampleRate;
    private int channels;
    private int frameSize;

    /**
     * Sets the decoder up for PCM at sampleRate Hz with the given channels, frameSize samples a frame.
     */
    public void init(int sampleRate, int channels, int frameSize) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.frameSize = frameSize;
    }
}
