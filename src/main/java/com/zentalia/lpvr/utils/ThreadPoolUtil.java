package com.zentalia.lpvr.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池工具. The cached pool takes short or blocking tasks; each named single thread keeps its own
 * tasks in order (downchannel, SPP read loop, CBL token poll, OTA download, BLE sends).
 */
public class ThreadPoolUtil {
    /**
     * Built when the class loads, so every caller shares these threads.
     */
    private static final ThreadPoolUtil INSTANCE = new ThreadPoolUtil();
    private final ExecutorService cachedThread = Executors.newCachedThreadPool();
    /**
     * Each single-thread executor runs its tasks one at a time in submit order. Nothing here shuts
     * them down, so their threads last as long as the process.
     */
    private final ExecutorService downchannelThread = Executors.newSingleThreadExecutor();
    private final ExecutorService sppReadThread = Executors.newSingleThreadExecutor();
    private final ExecutorService speakThread = Executors.newSingleThreadExecutor();
    private final ExecutorService otaDownloadThread = Executors.newSingleThreadExecutor();
    private final ExecutorService sendData2BleThread = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so this class may be first used from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ThreadPoolUtil() {
    }

    public static ThreadPoolUtil getInstance() {
        return INSTANCE;
    }

    public ExecutorService getCachedThread() {
        return cachedThread;
    }

    public ExecutorService getDownchannelThread() {
        return downchannelThread;
    }

    public ExecutorService getSppReadThread() {
        return sppReadThread;
    }

    public ExecutorService getSpeakThread() {
        return speakThread;
    }

    public ExecutorService getOtaDownloadThread() {
        return otaDownloadThread;
    }

    public ExecutorService getSendData2BleThread() {
        return sendData2BleThread;
    }

    /**
     * Always posts, so the runnable runs later on the UI thread even when called from it.
     */
    public void runOnUIThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
