/*
 * Installs itself as the process-wide handler for uncaught exceptions and, on a crash, writes a
 * report to a file in the configured directory before ending the process. init must run first: it
 * stores the context and directory and keeps the previous default handler. The report combines app
 * version details and the fields of Build, gathered into a shared map, with the stack trace and
 * its cause chain.
 */
package app.log.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能说明： 捕获未捕获的异常
 */
@SuppressLint("SimpleDateFormat")
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler INSTANCE = new CrashHandler();
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private Map<String, String> deviceInfo = new HashMap<>();
    private String logDir = "";

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String logDir) {
        this.context = context;
        this.logDir = logDir;
        // The previous handler is kept so it can still be called when this one declines an
        // exception.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException declines only a null throwable, and only then is the previous handler
        // called. In every other case, including a failed file write, the thread sleeps three
        // seconds and the process is killed and exits with status 1.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            SystemClock.sleep(3000L);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        collectDeviceInfo(context);
        // Any error while writing is printed and swallowed, so the result is true for every
        // non-null throwable.
        try {
            writeCrashFile(ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 将捕获的异常写到文件中
     */
    private String writeCrashFile(Throwable ex) {
        StringBuffer sb = new StringBuffer();

        // Each map entry becomes a "key=value" line ending in CRLF. HashMap iteration gives no
        // fixed order, and the entry with the empty key prints as a line starting with "=".
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\r\n");
        }
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        Throwable cause = ex.getCause();
        // Walks the cause chain, printing each cause's trace after the main one.
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();
        sb.append(writer.toString());
        // 保存到本地文件系统

        try {

            // Named by the handler's pattern, as in "crash-yyyy-MM-dd-HH-mm-ss.log" filled with
            // the current local time.
            String fileName = "crash-" + format.format(new Date()) + ".log";
            fileName = fileName.replace(" ", "");
            // The file is written only when external storage reports MEDIA_MOUNTED, whatever
            // logDir points at; otherwise nothing is written and null is returned.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = logDir + File.separator;
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(path + fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // The stream replaces any existing file of the same name, and the bytes use the
                // platform's default charset.
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(sb.toString().getBytes());
                fos.close();
                return fileName;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 收集手机和应用信息
     */
    private void collectDeviceInfo(Context ctx) {
        try {
            // With no context the method returns before reading Build fields, so the report holds
            // only the stack trace plus entries left from earlier calls.
            if (context == null)
                return;
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null)
                return;
            PackageInfo pi = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Version details are added only when package info is found; a lookup failure is
            // printed and the Build fields are still collected.
            if (pi != null) {
                String versionName = pi.versionName == null ? "null"
                        : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("", "-----------------------------");
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
                deviceInfo.put("versionPack", pi.packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reads each declared field of Build by reflection; static fields ignore the argument
        // passed to get, and a field that cannot be read is printed and skipped.
        Field[] fields = Build.class.getDeclaredFields();
        if (fields == null)
            return;
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get("")
                        .toString());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        deviceInfo.put("APP--PACK", this.context.getPackageName());
    }
}
