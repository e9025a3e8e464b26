/*
 * Downloads an OTA entry's files one at a time into app-specific external storage, checks firmware
 * against MD5 sums in a downloaded .json, and records entries in SharedPreferences. startDownload
 * queues the URLs and schedules checkDownloadQueue on the OTA pool. Each run sizes a .tmp file for
 * the head URL and calls downloadFile, which resumes from a .cache offset, streams the bytes,
 * renames the file and dequeues the URL. Each run schedules the next from finally. On an empty
 * queue, finishDownload checks the sums and reports once.
 */
package com.zentalia.lpvr.blelib.ota.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrcallback.DownloadCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import app.log.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OTADownloadManager {
    private DownloadCallback callback;
    private Context context;
    private String otaDirectory;
    private File tempFile;
    private boolean paused;
    private boolean cancelled;
    /**
     * Entities keyed by project name; persistEntities saves them as JSON and loadEntities replaces
     * them.
     */
    private HashMap<String, OtaEntity> entities = new HashMap();
    /**
     * URLs still to download. The head is the one in progress, and it is removed only once it is
     * fully written.
     */
    private List<String> pendingUrls = new ArrayList();
    /**
     * fileIndex counts the firmware files started so far and otaFileCount is the expected total;
     * together they scale each file's progress into overall progress.
     */
    private int fileIndex;
    private int otaFileCount;
    /**
     * Text of the last downloaded .json file, searched for each firmware file's MD5.
     */
    private String firmwareContent;
    private static OTADownloadManager instance;

    private OTADownloadManager(Context context) {
        this.context = context;
        this.entities = new HashMap();
    }

    /**
     * Maps each non-.json URL back to its local file. A file whose MD5 appears nowhere in the
     * .json text is deleted and the entity is marked failed. The callback is cleared after one
     * report, so a later call, such as the one after a failed download, does nothing at all.
     */
    private synchronized void finishDownload(OtaEntity otaEntity) {
        if (this.callback != null) {
            boolean verified = true;
            for (String url : otaEntity.getFirmwareUrl()) {
                if (!url.toLowerCase().endsWith(".json")) {
                    String filePath = this.getFilePath(otaEntity.getProject(), url);
                    File f = new File(filePath);
                    String md5 = MD5Filter.getFileMd5(f);
                    System.out.println(md5);
                    if (!this.firmwareContent.contains(md5)) {
                        f.delete();
                        verified = false;
                    }
                }
            }

            otaEntity.setDownloadSuccess(verified);
            this.putEntity(otaEntity);

            try {
                if (verified) {
                    this.callback.onSuccess("");
                } else {
                    this.callback.onFail(new Exception("a firmware file does not match the MD5 of its .json"));
                }
                this.callback = null;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("OTADownloadManager", "DownloadCallback error = " + e.getMessage());
            }
        }

    }

    /**
     * Takes the text after the last slash, so .../a/fw.bin gives fw.bin; a URL with no slash is
     * returned whole.
     */
    private String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Each run handles at most one URL and then schedules itself again, so files download in queue
     * order on the OTA pool. The blocking execute calls stay off the caller's thread.
     */
    private void checkDownloadQueue(final OtaEntity otaEntity) {
        ThreadPoolUtil.getInstance().getOtaDownloadThread().execute(new Runnable() {
            @Override
            public void run() {
                if (otaEntity == null) {
                    Logger.error("OTADownloadManager", "checkDownloadQueue error : otaentity is null");
                } else {
                    if (OTADownloadManager.this.pendingUrls != null && !OTADownloadManager.this.pendingUrls.isEmpty()) {
                        try {
                            String fileUrl = OTADownloadManager.this.pendingUrls.get(0);
                            Request request = (new Request.Builder()).url(fileUrl).build();
                            OkHttpClient client = ClientUtil.getInstance().getHttp1Client();
                            // This first, unranged request only learns the length; its body is
                            // closed unread.
                            Response response = client.newCall(request).execute();
                            ResponseBody responseBody = response.body();
                            if (responseBody == null) {
                                throw new IOException("ResponseBody is null");
                            }

                            if (response.isSuccessful()) {
                                //获取长度
                                long networkLength = responseBody.contentLength();
                                //关闭资源
                                OTADownloadManager.this.closeQuietly(responseBody);
                                FilePoint task = new FilePoint(fileUrl, OTADownloadManager.this.getProjectDir(otaEntity.getProject()), OTADownloadManager.this.getFileName(fileUrl));
                                OTADownloadManager.this.tempFile = new File(task.getFilePath(), task.getFileName() + ".tmp");
                                if (!OTADownloadManager.this.tempFile.getParentFile().exists()) {
                                    OTADownloadManager.this.tempFile.getParentFile().mkdirs();
                                }

                                // Sizing the .tmp file to the full length lets downloadFile seek
                                // to a resume offset inside it. downloadFile writes through the
                                // tempFile field, so the field must be set here first.
                                RandomAccessFile tempAccess = new RandomAccessFile(OTADownloadManager.this.tempFile, "rw");
                                tempAccess.setLength(networkLength);

                                //分别请求网络
                                OTADownloadManager.this.downloadFile(task, networkLength - 1L);
                            } else {
                                OTADownloadManager.this.closeQuietly(responseBody);
                                throw new IOException("response code = " + response.code());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The download ends here: the queue check in finally finds nothing left.
                            OTADownloadManager.this.pendingUrls.clear();
                            // Once onFail has run the callback is null, so the finishDownload
                            // reached through the finally run reports and verifies nothing.
                            if (OTADownloadManager.this.callback != null) {
                                try {
                                    OTADownloadManager.this.callback.onFail(e);
                                    OTADownloadManager.this.callback = null;
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    Logger.error("OTADownloadManager", "DownloadCallback error = " + e2.getMessage());
                                }
                            }

                            return;
                        } finally {
                            // Runs on every path, including after the return in the catch block. A
                            // finished file has been dequeued, so the next run takes the following
                            // URL. A paused or cancelled download leaves its URL at the head to be
                            // fetched again.
                            OTADownloadManager.this.checkDownloadQueue(otaEntity);
                        }

                    } else {
                        OTADownloadManager.this.finishDownload(otaEntity);
                    }
                }
            }
        });
    }

    /**
     * Ends with a separator so getFilePath can append a file name directly.
     */
    private String getProjectDir(String project) {
        return this.getOtaDirectory() + File.separator + project + File.separator;
    }

    /**
     * 重置标志
     */
    private void resetFlags() {
        paused = false;
        cancelled = false;
    }

    /**
     * One entry per project: a later entity for the same project replaces the earlier one, and
     * every change is written to preferences.
     */
    public void putEntity(OtaEntity otaEntity) {
        if (otaEntity == null) {
            Logger.error("OTADownloadManager", "setEntityHashMap otaEntity is null");
        } else {
            this.entities.put(otaEntity.getProject(), otaEntity);
            this.persistEntities();
        }
    }

    /**
     * URLs are appended after any still queued, and fileIndex restarts at zero for progress.
     */
    public void startDownload(OtaEntity otaEntity, DownloadCallback callback) {
        if (otaEntity == null) {
            Logger.error("OTADownloadManager", "OTADownloadError : otaentity is null");
            if (callback != null) {
                callback.onFail(new Exception("OtaEntity is null"));
            }

        } else {
            this.callback = callback;
            this.pendingUrls.addAll(otaEntity.getFirmwareUrl());
            this.otaFileCount = otaEntity.getOtaFileCount();
            this.fileIndex = 0;
            this.checkDownloadQueue(otaEntity);
        }
    }

    /**
     * Resolved once and cached. getExternalFilesDir returns null when external storage is
     * unavailable, and requireNonNull then throws NullPointerException.
     */
    private String getOtaDirectory() {
        if (TextUtils.isEmpty(this.otaDirectory)) {
            File file = this.context.getExternalFilesDir("ota");
            this.otaDirectory = Objects.requireNonNull(file).getAbsolutePath();
        }

        return this.otaDirectory;
    }

    public void deleteProject(String project) {
        String value = this.getProjectDir(project);
        File file = new File(value);
        this.deleteRecursively(file);
    }

    /**
     * Deletes files first and subdirectories depth first, because a directory can be deleted only
     * when empty. Anything that is not an existing directory is left alone.
     */
    private void deleteRecursively(File file) {
        if (file != null && file.exists() && file.isDirectory()) {
            for (File f : file.listFiles()) {
                if (f.isFile()) {
                    f.delete();
                } else if (f.isDirectory()) {
                    this.deleteRecursively(f);
                }
            }

            file.delete();
        }

    }

    /**
     * apply writes asynchronously, under the same key that loadEntities reads.
     */
    private void persistEntities() {
        String otaDataJson = GsonCore.toJson(this.entities);
        Logger.info("OTADownloadManager", "saveOTALocalNotepad : " + otaDataJson);
        SharedPreferences preferences = AvsUtil.getPreferences(this.context.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ota_local_notepad", otaDataJson);
        editor.apply();
    }

    /**
     * Expects tempFile to have been set and sized by checkDownloadQueue. The ranged request runs
     * synchronously on the calling thread, and a status other than 206 throws, so
     * checkDownloadQueue reports the failure.
     */
    public void downloadFile(FilePoint filePoint, long end) throws IOException {
        if (filePoint != null) {
            File cacheFile = new File(filePoint.getFilePath(), filePoint.getFileName() + ".cache");
            RandomAccessFile cacheAccess = new RandomAccessFile(cacheFile, "rwd");
            long startPosition = 0L;
            boolean isFirmware = filePoint.getUrl().toLowerCase().endsWith(".bin") || filePoint.getUrl().toLowerCase().endsWith(".ota") || filePoint.getUrl().toLowerCase().endsWith(".bfu");
            if (isFirmware) {
                // Counted before the download, so updateProgress treats this file as the current
                // firmware file; .json and other files are not counted.
                ++this.fileIndex;
            }

            // Opening in rwd mode creates the cache file, so it always exists here. A new, empty
            // file makes readLine return null, and the download starts at 0. A saved number is
            // trimmed, and the download resumes from that byte.
            if (cacheFile.exists()) {
                String startPositionStr = cacheAccess.readLine();
                System.out.println("===" + startPositionStr + "===");
                if (startPositionStr != null) {
                    try {
                        startPosition = Integer.parseInt(startPositionStr.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            Request request = (new Request.Builder())
                    .header("RANGE", "bytes=" + startPosition + "-" + end)
                    .url(filePoint.getUrl())
                    .build();
            Response response = ClientUtil.getInstance().getHttp1Client().newCall(request).execute();
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("ResponseBody is null");
            }

            if (response.code() != 206) {
                this.closeQuietly(cacheAccess, responseBody);
                this.resetFlags();
                throw new IOException("response code = " + response.code());
            } else {
                InputStream is = responseBody.byteStream();
                RandomAccessFile tempAccess = new RandomAccessFile(this.tempFile, "rw");
                tempAccess.seek(startPosition);
                byte[] buffer = new byte[4096];
                int temp = 0;
                int total = 0;

                long position;
                // A pause or cancel is seen before the next chunk is written. Both return without
                // dequeuing the URL, and cancel also deletes the cache, so the retry starts at
                // byte 0.
                while ((temp = is.read(buffer)) > 0) {
                    if (this.cancelled) {
                        this.closeQuietly(cacheAccess, is, responseBody);
                        this.deleteFiles(cacheFile);
                        this.resetFlags();
                        return;
                    }

                    if (this.paused) {
                        this.closeQuietly(cacheAccess, is, responseBody);
                        this.resetFlags();
                        return;
                    }

                    tempAccess.write(buffer, 0, temp);
                    total += temp;
                    position = startPosition + total;
                    if (isFirmware) {
                        // Fraction of this file: end + 1 is its length, so 4096 bytes of 8192
                        // gives 0.5.
                        this.updateProgress(1.0F * position / (end + 1L));
                    }

                    cacheAccess.seek(0L);
                    // The count is overwritten in place at offset 0. It only grows, so the new
                    // number covers the old one.
                    cacheAccess.write((position + "").getBytes("UTF-8"));
                }

                // The file is complete. The resume point is dropped, the .tmp file takes its final
                // name, and a .json file's text is kept for the MD5 check in finishDownload.
                this.closeQuietly(cacheAccess, is, responseBody);
                this.deleteFiles(cacheFile);
                File f = new File(filePoint.getFilePath(), filePoint.getFileName());
                this.tempFile.renameTo(f);
                if (filePoint.getUrl().toLowerCase().endsWith(".json")) {
                    this.firmwareContent = this.readStreamToString(new FileInputStream(f));
                    System.out.println(this.firmwareContent);
                }

                // Only a fully written file leaves the queue, so the next checkDownloadQueue run
                // moves on to the following URL.
                this.pendingUrls.remove(0);
                this.resetFlags();
            }

        }
    }

    private void updateProgress(float progression) {
        if (this.callback != null) {
            // Earlier files count as whole shares and the current one as part of a share. With
            // otaFileCount 2 and the second file at 0.5, the result is 1/2 * (2 - 1) + 0.5/2 =
            // 0.75.
            progression = 1.0F / this.otaFileCount * (this.fileIndex - 1) + progression / this.otaFileCount;
            Logger.info("OTADownloadManager", "updateDownloadProgress = " + progression);
            if (progression < 0.0F) {
                progression = 0.0F;
            }

            try {
                this.callback.onProgress(progression);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("OTADownloadManager", "DownloadCallback error = " + e.getMessage());
            }
        }

    }

    /**
     * This is the path downloadFile renames the .tmp file to and finishDownload checks.
     */
    public String getFilePath(String project, String url) {
        String path = this.getProjectDir(project);
        path = path + this.getFileName(url);
        return path;
    }

    /**
     * Each line gets a trailing newline, the last one included, so text without a final newline
     * gains one.
     */
    private String readStreamToString(InputStream is) {
        InputStreamReader inputStreamReader = null;

        try {
            inputStreamReader = new InputStreamReader(is, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder("");

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    public void removeEntity(OtaEntity otaEntity) {
        if (otaEntity == null) {
            Logger.error("OTADownloadManager", "removeEntityHashMap otaEntity is null");
        } else {
            this.entities.remove(otaEntity.getProject());
            this.persistEntities();
        }
    }

    /**
     * Stored JSON replaces the in-memory map only when it is present and non-empty; otherwise the
     * current map is returned.
     */
    public HashMap<String, OtaEntity> loadEntities() {
        SharedPreferences preferences = AvsUtil.getPreferences(this.context.getApplicationContext());
        if (preferences.contains("ota_local_notepad")) {
            String otaDataJson = preferences.getString("ota_local_notepad", "");
            System.out.println(otaDataJson);
            if (!TextUtils.isEmpty(otaDataJson)) {
                this.entities = GsonCore.fromModelJson(otaDataJson, new TypeToken<HashMap<String, OtaEntity>>() {
                });
            }
        }

        return this.entities;
    }

    /**
     * Double-checked creation: the first caller's context is kept for the life of the instance,
     * and later contexts are ignored.
     */
    public static OTADownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OTADownloadManager.class) {
                if (instance == null) {
                    instance = new OTADownloadManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * A close that throws ends the loop, and the error is only printed.
     */
    private void closeQuietly(Closeable... closeables) {
        try {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeables = null;
        }

    }

    private void deleteFiles(File... files) {
        for (File file : files) {
            if (file != null) {
                file.delete();
            }
        }

    }
}
