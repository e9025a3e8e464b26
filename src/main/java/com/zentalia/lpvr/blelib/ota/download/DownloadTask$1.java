/*
 * Handles the response to a whole-file request for a DownloadTask. On HTTP 200 it keeps the
 * reported length and closes the body unread. It then sizes a .tmp file to that length and passes
 * the byte range to DownloadTask.downloadPart. Any other status closes the body and clears the
 * pause and cancel flags, and a network failure is only printed.
 */
package com.zentalia.lpvr.blelib.ota.download;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class DownloadTask$1 implements Callback {
    DownloadTask owner;

    DownloadTask$1(DownloadTask downloadTask) {
        this.owner = downloadTask;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.code() != 200) {
            this.owner.closeQuietly(response.body());
            this.owner.resetFlags();
            return;
        }

        //根据资源长度和线程数创建对应个数线程，并分配每个线程的下载区域
        long networkLength = response.body().contentLength();
        this.owner.totalLength = networkLength;
        //关闭资源
        this.owner.closeQuietly(response.body());

        //设置文件长度
        this.owner.tempFile = new File(this.owner.filePoint.getFilePath(), this.owner.filePoint.getFileName() + ".tmp");
        if (!this.owner.tempFile.getParentFile().exists()) {
            this.owner.tempFile.getParentFile().mkdirs();
        }
        RandomAccessFile tempAccess = new RandomAccessFile(this.owner.tempFile, "rw");
        tempAccess.setLength(this.owner.totalLength);

        // The file is split over one thread. For a length of 1000, blockSize is 1000, and thread
        // 0's endIndex is set to the last byte, so it covers bytes 0 to 999.
        long blockSize = this.owner.totalLength / 1;
        for (int threadId = 0; threadId < 1; threadId++) {
            long startIndex = threadId * blockSize;
            long endIndex = (threadId + 1) * blockSize - 1;
            if (threadId == 0) {
                endIndex = this.owner.totalLength - 1;
            }

            //分别请求网络
            this.owner.downloadPart(startIndex, endIndex, threadId);

        }
    }
}
