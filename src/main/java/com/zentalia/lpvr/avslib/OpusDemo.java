/*
 * Holds an OpusDecoder that the constructor sets up once for 16000 Hz mono audio with 320-sample
 * frames, which is 20 ms per frame.
 */
package com.zentalia.lpvr.avslib;

import com.score.rahasak.utils.OpusDecoder;

public class OpusDemo {

    private OpusDecoder decoder;
    private int frameSize = 320;

    public OpusDemo() {

        initDecoder();
    }

    private void initDecoder() {
        if (decoder == null) {
            decoder = new OpusDecoder();

            decoder.init(16000, 1, frameSize);
        }
    }
}
