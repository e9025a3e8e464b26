package com.zentalia.lpvr.blelib.ota.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of downloaded files, matched against the text of the firmware's .json.
 */
public class MD5Filter {

    /**
     * The MD5 of the file as 32 lower-case hex digits, or null when it cannot be read.
     */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int read;
            // The loop ends when read returns -1. A FileInputStream blocks until it has at least
            // one byte, so 0 does not occur.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so the digest is always 32 characters and can be
                // compared with the .json text as a string.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
