/*
 * Posts AVS events one at a time as multipart requests and filters playback events by tracking
 * stopped state and the last finished or stopped token. sendEvent drops progress, nearly-finished
 * and failed events for a stopped stream, and a repeated stop for the same token. It hands
 * successful responses to the system handler's multipart parser, logs out on
 * UNAUTHORIZED_REQUEST_EXCEPTION, and tells the caller whether to resend a failed
 * PlaybackNearlyFinished. A posted AddOrUpdateReport that fails is resent after two seconds
 * through a main-looper handler. cancel can abort the in-flight call when it carries a messaging
 * PlaybackNearlyFinished.
 */
package com.zentalia.lpvr.avslib.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zentalia.lpvr.avslib.AndroidSystemHandler;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsExceptionMessage;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;

import app.log.Logger;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GenericSendEvent {

    private LPAVSManager avsManager;
    private AndroidSystemHandler systemHandler;
    /**
     * Only events with these exact names have their errors forwarded to the cert-log listener's
     * onError.
     */
    private String[] playbackEventNames = {"PlaybackStarted", "ProgressReportDelayElapsed", "ProgressReportIntervalElapsed", "PlaybackNearlyFinished", "PlaybackFinished", "PlaybackStopped"};
    /**
     * Token of the latest PlaybackFinished or PlaybackStopped; cleared when PlaybackStarted
     * arrives with that same token.
     */
    private String lastToken;
    /**
     * Set by PlaybackStopped and cleared by PlaybackStarted; while set, later events for lastToken
     * are dropped.
     */
    private boolean playbackStopped;
    private boolean isMessagingEvent;
    /**
     * Failed PlaybackNearlyFinished sends since the last event of another kind; shouldRetry counts
     * it against a limit of three.
     */
    private int nearlyFinishedCount;
    /**
     * The call postEvent made most recently; cancel reads it from another thread while sendEvent
     * blocks.
     */
    private Call activeCall;
    /**
     * When the delayed 0x39 message fires, it builds a discovery event from the account's report
     * JSON and sends it through avsManager.sendEvent with the current access token.
     */
    private Handler reportHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0x39) {
                avsManager.sendEvent(LPAVSEvent.getDiscoveryEvent(avsManager.getAccount().getAddOrUpdateReportEventJson()), avsManager.getAccount().getAccessToken(), null);
            }
        }
    };

    /**
     * sendEvent returns false without sending when either argument is null.
     */
    public GenericSendEvent(LPAVSManager avsManager, AndroidSystemHandler systemHandler) {
        this.avsManager = avsManager;
        this.systemHandler = systemHandler;
    }

    /**
     * Only PlaybackNearlyFinished is retried. Tracing consecutive failures: counts 1, 2 and 3
     * return true; the fourth makes it 4, resets it to 0 and returns false.
     */
    private boolean shouldRetry(EventQueueEntity entity) {
        if (!"PlaybackNearlyFinished".equalsIgnoreCase(entity.getHeadName())) {
            return false;
        }
        nearlyFinishedCount++;
        if (nearlyFinishedCount > 3){
            nearlyFinishedCount=0;
            return false;
        }
        return true;
    }

    /**
     * Returns true only when a failed PlaybackNearlyFinished is still within its retry budget: the
     * caller then sends it again. A successful AddOrUpdateReport sets result, which only keeps the
     * delayed resend from being scheduled. An empty url, token or event returns false without
     * sending.
     * Synchronized, so the playback state fields change one event at a time.
     */
    public synchronized boolean sendEvent(String url, String accessToken, EventQueueEntity entity) {
        if (TextUtils.isEmpty(url)
                || TextUtils.isEmpty(accessToken)
                || entity == null
                || TextUtils.isEmpty(entity.getEvent())
                || avsManager == null
                || systemHandler == null
        ) {
            return false;
        }
        boolean result = false;
        // A restart of the stream in lastToken clears it, so that stream's later stop is not taken
        // for a repeat.
        if ("PlaybackStarted".equalsIgnoreCase(entity.getHeadName())) {
            playbackStopped = false;
            if (!TextUtils.isEmpty(lastToken)) {
                if (TextUtils.equals(lastToken, entity.getToken())) {
                    lastToken = "";
                }
            }
        } else if ("PlaybackFinished".equalsIgnoreCase(entity.getHeadName())) {
            // The token is recorded even when the event is dropped, so a following PlaybackStopped
            // with the same token is dropped too.
            lastToken = entity.getToken();
            if (playbackStopped) {
                return false;
            }
        } else if ("PlaybackStopped".equalsIgnoreCase(entity.getHeadName())) {
            // The flag is set before the repeat check: after Finished A, Stopped A is dropped but
            // still marks playback stopped; Stopped B is sent and records B.
            playbackStopped = true;
            if (!TextUtils.isEmpty(lastToken)) {
                if (TextUtils.equals(lastToken, entity.getToken())) {
                    return false;
                }
            }
            lastToken = entity.getToken();
        } else {
            if ("ProgressReportDelayElapsed".equalsIgnoreCase(entity.getHeadName())
                    || "ProgressReportIntervalElapsed".equalsIgnoreCase(entity.getHeadName())
                    || "PlaybackFailed".equalsIgnoreCase(entity.getHeadName())
                    || "PlaybackNearlyFinished".equalsIgnoreCase(entity.getHeadName())) {
                // The token comparison here ignores case. After Stopped A, a progress report for A
                // is dropped, while one for B is sent.
                if (playbackStopped && entity.getToken().equalsIgnoreCase(lastToken)) {
                    return false;
                }
            }
        }
        // Any other event restarts the retry budget, so only back-to-back PlaybackNearlyFinished
        // failures add up.
        if (!"PlaybackNearlyFinished".equalsIgnoreCase(entity.getHeadName())) {
            nearlyFinishedCount = 0;
        }


        // This report supersedes any delayed resend still queued.
        if ("AddOrUpdateReport".equalsIgnoreCase(entity.getHeadName())) {
            if (reportHandler.hasMessages(0x39)) {
                reportHandler.removeMessages(0x39);
            }
        }
        //消息类的 PlaybackNearlyFinished 事件可被 cancel() 取消
        isMessagingEvent = ("PlaybackNearlyFinished".equalsIgnoreCase(entity.getHeadName()) && !TextUtils.isDigitsOnly(entity.getToken())) && entity.getToken().contains("Application:Communications:Messaging");
        ResponseBody responseBody = null;
        try {
            Response response = null;
            Logger.info("GenericSendEvent", "event url = " + url);
            AvsUtil.printLongLog("GenericSendEvent", "jsondata :::: event : " + entity.getEvent());
            if (avsManager.getAVSCertLogListener() != null)
                avsManager.getAVSCertLogListener().onStartSendEvent(entity.getHeadName(), System.currentTimeMillis(), entity.getOffset());
            // Blocks for up to the 20-second call timeout set in postEvent.
            response = postEvent(url, accessToken, entity.getEvent());

            responseBody = response.body();
            if (responseBody != null) {
                // 在关闭responseBody前回调
                if (entity.getCallback() != null) {
                    // Any response with a body reaches the callback, HTTP errors included;
                    // failure() is called only from the exception path.
                    entity.getCallback().success(response.code());
                }
                if (response.isSuccessful()) {
                    // The boundary taken from the response headers splits the multipart body.
                    systemHandler.parseMultipartResponse(responseBody, ResponseParser.getBoundary(response));
                    Logger.info("GenericSendEvent", "sendevent : " + entity.getHeadName() + " success : " + response.code());
                    // True only for a successful AddOrUpdateReport, and that only stops the
                    // finally block from queuing a resend.
                    result = "AddOrUpdateReport".equalsIgnoreCase(entity.getHeadName());

                } else {
                    String responseStr = responseBody.string();
                    logError(entity, " error : " + response.code() + responseStr);
                    //这个错误需要退出登录
                    AvsExceptionMessage avsException = GsonCore.fromJson(responseStr, AvsExceptionMessage.class);
                    if (avsException != null && avsException.getPayload() != null) {
                        if (!TextUtils.isEmpty(avsException.getPayload().getCode())) {
                            if (avsException.getPayload().getCode().equalsIgnoreCase("UNAUTHORIZED_REQUEST_EXCEPTION")) {
                                avsManager.getAccount().logOut();
                            }
                        }
                    }
                    // The finally block still runs: it closes the body and, for a failed
                    // AddOrUpdateReport, queues the resend.
                    return shouldRetry(entity);
                }

            } else {
                // No exception here, so this path ends with false, and the finally block still
                // queues a resend for AddOrUpdateReport.
                logError(entity, " error : response body null...");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logError(entity, " error catch exception   " + e.toString());
            // 异常的时候才做回调
            if (entity.getCallback() != null) {
                entity.getCallback().failure();
            }
            if (e instanceof SocketException) {
                // A socket error also closes the downchannel thread; both exception paths then ask
                // shouldRetry.
                avsManager.closeDownchannelThread();
                return shouldRetry(entity);
            }
            return shouldRetry(entity);
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
            Logger.info("GenericSendEvent", "sendevent : " + entity.getHeadName() + " complete");
            if (avsManager.getAVSCertLogListener() != null)
                avsManager.getAVSCertLogListener().onSendEventComplete(entity.getHeadName(), System.currentTimeMillis(), entity.getOffset());

            // 上报未成功时，延迟后重新发送
            if (!result && "AddOrUpdateReport".equalsIgnoreCase(entity.getHeadName())) {
                // Removing the old message first keeps at most one resend queued; it fires after
                // 2000 ms.
                if (reportHandler.hasMessages(0x39)) {
                    reportHandler.removeMessages(0x39);
                }
                reportHandler.sendEmptyMessageDelayed(0x39, 2000);
            }
        }
        // Success for any event, AddOrUpdateReport included, ends here: nothing to send again.
        return false;
    }


    /**
     * Always logs; the cert-log listener's onError gets the text only for the playback events
     * named in playbackEventNames.
     */
    private void logError(EventQueueEntity entity, String logText) {

        Logger.info("GenericSendEvent", "sendevent : " + entity.getHeadName() + logText);

        if (avsManager.getAVSCertLogListener() != null && isTrackedEvent(entity))
            avsManager.getAVSCertLogListener().onError("sendevent : " + entity.getHeadName() + logText);
    }

    private boolean isTrackedEvent(EventQueueEntity entity) {
        if (entity == null) return false;
        for (String playbackEventName : playbackEventNames) {
            // An exact, case-sensitive match, unlike the equalsIgnoreCase checks in sendEvent.
            if (TextUtils.equals(playbackEventName, entity.getHeadName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not synchronized, so it runs while sendEvent blocks in postEvent. Setting the count to 3
     * means the cancelled call's failure moves it to 4 in shouldRetry, which returns false, so the
     * event is not sent again.
     */
    public void cancel() {
        if (isMessagingEvent && activeCall != null && activeCall.isExecuted() && !activeCall.isCanceled()) {
            nearlyFinishedCount = 3;
            activeCall.cancel();
        }
    }

    private Response postEvent(String url, String accessToken, String eventJson) throws IOException {
        // Built from the shared client with newBuilder, so it reuses that client's connection pool
        // and dispatcher while adding a timeout that covers the whole call.
        OkHttpClient client = ClientUtil.getInstance().getClient().newBuilder()
                .callTimeout(20, TimeUnit.SECONDS)
                .build();
        // Stored before execute so cancel can reach the call while it is running.
        activeCall = client.newCall(new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + accessToken)
                .post(new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("metadata", "metadata", RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), eventJson))
                        .build())
                .build());
        return activeCall.execute();
    }
}
