package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentalia.comms.LPAVSCommsJNI;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayRemoteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.comms.CommsDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.PlayError;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsSetIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsExpectSpeechItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.lpvr.utils.GsonCore;

import app.log.Logger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plays what AVS sends: the AudioPlayer queue (one current item plus the queued ones), the
 * SpeechSynthesizer speech queue, alerts and notification indicators, and reports each step to AVS.
 * Speech, alerts and calls hold the audio: music is paused for them and resumed afterwards.
 */
public class LPAVSPlayer {
    private static final String TAG = "LPAVSPlayer";

    /**
     * Local broadcast sent on every player state change, with the state as an int extra.
     */
    private static final String PLAYER_STATE_CHANGE_ACTION = "com.zentalia.LPVSPlayerStateChangeNotify";
    private static final String PLAYER_STATE = "com.zentalia.lpvr.avslib.PLAYER_STATE";

    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_STOPPED = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_BUFFER_UNDERRUN = 4;
    private static final int STATE_FINISHED = 5;
    /**
     * AVS playerActivity of each state, indexed by the state value.
     */
    private static final String[] PLAYER_ACTIVITIES = {"IDLE", "PLAYING", "STOPPED", "PAUSED", "BUFFER_UNDERRUN", "FINISHED"};

    private final Context context;
    private final LPAVSManager manager;
    private final AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AvsPlayItem currentItem;
    private final LinkedList<AvsPlayItem> playQueue = new LinkedList<>();
    private int state = STATE_IDLE;
    /**
     * True while the current item is paused (or held back) for speech, an alert or a call.
     */
    private boolean interrupted;
    private long stutterStartTime;

    private final LinkedList<AvsSpeakItem> speakQueue = new LinkedList<>();
    private AvsPlayAudioItem speechItem;
    private AvsExpectSpeechItem pendingExpectSpeech;
    private CommsDirective pendingCommsDirective;

    /**
     * AVS volume 0-100. The stream has fewer steps, so the level last set is kept here.
     */
    private int volume;
    private boolean muted;

    private final Map<String, AvsSetAlertItem> allAlerts = new LinkedHashMap<>();
    private final List<AvsSetAlertItem> activeAlerts = new ArrayList<>();
    private final Map<String, Runnable> alertTimers = new HashMap<>();
    private MediaPlayer alertPlayer;
    private boolean alertBackground;

    private boolean commsCalling;
    private long commsEndedAt;

