package com.zentalia.lpvr.blelib.ota.actions.bean;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One partition of an Actions OTA file. The file starts with a 16-byte header holding the module
 * name (UTF-8, padded with zeros); the partition image follows.
 */
public class PartInfo {
    /**
     * The 16 header bytes hold the module name; the partition image starts right after them.
     */
    private static final int HEADER_LENGTH = 16;
    private final String otaFilePath;
    private String moduleNum;
    private byte[] data;

    public PartInfo(String otaFilePath) {
        this.otaFilePath = otaFilePath;
    }

    public void load() throws IOException {
        byte[] file;
        try (RandomAccessFile access = new RandomAccessFile(otaFilePath, "r")) {
            // The whole file is read into memory in one array before the header is split off.
            file = new byte[(int) access.length()];
            access.readFully(file);
        }
        if (file.length < HEADER_LENGTH) {
            throw new IOException("ota file too short: " + otaFilePath);
        }
        // trim also removes the zero padding, since String.trim strips every char up to U+0020
        // from both ends.
        moduleNum = new String(file, 0, HEADER_LENGTH, StandardCharsets.UTF_8).trim();
        // A file of exactly 16 bytes gives an empty image.
        data = Arrays.copyOfRange(file, HEADER_LENGTH, file.length);
    }

    public String getModuleNum() {
        return moduleNum;
    }

    public byte[] getData() {
        return data;
    }
}
