/*
 * Downloads one file with ranged requests, resuming from a position saved in a per-thread .cache
 * file, and reports to a DownloadListner on this handler's looper thread. downloadPart reads the
 * saved offset and asks HttpUtil for the remaining bytes. Its callback runs on an OkHttp thread,
 * writes the bytes into the .tmp file at the matching offset, records progress and posts PROGRESS,
 * PAUSE, CANCEL or FINISH messages. handleMessage sums the progress, renames the .tmp file on
 * FINISH and clears the flags. totalLength and tempFile must be set, as DownloadTask$1 does,
 * before downloadPart runs.
 */
package com.zentalia.lpvr.blelib.ota.download;

import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownloadTask extends Handler {
    /**
     * Package-private so DownloadTask$1 can fill in the length, the .tmp file and the target
     * before downloadPart is called.
     */
    long totalLength;
    File tempFile;
    FilePoint filePoint;
    private boolean paused;
    private boolean cancelled;
    private static final int PROGRESS = 1;  // 进度更新
    private static final int FINISH = 2;    // 下载完成
    private static final int PAUSE = 3;     // 下载暂停
    private static final int CANCEL = 4;     // 下载取消
    private boolean downloading;

    private DownloadListner listener;
    // one download thread: its cache file and its progress
    private File[] cacheFiles = new File[1];
    /**
     * Bytes each thread has written since its own start index; they are summed on each PROGRESS
     * message.
     */
    private long[] threadProgress = new long[1];
    /**
     * Counts of the FINISH, CANCEL and PAUSE messages handled so far.
     */
    private int successCount;
    private int cancelCount;
    private int pauseCount;

    private HttpUtil httpUtil = new HttpUtil();

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // With no listener, every message is dropped, FINISH included, so the .tmp file keeps its
        // name.
        if (listener == null) {
            return;
        }
        switch (msg.what) {
            case PROGRESS:
                long total = 0;
                for (long progress : threadProgress) {
                    total += progress;
                }

                // The 1f makes the division floating point: 500 of 1000 bytes gives 0.5, not 0.
                listener.onProgress(1f * total / totalLength);
                break;
            case FINISH:
                successCount++;
                // Any count modulo 1 is zero, so every FINISH message goes on to complete the
                // download.
                if (successCount % 1 != 0) {
                    return;
                }
                //当线程数等于完成数时就说明下载完毕
                tempFile.renameTo(new File(filePoint.getFilePath(), filePoint.getFileName()));
                //重置标志
                resetFlags();
                listener.onSuccess();
                break;
            case PAUSE:
                pauseCount++;
                if (pauseCount % 1 != 0) {
                    return;
                }
                //重置标志
                resetFlags();
                listener.onPause();
                break;
            case CANCEL:
                cancelCount++;
                if (cancelCount % 1 != 0) {
                    return;
                }
                //重置标志
                resetFlags();
                // Progress is cleared only on cancel; a resumed download recomputes it from start.
                threadProgress = new long[1];
                listener.onCancel();
                break;
        }
    }

    /**
     * @param start 下载开始位置（包含）
     * @param end   结束位置（包含）
     */
    public void downloadPart(final long start, long end, final int index) throws IOException {
        // The name carries the thread index, e.g. thread0_fw.bin.cache, in the same directory as
        // the .tmp file.
        final File cacheFile = new File(filePoint.getFilePath(), "thread" + index + "_" + filePoint.getFileName() + ".cache");
        cacheFiles[index] = cacheFile;

        // Opening in rwd mode creates the file, so the exists check passes even on a first run.
        // The empty file then yields null from readLine, parseInt rejects it, and offset falls
        // back to start.
        final RandomAccessFile cacheAccess = new RandomAccessFile(cacheFile, "rwd");
        long offset;
        if (cacheFile.exists()) {
            String startPosition = cacheAccess.readLine();
            try {
                offset = Integer.parseInt(startPosition);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                offset = start;
            }
        } else {
            offset = start;
        }
        // Copied into a final local so the anonymous callback can use it.
        final long resumeOffset = offset;

        httpUtil.enqueueRange(filePoint.getUrl(), offset, end, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                downloading = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A ranged request must come back as 206 Partial Content; anything else clears the
                // flags and writes nothing.
                if (response.code() != 206) {
                    resetFlags();
                    return;
                }
                InputStream is = response.body().byteStream();
                //直接按位置写到文件中
                RandomAccessFile tempAccess = new RandomAccessFile(tempFile, "rw");
                tempAccess.seek(resumeOffset);
                byte[] buffer = new byte[4096];
                int temp;
                int total = 0;
                // The flags are checked before each chunk of up to 4096 bytes is written. Both
                // pause and cancel keep the .tmp file, and cancel also deletes the cache, so the
                // next attempt starts again at start.
                while ((temp = is.read(buffer)) > 0) {
                    //判断是否被取消
                    if (cancelled) {
                        closeQuietly(cacheAccess, is, response.body());
                        //删除缓存
                        deleteFiles(cacheFile);
                        //发送取消消息
                        sendEmptyMessage(CANCEL);
                        return;
                    }
                    //判断是否暂停
                    if (paused) {
                        closeQuietly(cacheAccess, is, response.body());
                        //发送暂停消息
                        sendEmptyMessage(PAUSE);
                        return;
                    }
                    tempAccess.write(buffer, 0, temp);
                    total += temp;
                    long position = resumeOffset + total;

                    // The position is rewritten at offset 0 without truncating. Positions only
                    // grow, so each new number has at least as many digits and covers the old one.
                    cacheAccess.seek(0);
                    //保存当前线程下载的位置
                    cacheAccess.write((position + "").getBytes("UTF-8"));

                    //保存已下载的进度
                    threadProgress[index] = position - start;
                    //发送进度消息
                    sendEmptyMessage(PROGRESS);
                }

                // The end of the stream means the range is complete, so the resume point is no
                // longer needed.
                closeQuietly(cacheAccess, is, response.body());
                //删除缓存
                deleteFiles(cacheFile);
                //发送完成消息
                sendEmptyMessage(FINISH);
            }
        });
    }

    /**
     * 关闭IO
     */
    void closeQuietly(Closeable... closeables) {
        // A close that throws ends the loop, and the error is only printed.
        try {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            closeables = null;
        }
    }

    /**
     * 删除文件
     */
    private void deleteFiles(File... files) {
        for (File file : files) {
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * 重置标志
     */
    void resetFlags() {
        // Called after a finished, paused or cancelled download and after a wrong status, so the
        // next download starts unpaused.
        paused = false;
        cancelled = false;
    }
}
