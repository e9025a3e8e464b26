/*
 * Stand-in for the phone's audio output under ExoPlayer (a Robolectric shadow of AudioTrack, listed
 * in src/test/resources/robolectric.properties): Robolectric's own AudioTrack counts every frame
 * written as played at once, so a stream would end as soon as it is loaded; this one plays the
 * written frames at the track's sample rate on the Robolectric clock, and holds them while paused.
 */
package com.zentalia.lpvr.avslib;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    /**
     * Frames played before playingSince; playingSince is -1 while not playing.
     */
    private long playedFrames;
    private long playingSince = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long written = super.getPlaybackHeadPosition();
        long played = playedFrames;
        if (playingSince >= 0) {
            played += (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000;
            if (played > written) {
                // Out of data: the frames to come play from now on.
                playedFrames = written;
                playingSince = SystemClock.uptimeMillis();
                played = written;
            }
        }
        return (int) played;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        playedFrames = getPlaybackHeadPosition();
        playingSince = -1;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedFrames = 0;
        if (playingSince >= 0) {
            playingSince = SystemClock.uptimeMillis();
        }
    }
}
