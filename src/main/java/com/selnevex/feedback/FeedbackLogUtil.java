/*
 * Helpers for the feedback upload. buildRequestBody turns a LogInfoItem plus device and app
 * details into a form-style body that carries JSON, and zipFiles packs one file, or the contents
 * of a directory, into a zip archive. Both methods catch and print their own exceptions instead of
 * throwing them, so a failure shows up only as a stack trace and a partial or missing result.
 */
package com.selnevex.feedback;

import android.os.Build;

import com.selnevex.MainApplication;
import com.selnevex.bean.LogInfoItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackLogUtil {

    /**
     * The result has the shape
     * json={"parameter":[{"name":"recipients","value":""},{"name":"subject","value":…},{"name":"content","value":…}]},
     * and the "json=" prefix is not encoded here.
     */
    public static String buildRequestBody(LogInfoItem logInfoItem) {
        JSONObject json = new JSONObject();
        JSONArray param = new JSONArray();
        try {
            // Uses the default locale, so the subject is appName, then " Android ", then the
            // current time as year.month.day hour:minute.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
            String subject = logInfoItem.appName + " Android " + sdf.format(new Date());
            StringBuffer content = new StringBuffer();
            // Each line has the form "Key: value" and ends with a newline; confirmID defaults to
            // empty, so an unset id leaves the value blank.
            content.append("ConfirmationID: " + logInfoItem.confirmID).append("\n");
            content.append("DeviceName: " + Build.BRAND + " "
                    + Build.MODEL).append("\n");
            content.append("Type: FeedbackDebug").append("\n");
            content.append("Subject: " + logInfoItem.subject).append("\n");
            content.append("Email: " + logInfoItem.email).append("\n");
            content.append("Comment: " + logInfoItem.desc).append("\n");
            content.append("OSVersion: " + Build.VERSION.RELEASE).append("\n");
            content.append("AppVersion: " + MainApplication.instance.getVersionName()).append("\n");
            // No newline is written after this address, so the app name is appended directly to
            // it, followed by a newline.
            content.append("Artifactory: "
                    + "https://log.vendor.example:8081/artifactory/webapp/#/artifacts/browse/tree/General/Android/logs/");
            content.append(logInfoItem.appName).append("\n");
            content.append("DownloadUri: " + "https://log.vendor.example:8081/artifactory/Android/logs/");
            // The download line ends with appName, a slash and zipFileName; with the default empty
            // zipFileName, the line ends at the slash.
            content.append(logInfoItem.appName + "/").append(logInfoItem.zipFileName).append("\n");

            JSONObject recipientsParam = new JSONObject();
            recipientsParam.put("name", "recipients");
            recipientsParam.put("value", "");
            param.put(recipientsParam);

            JSONObject subjectParam = new JSONObject();
            subjectParam.put("name", "subject");
            subjectParam.put("value", subject);
            param.put(subjectParam);

            JSONObject contentParam = new JSONObject();
            contentParam.put("name", "content");
            contentParam.put("value", content);
            param.put(contentParam);
            json.put("parameter", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "json=" + json.toString();

    }

    /**
     * @param inputFileName 输入一个文件或文件夹
     * @param zipFileName   输出一个压缩文件
     */
    public static void zipFiles(String inputFileName, String zipFileName) {
        ZipOutputStream out = null;
        try {
            File zipLoc = new File(zipFileName);
            File fileToZip = new File(inputFileName);

            // Opening the output stream creates the zip file, or truncates an existing one, before
            // anything is added.
            out = new ZipOutputStream(new FileOutputStream(zipLoc));
            // A plain file becomes one entry named after the file alone; for a directory, each
            // child is added at the archive root, so the directory itself gets no entry.
            if (fileToZip.isFile()) {
                addFileToZip(out, fileToZip, "");
            } else {
                File[] files = fileToZip.listFiles();
                // listFiles returns null when the path is missing, unreadable or not a directory,
                // and the archive is then written with no entries.
                int len = files == null ? 0 : files.length;
                for (int i = 0; i < len; i++) {
                    addFileToZip(out, files[i], "");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    // finish writes the archive's closing directory after the last entry, and
                    // close then releases the file.
                    out.finish();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private static void addFileToZip(ZipOutputStream out, File fileToZip, String path) {
        FileInputStream in = null;
        try {
            // Directories recurse into their children, while files are copied as single entries.
            if (fileToZip.isDirectory()) {
                File[] list = fileToZip.listFiles();
                int len = list.length;
                for (int i = 0; i < len; i++) {
                    addFileToZip(out, list[i], path + fileToZip.getName() + "");
                }
            } else {
                // The copy reads 4096 bytes at a time, and the entry is closed only after the
                // whole file has been written.
                byte[] buf = new byte[4096];

                int len;
                in = new FileInputStream(fileToZip);
                out.putNextEntry(new ZipEntry(path + fileToZip.getName()));
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The input stream is closed here whether the copy succeeded or failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