    LPAVSPlayer(Context context, LPAVSManager manager) {
        this.context = context;
        this.manager = manager;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starts from the stream's own step: step 7 of 15 gives 46.67, rounded to 47.
        volume = Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /********************************* Player module ********************************/

    public synchronized int getCurrentTime() {
        return currentItem == null ? 0 : (int) currentItem.getCurrentPosition();
    }

    /**
     * @param currentTime position in milliseconds
     */
    public synchronized void setCurrentTime(int currentTime) {
        if (currentItem != null) {
            currentItem.seekTo(currentTime);
        }
    }

    public synchronized int getDuration() {
        return currentItem == null ? 0 : (int) currentItem.getDuration();
    }

    public synchronized boolean isPlaying() {
        return currentItem != null && currentItem.isPlaying();
    }

    public int getState() {
        return state;
    }

    /**
     * Resumes the paused or stopped item here and asks AVS to play; AVS answers with a Play
     * directive for the same token, which isResumeMusic lets through without a reload.
     */
    public synchronized void play() {
        // In any other state only the PlayCommandIssued event goes out.
        if (currentItem != null && (state == STATE_PAUSED || state == STATE_STOPPED)) {
            // stopCurrent set the stop flag, and playCurrent returns at once while it is set.
            currentItem.setStop(false);
            playCurrent(false);
        }
        manager.sendEvent(LPAVSEvent.getPlaybackControllerPlayCommandIssued(), "", null);
    }

    /**
     * Pauses here and asks AVS to pause; AVS answers with a Stop directive.
     */
    public synchronized void pause() {
        // Cleared so that resumePlayback after speech or an alert leaves a user pause alone.
        interrupted = false;
        if (currentItem != null && (state == STATE_PLAYING || state == STATE_BUFFER_UNDERRUN)) {
            cancelProgressReports();
            currentItem.pause();
            setState(STATE_PAUSED);
        }
        manager.sendEvent(LPAVSEvent.getPlaybackControllerPauseCommandIssued(), "", null);
    }

    public void next() {
        manager.sendEvent(LPAVSEvent.getPlaybackControllerNextCommandIssued(), "", null);
    }

    public void previous() {
        manager.sendEvent(LPAVSEvent.getPlaybackControllerPreviousCommandIssued(), "", null);
    }

    /********************************* Speaker ********************************/

    public int getVolume() {
        int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A muted stream reads 0, and a stream still on the step the last level was mapped to
        // keeps that level.
        if (muted || index == toStreamIndex(volume)) {
            return volume;
        }
        return Math.round(index * 100f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    public void setCurrentVolume(int volume) {
        changeVolume(volume, false);
    }

    /**
     * @param value    the new level 0-100, or the change to the current one when relative
     * @param relative true for AdjustVolume, false for SetVolume
     */
    public synchronized void changeVolume(long value, boolean relative) {
        long newVolume = relative ? getVolume() + value : value;
        // Clamped to 0-100 before the cast, so AdjustVolume by +10 at 95 gives 100 and by -10 at 5
        // gives 0.
        volume = (int) Math.max(0, Math.min(100, newVolume));
        // Flag 0 shows no system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, toStreamIndex(volume), 0);
        manager.sendEvent(LPAVSEvent.getVolumeChangedEvent(volume, muted), "", null);
    }

    public synchronized void setMute(boolean mute) {
        muted = mute;
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        // muted is already set, so getVolume returns the kept level, not the 0 that a muted stream
        // reads.
        manager.sendEvent(LPAVSEvent.getMuteEvent(getVolume(), mute), "", null);
    }

    /**
     * Rounds to the nearest stream step: level 50 on a 15-step stream gives 7.5, so step 8. Read
     * back alone, step 8 would give 53, which getVolume avoids while the step is unchanged.
     */
    private int toStreamIndex(int volume) {
        return Math.round(volume * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100f);
    }

    /********************************* Navigation ********************************/

    public void setDestination(DestinationBean destinationBean) {
        for (AVSListener listener : manager.getAVSListeners()) {
            listener.lpAVSSetDestinationNotify(destinationBean);
        }
    }

    public void cancelNavigation() {
        for (AVSListener listener : manager.getAVSListeners()) {
            listener.lpAVSCancelNavigationNotify();
        }
    }

    /********************************* AudioPlayer ********************************/

    /**
     * Queues a Play directive's item by its play behavior. REPLACE_ALL (also the default) stops
     * the current item and plays this one, unless it is the current stream resumed (isResumeMusic);
     * ENQUEUE adds it after the others; REPLACE_ENQUEUED replaces the queued ones.
     */
    public synchronized void enqueueItem(AvsPlayItem item) {
        String playBehavior = item.getPlayBehavior();
        if ("ENQUEUE".equalsIgnoreCase(playBehavior)) {
            playQueue.add(item);
        } else if ("REPLACE_ENQUEUED".equalsIgnoreCase(playBehavior)) {
            clearQueue();
            playQueue.add(item);
        } else if (item instanceof AvsPlayRemoteItem && isResumeMusic((AvsPlayRemoteItem) item)) {
            // The parser did not load this item: the current stream goes on instead.
            clearQueue();
            // isResumeMusic is true only with a current item, so it is not null here. A started
            // item sends PlaybackStarted at its current position, not at the start offset.
            currentItem.setStop(false);
            playCurrent(true);
            return;
        } else {
            // Stopped first so AVS gets PlaybackStopped for the old token; playNext then releases
            // it.
            stopCurrent();
            clearQueue();
            playQueue.add(item);
            playNext();
            return;
        }
        // ENQUEUE and REPLACE_ENQUEUED start the queue only when nothing is current; otherwise the
        // item waits until the current one completes or fails.
        if (currentItem == null) {
            playNext();
        }
    }

    /**
     * True when the item is the current stream and that stream can still go on.
     */
    public synchronized boolean isResumeMusic(AvsPlayRemoteItem item) {
        // A finished or failed stream is not resumed; it is loaded again as a new item.
        return currentItem instanceof AvsPlayRemoteItem && item.equals(currentItem)
                && currentItem.isPrepared() && !currentItem.isResourceError() && state != STATE_FINISHED;
    }

    public synchronized void handleStop() {
        if (manager.getAVSCertLogListener() != null) {
            manager.getAVSCertLogListener().onReceivedStopDirective(System.currentTimeMillis());
        }
        stopCurrent();
    }

    public synchronized void handleClearBehavior(String clearBehavior) {
        if ("CLEAR_ALL".equalsIgnoreCase(clearBehavior)) {
            clearQueue();
            stopCurrent();
        } else if ("CLEAR_ENQUEUED".equalsIgnoreCase(clearBehavior)) {
            clearQueue();
        }
    }

    /**
     * Called by an item once it can play. Only the current item starts; a queued one starts when
     * its turn comes.
     */
    public synchronized void contentPrepared(AvsPlayItem item) {
        // Identity check: a prepare callback from an item still queued or already released starts
        // nothing.
        if (item == currentItem) {
            playCurrent(true);
        }
    }

    public synchronized void onBufferingStart() {
        // Only a playing item stutters. Buffering while paused or stopped sends no event.
        if (currentItem != null && state == STATE_PLAYING) {
            stutterStartTime = System.currentTimeMillis();
            setState(STATE_BUFFER_UNDERRUN);
            manager.sendEvent(LPAVSEvent.getPlaybackStutterStartedEvent(currentItem.getToken(), currentItem.getCurrentPosition()), "", null);
        }
    }

    public synchronized void onBufferingEnd() {
        if (currentItem != null && state == STATE_BUFFER_UNDERRUN) {
            setState(STATE_PLAYING);
            // The stutter duration is wall-clock milliseconds since onBufferingStart.
            manager.sendEvent(LPAVSEvent.getPlaybackStutterFinishedEvent(currentItem.getToken(), currentItem.getCurrentPosition(),
                    System.currentTimeMillis() - stutterStartTime), "", null);
        }
    }

    public synchronized void onPlayCompletion() {
        if (currentItem == null) {
            return;
        }
        cancelProgressReports();
        // The event goes out before setState, and setState runs before playNext, so the context
        // holds FINISHED for this token. With an empty queue it stays that way and no item is
        // current.
        manager.sendEvent(LPAVSEvent.getPlaybackFinishedEvent(currentItem.getToken(), currentItem.getCurrentPosition()), "", null);
        setState(STATE_FINISHED);
        playNext();
    }

    public synchronized void onPlayError(int what, int extra) {
        if (currentItem == null) {
            return;
        }
        cancelProgressReports();
        Logger.error(TAG, "onPlayError what = " + what + " extra = " + extra);
        manager.sendEvent(LPAVSEvent.getPlaybackFailedEvent(currentItem.getToken(),
                ContextPool.getInstance().getPlaybackState().getPayload(),
                new PlayError("MEDIA_ERROR_UNKNOWN", "what = " + what + ", extra = " + extra)), "", null);
        // With an empty queue the state stays STOPPED and no item is current.
        setState(STATE_STOPPED);
        playNext();
    }

    /**
     * Folder for the audio files written by AvsPlayAudioItem.
     */
    public File getPlayAssetPath() {
        return new File(context.getCacheDir(), "avs_audio");
    }

    /**
     * Refreshes the AudioPlayer and Speaker context before an event carries it.
     */
    public synchronized void updateState() {
        // With no current item the last reported offset is kept and the duration is 0.
        long position = ContextPool.getInstance().getPlaybackState().getPayload().getOffsetInMilliseconds();
        long duration = 0;
        if (currentItem != null) {
            position = currentItem.getCurrentPosition();
            duration = currentItem.getDuration();
            ContextPool.getInstance().setPlaybackState(currentItem.getToken(), position, PLAYER_ACTIVITIES[state]);
        }
        // ContextPool reads volume 0 as muted.
        ContextPool.getInstance().updateStates(manager, muted ? 0 : getVolume(), position, duration, 0, 0, 0);
    }

    /**
     * Starts the current item once prepared, or goes on with it after a pause. Speech, a
     * foreground alert or a call hold it back until resumePlayback.
     *
     * @param directive true when a Play directive asks for it (PlaybackStarted), false when it
     *                  resumes after a pause (PlaybackResumed)
     */
    private void playCurrent(boolean directive) {
        if (currentItem == null || currentItem.isStop() || !currentItem.isPrepared()) {
            return;
        }
        if (currentItem.isResourceError()) {
            // A resource error is reported as a playback failure with what and extra -10000, which
            // also moves on to the next queued item.
            onPlayError(-10000, -10000);
            return;
        }
        // Held back, not dropped: interrupted lets resumePlayback start it once the speech, alert
        // or call is over.
        if (isSpeaking() || commsCalling || (!activeAlerts.isEmpty() && !alertBackground)) {
            interrupted = true;
            return;
        }
        interrupted = false;
        String token = currentItem.getToken();
        if (!currentItem.isStarted()) {
            // The start offset applies only on the first start; later starts go on from the paused
            // position.
            if (currentItem.getStartOffset() > 0) {
                currentItem.seekTo(currentItem.getStartOffset());
            }
            if (currentItem instanceof AvsPlayRemoteItem) {
                ((AvsPlayRemoteItem) currentItem).updateLiveStartTime();
            }
            currentItem.start();
            // Marked started so later calls take the resume branch and send no second
            // PlaybackNearlyFinished.
            currentItem.setStarted(true);
            setState(STATE_PLAYING);
            manager.sendEvent(LPAVSEvent.getPlaybackStartedEvent(token, currentItem.getStartOffset()), "", null);
            // The whole item is loaded by its player, so the next one may be sent at once.
            manager.sendEvent(LPAVSEvent.getPlaybackNearlyFinishedEvent(token, currentItem.getStartOffset()), "", null);
        } else {
            currentItem.start();
            setState(STATE_PLAYING);
            long position = currentItem.getCurrentPosition();
            manager.sendEvent(directive ? LPAVSEvent.getPlaybackStartedEvent(token, position)
                    : LPAVSEvent.getPlaybackResumedEvent(token, position), "", null);
        }
        // Every start, first or resumed, reschedules the reports from the position reached.
        scheduleProgressReports();
    }

    /**
     * Releases the current item and makes the head of the queue current.
     */
    private void playNext() {
        if (currentItem != null) {
            // The finished or replaced item is released before the next one takes its place.
            releaseItem(currentItem);
        }
        currentItem = playQueue.poll();
        if (currentItem != null) {
            currentItem.setCurrentPlaying(true);
            if (manager.getAVSCertLogListener() != null) {
                manager.getAVSCertLogListener().onPlayPrepareAsync(System.currentTimeMillis());
            }
            playCurrent(true);
        }
    }

    /**
     * Stops the current item but keeps it, so a Play directive for the same token resumes it.
     */
    private void stopCurrent() {
        if (currentItem == null) {
            return;
        }
        // Kept stopped so a late prepare or resumePlayback does not start it. Only play and the
        // resume path of enqueueItem clear the flag.
        currentItem.setStop(true);
        interrupted = false;
        // PlaybackStopped goes out only when the item was playing, paused or stuttering. IDLE,
        // STOPPED and FINISHED send nothing.
        if (state == STATE_PLAYING || state == STATE_PAUSED || state == STATE_BUFFER_UNDERRUN) {
            cancelProgressReports();
            currentItem.pause();
            manager.sendEvent(LPAVSEvent.getPlaybackStopedEvent(currentItem.getToken(), currentItem.getCurrentPosition()), "", null);
            setState(STATE_STOPPED);
        }
    }

    /**
     * Pauses playing music for speech, a voice request, an alert or a call.
     */
    private void pauseForInterruption() {
        if (currentItem != null && (state == STATE_PLAYING || state == STATE_BUFFER_UNDERRUN)) {
            cancelProgressReports();
            currentItem.pause();
            // Set only when music was actually playing. A user pause keeps interrupted false, so
            // the end of speech or of an alert does not restart it.
            interrupted = true;
            setState(STATE_PAUSED);
            manager.sendEvent(LPAVSEvent.getPlaybackPausedEvent(currentItem.getToken(), currentItem.getCurrentPosition()), "", null);
        }
    }

    private void clearQueue() {
        for (AvsPlayItem item : playQueue) {
            releaseItem(item);
        }
        playQueue.clear();
    }

    private void releaseItem(AvsPlayItem item) {
        item.setCurrentPlaying(false);
        item.stop();
        item.releasePlayer();
    }

    /**
     * Every state change also updates the context for the current token and sends the local
     * broadcast.
     */
    private void setState(int state) {
        this.state = state;
        if (currentItem != null) {
            ContextPool.getInstance().setPlaybackState(currentItem.getToken(), currentItem.getCurrentPosition(), PLAYER_ACTIVITIES[state]);
        }
        Intent intent = new Intent(PLAYER_STATE_CHANGE_ACTION);
        intent.putExtra(PLAYER_STATE, state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private final Runnable progressDelayReport = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper, so it takes the same lock as the directive handlers.
            synchronized (LPAVSPlayer.this) {
                if (currentItem != null) {
                    manager.sendEvent(LPAVSEvent.getProgressReportDelayElapsedEvent(currentItem.getToken(), currentItem.getCurrentPosition()), "", null);
                }
            }
        }
    };

    private final Runnable progressIntervalReport = new Runnable() {
        @Override
        public void run() {
            synchronized (LPAVSPlayer.this) {
                if (currentItem != null) {
                    manager.sendEvent(LPAVSEvent.getProgressReportIntervalElapsedEvent(currentItem.getToken(), currentItem.getCurrentPosition()), "", null);
                    // Re-posts itself until no item is current. cancelProgressReports ends the
                    // chain on pause, stop, completion and error.
                    handler.postDelayed(this, currentItem.getProgressReportIntervalInMilliseconds());
                }
            }
        }
    };

    /**
     * Times the progress reports from the current position: the delay report once, the interval
     * report at each multiple of the interval.
     */
    private void scheduleProgressReports() {
        cancelProgressReports();
        long position = currentItem.getCurrentPosition();
        long delay = currentItem.getProgressReportDelayInMilliseconds();
        // A delay already passed is not reported again: a delay of 5000 at position 2000 posts
        // after 3000 ms, and at position 6000 nothing is posted.
        if (delay > 0 && delay > position) {
            handler.postDelayed(progressDelayReport, delay - position);
        }
        long interval = currentItem.getProgressReportIntervalInMilliseconds();
        if (interval > 0) {
            // Aligns the interval report to multiples of the interval, not to the start: with an
            // interval of 10000 ms at position 23000 it fires after 7000 ms, at 30000, and at
            // position 20000 it waits a full 10000. A negative position counts as 0.
            handler.postDelayed(progressIntervalReport, interval - Math.max(0, position) % interval);
        }
    }

    private void cancelProgressReports() {
        handler.removeCallbacks(progressDelayReport);
        handler.removeCallbacks(progressIntervalReport);
    }

    /********************************* SpeechSynthesizer ********************************/

    /**
     * Speech plays one item at a time, ahead of music, through an AvsPlayAudioItem whose callbacks
     * come back here.
     */
    public synchronized void enqueueSpeak(AvsSpeakItem item) {
        if (manager.getAVSCertLogListener() != null) {
            manager.getAVSCertLogListener().onStartTTS(System.currentTimeMillis());
        }
        speakQueue.add(item);
        // Only the first speech of a run starts here; the rest follow from onSpeechFinished.
        if (speechItem == null) {
            playNextSpeak();
        }
    }

    synchronized boolean isSpeaking() {
        return speechItem != null || !speakQueue.isEmpty();
    }

    private void playNextSpeak() {
        AvsSpeakItem speak = speakQueue.poll();
        // An empty queue ends the run of speech.
        if (speak == null) {
            onSpeechQueueFinished();
            return;
        }
        // Music is paused before each speech. When it is already paused this does nothing.
        pauseForInterruption();
        speechItem = new AvsPlayAudioItem(this, speak.getToken(), null, 0, 0, 0, null, speak.getCid()) {
            @Override
            protected void onPlayPrepared() {
                onSpeechPrepared(this);
            }

            @Override
            protected void onPlayCompletion() {
                onSpeechFinished(this);
            }

            @Override
            protected void onPlayError(int what, int extra) {
                Logger.error(TAG, "speech play error what = " + what + " extra = " + extra);
                onSpeechFinished(this);
            }
        };
        speechItem.setAudio(speak.getAudio());
    }

    private synchronized void onSpeechPrepared(AvsPlayAudioItem item) {
        // Callbacks from a speech item that was replaced, or cut off by a voice request, are
        // ignored.
        if (item != speechItem) {
            return;
        }
        item.start();
        item.setStarted(true);
        ContextPool.getInstance().setSpeechState(item.getToken(), 0, "PLAYING");
        manager.setSpeechState(3);
        manager.sendEvent(LPAVSEvent.getSpeechStartedEvent(item.getToken()), "", null);
        if (manager.getAVSDebugListener() != null) {
            manager.getAVSDebugListener().playBegin();
        }
    }

    private synchronized void onSpeechFinished(AvsPlayAudioItem item) {
        if (item != speechItem) {
            return;
        }
        // Cleared first: reading a failed MediaPlayer may report the error once more.
        speechItem = null;
        ContextPool.getInstance().setSpeechState(item.getToken(), item.getCurrentPosition(), "FINISHED");
        // A speech that failed before it started sends no SpeechFinished.
        if (item.isStarted()) {
            manager.sendEvent(LPAVSEvent.getSpeechFinishedEvent(item.getToken()), "", null);
        }
        item.releasePlayer();
        if (manager.getAVSDebugListener() != null) {
            manager.getAVSDebugListener().playbackStoped();
        }
        playNextSpeak();
    }

    /**
     * After the last speech: a call Invite held back is handed on, then an ExpectSpeech opens the
     * microphone, else music and alerts come back.
     */
    private void onSpeechQueueFinished() {
        manager.setSpeechState(0);
        // The held call Invite goes first, before ExpectSpeech or resumePlayback.
        if (pendingCommsDirective != null) {
            handleCommsDirective(pendingCommsDirective);
            pendingCommsDirective = null;
        }
        if (pendingExpectSpeech != null) {
            AvsExpectSpeechItem item = pendingExpectSpeech;
            pendingExpectSpeech = null;
            startExpectSpeech(item);
        } else {
            // speechItem and speakQueue are both empty here, so speech no longer holds
            // resumePlayback back.
            resumePlayback();
        }
    }

    /**
     * Stops speech for the user's voice request (barge-in), pauses music and sends a sounding
     * alert to the background.
     */
    public synchronized void startAudioRequest() {
        // A voice request has started, so the ExpectSpeech timeout must not fire.
        handler.removeCallbacks(expectSpeechTimeout);
        pendingExpectSpeech = null;
        speakQueue.clear();
        if (speechItem != null) {
            AvsPlayAudioItem item = speechItem;
            // Cleared before stop so callbacks from the stopped item fail the identity check. No
            // SpeechFinished is sent for speech cut off this way.
            speechItem = null;
            ContextPool.getInstance().setSpeechState(item.getToken(), item.getCurrentPosition(), "FINISHED");
            item.stop();
            item.releasePlayer();
        }
        pauseForInterruption();
        enterAlertBackground();
    }

    /********************************* SpeechRecognizer ********************************/

    /**
     * Opens the microphone once speech is over. If no voice request has started when the timeout
     * ends, AVS is told so.
     */
    public synchronized void onExpectSpeech(AvsExpectSpeechItem item) {
        // Deferred so the microphone opens only after the speech queue has run out.
        if (isSpeaking()) {
            pendingExpectSpeech = item;
        } else {
            startExpectSpeech(item);
        }
    }

    private void startExpectSpeech(AvsExpectSpeechItem item) {
        manager.getSpeechSendAudio().setInitiator(item.getInitiator());
        // Only startAudioRequest cancels this timeout, so ExpectSpeechTimedOut goes out unless a
        // voice request starts first.
        handler.postDelayed(expectSpeechTimeout, item.getTimeoutInMiliseconds());
        manager.startRecognize();
    }

    private final Runnable expectSpeechTimeout = new Runnable() {
        @Override
        public void run() {
            manager.sendEvent(LPAVSEvent.getExpectSpeechTimedOutEvent(), "", null);
        }
    };

    /********************************* Notifications ********************************/

    public void enqueueIndicator(AvsSetIndicator indicator) {
        ContextPool.getInstance().setIndicatorState(true, indicator.isPersistVisualIndicator());
        if (indicator.isPlayAudioIndicator()) {
            playSound(indicator.getUrl(), AudioManager.STREAM_NOTIFICATION, false);
        }
    }

    public void stopNotification() {
        ContextPool.getInstance().setIndicatorState(false, false);
    }

    /********************************* Alerts ********************************/

    /**
     * Schedules the alert at its scheduled time (AVS format 2017-01-01T00:00:00+0000). A new alert
     * with a known token replaces the old one.
     */
    public synchronized void addAlert(final AvsSetAlertItem alert) {
        long scheduledTime;
        try {
            // Locale.US keeps parsing independent of the device locale. A time that does not parse
            // sends SetAlertFailed and schedules nothing, and an older alert with the same token
            // is kept.
            scheduledTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(alert.getScheduledTime()).getTime();
        } catch (ParseException e) {
            Logger.error(TAG, "addAlert error = " + e.getMessage());
            manager.sendEvent(LPAVSEvent.getSetAlertFailedEvent(alert.getToken()), "", null);
            return;
        }
        // Setting a token again replaces its old timer, so one token never fires twice.
        Runnable oldTimer = alertTimers.remove(alert.getToken());
        if (oldTimer != null) {
            handler.removeCallbacks(oldTimer);
        }
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                startAlert(alert);
            }
        };
        alertTimers.put(alert.getToken(), timer);
        // LinkedHashMap keeps the order in which alerts were first set; a replaced token keeps its
        // place.
        allAlerts.put(alert.getToken(), alert);
        // A time already past fires on the next turn of the main looper.
        handler.postDelayed(timer, Math.max(0, scheduledTime - System.currentTimeMillis()));
        updateAlertsState();
        manager.sendEvent(LPAVSEvent.getSetAlertSucceededEvent(alert.getToken()), "", null);
    }

    /**
     * Deletes a scheduled alert, or stops a sounding one.
     */
    public synchronized void cancelAlert(String token) {
        Runnable timer = alertTimers.remove(token);
        if (timer != null) {
            handler.removeCallbacks(timer);
        }
        AvsSetAlertItem alert = allAlerts.remove(token);
        // A token never set, or already deleted, sends DeleteAlertFailed.
        if (alert == null) {
            manager.sendEvent(LPAVSEvent.getDeleteAlertFailedEvent(token), "", null);
            return;
        }
        // AlertStopped goes out only for a sounding alert; a scheduled one is just deleted. Music
        // comes back only when the last sounding alert stops.
        if (activeAlerts.remove(alert)) {
            manager.sendEvent(LPAVSEvent.getAlertStoppedEvent(token), "", null);
            if (activeAlerts.isEmpty()) {
                stopAlertSound();
                alertBackground = false;
                resumePlayback();
            }
        }
        updateAlertsState();
        manager.sendEvent(LPAVSEvent.getDeleteAlertSucceededEvent(token), "", null);
    }

    private synchronized void startAlert(AvsSetAlertItem alert) {
        // The timer has fired, so there is nothing left to cancel for this token.
        alertTimers.remove(alert.getToken());
        activeAlerts.add(alert);
        updateAlertsState();
        manager.sendEvent(LPAVSEvent.getAlertStartedEvent(alert.getToken()), "", null);
        if (!alertBackground) {
            pauseForInterruption();
            // All sounding alerts share one looping player, so a later alert does not start a
            // second sound.
            if (alertPlayer == null) {
                alertPlayer = playSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(), AudioManager.STREAM_ALARM, true);
            }
        } else {
            // While alerts are in the background, a new one starts silent and is reported as
            // background at once.
            manager.sendEvent(LPAVSEvent.getAlertEnteredBackgroundEvent(alert.getToken()), "", null);
        }
    }

