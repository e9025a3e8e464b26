/*
 * Holds a parsed AVS directive as read-only beans that Gson fills by reflection; no class here has
 * setters or constructors with arguments. A reply is parsed into DirectiveWrapper and the
 * directive is taken out with getDirective. The header's namespace and name then tell which
 * Payload getters carry values. AudioItem, Stream and ProgressReport follow the JSON nesting of an
 * audio item, and Asset serves both the assets list and the single asset field. Only getToken
 * holds logic: it falls back from the payload token to the stream token.
 */
package com.zentalia.lpvr.lpvrbean;

import com.google.gson.annotations.SerializedName;
import com.zentalia.comms.CommsDeprecated;
import com.zentalia.comms.CommsOffer;
import com.zentalia.comms.CommsSrtp;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.ListItemsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.TitleBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2.ImageBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ContentBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ControlsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.CurrentWeatherIconBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.HighTemperatureBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.LowTemperatureBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.WeatherForecastBean;

import java.util.List;

/**
 * One AVS directive, {"header":{...},"payload":{...}}, as parsed by Gson. Payload is the union of
 * the payload fields of every directive the SDK handles; a field absent from the JSON stays null
 * (or 0 / false).
 */
public class LPAVSDirective {

    /**
     * Null when the JSON has no header object; the getter returns it as stored, so callers check
     * it before reading namespace or name.
     */
    private Header header;
    /**
     * One Payload type serves every directive: only the fields present in this directive's JSON
     * get values, and the rest keep their Java defaults.
     */
    private Payload payload;

    public Header getHeader() {
        return header;
    }

    public Payload getPayload() {
        return payload;
    }

    /**
     * The {"directive":{...}} wrapper in which AVS sends each directive.
     */
    public static class DirectiveWrapper {
        /**
         * Null when the wrapper JSON has no directive key, so getDirective returns null for a
         * reply that holds no directive.
         */
        private LPAVSDirective directive;

        public LPAVSDirective getDirective() {
            return directive;
        }
    }

    /**
     * namespace and name together identify the directive, e.g. AudioPlayer and Play; the getters
     * return them as parsed, with no check or default.
     */
    public static class Header {
        private String namespace;
        private String name;
        /**
         * Null when the directive JSON carries no dialogRequestId.
         */
        private String dialogRequestId;

        public String getNamespace() {
            return namespace;
        }

        public String getName() {
            return name;
        }

        public String getDialogRequestId() {
            return dialogRequestId;
        }
    }

    /**
     * Because the fields are a union, a getter for a field the current directive does not define
     * returns null, 0 or false rather than failing.
     */
    public static class Payload {
        private String token;
        /**
         * volume, timeoutInMilliseconds, the loop values and the boolean fields are primitives, so
         * a missing key reads as 0 or false and cannot be told apart from a 0 or false that was
         * sent.
         */
        private long volume;
        private boolean mute;
        private String url;
        private long timeoutInMilliseconds;
        /**
         * Null unless the directive JSON holds an initiator object.
         */
        private Initiator initiator;
        /**
         * ClearQueue names this field clearBehavior; it is read through getPlayBehavior as well.
         */
        @SerializedName(value = "playBehavior", alternate = {"clearBehavior"})
        private String playBehavior;
        private AudioItem audioItem;
        private String audioItemId;
        // Alerts.SetAlert; type is also the TemplateRuntime template type
        private String type;
        private String scheduledTime;
        private String backgroundAlertAsset;
        /**
         * assets and assetPlayOrder are null, not empty, when the payload omits them.
         */
        private List<Asset> assets;
        private List<String> assetPlayOrder;
        private long loopCount;
        private long loopPauseInMilliSeconds;
        // Navigation, DoNotDisturb, System, Notifications
        private DestinationBean destination;
        private boolean enabled;
        private String endpoint;
        private String gateway;
        private boolean persistVisualIndicator;
        private boolean playAudioIndicator;
        /**
         * A single sound, apart from the assets list above; null when the payload has no asset
         * object.
         */
        private Asset asset;
        // TemplateRuntime
        private ContentBean content;
        private List<ControlsBean> controls;
        private TitleBean title;
        private String currentWeather;
        private String description;
        private CurrentWeatherIconBean currentWeatherIcon;
        private HighTemperatureBean highTemperature;
        private LowTemperatureBean lowTemperature;
        private List<WeatherForecastBean> weatherForecast;
        private List<ListItemsBean> listItems;
        private String textField;
        private ImageBean image;
        // SipUserAgent: every field is kept, since the payload is passed on as JSON
        private CommsOffer offer;
        private CommsSrtp srtp;
        private CommsDeprecated deprecated;
        private String ringToneUrl;

