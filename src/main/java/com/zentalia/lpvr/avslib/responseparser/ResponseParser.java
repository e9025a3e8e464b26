/*
 * Turns parsed directive JSON into typed items and reads framing details out of multipart replies.
 * parseDirective accepts either a wrapped or a bare directive, and toAvsItem maps the header name
 * to an item class. For remote Play directives, resolvePlaylist fills in the stream URLs, possibly
 * on a pooled background thread after the item has been returned. getBoundary and getContentId
 * read the multipart boundary and a part id, and contentIdPattern can take the angle brackets off
 * an id. All methods are static and share no mutable state.
 */
package com.zentalia.lpvr.avslib.responseparser;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zentalia.lpvr.avslib.LPAVSPlayer;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsDeleteAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayRemoteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.comms.CommsDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.donotdisturb.AvsSetDoNotDisturb;
import com.zentalia.lpvr.lpvrbean.interfaces.errors.AvsResponseException;
import com.zentalia.lpvr.lpvrbean.interfaces.navigation.AvsCancelNavigation;
import com.zentalia.lpvr.lpvrbean.interfaces.navigation.AvsSetDestination;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsClearIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsSetIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol.AvsClearQueueItem;
import com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol.AvsStopItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsAdjustVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetMuteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsExpectSpeechItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsStopCaptureItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsReportSoftwareInfoItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsResetUserInactivityItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsSetEndpointItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsSetGatewayItem;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import app.log.Logger;

