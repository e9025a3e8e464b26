/*
 * Sends one recorded utterance to a speech endpoint as a blocking multipart POST and routes the
 * reply. sendAudio stores the dialog request id and format, builds the JSON event through
 * buildSpeechEvent, tells the player a request is starting, then posts through postAudio, which
 * keeps the call so cancelRequest can abort it. A successful multipart reply goes to the system
 * handler for parsing. Error replies and exceptions are logged and reported to the cert-log
 * listener, and some cases also lead to logout, a spoken prompt or closing the downchannel thread.
 * An initiator given to setInitiator is read when each event is built, so it applies to every
 * later send until it is replaced.
 */
package com.zentalia.lpvr.avslib.connection;

import android.text.TextUtils;

import com.zentalia.lpvr.avslib.AndroidSystemHandler;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.requestbody.DataRequestBody;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsExceptionMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.utils.GsonCore;

import app.log.Logger;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SpeechSendAudio {
    private static final String TAG = "SpeechSendAudio";
    private AndroidSystemHandler systemHandler;
    private LPAVSManager manager;
    private String dialogRequestId;
    /**
     * Holds the last call created by postAudio; it is replaced on each send and read by
     * cancelRequest.
     */
    private Call call;
    /**
     * Read into every speech event built after it is set; it stays null if setInitiator is never
     * called.
     */
    private Initiator initiator;
    private String format;

    public SpeechSendAudio(LPAVSManager manager, AndroidSystemHandler systemHandler) {
        this.manager = manager;
        this.systemHandler = systemHandler;
    }

    /**
     * Logs the message and, only when a cert-log listener is registered, forwards it with a fixed
     * prefix; every failure path of sendAudio goes through here.
     */
    private void reportError(String message) {
        Logger.error(TAG, message);
        if (manager.getAVSCertLogListener() != null) {
            manager.getAVSCertLogListener().onError("send audio error = " + message);
        }
    }

    /**
     * Runs the whole request on the calling thread and returns only after the reply is handled or
     * has failed. An empty url or token, or a null manager or system handler, makes it return
     * without sending or reporting anything.
     */
    public void sendAudio(String url, String token, String profile, DataRequestBody body, String dialogRequestId, String format) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(token)) {
            if (manager != null && systemHandler != null) {
                // The request id and the format are set before buildSpeechEvent, which reads them
                // from these fields into the event.
                this.dialogRequestId = dialogRequestId;
                this.format = format;
                // Declared outside the try so the finally block can close whatever body was
                // received.
                ResponseBody responseBody;
                responseBody = null;
                try {
                    Logger.info(TAG, "SpeechSendAudio : audioRequest         start");
                    // The debug and cert-log listeners are optional and are told of the start only
                    // when registered.
                    if (manager.getAVSDebugListener() != null) {
                        manager.getAVSDebugListener().start();
                    }
                    if (manager.getAVSCertLogListener() != null) {
                        manager.getAVSCertLogListener().onStartAudioRequest(System.currentTimeMillis());
                    }
                    String event = buildSpeechEvent(profile);
                    // The player is told a request is starting after the event JSON is built and
                    // before the POST goes out.
                    manager.getPlayer().startAudioRequest();
                    // Blocks until the server answers or the 60 second call timeout set in
                    // postAudio fires; a timeout or a cancel surfaces as an exception in the catch
                    // below.
                    Response response = postAudio(url, token, event, body);
                    responseBody = response.body();
                    if (responseBody == null) {
                        reportError("SpeechSendAudio : audioRequest         error : response body null...");
                        return;
                    }

                    if (response.isSuccessful()) {
                        int code = response.code();
                        // A 204 is a success code in HTTP terms but carries no directives, so it
                        // is reported as an error and nothing is parsed.
                        if (code != 204) {
                            Logger.info(TAG, "SpeechSendAudio : audioRequest         success : " + code);
                        } else {
                            // no content;
                            reportError("SpeechSendAudio audioRequest error code = " + code + ", message = " + responseBody.string());
                            return;
                        }
                        // The boundary comes from the Content-Type header. The finally block
                        // closes the body as soon as this returns, so the handler has to read it
                        // within the call.
                        systemHandler.parseMultipartResponse(responseBody, ResponseParser.getBoundary(response));
                        return;
                    }

                    // Reached only for non-2xx codes. The body is read once as text, then parsed
                    // as JSON with a payload code; a missing payload or code ends the handling
                    // after logging.
                    String errorBody = responseBody.string();
                    reportError("SpeechSendAudio : audioRequest         error : " + response.code() + errorBody);
                    AvsExceptionMessage exceptionMessage = GsonCore.fromJson(errorBody, AvsExceptionMessage.class);
                    if (exceptionMessage == null
                            || exceptionMessage.getPayload() == null
                            || TextUtils.isEmpty(exceptionMessage.getPayload().getCode())) {
                        return;
                    }
                    // An unauthorized code, compared ignoring case, signs the account out and
                    // plays the not-logged-in prompt; every other code is only reported.
                    if (exceptionMessage.getPayload().getCode().equalsIgnoreCase("UNAUTHORIZED_REQUEST_EXCEPTION")) {
                        manager.getAccount().logOut();
                        manager.playNoLogin();
                        return;
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    reportError("SpeechSendAudio : audioRequest         catch exception   " + e.toString());
                    // UnknownHostException and SocketException are separate subclasses of
                    // IOException, so at most one of these two branches runs for a given failure.
                    if (e instanceof UnknownHostException) {
                        // A failed host lookup stops device recording and plays the
                        // lost-connection prompt.
                        manager.sendStopDeviceRecordData();
                        manager.playLostConnect();
                    }
                    if (!TextUtils.isEmpty(e.toString()) && e instanceof SocketException) {
                        // A socket failure closes the downchannel thread; any other exception is
                        // only reported.
                        manager.closeDownchannelThread();
                    }
                } finally {
                    // Runs on every path, the early returns included. responseBody is still null if
                    // the request threw before a reply arrived.
                    if (responseBody != null) {
                        responseBody.close();
                    }
                }
            }
        }
    }

    /**
     * Cancels only a call that has started and is not yet canceled, and does nothing before the
     * first send, while call is still null. A canceled execute makes sendAudio take its exception
     * path.
     */
    public void cancelRequest() {
        if (call != null && call.isExecuted() && !call.isCanceled()) {
            call.cancel();
        }
    }

    private Response postAudio(String url, String token, String json, DataRequestBody body) throws IOException {

        // Derives a client from the shared one, so its connection pool and settings are reused,
        // and adds a limit of 60 000 ms for the whole call, including the upload and reading the
        // reply. The body is a form with a JSON part named metadata and the caller's audio as a
        // part named audio with the filename speech.wav.
        call = ClientUtil.getInstance().getClient()
                .newBuilder()
                .callTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer " + token)
                        .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                                .addFormDataPart("metadata", "metadata",
                                        RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), json))
                                .addFormDataPart("audio", "speech.wav", body)
                                .build())
                        .build());
        // Synchronous. The call is stored before it executes, so cancelRequest can reach it while
        // this blocks.
        return call.execute();
    }

    public void setInitiator(Initiator initiator) {
        this.initiator = initiator;
    }

    /**
     * Refreshes the player's state when a player exists, then builds the recognizer event from the
     * stored dialog request id, format and initiator plus the given profile.
     */
    private String buildSpeechEvent(String profile) {
        if (manager.getPlayer() != null) {
            manager.getPlayer().updateState();
        }
        // The event is built once for this log line and again for the return value.
        Logger.info(TAG, "SpeechSendEvent : jsondata : " + LPAVSEvent.getSpeechRecognizerEvent(dialogRequestId, profile, format, initiator));
        return LPAVSEvent.getSpeechRecognizerEvent(dialogRequestId, profile, format, initiator);
    }
}