    private void stopAlertSound() {
        if (alertPlayer != null) {
            alertPlayer.release();
            alertPlayer = null;
        }
    }

    private void updateAlertsState() {
        // Copies, so the lists in the context do not change with later edits here.
        ContextPool.getInstance().setAlertsState(new ArrayList<>(allAlerts.values()), new ArrayList<>(activeAlerts));
    }

    /**
     * Plays a sound from a url once or looping. Returns null when it cannot be played.
     */
    private MediaPlayer playSound(String url, int streamType, final boolean looping) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(streamType);
            mediaPlayer.setDataSource(context, Uri.parse(url));
            mediaPlayer.setLooping(looping);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!looping) {
                        // A looping player is never released here; stopAlertSound releases it.
                        mp.release();
                    }
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.error(TAG, "playSound error = " + e.getMessage());
            // On failure the player is released and null returned. For alerts, alertPlayer then
            // stays null and the next alert to start tries again.
            mediaPlayer.release();
            return null;
        }
        return mediaPlayer;
    }

    /********************************* Comms and audio focus ********************************/

    public synchronized void duckOrPause() {
        pauseForInterruption();
    }

    /**
     * Silences sounding alerts; resumePlayback brings them back.
     */
    public synchronized void enterAlertBackground() {
        // Does nothing without a sounding alert, or when alerts are already in the background.
        if (!activeAlerts.isEmpty() && !alertBackground) {
            alertBackground = true;
            stopAlertSound();
            for (AvsSetAlertItem alert : activeAlerts) {
                manager.sendEvent(LPAVSEvent.getAlertEnteredBackgroundEvent(alert.getToken()), "", null);
            }
        }
    }

    /**
     * Gives the audio back after speech, a voice request or a call: a background alert sounds
     * again, else the paused music goes on.
     */
    public synchronized void resumePlayback() {
        // A call or pending speech keeps the audio, and nothing comes back yet.
        if (commsCalling || isSpeaking()) {
            return;
        }
        // A background alert comes back before music. Music stays paused until cancelAlert stops
        // the last sounding alert.
        if (alertBackground && !activeAlerts.isEmpty()) {
            alertBackground = false;
            alertPlayer = playSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(), AudioManager.STREAM_ALARM, true);
            for (AvsSetAlertItem alert : activeAlerts) {
                manager.sendEvent(LPAVSEvent.getAlertEnteredForegroundEvent(alert.getToken()), "", null);
            }
        } else if (interrupted) {
            playCurrent(false);
        }
    }

    public void requestAudioFocus() {
        // With a null listener, focus changes are not reported here.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void setCommsCalling(boolean commsCalling) {
        this.commsCalling = commsCalling;
    }

    public boolean isCommsCalling() {
        return commsCalling;
    }

    public void setCommsEndedAt(long commsEndedAt) {
        this.commsEndedAt = commsEndedAt;
    }

    /**
     * A call Invite waits until the speech before it ("calling ...") is over, then goes to the
     * comms library.
     */
    public synchronized void setPendingCommsDirective(CommsDirective directive) {
        if (isSpeaking()) {
            pendingCommsDirective = directive;
        } else {
            handleCommsDirective(directive);
        }
    }

    private void handleCommsDirective(CommsDirective directive) {
        LPAVSCommsJNI.get().handleCommsDirective(directive.getHeader().getName(), GsonCore.toJson(directive.getPayload()));
    }
}