import okio.BufferedSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ResponseParser {

    /**
     * Lazily captures the text between the first '<' and the next '>', so '<part1>' gives 'part1'.
     */
    public final static Pattern contentIdPattern = Pattern.compile("<(.*?)>");

    /**
     * Returns null when the header or payload is missing or the header name matches no case. The
     * namespace check runs first, so any directive in the SipUserAgent namespace (compared
     * ignoring case) becomes a CommsDirective whatever its name; the name switch itself is case
     * sensitive.
     */
    public static AvsItem toAvsItem(LPAVSDirective directive, LPAVSPlayer lpavsPlayer) {
        if (directive.getHeader() != null && directive.getPayload() != null) {
            LPAVSDirective.Payload payload = directive.getPayload();
            if ("SipUserAgent".equalsIgnoreCase(directive.getHeader().getNamespace())) {
                return new CommsDirective(payload.getToken(), directive.getHeader(), payload);
            }
            switch (directive.getHeader().getName()) {
                case "AdjustVolume":
                    return new AvsAdjustVolumeItem(payload.getToken(), payload.getVolume());
                case "CancelNavigation":
                    return new AvsCancelNavigation(payload.getToken());
                case "ClearIndicator":
                    return new AvsClearIndicator(payload.getToken());
                case "ClearQueue":
                    return new AvsClearQueueItem(payload.getPlayBehavior(), payload.getToken());
                case "DeleteAlert":
                    return new AvsDeleteAlertItem(payload.getToken());
                case "ExpectSpeech":
                    return new AvsExpectSpeechItem(payload.getToken(), payload.getTimeoutInMilliseconds(), payload.getInitiator());
                case "Exception":
                    return new AvsResponseException(directive);
                case "Play":
                    // The progress-report delay and interval default to 0 when the stream has no
                    // progress report.
                    String url = payload.getAudioItem().getStream().getUrl();
                    LPAVSDirective.ProgressReport progressReport = payload.getAudioItem().getStream().getProgressReport();
                    long delay = progressReport == null ? 0 : progressReport.getProgressReportDelayInMilliseconds();
                    long interval = progressReport == null ? 0 : progressReport.getProgressReportIntervalInMilliseconds();
                    // A cid: URL, which names a MIME part by its Content-ID, is passed as is to an
                    // AvsPlayAudioItem. Any other URL becomes a remote item whose stream list is
                    // resolved.
                    if (url.startsWith("cid:")) {
                        return new AvsPlayAudioItem(lpavsPlayer,
                                payload.getToken(),
                                payload.getAudioItem().getStream().getExpectedPreviousToken(),
                                payload.getAudioItem().getStream().getOffsetInMilliseconds(),
                                delay,
                                interval,
                                payload.getPlayBehavior(),
                                url);
                    } else {
                        AvsPlayRemoteItem item = new AvsPlayRemoteItem(lpavsPlayer,
                                payload.getToken(),
                                payload.getAudioItem().getStream().getExpectedPreviousToken(),
                                payload.getAudioItem().getStream().getOffsetInMilliseconds(),
                                delay,
                                interval,
                                payload.getPlayBehavior());
                        // The raw URL is stored first; resolvePlaylist then sets the stream list,
                        // possibly later from a background thread.
                        item.setLiveRadio(url);
                        // Resolution is skipped only when the behavior is REPLACE_ALL and the
                        // player reports it can resume this item; in that case no URL list is set
                        // here.
                        if (!"REPLACE_ALL".equalsIgnoreCase(item.getPlayBehavior()) || !lpavsPlayer.isResumeMusic(item)) {
                            resolvePlaylist(url, item, lpavsPlayer);
                        }
                        return item;
                    }
                case "ResetUserInactivity":
                    return new AvsResetUserInactivityItem(payload.getToken());
                case "SetAlert":
                    return new AvsSetAlertItem(payload.getToken(),
                            payload.getType(),
                            payload.getScheduledTime(),
                            payload.getBackgroundAlertAsset(),
                            payload.getAssets(),
                            payload.getAssetPlayOrder(),
                            payload.getLoopCount(),
                            payload.getLoopPauseInMilliSeconds());
                case "SetDestination":
                    return new AvsSetDestination(payload.getToken(), payload.getDestination());
                case "SetDoNotDisturb":
                    return new AvsSetDoNotDisturb(payload.getToken(), payload.isEnabled());
                case "SetEndpoint":
                    return new AvsSetEndpointItem(payload.getToken(), payload.getEndpoint());
                case "SetGateway":
                    return new AvsSetGatewayItem(payload.getToken(), payload.getGateway());
                case "SetIndicator":
                    return new AvsSetIndicator(payload.getToken(),
                            payload.isPersistVisualIndicator(),
                            payload.isPlayAudioIndicator(),
                            payload.getAsset().getAssetId(),
                            payload.getAsset().getUrl());
                case "SetMute":
                    return new AvsSetMuteItem(payload.getToken(), payload.isMute());
                case "SetVolume":
                    return new AvsSetVolumeItem(payload.getToken(), payload.getVolume());
                case "Speak":
                    return new AvsSpeakItem(payload.getToken(), payload.getUrl());
                case "Stop":
                    return new AvsStopItem(payload.getToken());
                case "StopCapture":
                    // StopCapture is the only case that also passes the header's dialog request id
                    // to its item.
                    return new AvsStopCaptureItem(payload.getToken(), directive.getHeader().getDialogRequestId());
                case "ReportSoftwareInfo":
                    return new AvsReportSoftwareInfoItem(payload.getToken());
            }

            Logger.error("ResponseParser", "ResponseParset : Unknown type found");
            return null;
        } else {
            return null;
        }
    }

    /**
     * Tries the wrapped form with a directive field first; if that field is absent, the same JSON
     * is parsed as a bare directive. Null or empty input gives null.
     */
    public static LPAVSDirective parseDirective(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        } else {
            Gson gson = new Gson();
            LPAVSDirective.DirectiveWrapper wrapper = gson.fromJson(jsonData, LPAVSDirective.DirectiveWrapper.class);
            if (wrapper.getDirective() == null) {
                return gson.fromJson(jsonData, LPAVSDirective.class);
            } else {
                return wrapper.getDirective();
            }
        }
    }

    /**
     * This is a substring test, so a type with parameters such as 'application/json;
     * charset=UTF-8' also matches.
     */
    public static boolean isJsonContentType(String contentType) {
        return contentType.contains("application/json");
    }

    /**
     * Only URLs that look like playlists (.ashx, .m3u, .pls or the one radio path tested) are
     * fetched, and playlists are followed at most two levels deep. Any other URL, or an empty one,
     * becomes a one-element list that is set at once.
     */
    private static void resolvePlaylist(final String url, final AvsPlayRemoteItem item, final LPAVSPlayer player) {
        final List<String> urls = new ArrayList<>();
        if (!TextUtils.isEmpty(url) && (url.contains(".ashx") || url.endsWith(".m3u") || url.contains(".m3u?")
                                        || url.contains(".pls") || url.contains("vpid/bbc_radio"))) {
            ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Request request = new Request.Builder().url(url).get().build();
                        // Fetched synchronously on the pooled thread, so the caller of toAvsItem
                        // is not blocked.
                        Response response = ClientUtil.getInstance().getHttp1Client().newCall(request).execute();
                        if (response.isSuccessful()) {
                            BufferedSource source = response.body().source();
                            while (!source.exhausted()) {
                                String line = source.readUtf8Line();
                                Logger.info("ResponseParser", "第一层url = " + line);
                                if (!TextUtils.isEmpty(line) && (line.contains("http://") || line.contains("https://"))) {
                                    String substring = line.substring(line.indexOf("http"));
                                    // A link that is itself a playlist is fetched once more and
                                    // its links are added. Playlist links found at that second
                                    // level are added as plain URLs without another fetch.
                                    if (substring.contains(".ashx") || substring.endsWith(".m3u") || substring.contains(".m3u?")
                                        || substring.contains(".pls")) {
                                        Request request2 = new Request.Builder().url(substring).get().build();
                                        Response response2 = ClientUtil.getInstance().getHttp1Client().newCall(request2).execute();
                                        BufferedSource source2 = response2.body().source();
                                        while (!source2.exhausted()) {
                                            String line2 = source2.readUtf8Line();
                                            Logger.info("ResponseParser", "第二层url = " + line2);
                                            if (!TextUtils.isEmpty(line2) && (line2.contains("http://") || line2.contains("https://"))) {
                                                String substring2 = line2.substring(line2.indexOf("http"));
                                                urls.add(substring2);
                                            }
                                        }
                                        response2.close();
                                    } else {
                                        urls.add(substring);
                                    }
                                }
                            }
                        } else {
                            // A non-2xx first fetch only logs the body and leaves urls empty.
                            ResponseBody body = response.body();
                            Logger.error("ResponseParser", "url list error = " + (body != null ? body.string() : "body is null"));
                        }
                        response.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error("ResponseParser","parseDirective error = " + e.getMessage());
                    }
                    // Runs after a success, an error reply or a caught exception alike, so the
                    // item gets a list even when it is empty or only partly filled because reading
                    // stopped midway.
                    item.setUrls(urls);
                }
            });
        } else {
            urls.add(url);
            item.setUrls(urls);
        }
    }

    /**
     * Returns the boundary parameter of the Content-Type header only when a semicolon follows it;
     * 'multipart/related; boundary=abc; type=x' gives 'abc'. A missing header, or a boundary at
     * the end of the header, yields the empty string.
     */
    public static String getBoundary(Response response) {
        String contentType = response.headers().get("content-type");

        if (contentType != null) {
            Pattern pattern = Pattern.compile("boundary=(.*?);");
            Matcher matcher = pattern.matcher(contentType);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return "";
    }

    /**
     * 提取Content-ID
     */
    public static String getContentId(String multipartContent) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(multipartContent));
        String line;

        // 遍历每一行，查找Content-ID
        while ((line = reader.readLine()) != null) {
            // The prefix test is case sensitive and anchored at the start of the line, and the
            // first match wins. Angle brackets are kept, so 'Content-ID: <p1>' returns '<p1>'.
            if (line.startsWith("Content-ID:")) {
                return line.substring(11).trim();  // "Content-ID:" 长度为 11
            }
        }

        return null;  // 如果没有找到Content-ID，返回 null
    }
}
