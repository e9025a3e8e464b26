/*
 * Plays a remote audio item through ExoPlayer, working through a list of candidate URLs in order.
 * setUrls takes the head URL off the list, builds a fresh player with its own listener, and
 * prepares a media source picked from the URI's inferred content type. Each source reads through a
 * read-only cache in a timestamped folder under app storage, with HTTP fetching underneath. The
 * listener handles errors: a behind-live-window error retries the same URL, any other error moves
 * to the next URL, and an error with no URLs left is reported. State changes go to the base-class
 * callbacks. Control calls made off the main thread are reposted to it, and SiriusXM or live-radio
 * streams report elapsed time since updateLiveStartTime as their position.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.log.Logger;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.zentalia.lpvr.app.ApplicationInit;
import com.zentalia.lpvr.avslib.LPAVSPlayer;

import java.io.File;
import java.util.List;

public class AvsPlayRemoteItem extends AvsPlayItem {
    private final static String TAG = "AvsPlayRemoteItem";
    /**
     * Null until setUrls builds a player and again after releasePlayer; every control method
     * checks for null first and does nothing without a player.
     */
    private SimpleExoPlayer mSimpleExoPlayer;
    /**
     * Wall-clock base for live positions; it is set only by updateLiveStartTime.
     */
    private long mLiveStartTime;
    /**
     * Remaining candidate URLs, stored by reference from setUrls and shrunk by one each time a URL
     * is taken, so the caller's own list is changed.
     */
    private List<String> mUrls;
    /**
     * The URL now loaded; the behind-live-window retry reuses it, and isSiriusXM tests it.
     */
    private String mCurrentUrl;
    private ExoDatabaseProvider databaseProvider;
    private File downloadDirectory;
    /**
     * Built once per instance by getDownloadCache and reused by every later media source.
     */
    private SimpleCache downloadCache;

    public AvsPlayRemoteItem(LPAVSPlayer player, String token, String expectedPreviousToken, long startOffset, long progressReportDelayInMilliseconds, long progressReportIntervalInMilliseconds, String playBehavior) {
        super(player, token, expectedPreviousToken, startOffset, progressReportDelayInMilliseconds, progressReportIntervalInMilliseconds, playBehavior);
    }

    /**
     * Layers the cache over DefaultDataSourceFactory, which serves local and content URIs itself
     * and hands http(s) requests to the HTTP factory below.
     */
    private DataSource.Factory buildDataSourceFactory() {
        DataSource.Factory upstreamFactory =
                new DefaultDataSourceFactory(ApplicationInit.getInstance().getApplicationContext(), buildHttpDataSourceFactory());
        return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        String userAgent = Util.getUserAgent(ApplicationInit.getInstance().getApplicationContext(), "btsmart");
        // Connect and read timeouts are 8000 ms each, no transfer listener is attached, and
        // redirects across http/https are followed.
        return new DefaultHttpDataSourceFactory(
                userAgent, null, 8000,
                8000,
                true);
    }

    /**
     * The type code picks the media source; the log tags name the codes. Any other code throws,
     * and setUrls catches and logs that.
     */
    private MediaSource buildMediaSource(Uri uri) {
        // The type is inferred from the URI's path extension, so a path ending in .m3u8 plays as
        // HLS, one ending in .mpd as DASH, and a plain .mp3 falls to TYPE_OTHER and plays
        // progressively.
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                Log.e(TAG, "TYPE_DASH");
                return new DashMediaSource.Factory(buildDataSourceFactory()).createMediaSource(uri);
            case C.TYPE_SS:
                Log.e(TAG, "TYPE_SS");
                return new SsMediaSource.Factory(buildDataSourceFactory()).createMediaSource(uri);
            case C.TYPE_HLS:
                Log.e(TAG, "TYPE_HLS");
                return new HlsMediaSource.Factory(buildDataSourceFactory()).createMediaSource(uri);
            case C.TYPE_OTHER:
                Log.e(TAG, "TYPE_OTHER");
                return new ProgressiveMediaSource.Factory(buildDataSourceFactory()).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private CacheDataSourceFactory buildReadOnlyCacheDataSource(
            DataSource.Factory upstreamFactory, Cache cache) {
        // With a null write sink nothing is ever written to the cache: data already cached is read
        // from its files, and everything else streams from upstream.
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                new FileDataSourceFactory(),
                null,
                2,
                null);
    }

    /**
     * Not synchronized itself; it is reached only through the synchronized getDownloadCache.
     */
    private DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(ApplicationInit.getInstance().getApplicationContext());
        }
        return databaseProvider;
    }

    /**
     * Synchronized so that two threads cannot each create a SimpleCache. Each instance uses a new
     * folder named by the current millisecond, because SimpleCache allows one instance per folder.
     * NoOpCacheEvictor never deletes entries.
     */
    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadDirectory = new File(getDownloadDirectory(), String.valueOf(System.currentTimeMillis()));
            downloadCache =
                    new SimpleCache(downloadDirectory, new NoOpCacheEvictor(), getDatabaseProvider());
        }
        return downloadCache;
    }

    private File getDownloadDirectory() {
        if (downloadDirectory == null) {
            // App-specific external storage is used first; getExternalFilesDir returns null when
            // that storage is unavailable, which selects the internal files folder.
            downloadDirectory = ApplicationInit.getInstance().getApplicationContext().getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = ApplicationInit.getInstance().getApplicationContext().getFilesDir();
            }
        }
        return downloadDirectory;
    }

    /**
     * ExoPlayer is driven on its application thread, the main thread (setUrls builds it there):
     * a call from another thread (directives, the player module, a voice request) is posted there
     * and true returned.
     */
    private boolean postToPlayerThread(Runnable call) {
        // On the main thread this returns false so the caller continues inline; the posted call
        // enters the same method again on the main thread, where this test then passes through.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(call);
        return true;
    }

    private boolean isSiriusXM() {
        // A URL containing ".siriusxm.com" anywhere is treated as a live stream, so getDuration
        // reports 0 for it.
        return !TextUtils.isEmpty(mCurrentUrl) && mCurrentUrl.contains(".siriusxm.com");
    }

    /**
     * One instance is attached to each player that setUrls builds; ExoPlayer calls it on the main
     * thread.
     */
    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            error.printStackTrace();
            Logger.error(TAG, "onPlayerError = " + error.getMessage());
            // A source error caused by BehindLiveWindowException reloads the same URL instead of
            // advancing to the next candidate.
            if (error.type == ExoPlaybackException.TYPE_SOURCE && error.getSourceException() instanceof BehindLiveWindowException
                    && mSimpleExoPlayer != null) {
                // Prepares the existing player again with a fresh source for the same URL; no URL
                // is taken from the list.
                mSimpleExoPlayer.prepare(buildMediaSource(Uri.parse(mCurrentUrl)));
            } else {
                // The head was already removed when the failing URL started, so setUrls moves to
                // the next one. For example, [a, b] while a plays holds [b]; a fails, b plays and
                // the list is empty; b fails and onPlayError(-10000, -10000) is reported.
                if (!mUrls.isEmpty()) {
                    setUrls(mUrls);
                } else {
                    onPlayError(-10000, -10000);
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Logger.error(TAG, "onPlayerStateChanged : playWhenReady = " + playWhenReady + " playbackState = " + playbackState);
            switch (playbackState) {
                case Player.STATE_BUFFERING: // buffering
                    // Buffering is reported only while playback is wanted, so a paused player that
                    // preloads data raises no buffering event.
                    if (playWhenReady) {
                        try {
                            onBufferingStart();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error(TAG, "STATE_BUFFERING error = " + e.getMessage());
                        }
                    }
                    break;
                case Player.STATE_READY:
                    //stream is ready to playback
                    onPlayPrepared();
                    if (playWhenReady) {
                        onBufferingEnd();
                    }
                    break;
                case Player.STATE_ENDED:
                    // stream ended playing
                    if (playWhenReady) {
                        onPlayCompletion();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        // A duration of 0 from a player marks a live stream, so position becomes time elapsed since
        // updateLiveStartTime. For example, a start at 10,000 ms read at 25,000 ms gives 15,000.
        // Without a player, or while the duration is not yet known (negative), it is not live.
        if (mSimpleExoPlayer == null || getDuration() != 0) {
            try {
                if (mSimpleExoPlayer != null) {
                    return mSimpleExoPlayer.getCurrentPosition();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "getDuration error = " + e.getMessage());
            }
            // Zero when no player exists or the read threw.
            return 0L;
        } else { // live stream
            // This assumes updateLiveStartTime was called when the live stream began.
            return System.currentTimeMillis() - mLiveStartTime;
        }
    }

    @Override
    public long getDuration() {
        try {
            // Zero for no player, SiriusXM or live radio. Otherwise it is ExoPlayer's value, which
            // stays C.TIME_UNSET (negative) until the media length is known.
            return ((mSimpleExoPlayer != null) && !isSiriusXM() && !isLiveRadio()) ? mSimpleExoPlayer.getDuration() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "getDuration error = " + e.getMessage());
        }
        return 0;
    }

    /**
     * Returns the same list that is being consumed, holding only the URLs not yet tried.
     */
    public List<String> getUrls() {
        return mUrls;
    }

    @Override
    public boolean isPlaying() {
        try {
            // Reports the play intent and not actual sound, so it is also true while buffering.
            return mSimpleExoPlayer != null && mSimpleExoPlayer.getPlayWhenReady();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "isPlaying error = " + e.getMessage());
        }
        return false;
    }

    @Override
    public void pause() {
        if (postToPlayerThread(this::pause)) return;
        try {
            if (mSimpleExoPlayer != null && mSimpleExoPlayer.getPlayWhenReady()) {
                mSimpleExoPlayer.setPlayWhenReady(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "pause error = " + e.getMessage());
        }
    }

    @Override
    public synchronized void releasePlayer() {
        // When reposted, the lock is dropped on return and taken again on the main thread. The
        // field is cleared after release so later calls find no player.
        if (postToPlayerThread(this::releasePlayer)) return;
        try {
            if (mSimpleExoPlayer != null) {
                Logger.error(TAG, "releasePlayer...");
                mSimpleExoPlayer.release();
                mSimpleExoPlayer = null;
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "releasePlayer error = " + e.getMessage());
        }
    }

    @Override
    public void resetPlayer() {
    }

    @Override
    public void seekTo(long offset) {
        // The offset is in milliseconds within the current item.
        if (postToPlayerThread(() -> seekTo(offset))) return;
        try {
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.seekTo(offset);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "seekTo error = " + e.getMessage());
        }
    }

    public void setUrls(List<String> urls) {
        // Taking the head with remove(0) needs a modifiable list; an unmodifiable one throws, and
        // the catch below only logs it.
        if (postToPlayerThread(() -> setUrls(urls))) return;
        mUrls = urls;
        // An empty list reports the error and returns before the release below, so any existing
        // player is kept.
        if (mUrls.isEmpty()) {
            this.onPlayError(-10000, -10000);
            return;
        }
        try {
            // A new player and listener are built on every call, including each fallback from
            // onPlayerError; the one before is released first.
            releasePlayer();
            // A fresh player starts with playWhenReady false, so sound begins only after start()
            // runs for this player.
            mSimpleExoPlayer = new SimpleExoPlayer.Builder(ApplicationInit.getInstance().getApplicationContext()).build();
            // Position and state are also read on other threads.
            mSimpleExoPlayer.setThrowsWhenUsingWrongThread(false);
            mSimpleExoPlayer.addListener(new PlayerEventListener());
            // This sets ExoPlayer's process-wide log level and affects every player in the app.
            com.google.android.exoplayer2.util.Log.setLogLevel(com.google.android.exoplayer2.util.Log.LOG_LEVEL_ERROR);

            mCurrentUrl = mUrls.remove(0);
            Logger.error(TAG, "play url = " + mCurrentUrl);
            // prepare begins loading only; the listener then receives buffering and ready states,
            // or an error that leads to the next URL.
            mSimpleExoPlayer.prepare(buildMediaSource(Uri.parse(mCurrentUrl)));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "setUrls error = " + e.getMessage());
        }
    }

    @Override
    public void setVolume(float volume) {
        try {
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.setVolume(volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "setVolume error = " + e.getMessage());
        }
    }

    @Override
    public void start() {
        if (postToPlayerThread(this::start)) return;
        try {
            if (mSimpleExoPlayer != null) {
                // If the media is still loading, playback begins once it reaches READY, and the
                // listener then reports buffering start and end.
                mSimpleExoPlayer.setPlayWhenReady(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "start error = " + e.getMessage());
        }
    }

    @Override
    public void stop() {
        if (postToPlayerThread(this::stop)) return;
        try {
            // Identical to pause: the player is neither stopped nor released, and the position is
            // kept.
            if (mSimpleExoPlayer != null && mSimpleExoPlayer.getPlayWhenReady()) {
                mSimpleExoPlayer.setPlayWhenReady(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "stop error = " + e.getMessage());
        }
    }

    /**
     * Resets the clock that getCurrentPosition uses for live streams; a live position counts from
     * this moment.
     */
    public void updateLiveStartTime() {
        mLiveStartTime = System.currentTimeMillis();
    }
}
