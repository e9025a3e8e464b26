/*
 * Holds one process-wide logging configuration: a root directory plus switches for logcat and file
 * output. The app and crash log directories are derived from the root. Callers adjust the shared
 * instance with the setters before handing it to the logger.
 */
package app.log;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

public class LogConfig implements Serializable {
    private String rootDir;
    private boolean logcatEnabled;
    private boolean fileLogEnabled;
    private static LogConfig instance = new LogConfig();

    public static LogConfig getInstance() {
        return instance;
    }

    /**
     * Defaults are logcat output on, file output off and an empty root, so both path getters
     * return "" until a root is set.
     */
    private LogConfig() {
        rootDir = "";
        logcatEnabled = true;
        fileLogEnabled = false;
    }

    public String getAppLogPath() {
        if (TextUtils.isEmpty(rootDir))
            return "";
        // Takes the last character of the root; when it is already a separator no extra one is
        // added, so "/data/app" and "/data/app/" both give "/data/app/Logs/App".
        String endStr = rootDir.length() == 1 ? rootDir : rootDir.substring(rootDir.length() - 1);
        if (endStr.contains(File.separator)) {
            return rootDir + "Logs" + File.separator + "App";
        }
        return rootDir + File.separator + "Logs" + File.separator + "App";
    }

    public String getCrashLogPath() {
        if (TextUtils.isEmpty(rootDir))
            return "";
        // Same separator handling as the app path, ending in Logs/Crash instead.
        String endStr = rootDir.length() == 1 ? rootDir : rootDir.substring(rootDir.length() - 1);
        if (endStr.contains(File.separator)) {
            return rootDir + "Logs" + File.separator + "Crash";
        }

        return rootDir + File.separator + "Logs" + File.separator + "Crash";
    }

    public String getRootDir() {
        return rootDir;
    }

    public boolean isFileLogEnabled() {
        return fileLogEnabled;
    }

    public boolean isLogcatEnabled() {
        return logcatEnabled;
    }

    public void setRootDir(final String rootDirIn) {
        rootDir = rootDirIn;
    }

    public void setFileLogEnabled(boolean fileLogEnabled) {
        this.fileLogEnabled = fileLogEnabled;
    }

    public void setLogcatEnabled(boolean logcatEnabled) {
        this.logcatEnabled = logcatEnabled;
    }

}
