package com.zentalia.lpvr.blelib.ota.download;

/**
 * One file to download: its url, the directory it is saved in (ending with a separator) and its
 * file name.
 */
public class FilePoint {
    private String url;
    private String filePath;
    private String fileName;

    /**
     * There are no setters, so a FilePoint keeps the values it was made with.
     */
    public FilePoint(String url, String filePath, String fileName) {
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }
}
