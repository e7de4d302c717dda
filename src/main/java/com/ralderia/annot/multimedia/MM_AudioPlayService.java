/*
 * A bound service that owns one MediaPlayer for audio playback and can silence the music stream.
 * Clients bind and take the service from LocalBinder, call reset and load to set a source, and
 * then use the play-state methods. onDestroy releases the player and sets it to null, which is why
 * the other methods check for null.
 */
package com.ralderia.annot.multimedia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppUtil;

public class MM_AudioPlayService extends Service {


    private MediaPlayer player;
    /**
     * The volume restored on unmute; it is first captured in onCreate and replaced whenever
     * setMuted(true) finds a nonzero volume.
     */
    private int savedVolume;

    @Override
    public void onCreate() {
        player = new MediaPlayer();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        } catch (Exception e) {
            AppLog.debug("suyu", "828-Exception onDestroy");
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }


    /**
     * An empty path starts the current source; any other path is set and prepared synchronously
     * but not started, and setDataSource throws unless the player is idle, so call reset first.
     */
    public void load(String audioPath) throws Exception {
        if (AppUtil.isEmpty(audioPath)) {
            player.start();
        } else {
            player.setDataSource(audioPath);
            player.prepare();
        }
    }

    public void pause() {
        if (player != null)
            player.pause();
    }

    /**
     * Recreates the player if onDestroy released it; otherwise it pauses playback and returns the
     * player to idle so load can take a new source.
     */
    public void reset() {
        if (player == null) {
            player = new MediaPlayer();
        } else {
            if (player.isPlaying()) {
                player.pause();
            }
            player.reset();
        }
    }

    public void seekTo(int seek) {
        if (player != null)
            player.seekTo(seek);
    }

    public int getPosition() {
        if (player != null)
            return player.getCurrentPosition();
        else
            return 0;
    }

    public int getDuration() {
        if (player != null)
            return player.getDuration();
        else
            return 0;
    }

    public boolean isPlaying() {
        if (player != null)
            return player.isPlaying();
        else
            return false;
    }

    /**
     * Changes the device-wide music stream and does nothing unless playing; muting at volume 7
     * saves 7 and sets 0, a second mute at 0 keeps 7, and unmuting restores 7.
     */
    public void setMuted(boolean muted) {
        if (player == null || !player.isPlaying()) {
            return;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (muted) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentVolume > 0) {
                savedVolume = currentVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
        AppLog.debug("suyu", String.format("Mute - %b,        %d", muted, savedVolume));
    }

    public class LocalBinder extends Binder {
        public MM_AudioPlayService getService() {
            return MM_AudioPlayService.this;
        }
    }

}
