/*
 * Runs soundboard playback as a service on top of AudioService. onStartCommand maps each
 * soundboard action string to a playback method of the base class, and the get*Action methods hand
 * back the same strings. A prepared player moves the state to Playing and updates the notification
 * text. Playback uses the system stream, and audio focus is requested only while the service is
 * not already focused.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import playback.PlayerFeature;

public class SoundboardService extends AudioService {
    // When a sound is already playing, restart it from the beginning before handing over
    @Override
    final void startPlayback(Intent intent) {
        // The seek happens only when the state is Playing, a player exists and it reports SEEK_TO
        // support; otherwise the base class starts playback as usual.
        if (playerState == PlayerState.Playing && activePlayer != null && activePlayer.supports(PlayerFeature.SEEK_TO)) {
            activePlayer.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlayerState(PlayerState.Playing);
        // The text is the title followed by the localized playing label in parentheses. For
        // example, the title "Bell" gives "Bell (label)".
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. An action that matches none of the strings falls through every
        // branch and does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.PLAY".equals(action)) startPlayback(intent);
            else if ("com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.PAUSE".equals(action)) pausePlayback(true);
            else if ("com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.SKIP".equals(action)) skipTrack();
            else if ("com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.STOP".equals(action)) stopPlayback();
            else if ("com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.REWIND".equals(action)) rewindPlayback();
            else if ("com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.URL".equals(action)) startUrlPlayback(intent);
            else if ("com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        // If the system kills the service, it is not recreated until another start request
        // arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    final int getStreamType() {
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getPlayerType() {
        return 2;
    }

    @Override
    final void updateState() {
        // The state stays unchanged when there is no controller or the request is refused, so a
        // later call tries again.
        if (serviceState != ServiceState.Focused && focusController != null && focusController.requestFocus(AudioManager.STREAM_MUSIC)) {
            serviceState = ServiceState.Focused;
        }
    }

    @Override
    public final String getPlayAction() {
        // This string must match the PLAY string checked in onStartCommand, or intents carrying it
        // would do nothing.
        return "com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.pelbetia.ninjaopovespa.nellakharisma.soundboard.action.REWIND";
    }


    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackResumed() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onPlaybackEvent(String event, long millis) {

    }

    @Override
    protected final void onStatusChanged(String status) {

    }

}
