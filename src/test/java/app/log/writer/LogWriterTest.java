/*
 * Checks that LogWriter creates its missing nested directory and appends each write, in order, to
 * a file named after the current date.
 */
package app.log.writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class LogWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appendsToTheDaysFileInADirectoryItMakes() throws Exception {
        File dir = new File(folder.getRoot(), "Logs/App");
        LogWriter writer = new LogWriter(dir.getPath());
        writer.write("a\n");
        writer.write("b\n");
        // The expected name is built from today's date at check time, so a run that crosses
        // midnight between the writes and this line would look for the next day's file.
        File file = new File(dir, "app-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log");
        assertEquals("a\nb\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
