/*
 * Turns 16-bit PCM chunks or raw byte buffers into a volume level from 0.05 to 1 and reports it to
 * AVSListener instances about every 200 ms. isPausing and updateRecordVolume each compute a value
 * per chunk. When that value falls in [0, 1], it is added to a window; the first such value opens
 * the window and schedules a message on a main-looper Handler. When the message fires, the window
 * average is rounded up to a step and sent to the listeners, and the window closes. All state is
 * static and shared by both entry points.
 */
package com.zentalia.lpvr.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.lpvrlistener.AVSListener;

import java.util.List;

public class VolumeWaveUtil {
    private static final int ONE_SEC = 32000;
    /**
     * Weighted running average of window energies. It stays 0 until the first nonzero window, so
     * the first pause score is 0.
     */
    private static double mAvgEnergy = 0;//历史平均能量
    /**
     * True while a window is collecting values; only the handler and resetAllData clear it.
     */
    private static boolean isWindowOpen;
    private static float mDbCount;
    private static int mDbSize;
    private static final int VOLUMEWAVE_MSG = 666;
    /**
     * Replaced on every call to isPausing or updateRecordVolume, so the handler notifies whichever
     * list was passed last.
     */
    private static List<AVSListener> mAvsListeners;

    public static boolean isPausing(int length, byte[] pcmdata, List<AVSListener> listeners) {
        mAvsListeners = listeners;
        double pauseScore = getPauseScore(length, pcmdata);
        // db lies in [0, 1] only when pauseScore is at most 1, which means the current energy is
        // at least the running average. Example: average 300 and window 600 give score 0.5 and db
        // 0.5.
        float db = (float) (1 - pauseScore);
        if (db >= 0 && db <= 1) {
            if (!isWindowOpen) {
                isWindowOpen = true;
                mDbCount = 0;
                mDbSize = 0;
                if (mHandler.hasMessages(VOLUMEWAVE_MSG)) {
                    mHandler.removeMessages(VOLUMEWAVE_MSG);
                }
                mHandler.sendEmptyMessageDelayed(VOLUMEWAVE_MSG, 200);
            }
            mDbSize++;
            mDbCount += db;
        }
        // A pause means the average is more than 7 times the current energy. An average of 700
        // against 90 gives about 7.8, which is true; 700 against 100 gives exactly 7, which is
        // false.
        if (pauseScore > 7) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 获取静音得分
     *
     * @param pcm16sData pcm数据
     * @return 静音得分
     */
    private static double getPauseScore(int length, byte[] pcm16sData) {
        long shortRms = getRms(length, ONE_SEC, pcm16sData);
        // A silent window returns 0 without touching the average, which also avoids dividing by
        // zero.
        if (shortRms == 0) {
            return 0;
        }
        double pauseScore = mAvgEnergy / shortRms;
        // The new average keeps two thirds of the old one: 300 and 600 give (600 + 600) / 3 = 400.
        // The score above uses the average from before this update.
        mAvgEnergy = (mAvgEnergy * 2 + shortRms) / 3;
        return pauseScore;
    }

    /**
     * 获取指定时间内的能量总和
     *
     * @param pcm16sData 音频数据
     * @param windowBytes 字节数
     * @return 能量和
     */
    private static long getRms(int length, int windowBytes, byte[] pcm16sData) {
        // Sums squared 16-bit samples over the last windowBytes bytes before length. No mean or root is
        // taken.
        int rmsStart = length - windowBytes;
        if (rmsStart < 0) {
            rmsStart = 0;
        }
        // Rounding up to an even offset keeps each pair aligned as a low byte followed by a high
        // byte.
        if (rmsStart % 2 != 0) {
            rmsStart++;
        }
        long total = 0;
        for (int k = rmsStart; k < length; k += 2) {
            short data = getShort(pcm16sData[k], pcm16sData[k + 1]);
            // The product is an int. The largest square, 32768 squared, still fits before it is
            // added to the long.
            total += data * data;
        }
        return total;
    }

    /**
     * 重置所有数据
     */
    public static void resetAllData() {
        mAvgEnergy = 0;
        // A message that is already scheduled is not removed. When it fires, mDbSize is 0 and the
        // NaN check closes the window without notifying anyone.
        isWindowOpen = false;
        mDbCount = 0;
        mDbSize = 0;
    }

    /**
     * 计算音量
     *
     * @param buffer 音频流
     * @param size   大小
     */
    public static void updateRecordVolume(byte[] buffer, int size, List<AVSListener> listeners) {
        mAvsListeners = listeners;
        int volume = 0;
        for (int i = 0; i < size; i++) {
            // The byte is widened to int before Math.abs, so -128 becomes 128.
            volume += Math.abs(buffer[i]);
        }
        // This is the mean absolute byte divided by 100. Bytes 10, -20, 30 and -40 give 100 / 4 /
        // 100 = 0.25. Means above 100 exceed 1 and are not counted, and size 0 gives NaN, which
        // fails both comparisons.
        float db = ((float) volume / size) / 100f;
        if (db >= 0 && db <= 1) {
            if (!isWindowOpen) {
                isWindowOpen = true;
                mDbCount = 0;
                mDbSize = 0;
                if (mHandler.hasMessages(VOLUMEWAVE_MSG)) {
                    mHandler.removeMessages(VOLUMEWAVE_MSG);
                }
                mHandler.sendEmptyMessageDelayed(VOLUMEWAVE_MSG, 200);
            }
            mDbSize++;
            mDbCount += db;
        }
    }

    /**
     * Bound to the main looper, so closing the window and notifying listeners run on the main
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == VOLUMEWAVE_MSG) {
                // Float 0 / 0 is NaN, whose string form is "NaN". This happens when no value was
                // added after the window opened.
                float db = mDbCount / mDbSize;
                if (TextUtils.equals("NaN", db + "")) {
                    isWindowOpen = false;
                    return;
                }
                // Rounds up to the next step: 0.04 becomes 0.05, 0.23 becomes 0.3 and 0.95 becomes
                // 1. A value exactly on a step, such as 0.3, matches no branch and stays as it is.
                if (db < 0.05f) {
                    db = 0.05f;
                } else if (db > 0.05f && db < 0.1f) {
                    db = 0.1f;
                } else if (db > 0.1f && db < 0.2f) {
                    db = 0.2f;
                } else if (db > 0.2f && db < 0.3f) {
                    db = 0.3f;
                } else if (db > 0.3f && db < 0.4f) {
                    db = 0.4f;
                } else if (db > 0.4f && db < 0.5f) {
                    db = 0.5f;
                } else if (db > 0.5f && db < 0.6f) {
                    db = 0.6f;
                } else if (db > 0.6f && db < 0.7f) {
                    db = 0.7f;
                } else if (db > 0.7f && db < 0.8f) {
                    db = 0.8f;
                } else if (db > 0.8f && db < 0.9f) {
                    db = 0.9f;
                } else if (db > 0.9f && db < 1.0f) {
                    db = 1;
                }
                Log.e("VolumeWaveUtil", "db = " + db);
                if (mAvsListeners != null) {
                    for (AVSListener listener : mAvsListeners) {
                        listener.recordMeterLevel(db);
                    }
                }
                // Closing the window lets the next in-range value open a new one and schedule the
                // next report.
                isWindowOpen = false;
            }
            super.handleMessage(msg);
        }
    };

    private static short getShort(byte argB1Low, byte argB2High) {
        // The low byte is masked so its sign does not spread, and the high byte's sign becomes the
        // sample's sign. Low 0x34 with high 0x12 gives 0x1234.
        return (short) ((argB1Low & 0xFF) | (argB2High << 8));
    }
}
