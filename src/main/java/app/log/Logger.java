/*
 * Static logging facade that prints each message to logcat and, when file logging is enabled,
 * formats it and hands it to a single background thread. That thread collects formatted lines in a
 * small queue and passes them to the LogWriter in batches, either when the queue fills or when
 * flush is called. Nothing is logged until init has stored a configuration. init also creates the
 * writer and, if file logging is enabled, installs the crash handler.
 */
package app.log;

import android.content.Context;
import android.text.TextUtils;

import app.log.crash.CrashHandler;
import app.log.writer.LogWriter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Logger {
    private static final int BUFFER_SIZE = 10;
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
    private static LogWriter logWriter;
    private static LogConfig config = null;
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The queue and the date format are only touched from the single executor thread, because
     * appendToBuffer and flushBuffer run only inside tasks submitted to it, so they need no
     * locking.
     */
    private static Queue<String> buffer = new ArrayBlockingQueue<>(BUFFER_SIZE);

    private static void appendToBuffer(char level, String tag, String msg) {
        String log = formatLine(level, tag, msg);
        buffer.add(log);
        // A batch is written once the queue holds ten lines, which empties it before the next add.
        if (buffer.size() >= BUFFER_SIZE) {
            flushBuffer();
        }
    }

    private static void flushBuffer() {
        // no writer when file logging was never set up
        if (logWriter == null) return;
        // Each line already ends with a newline, so the lines are simply concatenated into one
        // write.
        StringBuilder sb = new StringBuilder();
        for (String s : buffer) {
            sb.append(s);
        }
        logWriter.write(sb.toString());
        buffer.clear();
    }

    public static void verbose(String tag, String s) {
        if (config == null) return;
        if (config.isLogcatEnabled()) {
            android.util.Log.v(tag, s);
        }
        writeToFile('v', tag, s);
    }

    private static void writeAsync(final char level, final String tag, final String msg) {
        // Without a writer, file lines are dropped here before any task is queued.
        if (logWriter == null) return;
        if (executor == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                appendToBuffer(level, tag, msg);
            }
        });
    }

    public static void debug(String tag, String s) {
        if (config == null) return;
        if (config.isLogcatEnabled()) {
            android.util.Log.d(tag, s);
        }
        writeToFile('d', tag, s);
    }

    public static void error(String tag, String s) {
        if (config == null) return;
        if (config.isLogcatEnabled()) {
            android.util.Log.e(tag, s);
        }
        writeToFile('e', tag, s);
    }

    private static void writeToFile(char level, String tag, String msg) {
        // Checked on every call, so turning file logging off in the shared config takes effect at
        // once.
        if (config == null || !config.isFileLogEnabled()) return;
        writeAsync(level, tag, msg);
    }

    private static String formatLine(char level, String tag, String msg) {
        // Produces "[yyyy-MM-dd HH:mm:ss:SSS] level/tag: msg" followed by a newline, using the
        // device's default locale.
        String time = timestampFormat.format(new Date());
        return ("[" + time + "] " + level + "/" + tag + ": " + msg + "\n");
    }


    /**
     * Only the first non-null configuration is kept, and later calls return early. If the config
     * yields no app log path, the configuration stays set but no writer is created, so logcat
     * output works while file lines are dropped.
     */
    public synchronized static void init(Context context, LogConfig config) {
        if (config == null) return;
        if (Logger.config != null) return;
        Logger.config = config;
        if (TextUtils.isEmpty(Logger.config.getAppLogPath())) return;
        logWriter = new LogWriter(Logger.config.getAppLogPath());
        if (Logger.config.isFileLogEnabled()) {
            CrashHandler.getInstance().init(context, Logger.config.getCrashLogPath());
        }
    }

    public static void info(String tag, String s) {
        if (config == null) return;
        if (config.isLogcatEnabled()) {
            android.util.Log.i(tag, s);
        }
        writeToFile('i', tag, s);
    }

    /**
     * Runs on the same executor as the appends, so it writes the lines queued before this call, in
     * order.
     */
    public static void flush() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                flushBuffer();
            }
        });
    }
}
