/*
 * Callback contract for tracing a voice request through recording, upload, playback and data
 * sizes; implementers must supply every method.
 */
package com.zentalia.lpvr.lpvrlistener;

public interface AVSDebugListener {
    void start();
    void complete();
    void recognizeAVS();
    void upLoaded(long uploadTime);
    void playBegin();
    void playbackStoped();
    void decodeData(int size);
    void receivedBleDataLength(int datalength);
    void StopRecord(int audioDataLength);
}
