/*
 * Runs playback as a started and bound service. A PLAY request picks a track from the playlist a
 * screen handed over through setPlaylist; play builds a new MediaPlayer for it and prepares it
 * asynchronously, onPrepared starts it, and onCompletion moves on through the playlist until next
 * has nothing left and playback stops. Every state change goes through setPlayerState, which
 * drives the player, copies the state into the playlist, broadcasts it and calls the protected
 * hooks.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

import playback.PlayerFeature;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset from the playlist's folder in assets/,
 * or a URI. The screens bind it to hand over their playlist and read its state, and start it with
 * the action strings of the action getters; it tells them what happens through broadcasts
 * (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared; during it isPrepared is false, so position,
     * duration and seeking are unavailable.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped;

        /**
         * Whether a STATE_CHANGED broadcast's STATE extra names a state; receivers ignore one that
         * doesn't.
         */
        static boolean isState(String name) {
            // Matches constant names exactly, so "Paused" is a state but "PAUSED" is not.
            for (PlayerState state : values()) {
                if (state.name().equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Whether the service holds the audio focus.
     */
    enum ServiceState {
        Unfocused,
        Focused
    }

    private static final String PREFIX = "com.pelbetia.ninjaopovespa.nellakharisma.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /**
     * The notification channel used from API level O on; onCreate creates it.
     */
    private static final String CHANNEL_ID = "playback";
    /**
     * One fixed id, so each startForeground call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The track a play request starts from when its TRACK_INDEX names none.
     */
    public int startIndex;

    /**
     * Mirrored into playlist.playerState by setPlayerState; change it only through that method so
     * the broadcasts and hooks follow.
     */
    PlayerState playerState = PlayerState.Stopped;
    /**
     * Null when nothing is loaded; play replaces it and releasePlayer clears it.
     */
    TrackPlayer activePlayer;
    /**
     * Focused once a focus request has been granted; any loss or stopPlayback sets it back to
     * Unfocused.
     */
    ServiceState serviceState = ServiceState.Unfocused;
    /**
     * Built in onCreate rather than at field initialisation, because its AudioManager field calls
     * getSystemService, which needs the service's context.
     */
    FocusController focusController;

    private Playlist playlist;
    /**
     * Kept after stopPlayback, so getCurrentItem and onError can still name the last track.
     */
    private AudioItem currentItem;
    /**
     * Empty until play sets the track title; stopPlayback sets it back to empty.
     */
    private String nowPlayingText = "";
    /**
     * Taken from each play request's PLAYER_TYPE extra; a request without one keeps the previous
     * value.
     */
    private int playerType;
    /**
     * Whether playback starts again by itself when the focus comes back: set when a passing focus
     * loss paused it.
     */
    private boolean autoPlay;

    /**
     * The player of the current track, with what it can do.
     */
    static final class TrackPlayer {

        final MediaPlayer mediaPlayer;
        final AudioItem item;

        TrackPlayer(MediaPlayer mediaPlayer, AudioItem item) {
            this.mediaPlayer = mediaPlayer;
            this.item = item;
        }

        /**
         * A live stream has no position to seek to.
         */
        boolean supports(PlayerFeature feature) {
            // Only SEEK_TO is ever supported, so any other feature gives false.
            return feature == PlayerFeature.SEEK_TO && !item.type.isLiveStream();
        }

        void seekTo(int millis) {
            mediaPlayer.seekTo(millis);
        }
    }

    /**
     * Asks for the audio focus and follows its changes: a lasting loss pauses, a passing one pauses
     * until the focus comes back.
     */
    class FocusController implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean requestFocus(int streamType) {
            // True only for AUDIOFOCUS_REQUEST_GRANTED; any other result gives false.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Example: a transient loss while playing pauses with autoPlay set, and this gain then
            // clears autoPlay and plays again; after a user pause autoPlay is false, so the gain
            // only records the focus.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                serviceState = ServiceState.Focused;
                if (autoPlay && playerState == PlayerState.Paused) {
                    autoPlay = false;
                    setPlayerState(PlayerState.Playing);
                    refreshNotification();
                }
            } else {
                serviceState = ServiceState.Unfocused;
                // Every change other than a plain AUDIOFOCUS_LOSS counts as passing, including the
                // transient losses.
                boolean passing = focusChange != AudioManager.AUDIOFOCUS_LOSS;
                if (playerState == PlayerState.Playing) {
                    // A passing loss pauses with fromUser false so autoPlay is not cleared first,
                    // and the next line then sets it true; a lasting loss leaves it false.
                    pausePlayback(!passing);
                    autoPlay = passing;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusController = new FocusController();
        // Channels exist only from API level O; older systems build notifications without one, as
        // refreshNotification does too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, like an action that matches none of the getters, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            // Actions are compared with the getters, so a subclass that overrides a getter changes
            // which strings this service answers to.
            if (getPlayAction().equals(action)) startPlayback(intent);
            else if (getPauseAction().equals(action)) pausePlayback(true);
            else if (getStopAction().equals(action)) stopPlayback();
            else if (getSkipAction().equals(action)) skipTrack();
            else if (getPreviousAction().equals(action)) previousTrack();
            else if (getRewindAction().equals(action)) rewindPlayback();
        }
        // Not sticky: after the system kills the service it is not recreated without a new start
        // request.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before the focus is given up; neither step broadcasts a state.
        releasePlayer();
        focusController.abandonFocus();
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    /**
     * Moves on to the next track.
     */
    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /**
     * Goes back to the start of the current track.
     */
    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * The PLAYER_TYPE of the last play request, sent back with each state.
     */
    int getPlayerType() {
        return playerType;
    }

    /**
     * Takes the audio focus before the player starts.
     */
    void updateState() {
        // Asks only while Unfocused; once Focused no further request is made until a loss or
        // stopPlayback resets the state.
        if (serviceState != ServiceState.Focused && focusController.requestFocus(getStreamType())) {
            serviceState = ServiceState.Focused;
        }
    }

    /**
     * Plays the playlist's track at TRACK_INDEX, or at startIndex when that names none. The track
     * already in the player goes on, or resumes when paused.
     */
    void startPlayback(Intent intent) {
        // The player type is recorded even when no playlist has been set and nothing plays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null) {
            return;
        }
        // A missing TRACK_INDEX reads as -1 and, when isValidIndex rejects it, startIndex is used
        // instead.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        // When the chosen index gives no item the request does nothing.
        if (item == null) {
            return;
        }
        // The playlist's current index moves even when the same track is already loaded below.
        playlist.setCurrentIndex(index);
        // Same track already loaded: a paused one resumes, and one Preparing or Playing is left
        // alone rather than restarted.
        if (activePlayer != null && AudioItem.areSame(item, currentItem)) {
            if (playerState == PlayerState.Paused) {
                setPlayerState(PlayerState.Playing);
                refreshNotification();
            }
            return;
        }
        play(item);
    }

    /**
     * Plays the URL in the intent's data, outside the playlist.
     */
    void startUrlPlayback(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // The URL serves as both uri and title; as a REMOTE item it can seek and counts as
            // streaming.
            play(new AudioItem(url, url, "", AudioItem.TrackType.REMOTE));
        }
    }

    /**
     * @param fromUser a pause the listener asked for, which the focus coming back does not undo
     */
    void pausePlayback(boolean fromUser) {
        // A user pause clears autoPlay, so a later focus gain leaves playback paused.
        if (fromUser) {
            autoPlay = false;
        }
        // Only a Playing player is paused; in any other state this only updates autoPlay.
        if (playerState == PlayerState.Playing) {
            setPlayerState(PlayerState.Paused);
            refreshNotification();
        }
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) {
            pausePlayback(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            setPlayerState(PlayerState.Playing);
            refreshNotification();
        }
    }

    void skipTrack() {
        // The reason goes to Playlist.next, which picks the next track; when it returns false
        // playback stops.
        advance(Playlist.AdvanceReason.MANUAL);
    }

    private void previousTrack() {
        // When previous returns false nothing changes and the current track goes on.
        if (playlist != null && playlist.previous()) {
            play(playlist.getCurrentItem());
        }
    }

    void rewindPlayback() {
        // Does nothing while Preparing or for a live stream, since seekTo checks both.
        seekTo(0);
    }

    void stopPlayback() {
        releasePlayer();
        autoPlay = false;
        setPlayerState(PlayerState.Stopped);
        updateNotification("");
        // stopForeground(true) also removes the notification; stopSelf ends the started service,
        // though a bound one stays until its clients unbind.
        stopForeground(true);
        focusController.abandonFocus();
        serviceState = ServiceState.Unfocused;
        stopSelf();
    }

    /**
     * Plays the next track in the playlist's order; stops when there is none.
     */
    private void advance(Playlist.AdvanceReason reason) {
        if (playlist != null && playlist.next(reason)) {
            // getCurrentItem is read after next has moved the index.
            play(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    private void play(AudioItem item) {
        // Only one MediaPlayer exists at a time: the previous one is released before the new one
        // is built.
        releasePlayer();
        // Set before the data source, so onError and the message from fail name this track.
        currentItem = item;
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(getStreamType());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // activePlayer is set before setDataSource; on failure stopPlayback releases it again.
        activePlayer = new TrackPlayer(mediaPlayer, item);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "songs" and uri "a.mp3" open songs/a.mp3 from assets, while an
                // empty or missing folder opens a.mp3 at the assets root.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // The descriptor is needed only during setDataSource, so it is closed right
                    // after, also when that call throws.
                    descriptor.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure to open the source stops playback and broadcasts ERROR instead of
            // preparing.
            fail(item);
            return;
        }
        // The title becomes the now-playing text before refreshNotification shows it, and
        // TRACK_CHANGED goes out before preparing begins.
        updateNotification(getTitle());
        setPlayerState(PlayerState.Preparing);
        refreshNotification();
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // Asynchronous: the track starts in onPrepared, or onError reports a failure.
        mediaPlayer.prepareAsync();
    }

    private void releasePlayer() {
        if (activePlayer != null) {
            activePlayer.mediaPlayer.release();
            // Nulled so that isPrepared and isStreaming turn false.
            activePlayer = null;
        }
    }

    private void fail(AudioItem item) {
        // Stops first, so receivers get the Stopped state before the ERROR broadcast with its
        // message.
        stopPlayback();
        String message = getString(R.string.unable_to_play_track, item.title);
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlayerState(PlayerState.Playing);
        refreshNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The hook runs before advance loads the next track or stops.
        onPlaybackCompleted();
        advance(Playlist.AdvanceReason.END_OF_TRACK);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the playlist does not advance.
        return true;
    }

    /**
     * Moves to the state and tells the screens: Playing starts a player that is not playing,
     * Paused pauses it.
     */
    void setPlayerState(PlayerState state) {
        // The previous state decides which hook runs at the end.
        PlayerState previous = playerState;
        if (activePlayer != null) {
            MediaPlayer mediaPlayer = activePlayer.mediaPlayer;
            // isPlaying keeps start or pause from being called twice; for Preparing or Stopped the
            // player itself is not touched.
            if (state == PlayerState.Playing && !mediaPlayer.isPlaying()) {
                updateState();
                mediaPlayer.start();
            } else if (state == PlayerState.Paused && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        // The new state is stored even with no player, as for Stopped after releasePlayer.
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // CURRENT_ITEM is the AudioItem parcel, which is null before any track has been played.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, getPlayerType())
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
        onStatusChanged(state.name());
        // Example: Paused then Playing calls onPlaybackResumed, but Preparing then Playing calls
        // no hook, and Preparing itself calls none.
        if (state == PlayerState.Paused) {
            onPlaybackPaused();
        } else if (state == PlayerState.Playing && previous == PlayerState.Paused) {
            onPlaybackResumed();
        } else if (state == PlayerState.Stopped) {
            onPlaybackStopped();
        }
    }

    /**
     * Sets the now-playing text, which the notification shows.
     */
    void updateNotification(String text) {
        nowPlayingText = text;
        // The notification is not rebuilt here; callers follow with refreshNotification, or
        // stopPlayback removes it.
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    /**
     * Shows the notification again with the now-playing text and the state.
     */
    void refreshNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        // The pause icon shows while Paused and the play icon in every other state.
        builder.setSmallIcon(playerState == PlayerState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        // Each call makes the service foreground again with the rebuilt notification under the
        // same id.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * The current track's title, or "" with none.
     */
    String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    private void broadcast(Intent intent) {
        // Each receiver's intent filter must list the default category, because every category on
        // a broadcast has to appear in a filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public PlayerState getState() {
        return playerState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the list to play from; the track in the player goes on.
     */
    public void setPlaylist(Playlist playlist) {
        // currentItem and the player are left as they are, so the new list's current index and the
        // playing track can differ until the next play request.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the position in the current track in ms, or -1 before it is prepared
     */
    public int getPosition() {
        // Also -1 while Preparing or Stopped, since isPrepared requires Playing or Paused.
        return isPrepared() ? activePlayer.mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * @return the current track's length in ms, or -1 before it is prepared
     */
    public int getDuration() {
        return isPrepared() ? activePlayer.mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * Whether the current track comes over the network.
     */
    public boolean isStreaming() {
        // Every non-asset item counts, including remote files and live streams.
        return activePlayer != null && !activePlayer.item.isAsset();
    }

    /**
     * Whether a track is ready in the player, playing or paused.
     */
    public boolean isPrepared() {
        return activePlayer != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are SEQUENTIAL shuffle and OFF repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Ignored when no playlist has been set.
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Moves in the current track, when it can seek, and reports the position.
     */
    public void seekTo(int millis) {
        if (isPrepared() && activePlayer.supports(PlayerFeature.SEEK_TO)) {
            activePlayer.seekTo(millis);
            // The broadcast carries the requested millis, not a position read back from the
            // player.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
            onPlaybackEvent("seek", millis);
        }
    }

    /**
     * @param autoPlay false keeps playback from starting again by itself when the focus comes back
     */
    public void setAutoPlay(boolean autoPlay) {
        // Overwritten by the focus listener on the next loss while playing.
        this.autoPlay = autoPlay;
    }

    /**
     * Empty hooks for subclasses, called from setPlayerState, onCompletion and seekTo.
     */
    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackEvent(String event, long millis) {
    }

    protected void onStatusChanged(String status) {
    }
}
