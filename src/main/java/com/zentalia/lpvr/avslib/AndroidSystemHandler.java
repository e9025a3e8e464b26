/*
 * Reads a multipart HTTP response body part by part, turning JSON parts into directives and the
 * other parts into audio keyed by content id. TemplateRuntime directives are rendered at once
 * through the manager. Every other directive becomes an AvsItem appended to a pending queue that
 * lives for one response. Audio bytes are cached under a "cid:" key and attached to queued speak
 * or play-audio items with the same cid. The queue is then run in order until an item still lacks
 * its audio. Enqueueing and caching both go through synchronized methods that share audioCache, so
 * attach-and-drain always runs under the handler's lock.
 */
package com.zentalia.lpvr.avslib;

import android.text.TextUtils;

import app.log.Logger;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsDeleteAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayItem;
import com.zentalia.lpvr.lpvrbean.interfaces.comms.CommsDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.donotdisturb.AvsSetDoNotDisturb;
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
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate2;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSImage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSLocalSearchListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherForecast;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherTemplate;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2.ImageBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ContentBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ControlsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.CurrentWeatherIconBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.WeatherForecastBean;
import com.zentalia.lpvr.lpvrexception.AvsException;
import com.zentalia.lpvr.utils.AvsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import okhttp3.ResponseBody;

import org.apache.commons.fileupload.MultipartStream;

public class AndroidSystemHandler {
    /**
     * Supplies the player at construction and receives render calls, events, endpoint changes and
     * the optional comms and do-not-disturb managers.
     */
    private LPAVSManager manager;

    /**
     * Maps a "cid:" key to audio bytes that no queued item has claimed yet. attachAudio removes an
     * entry once it hands it to an item, so an entry stays only while no queued item with that cid
     * has been scanned.
     */
    private Map<String, byte[]> audioCache;
    /**
     * Read once from the manager in the constructor and never reassigned, so later changes to the
     * manager's player are not seen here.
     */
    private LPAVSPlayer player;

    /**
     * The manager must already be able to return its player here, because the field is filled in
     * the constructor and not looked up again.
     */
    AndroidSystemHandler(LPAVSManager manager) {
        this.manager = manager;
        this.player = manager.getPlayer();
        audioCache = new HashMap<>();
    }

    /**
     * Makes the same player call as adjustVolume, differing only in the boolean flag (false here,
     * true there), so the player alone tells a set from an adjustment.
     */
    private void setVolume(long volume) {
        player.changeVolume(volume, false);

    }

    private void adjustVolume(long adjustment) {
        player.changeVolume(adjustment, true);
    }




    /**
     * Runs items from the head of the queue and removes each one after it runs. It returns at the
     * first speak or play-audio item whose audio is still null, leaving that item and all later
     * ones queued, so a ready item never overtakes one that is waiting. Example: with [SetVolume,
     * Speak without audio, Stop], SetVolume runs and is removed; Stop waits until the speak audio
     * arrives.
     */
    private void drainQueue(LinkedList<AvsItem> queue) {
        Iterator<AvsItem> it = queue.iterator();
        while (it.hasNext()) {
            AvsItem item = it.next();

            // If speak item, wait until audio has been downloaded before handling directive
            if (item instanceof AvsSpeakItem) {
                if (((AvsSpeakItem) item).getAudio() == null) {
                    return;
                }
            }
            if (item instanceof AvsPlayAudioItem) {
                if (((AvsPlayAudioItem) item).getAudio() == null) {
                    return;
                }
            }

            // The item runs before it is removed, so if executeItem throws, the item stays queued
            // and the exception leaves through the synchronized caller.
            executeItem(item);
            it.remove();
        }
    }

    /**
     * Synchronized so that adding, attaching and draining cannot interleave with
     * cacheAudioAndFlush on the same handler.
     */
    private synchronized void enqueueItem(AvsItem item, LinkedList<AvsItem> queue) {
        queue.add(item);
        attachAudio(queue);
    }

    /**
     * Caches the audio before attaching it, so an item that is already queued picks it up now. If
     * the directive arrives later, the bytes wait here until enqueueItem attaches them. A second
     * part with the same cid replaces bytes that were not yet claimed.
     */
    private synchronized void cacheAudioAndFlush(String cid, byte[] audio, LinkedList<AvsItem> queue) {
        audioCache.put(cid, audio);
        attachAudio(queue);
    }

