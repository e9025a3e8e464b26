package app.log.writer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log text to the day's log file ("app-yyyy-MM-dd.log") in the given directory, which is
 * made when missing. Logger calls it from its single executor thread only.
 */
public class LogWriter {
    private final String logDir;
    /**
     * SimpleDateFormat is not thread-safe. Sharing this one instance is sound only while write
     * runs on the single executor thread.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public LogWriter(String logDir) {
        this.logDir = logDir;
    }

    /**
     * A failed write is printed and the text dropped; logging never throws to its caller.
     */
    public void write(String text) {
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The day is read at each write, so text written after midnight starts the next day's
        // file.
        File file = new File(dir, "app-" + dayFormat.format(new Date()) + ".log");
        Writer writer = null;
        try {
            // Append mode keeps the day's earlier text. If mkdirs failed above, opening throws
            // here, and the text is printed and dropped.
            writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