        /**
         * AudioPlayer.Play carries its token only in audioItem.stream.token, so that one is
         * returned when the payload has no token of its own.
         */
        public String getToken() {
            // The fallback runs only when the payload token is null and both audioItem and its
            // stream exist; e.g. {"audioItem":{"stream":{"token":"t1"}}} returns t1.
            if (token == null && audioItem != null && audioItem.getStream() != null) {
                return audioItem.getStream().getToken();
            }
            // A payload token wins even when the stream carries another:
            // {"token":"a","audioItem":{"stream":{"token":"b"}}} returns a, and with no token
            // anywhere the result is null.
            return token;
        }

        public long getVolume() {
            return volume;
        }

        public boolean isMute() {
            return mute;
        }

        public String getUrl() {
            return url;
        }

        public long getTimeoutInMilliseconds() {
            return timeoutInMilliseconds;
        }

        public Initiator getInitiator() {
            return initiator;
        }

        public String getPlayBehavior() {
            return playBehavior;
        }

        public AudioItem getAudioItem() {
            return audioItem;
        }

        public String getAudioItemId() {
            return audioItemId;
        }

        public String getType() {
            return type;
        }

        public String getScheduledTime() {
            return scheduledTime;
        }

        public String getBackgroundAlertAsset() {
            return backgroundAlertAsset;
        }

        public List<Asset> getAssets() {
            return assets;
        }

        public List<String> getAssetPlayOrder() {
            return assetPlayOrder;
        }

        public long getLoopCount() {
            return loopCount;
        }

        public long getLoopPauseInMilliSeconds() {
            return loopPauseInMilliSeconds;
        }

        public DestinationBean getDestination() {
            return destination;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getGateway() {
            return gateway;
        }

        public boolean isPersistVisualIndicator() {
            return persistVisualIndicator;
        }

        public boolean isPlayAudioIndicator() {
            return playAudioIndicator;
        }

        public Asset getAsset() {
            return asset;
        }

        public String getDescription() {
            return description;
        }

        public ContentBean getContent() {
            return content;
        }

        public List<ControlsBean> getControls() {
            return controls;
        }

        public TitleBean getTitle() {
            return title;
        }

        public String getCurrentWeather() {
            return currentWeather;
        }

        public CurrentWeatherIconBean getCurrentWeatherIcon() {
            return currentWeatherIcon;
        }

        public HighTemperatureBean getHighTemperature() {
            return highTemperature;
        }

        public LowTemperatureBean getLowTemperature() {
            return lowTemperature;
        }

        public List<WeatherForecastBean> getWeatherForecast() {
            return weatherForecast;
        }

        public List<ListItemsBean> getListItems() {
            return listItems;
        }

        public String getTextField() {
            return textField;
        }

        public ImageBean getImage() {
            return image;
        }

        public CommsDeprecated getDeprecated() {
            return deprecated;
        }

        public String getRingToneUrl() {
            return ringToneUrl;
        }
    }

    /**
     * Maps only stream; getStream is null when the audio item has no stream object.
     */
    public static class AudioItem {
        private Stream stream;
        public Stream getStream() {
            return stream;
        }
    }

    /**
     * Stream fields keep their defaults when absent: url and both tokens null, offset 0 and
     * progressReport null.
     */
    public static class Stream {
        private String url;
        /**
         * 0 when the JSON gives no offset.
         */
        private long offsetInMilliseconds;
        /**
         * Null when the stream has no progressReport object, so its getters need a null check
         * first.
         */
        private ProgressReport progressReport;
        private String token;
        private String expectedPreviousToken;

        public String getUrl() {
            return url;
        }

        public long getOffsetInMilliseconds() {
            return offsetInMilliseconds;
        }

        public ProgressReport getProgressReport() {
            return progressReport;
        }

        public String getToken() {
            return token;
        }

        public String getExpectedPreviousToken() {
            return expectedPreviousToken;
        }
    }

    /**
     * Both times are in milliseconds and read 0 when their keys are absent from the progressReport
     * object.
     */
    public static class ProgressReport {
        private long progressReportDelayInMilliseconds;
        private long progressReportIntervalInMilliseconds;

        public long getProgressReportDelayInMilliseconds() {
            return progressReportDelayInMilliseconds;
        }

        public long getProgressReportIntervalInMilliseconds() {
            return progressReportIntervalInMilliseconds;
        }
    }

    /**
     * An alert or indicator sound: {"assetId":"...","url":"..."}.
     */
    public static class Asset {
        /**
         * assetId and url stay null when their keys are absent.
         */
        private String assetId;
        private String url;

        public String getAssetId() {
            return assetId;
        }

        public String getUrl() {
            return url;
        }
    }
}
