package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.a1.j0;
import com.google.android.exoplayer2.a1.p;
import com.google.android.exoplayer2.g0;
import com.google.android.exoplayer2.h0;
import com.google.android.exoplayer2.i0;
import com.google.android.exoplayer2.q0;
import com.google.android.exoplayer2.r0;
import com.google.android.exoplayer2.s;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.u;
import com.google.android.exoplayer2.source.x;
import com.google.android.exoplayer2.trackselection.j;
import com.google.android.exoplayer2.u0.c_2;
import com.google.android.exoplayer2.z0.a0;
import com.google.android.exoplayer2.z0.j0.b;
import com.google.android.exoplayer2.z0.j0.d_2;
import com.google.android.exoplayer2.z0.j0.q;
import com.google.android.exoplayer2.z0.j0.r;
import com.google.android.exoplayer2.z0.m;
import com.google.android.exoplayer2.z0.t;
import com.google.android.exoplayer2.z0.v;
import com.google.android.exoplayer2.z0.y;
import com.zentalia.lpvr.app.ApplicationInit;
import com.zentalia.lpvr.avslib.LPAVSPlayer;

import java.io.File;
import java.util.List;

/**
 * Plays one remote stream from a list of candidate URLs, falling back to the next URL when
 * playback fails. Live streams and SiriusXM report duration 0 and use wall-clock position.
 */
public class AvsPlayRemoteItem extends AvsPlayItem {
    private final static String TAG = "AvsPlayRemoteItem";
    private q0 mSimpleExoPlayer;
    private long mLiveStartTime;
    private List<String> mUrls;
    private String mCurrentUrl;
    private c_2 databaseProvider;
    private File downloadDirectory;
    private r downloadCache;

    public AvsPlayRemoteItem(LPAVSPlayer player, String token, String type, long offset, long audioItemId, long totalTime, String siriusXMToken) {
        super(player, token, type, offset, audioItemId, totalTime, siriusXMToken);
    }

    private m.a buildDataSourceFactory() {
        m.a upstreamFactory =
                new t(ApplicationInit.getInstance().getApplicationContext(), buildHttpDataSourceFactory());
        return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
    }

    private a0.b buildHttpDataSourceFactory() {
        String userAgent = j0.a(ApplicationInit.getInstance().getApplicationContext(), "btsmart");
        return new v(
                userAgent, null, 8000,
                8000,
                true);
    }

    /**
     * The type code picks the media source; the log tags name codes 0 to 3. Any other code throws,
     * and setUrls catches and logs that.
     */
    private u buildMediaSource(Uri uri) {
        int type = j0.a(uri);
        switch (type) {
            case 0:
                Log.e(TAG, "TYPE_DASH");
                return new DashMediaSource.Factory(buildDataSourceFactory()).createMediaSource(uri);
            case 1:
                Log.e(TAG, "TYPE_SS");
                return new SsMediaSource.Factory(buildDataSourceFactory()).createMediaSource(uri);
            case 2:
                Log.e(TAG, "TYPE_HLS");
                return new HlsMediaSource.Factory(buildDataSourceFactory()).createMediaSource(uri);
            case 3:
                Log.e(TAG, "TYPE_OTHER");
                return new x.a(buildDataSourceFactory()).a(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private d_2 buildReadOnlyCacheDataSource(
            m.a upstreamFactory, b cache) {
        return new d_2(
                cache,
                upstreamFactory,
                new y(),
                null,
                2,
                null);
    }

    private com.google.android.exoplayer2.u0.b getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new c_2(ApplicationInit.getInstance().getApplicationContext());
        }
        return databaseProvider;
    }

    private synchronized b getDownloadCache() {
        if (downloadCache == null) {
            // Each instance gets its own cache directory named by the creation time in
            // milliseconds. Streams therefore never share cached data.
            File downloadDirectory = new File(getDownloadDirectory(), String.valueOf(System.currentTimeMillis()));
            downloadCache =
                    new r(downloadDirectory, new q(), getDatabaseProvider());
        }
        return downloadCache;
    }

    private File getDownloadDirectory() {
        // External app storage can be unavailable, in which case getExternalFilesDir returns null.
        // Internal files storage is the fallback.
        if (downloadDirectory == null) {
            downloadDirectory = ApplicationInit.getInstance().getApplicationContext().getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = ApplicationInit.getInstance().getApplicationContext().getFilesDir();
            }
        }
        return downloadDirectory;
    }

    private boolean isSiriusXM() {
        return !TextUtils.isEmpty(mCurrentUrl) && mCurrentUrl.contains(".siriusxm.com");
    }

    private class PlayerEventListener implements h0.b {

        @Override
        public void a() {
            i0.a(this);
        }

        @Override
        public void a(g0 playbackParameters) {
            i0.a(this, playbackParameters);
        }

        @Override
        public void a(r0 timeline, Object manifest, int reason) {
            i0.a(this, timeline, manifest, reason);
        }

        @Override
        public void a(TrackGroupArray trackGroups, j trackSelections) {
            i0.a(this, trackGroups, trackSelections);
        }

        @Override
        public void a(boolean isLoading) {
            i0.a(this, isLoading);
        }

        @Override
        public void b(int repeatMode) {
            i0.a(this, repeatMode);
        }