    // Must be called from synchronized method
    private void attachAudio(LinkedList<AvsItem> queue) {
        // Scans the whole queue each time. Because a cache entry is removed when it is taken, one
        // audio buffer goes to at most one item; if two queued items share a cid, only the earlier
        // one gets it.
        for (AvsItem item : queue) {
            if (item instanceof AvsSpeakItem) {
                AvsSpeakItem speakItem = (AvsSpeakItem) item;
                String cid = speakItem.getCid();
                byte[] audio = audioCache.remove(cid);
                if (audio != null) {
                    speakItem.setAudio(audio);
                }
            }
            if (item instanceof AvsPlayAudioItem) {
                AvsPlayAudioItem playAudioItem = (AvsPlayAudioItem) item;
                String cid = playAudioItem.getCid();
                byte[] audio = audioCache.remove(cid);
                if (audio != null) {
                    playAudioItem.setAudio(audio);
                }
            }
        }

        // Handle queued items in order until one is still missing its audio
        drainQueue(queue);
    }




    /**
     * A parse failure is only printed; directive stays null and the JSON part is dropped without
     * reaching the queue. A null manager also drops every directive.
     */
    private void handleDirective(String jsondata, LinkedList<AvsItem> queue) {
        LPAVSImage albumArt = null;
        LPAVSDirective directive = null;
        try {
            directive = ResponseParser.parseDirective(jsondata);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (directive != null) {
            if (manager != null) {

                // 若是template的指令
                if (TextUtils.equals("TemplateRuntime", directive.getHeader().getNamespace())) {
                    LPAVSDirective.Payload payload = directive.getPayload();
                    // Defaults used when the controls list is absent or lacks an entry: play is
                    // shown and enabled, previous and next are hidden and disabled.
                    boolean isShowPlay = true;
                    boolean isShowPrevious = false;
                    boolean isShowNext = false;
                    boolean enablePlay = true;
                    boolean enablePrevious = false;
                    boolean enableNext = false;
                    //如果name为RenderPlayerInfo，就解析成RenderPlayerInfo对象
                    if (TextUtils.equals("RenderPlayerInfo", directive.getHeader().getName())) {
                        //albumArt
                        if (payload.getContent() != null) {
                            // Takes the last source in the list and keeps only its URL; the
                            // dark-background URL is empty and the size is zero. getArt() is used
                            // without a null check.
                            List<ContentBean.ArtBean.SourcesBean> sourcesList = payload.getContent().getArt().getSources();
                            if (!sourcesList.isEmpty()) {
                                albumArt = new LPAVSImage(sourcesList.get(sourcesList.size() - 1).getUrl(), "", 0, 0);
                            }
                        }
                        //control
                        List<ControlsBean> controlsBeanList = payload.getControls();
                        if (controlsBeanList != null && !controlsBeanList.isEmpty()) {
                            // Each control maps isEnabled to the show flag and isSelected to the
                            // enable flag. If a name appears twice, the later entry wins.
                            for (ControlsBean control : controlsBeanList) {
                                if (TextUtils.equals("PLAY_PAUSE", control.getName())) {
                                    isShowPlay = control.isEnabled();
                                    enablePlay = control.isSelected();
                                } else if (TextUtils.equals("PREVIOUS", control.getName())) {
                                    isShowPrevious = control.isEnabled();
                                    enablePrevious = control.isSelected();
                                } else if (TextUtils.equals("NEXT", control.getName())) {
                                    isShowNext = control.isEnabled();
                                    enableNext = control.isSelected();
                                }
                            }
                        }
                        // When the audio item id contains this marker, the values from the
                        // controls list are overridden: all three buttons are shown and only play
                        // is enabled, whatever the controls said.
                        if (!TextUtils.isEmpty(payload.getAudioItemId()) && payload.getAudioItemId().contains("Application:DailyBriefing:")) {
                            // 新闻情况下，play、previous、next三个全部为可用状态
                            isShowPlay = true;
                            isShowPrevious = true;
                            isShowNext = true;
                            enablePlay = true;
                            enablePrevious = false;
                            enableNext = false;
                        }
                        // Without a content block there is nothing to render.
                        if (payload.getContent() == null) {
                            return;
                        }
                        //如果内容服务提供商是kindle
                        if (TextUtils.equals("Kindle Books", payload.getContent().getProvider().getName())) {
                            manager.renderPlayerInfoForKindle(new LPAVSRenderPlayerInfo(payload.getContent().getHeader(), payload.getContent().getTitle(), payload.getContent().getTitleSubtext1(), payload.getContent().getTitleSubtext2(), payload.getContent().getProvider().getName(), payload.getContent().getHeaderSubtext1(), payload.getContent().getMediaLengthInMilliseconds(), albumArt,
                                    isShowPrevious,isShowPlay,isShowNext,enablePrevious,enablePlay,enableNext));
                        }
                        //如果内容服务提供商是audible
                        else if (TextUtils.equals("Audible", payload.getContent().getProvider().getName())) {
                            manager.renderPlayerInfoForAudible(new LPAVSRenderPlayerInfo(payload.getContent().getHeader(), payload.getContent().getTitle(), payload.getContent().getTitleSubtext1(), payload.getContent().getTitleSubtext2(), payload.getContent().getProvider().getName(), payload.getContent().getHeaderSubtext1(), payload.getContent().getMediaLengthInMilliseconds(), albumArt,
                                    isShowPrevious,isShowPlay,isShowNext,enablePrevious,enablePlay,enableNext));
                        }
                        // Runs for every provider, including the two handled above.
                        manager.renderPlayerInfo(new LPAVSRenderPlayerInfo(payload.getContent().getHeader(), payload.getContent().getTitle(), payload.getContent().getTitleSubtext1(), payload.getContent().getTitleSubtext2(), payload.getContent().getProvider().getName(), payload.getContent().getHeaderSubtext1(), payload.getContent().getMediaLengthInMilliseconds(), albumArt,
                                isShowPrevious,isShowPlay,isShowNext,enablePrevious,enablePlay,enableNext));
                    }else {
                        //解析指令的包类型
                        String type = payload.getType();
                        // An empty or missing type, or any type not listed in the switch, renders
                        // nothing.
                        if (!TextUtils.isEmpty(type)) {
                            switch (type) {
                                case "WeatherTemplate":
                                    //解析天气
                                    LPAVSImage currentWeatherIcon = null;
                                    CurrentWeatherIconBean currentIconBean = payload.getCurrentWeatherIcon();
                                    if (currentIconBean != null) {
                                        List<CurrentWeatherIconBean.SourcesBean> currentIconBeanSources = currentIconBean.getSources();
                                        if (!currentIconBeanSources.isEmpty()) {
                                            // Unlike the album art, the weather icon keeps the
                                            // dark-background URL and pixel size of the last
                                            // source.
                                            currentWeatherIcon = new LPAVSImage(currentIconBeanSources.get(currentIconBeanSources.size() - 1).getUrl(),
                                                    currentIconBeanSources.get(currentIconBeanSources.size() - 1).getDarkBackgroundUrl(),
                                                    currentIconBeanSources.get(currentIconBeanSources.size() - 1).getWidthPixels(),
                                                    currentIconBeanSources.get(currentIconBeanSources.size() - 1).getHeightPixels());
                                        }
                                    }
                                    List<LPAVSWeatherForecast> weatherForecasts = new ArrayList<>();
                                    List<WeatherForecastBean> weatherForecast = payload.getWeatherForecast();
                                    if (weatherForecast != null && !weatherForecast.isEmpty()) {
                                        for (WeatherForecastBean bean :
                                                weatherForecast) {
                                            LPAVSImage weatherForecastIcon = null;
                                            // getImage() is used without a null check; only a null
                                            // or empty sources list is tolerated, and it leaves
                                            // the forecast icon null.
                                            List<WeatherForecastBean.ImageBean.SourcesBean> forecastIconSourceList = bean.getImage().getSources();
                                            if (forecastIconSourceList != null && !forecastIconSourceList.isEmpty()) {
                                                weatherForecastIcon = new LPAVSImage(forecastIconSourceList.get(forecastIconSourceList.size() - 1).getUrl(),
                                                        forecastIconSourceList.get(forecastIconSourceList.size() - 1).getDarkBackgroundUrl(),
                                                        forecastIconSourceList.get(forecastIconSourceList.size() - 1).getWidthPixels(),
                                                        forecastIconSourceList.get(forecastIconSourceList.size() - 1).getHeightPixels());
                                            }
                                            // One forecast entry is added for each bean, in
                                            // payload order, even when it has no icon.
                                            weatherForecasts.add(new LPAVSWeatherForecast(bean.getDate(), bean.getDay(), bean.getHighTemperature(), bean.getLowTemperature(), weatherForecastIcon));
                                        }
                                    }
                                    // The high and low temperature objects are reduced to their
                                    // values; title, high temperature and low temperature must be
                                    // present.
                                    manager.renderWeatherTemplate(new LPAVSWeatherTemplate(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(),
                                            payload.getCurrentWeather(), currentWeatherIcon, payload.getDescription(), payload.getHighTemperature().getValue(), payload.getLowTemperature().getValue(),
                                            weatherForecasts));
                                    break;
                                case "ListTemplate1":
                                    //解析类表
                                    manager.renderListTemplate1(new LPAVSListTemplate1(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(), payload.getListItems()));
                                    break;
                                case "LocalSearchListTemplate1":
                                    //解析本地搜索列表
                                    manager.renderLocalSearchList(new LPAVSLocalSearchListTemplate1(payload.getTitle(), payload.getListItems()));
                                    break;
                                case "BodyTemplate1":
                                    //解析BodyTemplate1
                                    manager.renderBodyTemplate1(new LPAVSBodyTemplate1(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(), payload.getTextField()));
                                    break;
                                case "BodyTemplate2":
                                    //解析BodyTemplate2
                                    LPAVSImage image = null;
                                    List<ImageBean.SourcesBean> imageSources = payload.getImage().getSources();
                                    if (!imageSources.isEmpty()) {
                                        // Same last-source rule as the album art: URL only, empty
                                        // dark URL, zero size.
                                        image = new LPAVSImage(imageSources.get(imageSources.size() - 1).getUrl(), "", 0, 0);
                                    }
                                    manager.renderBodyTemplate2(new LPAVSBodyTemplate2(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(), payload.getTextField(), image));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {

                    // The conversion is given the player, and the resulting item runs only when
                    // the drain in enqueueItem reaches it.
                    AvsItem item = ResponseParser.toAvsItem(directive, player);
                    enqueueItem(item, queue);
                }
            }
        }
    }

    /**
     * Dispatches on the item's runtime type; the first matching branch wins and any unlisted type
     * does nothing. Handlers for play and speak only queue work on the player, so this returns
     * without waiting for playback.
     */
    private void executeItem(AvsItem item) {
        if (item instanceof AvsSetEndpointItem) {
            AvsSetEndpointItem setEndpointItem = (AvsSetEndpointItem) item;
            Logger.info("AndroidSystemHandler", "Setting URL endpoint: " + setEndpointItem.getEndpoint());
            manager.setEndpointUrl(setEndpointItem.getEndpoint());
        } else if (item instanceof AvsSetGatewayItem) {
            AvsSetGatewayItem setGatewayItem = (AvsSetGatewayItem) item;
            Logger.info("AndroidSystemHandler", "Setting URL Gateway: " + setGatewayItem.getGateway());
            // The gateway value goes through the same setEndpointUrl call as the endpoint branch
            // above.
            manager.setEndpointUrl(setGatewayItem.getGateway());
        } else if (item instanceof AvsSetVolumeItem) {
            setVolume(((AvsSetVolumeItem) item).getVolume());
        } else if (item instanceof AvsAdjustVolumeItem) {
            adjustVolume(((AvsAdjustVolumeItem) item).getAdjustment());
        }else if (item instanceof AvsSetMuteItem) {
            player.setMute(((AvsSetMuteItem) item).isMute());
        } else if (item instanceof AvsStopCaptureItem) {
            manager.handleStopCapture(((AvsStopCaptureItem) item).getRequestId());
        } else if (item instanceof AvsResetUserInactivityItem) {
            manager.resetInactivityTimer();
        } else if (item instanceof AvsSetDestination) {
            player.setDestination(((AvsSetDestination) item).getDestinationBean());
        } else if (item instanceof AvsCancelNavigation) {
            player.cancelNavigation();
        }else if (item instanceof AvsReportSoftwareInfoItem) {
            // Replies with an event built from the manager's comms version, passing an empty
            // string and null for the remaining arguments.
            manager.sendEvent(LPAVSEvent.getSoftwareInfoEvent(manager.getCommsVersion()), "", null);
        } else if (item instanceof AvsSetDoNotDisturb) {
            // Skipped silently when the manager has no do-not-disturb manager.
            if (manager.getDoNotDisturbManager() != null) {
                manager.getDoNotDisturbManager().applyDoNotDisturb((AvsSetDoNotDisturb) item);
            }
        } else if (item instanceof AvsSpeakItem) {
            player.enqueueSpeak((AvsSpeakItem) item);
        } else if (item instanceof AvsPlayItem) {
            player.enqueueItem((AvsPlayItem) item);
        } else if (item instanceof AvsStopItem) {
            player.handleStop();
        } else if (item instanceof AvsClearQueueItem) {
            // The cleared event is sent before the player applies the clear behaviour.
            manager.sendEvent(LPAVSEvent.getPlaybackQueueClearedEvent(), "", null);
            player.handleClearBehavior(((AvsClearQueueItem) item).getClearBehavior());
        } else if (item instanceof AvsExpectSpeechItem) {
            player.onExpectSpeech((AvsExpectSpeechItem) item);
        } else if (item instanceof AvsSetIndicator) {
            player.enqueueIndicator((AvsSetIndicator) item);
        } else if (item instanceof AvsClearIndicator) {
            player.stopNotification();
        } else if (item instanceof AvsSetAlertItem) {
            player.addAlert((AvsSetAlertItem) item);
        } else if (item instanceof AvsDeleteAlertItem) {
            // The alert is cancelled by the token from the base item interface, not by a field of
            // the delete item type.
            player.cancelAlert(item.getToken());
        } else if (item instanceof CommsDirective) {
            // Comms directives are dropped when no comms manager is present.
            if (manager.getCommsManager() != null) {
                manager.getCommsManager().handleDirective((CommsDirective) item);
            }
        }
    }

    /**
     * The pending queue is local, so items still waiting for audio when the body ends are never
     * run. Commons MultipartStream needs this order for each part: readHeaders, then readBodyData,
     * then readBoundary. Read errors leave as IOException. The boundary bytes use the platform
     * default charset, and 5120 is the stream's buffer size.
     */
    public void parseMultipartResponse(ResponseBody responseBody, String boundary) throws IOException {
        String jsonData;
        byte[] audioData;
        LinkedList<AvsItem> pending = new LinkedList<>();
        MultipartStream multipartStream = new MultipartStream(responseBody.byteStream(),
                boundary.getBytes(), 5120, null);

        // skipPreamble reports whether any part follows the preamble; if it returns false, the
        // loop body never runs.
        boolean nextPart = multipartStream.skipPreamble();
        while (nextPart) {
            String header = multipartStream.readHeaders();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The whole part body is buffered in memory before its type is checked.
            multipartStream.readBodyData(byteArrayOutputStream);
            if (ResponseParser.isJsonContentType(header)) {
                // JSON is decoded with the platform default charset, looked up by its display
                // name.
                jsonData = byteArrayOutputStream.toString(Charset.defaultCharset().displayName());
                AvsUtil.printLongLog("AndroidSystemHandler", "jsondata : " + jsonData);
                handleDirective(jsonData, pending);
            } else {
                // Non-JSON parts without a content id header, or whose id does not match the
                // pattern, are dropped.
                String cid = ResponseParser.getContentId(header);
                if (cid != null) {
                    // Extract content id
                    Matcher m = ResponseParser.contentIdPattern.matcher(cid);
                    if (m.find()) {
                        String expectedContentId = m.group(1);
                        audioData = byteArrayOutputStream.toByteArray();
                        // Audio is matched in attachAudio by comparing the item's getCid() exactly
                        // against this key, so a captured id such as "abc" is stored as "cid:abc"
                        // and reaches only an item whose getCid() returns that string.
                        cacheAudioAndFlush("cid:" + expectedContentId, audioData, pending);
                    }
                }
            }
            // readBoundary returns false after the closing boundary, which ends the loop.
            nextPart = multipartStream.readBoundary();
        }

    }
}
