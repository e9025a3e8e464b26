/*
 * Runs a scripted certification test driven by incoming messages. startTest parses a JSON test
 * description, then either starts recognition or, for names containing "End", reports completion
 * after one second. Playback callbacks compare wall-clock time against reported stream offsets and
 * stop-capture timestamps, and call onTestError when a limit is exceeded. onTestError pauses the
 * player, clears the timing state, shows an alert and publishes result -1. Each accepted playback
 * event re-arms a main-looper timeout, and when that timeout expires it publishes the test name
 * with result 0. Results reach the backend only through the CertLogMqttClient that startCertLog
 * creates.
 */
package com.selnevex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.utils.GsonCore;
import com.selnevex.bean.LPBTCertTestMqttBean;
import com.selnevex.bean.LPBTCertTestMqttPublishBean;
import com.selnevex.bean.LPBTCertTestMqttPublishBean.DataBean;
import com.selnevex.certlog.CertLogMqttClient;

import java.util.List;

public class CertTestController {
    /**
     * Test parsed by the latest startTest call. Its name selects the event-filtering rules in
     * onPlaybackEvent, and its first parameter sets the timeout length.
     */
    protected LPBTCertTestMqttBean currentTest;
    /**
     * Set by setReceivedStopCaptureTime, and both capture-delay checks measure from this value.
     */
    private long receivedStopCaptureTime;
    /**
     * Zero means no playback start has been accepted since the last reset, and every check method
     * returns early while it is zero.
     */
    private long playbackStartTime;
    /**
     * Offset reported with the accepted start; it is added to the elapsed time to predict the
     * current stream offset.
     */
    private long startOffset;
    /**
     * Origin for the start-delay check in onPlaybackStarted.
     */
    private long baseTime;
    /**
     * Counts finished events for the index rules that need one or two finishes before the timeout
     * is re-armed. It is reset when the target is reached or on error.
     */
    private int finishedCount;
    /**
     * Flips on every event during the three TuneIn play tests, so only every second event re-arms
     * the timeout.
     */
    private boolean tuneInToggle;
    private CertLogMqttClient certLogThread;
    /**
     * Message code 777 is the per-test timeout. When it fires with a test loaded, the test name is
     * published with result 0, on the main thread.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 777 && currentTest != null) {
                DataBean data = new DataBean(currentTest.getName(), 0);
                certLogThread.publish(buildPublishJson(data));
            }
        }
    };


    /**
     * Decides whether a playback event restarts the test timeout. Events that are filtered out
     * return early and leave any pending timer running.
     */
    protected void onPlaybackEvent(String name) {
        if (currentTest == null) {
            return;
        }

        if ("testTuneInEightForPlay".equalsIgnoreCase(currentTest.getName()) ||
                "testTuneInElevenForPlay".equalsIgnoreCase(currentTest.getName()) ||
                "testTuneInTwelveForPlay".equalsIgnoreCase(currentTest.getName())) {
            // Example for testTuneInEightForPlay: the first event sets the toggle to true and is
            // skipped below, and the second sets it back to false and re-arms the timer.
            tuneInToggle = !tuneInToggle;
        } else {
            // 重置 tuneInToggle
            tuneInToggle = false;
            if ("testPrimeMusicIndex".equalsIgnoreCase(currentTest.getName())
                    && currentTest.getParam() != null && currentTest.getParam().getAll() != null
                    && currentTest.getParam().getAll().size() > 2) {
                List<String> params = currentTest.getParam().getAll();
                // The third parameter picks the rule; a non-numeric value throws
                // NumberFormatException out of this method.
                int index = Integer.parseInt(params.get(2));

                switch (index) {
                    case 2:
                        // Index 2 ignores the start event, so only the other events re-arm the
                        // timeout.
                        if ("PlaybackStartedEvent".equalsIgnoreCase(name)) {
                            return;
                        }
                        break;
                    case 7:
                        if ("PlaybackFinishedEvent".equalsIgnoreCase(name)) {
                            finishedCount++;
                        }
                        // Index 7 needs two finished events. The first returns here with
                        // finishedCount at 1, and the second reaches 2, resets the counter and
                        // re-arms.
                        if (finishedCount < 2) {
                            return;
                        }
                        finishedCount = 0;
                        break;
                    case 12:
                    case 17:
                    case 20:
                    case 25:
                    case 26:
                        if ("PlaybackFinishedEvent".equalsIgnoreCase(name)) {
                            finishedCount++;
                        }
                        // These indexes re-arm on the first finished event, and any other event
                        // returns while the count is still 0.
                        if (finishedCount < 1) {
                            return;
                        }
                        finishedCount = 0;
                        break;
                    case 6:
                    case 11:
                    case 16:
                    case 24:
                    case 27:
                        // These indexes ignore the stopped event.
                        if ("PlaybackStoppedEvent".equalsIgnoreCase(name)) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (tuneInToggle) {
            return;
        }
        // 取消之前的超时定时器，重置
        if(timeoutHandler.hasMessages(777)) {
            timeoutHandler.removeMessages(777);
        }
        // Each accepted event pushes the deadline out by the full timeout again. The result-0
        // report is sent only once that much time passes with no further accepted event.
        timeoutHandler.sendEmptyMessageDelayed(777, getTimeoutMs());
    }

    /**
     * Reads the timeout in seconds from the first test parameter; with no parameters it returns 0,
     * so the timeout fires on the next loop pass. Example: "12.7" is cast to 12 before
     * multiplying, giving 12000 ms.
     */
    protected long getTimeoutMs() {
        Logger.error("LPBTCertTest", "LpbtCertTestMqttBean = " + currentTest.toString());
        if (currentTest == null || currentTest.getParam() == null || currentTest.getParam().getAll() == null || currentTest.getParam().getAll().size() == 0) {
            return 0;
        }
        String firstParam = currentTest.getParam().getAll().get(0);
        double seconds = Double.parseDouble(firstParam);
        // whole seconds only, the fraction is dropped
        return (long) seconds * 1000;
    }
    public void onTick(long time) {
    }

    public void setBaseTime(long time) {
        baseTime = time;
    }

    /**
     * Accepts the start only if it arrives within 5000 ms of the base time. Example: base 1000 and
     * time 5500 give a delay of 4500, so the time and offset are recorded and the event passed on;
     * time 7000 gives 6000 and fails the test.
     */
    public void onPlaybackStarted(long time, long offset) {
        // 检测播放启动时， 耗时是否超过5s
        long delay = time - baseTime;
        Logger.error("LPBTCertTest", "headName = PlaybackStartedEvent, 播放耗时 = " + delay);
        if (delay > 5000) {
            onTestError("playbackstart delay > 5s");
        } else {
            playbackStartTime = time;
            startOffset = offset;
            onPlaybackEvent("PlaybackStartedEvent");
        }
    }

    /**
     * Wraps the result with the test id and the client id, and returns an empty string instead of
     * JSON when either the test or the log client is absent.
     */
    private String buildPublishJson(DataBean data) {
        if (currentTest == null || certLogThread == null) {
            return "";
        }
        LPBTCertTestMqttPublishBean publishBean = new LPBTCertTestMqttPublishBean(currentTest.getTid(), certLogThread.getClientId(), data);
        return GsonCore.toJson(publishBean);
    }

    public void checkStopCaptureDelay(long time) {
        // 检测 Stop Capture -> PlaybackStoppedEvent 耗时是否超过3s
        if (playbackStartTime == 0) {
            return;
        }

        // Example: stop capture recorded at 10000 and this event at 13500 give 3500, which is over
        // the 3000 ms limit.
        if (time - receivedStopCaptureTime > 3000) {
            Logger.error("LPBTCertTest", "currentTime = " + time + " ReceivedStopCaptureTime = " + receivedStopCaptureTime + " delay = " + (time - receivedStopCaptureTime));
            onTestError("stopcapture -> PlaybackStoppedEvent delay > 3s");
        }
    }

    public void checkAudioRequestDelay(long time) {
        // Stop Capture -> AudioRequestComplete 耗时是否超过5s
        if (playbackStartTime == 0) {
            return;
        }
        // Measured from the same stop-capture time as the stopped check, but with a 5000 ms limit.
        if (time - receivedStopCaptureTime > 5000) {
            Logger.error("LPBTCertTest", "currentTime = " + time + " ReceivedStopCaptureTime = " + receivedStopCaptureTime + " delay = " + (time - receivedStopCaptureTime));
            onTestError("stopcapture -> AudioRequestComplete delay > 5s");
        }
    }

    public void setReceivedStopCaptureTime(long time) {
        // 设置接收到停止捕获时间
        receivedStopCaptureTime = time;
    }

    public void checkPlaybackStopped(long time, long offset) {
        if (playbackStartTime == 0) {
            return;
        }
        // Predicted offset is the elapsed time since the start plus the start offset. Example:
        // start at 20000 with offset 1000 and stop at 50000 predict 31000, so a reported 33500
        // deviates by 2500 and fails, while 32500 passes.
        long realOffset = time - playbackStartTime + startOffset;
        long absoluteDifference = Math.abs(realOffset - offset);
        Logger.error("LPBTCertTest", "headName = PlaybackStoppedEvent" +
                ", deviation = " + absoluteDifference + " realOffset = " + realOffset + " offset = " + offset);
        if (absoluteDifference > 2000) {
            onTestError("PlaybackStoppedEvent delay > 2s");
        } else {
            onPlaybackEvent("PlaybackStoppedEvent");
        }
    }

    public void checkPlaybackFinished(long time, long offset) {
        if (playbackStartTime == 0) {
            return;
        }
        long realOffset = time - playbackStartTime + startOffset;
        long absoluteDifference = Math.abs(realOffset - offset);
        Logger.error("LPBTCertTest", "headName = PlaybackFinishedEvent" +
                ", deviation = " + absoluteDifference + " realOffset = " + realOffset + " offset = " + offset);
        // Uses the same 2000 ms rule as the stopped check; passing finish events go to
        // onPlaybackEvent, where the index rules may count them.
        if (absoluteDifference > 2000) {
            onTestError("PlaybackFinishedEvent delay > 2s");
        } else {
            onPlaybackEvent("PlaybackFinishedEvent");
        }
    }

    public void checkProgressReportDelay(long time, long offset) {
        if (playbackStartTime == 0) {
            return;
        }

        long realOffset = time - playbackStartTime + startOffset;
        long absoluteDifference = Math.abs(realOffset - offset);
        Logger.error("LPBTCertTest", "headName = ProgressReportDelayElapsedEvent" +
                ", deviation = " + absoluteDifference + " realOffset = " + realOffset + " offset = " + offset);
        // Progress reports are only checked; unlike stop and finish events, they never re-arm the
        // timeout.
        if (absoluteDifference > 2000) {
            onTestError("ProgressReportDelayElapsedEvent delay > 2s");
        }
    }

    public void checkProgressIntervalDelay(long time, long offset) {
        if (playbackStartTime == 0) {
            return;
        }

        long realOffset = time - playbackStartTime + startOffset;
        long absoluteDifference = Math.abs(realOffset - offset);
        Logger.error("LPBTCertTest", "headName = ProgressReportIntervalElapsedEvent" +
                ", deviation = " + absoluteDifference + " realOffset = " + realOffset + " offset = " + offset);
        if (absoluteDifference > 2000) {
            onTestError("ProgressReportIntervalElapsedEvent delay > 2s");
        }
    }

    /**
     * Both arguments are ignored, and any playback failure fails the test.
     */
    public void onPlaybackFailed(long time, long offset) {
        onTestError("PlaybackFailed...");
    }

    /**
     * Failure path shared by all the checks. A pause error is logged and swallowed so that the
     * reset and reporting below still run.
     */
    public void onTestError(String message) {
        // 测试错误
        Logger.error("LPBTCertTest", "test error = " + message);
        try {
            // 暂停当前播放
            LPAVSManager.getInstance().getPlayer().pause();
        } catch (Exception e) {
            Logger.error("LPBTCertTest", "onError pause error = " + e.getMessage());
        }
        // 清除偏移量
        receivedStopCaptureTime = 0;
        // With playbackStartTime at zero, every check method does nothing until the next accepted
        // start.
        playbackStartTime = 0;
        startOffset = 0;
        baseTime = 0;
        finishedCount = 0;

        // Cancelling the timeout prevents a later result-0 report for a test that has already
        // failed.
        if(timeoutHandler.hasMessages(777)) {
            timeoutHandler.removeMessages(777);
        }
        // 弹出错误信息
        LPAutoTestManagerRN instance = LPAutoTestManagerRN.getInstance();
        if (instance != null) {
            instance.showCertFailAlert(message);
        }
        // 将测试结果发送给后台
        if (certLogThread != null) {
            // The failure is published with the error text as the name and result -1.
            DataBean data = new DataBean(message, -1);
            certLogThread.publish(buildPublishJson(data));
        }
    }

    /**
     * Replaces any previous test with the parsed message, and a null parse fails immediately.
     */
    public void startTest(Context context, String message) {
        currentTest = GsonCore.fromJson(message, LPBTCertTestMqttBean.class);
        if (currentTest == null) {
            onTestError("LpbtCertTestMqttBean == null");
            return;
        }
        // Names containing "End" are not run; their name is published with result 0 after a
        // one-second delay on the main looper. Other tests start recognition and wait for playback
        // callbacks.
        if (!currentTest.getName().contains("End")) {
            LPAVSManager.getInstance().startRecognize();
        } else {
            // 如果不是测试项目则直接上报，测试结束
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DataBean data = new DataBean(currentTest.getName(), 0);
                    certLogThread.publish(buildPublishJson(data));
                }
            }, 1000);
        }
    }

    /**
     * Creates and starts the log client only on the first call, using the message as the host, so
     * later calls ignore the message. When the client thread is alive, a connected client is
     * enabled and a disconnected one is reconnected.
     */
    public void startCertLog(Context context, String message) {
        if (certLogThread == null) {
            certLogThread = new CertLogMqttClient(this, context);
            certLogThread.setHost(message);
            certLogThread.start();
        }
        if (certLogThread.isAlive()) {
            // 如果连接着就直接去启用
            if (certLogThread.isConnected()) {
                certLogThread.enable();
            } else {
                certLogThread.connect();
            }
        }
    }
}
