/*
 * Drives logging, crash capture and feedback upload through the JS bridge: each test builds
 * MainActivity, clears BridgeLog and plays script lines through a ScriptPlayer whose idle step
 * runs the main looper and then sleeps. Results are read back from the files that Logger and
 * CrashHandler write, found by reflection on their private directory fields, or from the callback
 * line the bridge logs. The upload tests point the stored feedback URL at a local HTTP server that
 * accepts the upload, at a port on the loopback address, or at a server that cuts its reply short.
 */
package com.selnevex.feedback;

import com.facebook.react.ScriptPlayer;
import com.facebook.react.bridge.BridgeLog;
import com.selnevex.MainActivity;
import com.selnevex.MainApplication;
import com.zentalia.lpvr.utils.AvsUtil;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.zip.ZipInputStream;

import android.os.Environment;

import app.log.LogConfig;
import app.log.crash.CrashHandler;
import app.log.writer.LogWriter;
import app.log.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Logging, crash log and feedback upload, from the module calls the JS makes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class FeedbackTest {

    /**
     * Runs the main looper's pending tasks, then sleeps in real time so background threads such as
     * writers and uploads can progress.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Joins the contents of every file in dir; a directory that does not exist yet yields an empty
     * string, since listFiles then returns null.
     */
    private static String readAll(File dir) throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            sb.append(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** Logger and CrashHandler keep the directories of the first start in this JVM. */
    private static File dirOf(Object owner, String field) throws Exception {
        // Reads the private String field by reflection on the object's own class.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return new File((String) f.get(owner));
    }

    private ScriptPlayer start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BridgeLog.clear();
        return new ScriptPlayer(activity.getReactContext(), FeedbackTest::idle);
    }

    @Test
    public void aJsLogLineReachesTheLogFile() throws Exception {
        start().play("LPAVSManagerRN.log(\"line from js\")");
        // Flushes before polling; the loop then retries for up to 100 × 20 ms = 2 s.
        Logger.flush();
        // The static logWriter field holds the writer whose logDir receives the lines.
        java.lang.reflect.Field writer = Logger.class.getDeclaredField("logWriter");
        writer.setAccessible(true);
        File dir = dirOf(writer.get(null), "logDir");
        for (int i = 0; i < 100 && !readAll(dir).contains("i/JS: line from js"); i++) {
            idle(20);
        }
        assertTrue(readAll(dir).contains("i/JS: line from js"));
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheCrashFile() throws Exception {
        start();
        // The storage is reported mounted before the crash is raised.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission, which also lets the finally block put the previous manager
        // back, but turns any System.exit during the crash into a SecurityException so the JVM
        // keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the test keeps the process");
            }
        });
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("crash for the log");
            });
            thread.start();
            // The uncaught exception is handled on the dying thread itself, so joining it waits
            // until the crash file has been written, for at most 5 s.
            thread.join(5000);
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(readAll(dirOf(CrashHandler.getInstance(), "logDir")).contains("IllegalStateException: crash for the log"));
    }

    @Test
    public void sendFeedbackUploadsTheZippedLogsAndAnswersTheConfirmationId() throws Exception {
        FeedbackServer server = new FeedbackServer();
        String url = server.start();
        try {
            ScriptPlayer player = start();
            // a log file where this start's Logger writes in a fresh process
            new LogWriter(LogConfig.getInstance().getAppLogPath()).write("a line\n");
            AvsUtil.getPreferences(MainApplication.instance).edit().putString(FeedbackUploader.FEEDBACK_URL, url).commit();
            player.play("FeedBackRNManager.SendFeedback({\"subject\":\"s\",\"email\":\"e@x\",\"comment\":\"\"})");
            String line = BridgeLog.await("FeedBackRNManager.SendFeedback", 5000, FeedbackTest::idle);
            // The server's lists are read under its monitor, as the other tests do.
            synchronized (server) {
                // The returned id is "FB-" followed by the number of forms received, e.g. "FB-1"
                // after the first upload.
                assertEquals("FeedBackRNManager.SendFeedback -> [null,\"FB-" + server.forms.size() + "\"]", line);
                String form = server.forms.get(server.forms.size() - 1);
                // The empty comment appears in the form's JSON as "Comment: " followed by an
                // escaped newline.
                assertTrue(form, form.startsWith("json=") && form.contains("Comment: \\n"));
                byte[] zip = server.files.values().iterator().next();
                ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
                // The first uploaded file is a zip whose first entry is a .log file.
                assertTrue(in.getNextEntry().getName().endsWith(".log"));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUploadErrorReachesTheCallback() throws Exception {
        ScriptPlayer player = start();
        AvsUtil.getPreferences(MainApplication.instance).edit().putString(FeedbackUploader.FEEDBACK_URL, "http://127.0.0.1:1").commit();
        player.play("FeedBackRNManager.SendFeedback({\"subject\":\"s\",\"email\":\"e@x\",\"comment\":\"c\"})");
        String line = BridgeLog.await("FeedBackRNManager.SendFeedback", 5000, FeedbackTest::idle);
        // An error fails the callback with a non-empty first argument and an empty id.
        assertTrue(line, line.matches("FeedBackRNManager.SendFeedback -> \\[\".+\",\"\"\\]"));
    }

    /** The server's reply breaks off before its end: an error, not a confirmation id. */
    @Test
    public void aReplyCutOffIsAnError() throws Exception {
        // Port 0 lets the system pick a free port, read back when the URL is set.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            // Announces a body of 100 bytes but writes only the 3 bytes "FB-" before closing, so
            // the client reads a truncated reply.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("FB-".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            ScriptPlayer player = start();
            AvsUtil.getPreferences(MainApplication.instance).edit()
                    .putString(FeedbackUploader.FEEDBACK_URL, "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            player.play("FeedBackRNManager.SendFeedback({\"subject\":\"s\",\"email\":\"e@x\",\"comment\":\"c\"})");
            // The truncated body must give "error", not "FB-" as an id.
            assertEquals("FeedBackRNManager.SendFeedback -> [\"error\",\"\"]",
                    BridgeLog.await("FeedBackRNManager.SendFeedback", 5000, FeedbackTest::idle));
        } finally {
            server.stop(0);
        }
    }
}