        @Override
        public void onPlayerError(s error) {
            error.printStackTrace();
            e.d.b.b.b(TAG, "onPlayerError = " + error.getMessage());
            // The exception is matched by its message text. On a match the same URL is reloaded
            // instead of advancing to the next candidate.
            if ("com.google.android.exoplayer2.source.BehindLiveWindowException".equalsIgnoreCase(error.getMessage())
                    && mSimpleExoPlayer != null) {
                mSimpleExoPlayer.a(buildMediaSource(Uri.parse(mCurrentUrl)));
            } else {
                // setUrls consumes the head of mUrls, so each failure moves to the next candidate.
                // The error is reported only once every URL has been tried.
                if (!mUrls.isEmpty()) {
                    setUrls(mUrls);
                } else {
                    onPlayError(-10000, -10000);
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            e.d.b.b.b(TAG, "onPlayerStateChanged : playWhenReady = " + playWhenReady + " playbackState = " + playbackState);
            switch (playbackState) {
                case 2: // buffering
                    // Buffering callbacks fire only while playback is requested, so a paused
                    // player reports no buffering.
                    if (playWhenReady) {
                        try {
                            onBufferingStart();
                        } catch (Exception e) {
                            e.printStackTrace();
                            e.d.b.b.b(TAG, "STATE_BUFFERING error = " + e.getMessage());
                        }
                    }
                    break;
                case 3:
                    //stream is ready to playback
                    onPlayPrepared();
                    if (playWhenReady) {
                        onBufferingEnd();
                    }
                    break;
                case 4:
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
        // A duration of 0 marks a live stream, so position becomes time elapsed since
        // updateLiveStartTime. For example, a start at 10,000 ms read at 25,000 ms gives 15,000.
        if (getDuration() > 0) {
            try {
                if (mSimpleExoPlayer != null) {
                    return mSimpleExoPlayer.g();
                }
            } catch (Exception e) {
                e.printStackTrace();
                e.d.b.b.b(TAG, "getDuration error = " + e.getMessage());
            }
            // A missing player or a failed read yields position 0 rather than an exception.
            return 0L;
        } else { // live stream
            return System.currentTimeMillis() - mLiveStartTime;
        }
    }

    @Override
    public long getDuration() {
        try {
            // SiriusXM and live radio always report 0 here, even when the player knows a length.
            // This forces getCurrentPosition onto the wall-clock path.
            return ((mSimpleExoPlayer != null) && !isSiriusXM() && !isLiveRadio()) ? mSimpleExoPlayer.j() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            e.d.b.b.b(TAG, "getDuration error = " + e.getMessage());
        }
        return 0;
    }

    public List<String> getUrl() {
        return mUrls;
    }

    @Override
    public boolean isPlaying() {
        try {
            return mSimpleExoPlayer != null && mSimpleExoPlayer.k();
        } catch (Exception e) {
            e.printStackTrace();
            e.d.b.b.b(TAG, "isPlaying error = " + e.getMessage());
        }
        return false;
    }

    @Override
    public void pause() {
        try {
            // Only acts while playing, so calling pause or stop on an idle or released item is a
            // no-op.
            if (mSimpleExoPlayer != null && mSimpleExoPlayer.k()) {
                mSimpleExoPlayer.a(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.d.b.b.b(TAG, "pause error = " + e.getMessage());
        }
    }

    @Override
    public synchronized void releasePlayer() {
        try {
            if (mSimpleExoPlayer != null) {
                e.d.b.b.b(TAG, "releasePlayer...");
                mSimpleExoPlayer.m();
                // Clearing the field turns every other control method into a no-op until setUrls
                // builds a new player.
                mSimpleExoPlayer = null;
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.d.b.b.b(TAG, "releasePlayer error = " + e.getMessage());
        }
    }

    @Override
    public void resetPlayer() {
    }

    @Override
    public void seekTo(long offset) {
        try {
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.a(offset);
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.d.b.b.b(TAG, "seekTo error = " + e.getMessage());
        }
    }

    /**
     * Keeps the caller's list and removes from it, so the caller sees it shrink with each attempt.
     * An empty list reports the error and creates no player.
     */
    public void setUrls(List<String> urls) {
        mUrls = urls;
        if (mUrls.isEmpty()) {
            this.onPlayError(-10000, -10000);
            return;
        }
        try {
            // A new player and listener are built on every call, including each fallback from
            // onPlayerError.
            mSimpleExoPlayer = com.google.android.exoplayer2.u.b(ApplicationInit.getInstance().getApplicationContext());
            mSimpleExoPlayer.a(new PlayerEventListener());
            p.a(3);

            // Removing rather than indexing is what makes fallback advance. The removed URL stays
            // in mCurrentUrl for BehindLiveWindow reloads and the SiriusXM check.
            mCurrentUrl = mUrls.remove(0);
            e.d.b.b.b(TAG, "play url = " + mCurrentUrl);
            mSimpleExoPlayer.a(buildMediaSource(Uri.parse(mCurrentUrl)));
        } catch (Exception e) {
            e.printStackTrace();
            e.d.b.b.b(TAG, "setUrls error = " + e.getMessage());
        }
    }

    @Override
    public void setVolume(float volume) {
        try {
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.a(volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.d.b.b.b(TAG, "setVolume error = " + e.getMessage());
        }
    }

    @Override
    public void start() {
        try {
            if (mSimpleExoPlayer != null) {
                mSimpleExoPlayer.a(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.d.b.b.b(TAG, "start error = " + e.getMessage());
        }
    }

    @Override
    public void stop() {
        try {
            if (mSimpleExoPlayer != null && mSimpleExoPlayer.k()) {
                mSimpleExoPlayer.a(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.d.b.b.b(TAG, "stop error = " + e.getMessage());
        }
    }

    /**
     * Must be called when a live stream starts, or live position is measured from 0 and equals the
     * current epoch time.
     */
    public void updateLiveStartTime() {
        mLiveStartTime = System.currentTimeMillis();
    }
}
