/*
 * Keeps one shared set of context entries, reported as a list of LPAVSContext. The private
 * constructor builds playback, recognizer, indicator, alerts, volume, speech and geolocation
 * entries, fills in each header's namespace and name, and adds them to the list in that order. The
 * setter methods change payloads in place, so the list keeps holding the same objects and its
 * holders see the updates. resetAll restores defaults, and updateStates refreshes volume, playback
 * offset and location, adding the geolocation entry to the list or dropping it.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.LPLocation;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContextPool {
    /**
     * Created lazily by getInstance and then kept for the life of the class.
     */
    private static ContextPool mInstance;
    /**
     * Entries stay in construction order, except that updateStates may remove geolocation and
     * later re-add it, which puts it at the end.
     */
    private List<LPAVSContext> mLPAVSContexts;
    private PlayState mPlaybackState;
    private RecognizerState mRecognizerState;
    private IndicatorState mIndicatorState;
    private AlertsState mAlertsState;
    private VolumeState mVolumeState;
    private PlayState mSpeechState;
    private AudioActivityTracker mAudioActivityTracker;
    private Geolocation mGeolocation;
    /**
     * Coordinates set by callers. When both are 0, updateStates uses the device location instead;
     * one non-zero value is enough to switch to these, e.g. latitude 0 and longitude 12.5 is
     * reported as 0, 12.5.
     */
    public double mLatitude;
    public double mLongitude;

    private ContextPool() {
        mLPAVSContexts = new ArrayList<>();

        mPlaybackState = new PlayState();
        mPlaybackState.getHeader().setNamespace("AudioPlayer");
        mPlaybackState.getHeader().setName("PlaybackState");
        // Payload version is set to null on each of the seven entries built here.
        mPlaybackState.getHeader().setPayloadVersion(null);
        // Playback starts as "IDLE" with an empty token until setPlaybackState is called.
        mPlaybackState.getPayload().setPlayerActivity("IDLE");
        mPlaybackState.getPayload().setToken("");
        mLPAVSContexts.add(mPlaybackState);

        mRecognizerState = new RecognizerState();
        mRecognizerState.getHeader().setNamespace("SpeechRecognizer");
        mRecognizerState.getHeader().setName("RecognizerState");
        mRecognizerState.getHeader().setPayloadVersion(null);
        // Nothing in this class changes the wakeword after this point.
        mRecognizerState.getPayload().setWakeword("ALEXA");
        mLPAVSContexts.add(mRecognizerState);

        mIndicatorState = new IndicatorState();
        mIndicatorState.getHeader().setNamespace("Notifications");
        mIndicatorState.getHeader().setName("IndicatorState");
        mIndicatorState.getHeader().setPayloadVersion(null);
        mLPAVSContexts.add(mIndicatorState);

        mAlertsState = new AlertsState();
        mAlertsState.getHeader().setNamespace("Alerts");
        mAlertsState.getHeader().setName("AlertsState");
        mAlertsState.getHeader().setPayloadVersion(null);
        mLPAVSContexts.add(mAlertsState);

        mVolumeState = new VolumeState();
        mVolumeState.getHeader().setNamespace("Speaker");
        mVolumeState.getHeader().setName("VolumeState");
        mVolumeState.getHeader().setPayloadVersion(null);
        mLPAVSContexts.add(mVolumeState);

        mSpeechState = new PlayState();
        mSpeechState.getHeader().setNamespace("SpeechSynthesizer");
        mSpeechState.getHeader().setName("SpeechState");
        mSpeechState.getHeader().setPayloadVersion(null);
        // The speech entry reuses PlayState but starts in "FINISHED", which is also the value
        // resetAll restores.
        mSpeechState.getPayload().setPlayerActivity("FINISHED");
        mSpeechState.getPayload().setToken("");
        mLPAVSContexts.add(mSpeechState);

        // Added at construction, so until the first updateStates it is reported with zero
        // coordinates and a null timestamp.
        mGeolocation = new Geolocation();
        mGeolocation.getHeader().setNamespace("Geolocation");
        mGeolocation.getHeader().setName("GeolocationState");
        mGeolocation.getHeader().setPayloadVersion(null);
        mLPAVSContexts.add(mGeolocation);
    }

    /**
     * Formats the current local time to whole seconds with a zone offset in the default locale; a
     * new formatter is built on each call.
     */
    private String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * The first call builds the pool, and every later call returns that same instance.
     */
    public static ContextPool getInstance() {
        if (mInstance == null) {
            mInstance = new ContextPool();
        }
        return mInstance;
    }

    /**
     * Returns the live list, not a copy, so entries added or removed by updateStates are visible
     * through any reference obtained earlier.
     */
    public List<LPAVSContext> getLPAVSContexts() {
        return mLPAVSContexts;
    }

    public PlayState getPlaybackState() {
        return mPlaybackState;
    }

    /**
     * Restores defaults for the indicator, alerts, playback and speech entries; volume, recognizer
     * and geolocation are left as they are.
     */
    public void resetAll() {
        setIndicatorState(false, false);
        // Fresh empty lists, so the pool does not keep sharing lists passed in by earlier callers.
        setAlertsState(new ArrayList<AvsSetAlertItem>(), new ArrayList<AvsSetAlertItem>());
        setPlaybackState("", 0, "IDLE");
        setSpeechState("", 0, "FINISHED");
    }

    /**
     * Stores the given lists themselves; passing null leaves the alerts payload with null lists.
     */
    public void setAlertsState(List<AvsSetAlertItem> allAlerts, List<AvsSetAlertItem> activeAlerts) {
        mAlertsState.getPayload().setAllAlerts(allAlerts);
        mAlertsState.getPayload().setActiveAlerts(activeAlerts);
    }

    public void setIndicatorState(boolean enabled, boolean visualIndicatorPersisted) {
        mIndicatorState.getPayload().setIsEnabled(enabled);
        mIndicatorState.getPayload().setIsVisualIndicatorPersisted(visualIndicatorPersisted);
    }

    public void setPlaybackState(String token, long offsetInMilliseconds, String activity) {
        mPlaybackState.getPayload().setToken(token);
        mPlaybackState.getPayload().setOffsetInMilliseconds(offsetInMilliseconds);
        mPlaybackState.getPayload().setPlayerActivity(activity);
    }

    public void setSpeechState(String token, long offsetInMilliseconds, String activity) {
        mSpeechState.getPayload().setToken(token);
        mSpeechState.getPayload().setOffsetInMilliseconds(offsetInMilliseconds);
        mSpeechState.getPayload().setPlayerActivity(activity);
    }

    /**
     * Volume 0 is reported as muted, e.g. volume 0 gives muted true and volume 5 gives false.
     * currentTime becomes the playback offset, and the rest of the call decides the reported
     * location.
     */
    public void updateStates(LPAVSManager manager, long volume, long currentTime, long totalTime, long seekWindowStart, long seekWindowEnd, long volatilityThreshold) {
        mVolumeState.getPayload().setVolume(volume);
        mVolumeState.getPayload().setMuted(volume == 0);
        mPlaybackState.getPayload().setOffsetInMilliseconds(currentTime);
        // All four start at 0, so with no manual coordinates and no device fix the position stays
        // 0,0 and the geolocation entry is dropped below.
        double altitude = 0, accuracy = 0, longitude = 0, latitude = 0;
        LPLocation info = manager.getLocationUtil().getLpLocation();

        // Manually set coordinates take precedence over the device location
        if (mLatitude == 0 && mLongitude == 0) {
            if (info != null) {
                altitude = info.getAltitude();
                accuracy = info.getAccuracy();
                latitude = info.getLatitude();
                longitude = info.getLongitude();
            }
        } else {
            // Manual coordinates carry no altitude or accuracy, so both are reported as 0.
            altitude = 0;
            accuracy = 0;
            latitude = mLatitude;
            longitude = mLongitude;
        }

        // Only report the geolocation context when permitted, enabled and known
        if (manager.checkLocationPermission()
                && (latitude != 0 || longitude != 0)
                && manager.getLocationUtil().getGeolocation()) {
            // The contains check keeps repeated calls from adding the entry twice.
            if (!mLPAVSContexts.contains(mGeolocation)) {
                mLPAVSContexts.add(mGeolocation);
            }
        } else {
            if (mLPAVSContexts.contains(mGeolocation)) {
                mLPAVSContexts.remove(mGeolocation);
            }
        }

        // The payload is written even when the entry was just removed, so it is already current if
        // a later call adds it back.
        mGeolocation.getPayload().getAltitude().setAccuracyInMeters(0.0);
        mGeolocation.getPayload().getAltitude().setAltitudeInMeters(altitude);
        mGeolocation.getPayload().getCoordinate().setAccuracyInMeters(accuracy);
        mGeolocation.getPayload().getCoordinate().setLatitudeInDegrees(latitude);
        mGeolocation.getPayload().getCoordinate().setLongitudeInDegrees(longitude);
        mGeolocation.getPayload().setTimestamp(getCurrentTime());
    }
}
