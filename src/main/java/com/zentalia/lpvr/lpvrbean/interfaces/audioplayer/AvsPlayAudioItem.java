/*
 * Plays one audio clip held as a byte array through an Android MediaPlayer, as the concrete player
 * behind an AvsPlayItem. The constructors only store fields. setAudio builds the MediaPlayer,
 * writes the bytes to a file under the LPAVSPlayer's asset directory and starts asynchronous
 * preparation. MediaPlayer events come back through the listener fields and go into the base
 * class's protected callbacks, which notify the LPAVSPlayer. Before setAudio runs, or after
 * releasePlayer clears the player, every playback method does nothing and the getters return 0 or
 * false.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.audioplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.zentalia.lpvr.app.ApplicationInit;
import com.zentalia.lpvr.avslib.LPAVSPlayer;

import app.log.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A class that encapsulates AudioPlayer Play directive fields.
 */
public class AvsPlayAudioItem extends AvsPlayItem {
    private static final String TAG = "AvsPlayAudioItem";

    /**
     * Identifier passed in by the two longer constructors; it stays null when the shortest
     * constructor is used.
     */
    private String mCid;
    /**
     * Raw clip bytes. A constructor that receives them only stores them; no player exists until
     * setAudio is called.
     */
    private byte[] mAudio;
    /**
     * Created only in setAudio and set back to null by releasePlayer, which is why every method
     * checks it for null first.
     */
    private MediaPlayer mMediaPlayer;


    /**
     * Leaves mCid and mAudio null; the audio is supplied later through setAudio.
     */
    public AvsPlayAudioItem(LPAVSPlayer mLPAVSPlayer, String token, String mExpectedPreviousToken, long startOffset,
                            long progressReportDelayInMilliseconds, long progressReportIntervalInMilliseconds,
                            String playBehavior) {
        super(mLPAVSPlayer, token, mExpectedPreviousToken, startOffset, progressReportDelayInMilliseconds,
                progressReportIntervalInMilliseconds, playBehavior);
    }

    /**
     * Public constructor.
     *
     * @param token The client-defined token used to identify the stream.
     * @param startOffset Where to start the stream (in milliseconds).
     * @param progressReportDelayInMilliseconds When to start reporting progress (in milliseconds)
     * @param progressReportIntervalInMilliseconds How often to report progress (in milliseconds)
     */
    public AvsPlayAudioItem(LPAVSPlayer mLPAVSPlayer, String token, String mExpectedPreviousToken, long startOffset,
                            long progressReportDelayInMilliseconds, long progressReportIntervalInMilliseconds,
                            String playBehavior, String mCid) {
        super(mLPAVSPlayer, token, mExpectedPreviousToken, startOffset, progressReportDelayInMilliseconds,
                progressReportIntervalInMilliseconds, playBehavior);

        this.mCid = mCid;
    }


    public AvsPlayAudioItem(LPAVSPlayer mLPAVSPlayer, String token, String mExpectedPreviousToken, long startOffset,
                            long progressReportDelayInMilliseconds, long progressReportIntervalInMilliseconds,
                            String playBehavior, String mCid, byte[] mAudio) {
        super(mLPAVSPlayer, token, mExpectedPreviousToken, startOffset, progressReportDelayInMilliseconds,
                progressReportIntervalInMilliseconds, playBehavior);

        this.mCid = mCid;
        this.mAudio = mAudio;
    }

    public byte[] getAudio() {
        return mAudio;
    }

    public String getCid() {
        return mCid;
    }

    /**
     * Playback position in milliseconds from the MediaPlayer, or 0 when no player exists.
     */
    public long getCurrentPosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }

        return false;
    }

    /**
     * Acts only while the player is playing, so a call on an idle or already paused item does
     * nothing.
     */
    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Releases the player only when it is not currently playing; a playing player is kept and the
     * field stays set. Being synchronized, two concurrent calls cannot both release the same
     * instance.
     */
    public synchronized void releasePlayer() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Returns the player to its idle state but keeps the object, so a new data source and
     * preparation are needed before it can play again.
     */
    public void resetPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
    }

    /**
     * The position is cast to int milliseconds, as MediaPlayer takes it; once the seek finishes,
     * mOnSeekCompleteListener starts playback.
     */
    public void seekTo(long startTime) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo((int) startTime);
        }
    }

    /**
     * Each call builds a new MediaPlayer and assigns it to the field. The partial wake lock keeps
     * the CPU running during playback while the screen is off.
     */
    public void setAudio(byte[] audio) {
        mAudio = audio;

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setWakeMode(ApplicationInit.getInstance().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnInfoListener(mOnInfoListener);
        mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);


        // The asset directory is created on first use. The file name is the current clock in
        // milliseconds, so a clock of 123456 gives 123456.mp3.
        try {
            if(!mLPAVSPlayer.getPlayAssetPath().exists()) {
                mLPAVSPlayer.getPlayAssetPath().mkdirs();
            }

            // MediaPlayer plays the audio bytes from a temporary file
            File file = new File(mLPAVSPlayer.getPlayAssetPath(), System.currentTimeMillis() + ".mp3");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(mAudio);
            fileOutputStream.close();

            // prepareAsync returns at once; preparation finishes later through
            // mOnPreparedListener, which reaches onPlayPrepared and then the LPAVSPlayer.
            mMediaPlayer.setDataSource(file.getPath());
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A failure while creating the directory or file, or while setting the source, is
            // reported through onPlayError with a fixed code pair. That call also releases the
            // player, which is not yet playing.
            e.printStackTrace();
            Logger.error(TAG, "AvsPlayAudioItem error = " + e.getMessage());
            onPlayError(-10000, -10000);
        }
    }

    /**
     * Applies the same gain to the left and right channels.
     */
    public void setVolume(float volume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * MediaPlayer can start only after preparation, which is signalled through onPlayPrepared.
     */
    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public void stop() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }


    /**
     * Forwards completion; the base class passes it on only while this item is the current one.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onPlayCompletion();
        }
    };
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            onPlayPrepared();
        }
    };
    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            onPlayError(what, extra);
            return true;
        }
    };
    /**
     * Only buffering start and end are forwarded; returning false leaves every info event
     * otherwise unhandled.
     */
    private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START  :
                    onBufferingStart();
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END :
                    onBufferingEnd();
                    break;
            }
            return false;
        }
    };
    /**
     * Resumes playback after every completed seek, so seekTo on a paused item also starts it.
     */
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Logger.error(TAG, "MediaPlayer onSeekComplete...");
            mp.start();
        }
    };
}
