/*
 * Thin Java wrapper whose methods forward straight to native decoder functions in the "mad"
 * library, which is loaded when the class is first initialized.
 */
package com.zentalia.mp3decode;

public class MP3Decoder {
    static {
        System.loadLibrary("mad");

    }

    public native boolean nativeInitDecoder();

    public native boolean nativeReset();

    public native int nativeDecodeBytes(short []buffer);

    public native int nativeWriteBuffer(byte[] buffer);

    public native int nativeGetSamplerate();

    /**
     * Discards the native success flag, so callers cannot tell whether initialization worked.
     */
    public void initDecoder(){
        nativeInitDecoder();
    }

    public int writeBuffer( byte[] buffer){
        return nativeWriteBuffer(buffer);
    }

    public int decode( short []buffer){
        return nativeDecodeBytes(buffer);
    }

    public int getSamplerate(){
        return nativeGetSamplerate();
    }

    public boolean reset() {
        return nativeReset();
    }
}
