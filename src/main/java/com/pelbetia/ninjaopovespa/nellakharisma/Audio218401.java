package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for every control button and the item-click and context-menu
 * listener of the PlaylistAdapter built in refreshList. The group and item ids that
 * onCreateItemContextMenu puts on menu entries therefore come back to onContextItemSelected in
 * this same class.
 */
public class Audio218401 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // -1 means the default color has not been resolved yet
    int accentColor = -1;

    /**
     * Last text handed to setTrackTitle, kept even when the title view was not found. It is saved
     * under "StatusText", and Stopped-state handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is true. It is saved and restored so a recreated screen shows the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Set by startRefreshAnimation when the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the animation as soon as it finds the item. A successful start
     * and every stop clear it.
     */
    private boolean progressPending;
    /**
     * When set, the next refreshList or service connection starts track 0 and then clears the
     * flag; onCreate clears it on every creation.
     */
    private boolean refreshPending;
    /**
     * Chooses between the playlist manager path (load, expand, save) and a list built straight
     * from resources. It also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Looked up in onCreate; playTrack, the service connection and several handlers read its
     * adapter, so it must be set before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background colour of the control bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Kept so startRefreshAnimation and stopRefreshAnimation can expand and collapse its action
     * view; null while the menu has none, for example after the item was removed for a
     * non-expandable playlist.
     */
    private MenuItem refreshItem;

    /**
     * True from showTrackInfo until the info dialog's button or cancel. onPrepareDialog fills the
     * dialog only while this is set, and the value survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is read from the scroll view on save, restored
     * on create, set to 0 for newly fetched info, and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text fields of the info dialog; a null or empty one hides its heading, divider and text in
     * onPrepareDialog. fillTrackInfo blanks artist, album and year on both of its paths, so
     * fetched info fills only title, stream statistics and description.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog for that id reads it to choose and start the fetch. It is saved as a
     * parcelable so a recreated screen can resume.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption, and clearPendingTrackInfo drops it once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URL that isNewStatusUrl refuses; it is kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadStatusUrl;

    /**
     * Playlist shown in the list and given to the service. Load and expand broadcasts replace it,
     * and onServiceConnected can swap in the service's own object, after which both sides share
     * one instance.
     */
    private Playlist currentPlaylist;
    private AudioCacheLoader cacheLoadTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Sound operation waiting for a permission answer (1 ringtone, 2 notification, 3 alarm) and
     * the track position it applies to; -1 in both means nothing is waiting. The type is also used
     * as the permission request code, which onRequestPermissionsResult maps back.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created once by showToast and then reused, so a new message replaces the text of the visible
     * toast instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Starting tints until applyToolbarColor overwrites both. Active tints the playback buttons,
     * the time texts and lit indicators; inactive tints shuffle and repeat while they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Connection state for the cache service; cleared when that service disconnects.
     */
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * True between onServiceConnected and either a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Records that bindService was called, so onStart does not bind a second time while the
     * connection callback is still pending; onStop resets it.
     */
    private boolean bindRequested = false;

    /**
     * When null, cache actions fall back to start-service intents, and uncaching and the sync task
     * do nothing.
     */
    private AudioCacheService cacheService;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each flag gates one context menu entry or, for showShareItem, the share option item; all
     * start true.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareItem = true;

    /**
     * Button and text views are looked up lazily and cached. onStop drops trackTitleView and
     * seekBar so they are looked up afresh on the next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Toggled on every blink tick; its value decides whether that tick shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor during field initialisation, so it posts to the
     * looper of the thread creating the activity, the main thread. Track info results and errors
     * are routed through it so the dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation at creation time, taken from the default display.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Connection to the playback service, bound in onStart and in playTrack and released in
     * onStop.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef yields the AudioService; from
            // here on the click handlers and receivers can send it commands.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are redrawn first so the seek bar and play or pause button reflect the
            // service before the playlists are reconciled.
            updatePlaybackControls();

            // A service already paused when the screen binds resumes the blinking time; onStop had
            // stopped it.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none, so the else branch hands it
                // ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Adopt the service's copy of the same playlist.
                    if (currentPlaylist.isSame(servicePlaylist)) {
                        // Sharing one object lets index and state changes made by the service show
                        // up in the list directly. startIndex 0 and autoplay off keep the
                        // hand-over from starting playback.
                        currentPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives ours without autoplay.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that completed before the service connected starts track 0 now that
                // there is a service to play it.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences, which win over the modes the
            // playlists carry.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service loads the file named from audioId, "Audio218401_cache.dat" for
     * this screen; on disconnect the load task is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio" + audioId() + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Each tick flips the current time between visible and hidden. Starting with blinkVisible
     * false, the first tick hides it and sets the flag, and the next shows it again. Callers that
     * stop the timer set the view visible themselves.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {

                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);

                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;

            }
        }
    });

    /**
     * Moves the seek bar and time label to the service position and reposts itself every 1000 ms
     * while the service plays. Once playback stops the chain ends, and updatePlaybackControls
     * posts it again when controls are redrawn during playback.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none. The bar still gets -1, which
                    // ProgressBar clamps to 0, and the label shows 0:00.
                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));

                    } else {

                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {

                        // Update again in one second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Off the main thread, compares the cache service's records for each playlist track with the
     * files on disk and the player's state, and in onPostExecute redraws the list if any record
     * changed. doInBackground reads everything through the activity field, so that field must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio218401 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes the task result; any record change sets it.
            boolean listChanged = false;

            if (activity.currentPlaylist != null && activity.cacheService != null) {

                // When caching is unavailable, every cached record is marked invalid below, since
                // the file check is skipped and cachedFileExists stays false.
                boolean keepCachedFiles = CachePolicy.isCacheAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                AudioItem currentItem;
                boolean isPlayingCurrentPlaylist;

                // With a service bound, records are also matched against the playing track;
                // without one, only the file check runs.
                if (activity.audioService != null) {

                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so areSame does not pick out a track of this list as current.
                    isPlayingCurrentPlaylist = activity.currentPlaylist.isSame(activity.audioService.getPlaylist());
                    if (isPlayingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = activity.currentPlaylist.size();

                    // Go through all tracks on the playlist.
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {

                            String fromUri = item.uri;
                            // Loop checks isCancelled before each track, so cancelling in onStop
                            // stops the pass between tracks.
                            boolean isCurrentTrack = AudioItem.areSame(item, currentItem);

                            // See if the cache service knows about this track.
                            if (activity.cacheService.hasItem(fromUri)) {

                                // If the cache service has a cached file but
                                // we don't want cached files...delete the cached file.
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A cached record whose file is missing on disk, or any cached
                                // record while caching is unavailable, is marked invalid. For
                                // example, with caching available and no file at getPath(uri),
                                // setValid(uri, false) runs.
                                if (cacheItem.cached) {

                                    boolean cachedFileExists = false;

                                    if (keepCachedFiles) {
                                        if (activity.cacheService != null
                                                && fromUri != null && fromUri.length() > 0) {
                                            File file = new File(activity.cacheService.getPath(fromUri));
                                            cachedFileExists = file.exists();
                                        }
                                    }

                                    if (!cachedFileExists) {
                                        activity.cacheService.setValid(fromUri, false);
                                        listChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.status;
                                // Queued tracks start downloading only with auto-download enabled,
                                // and only when cacheable and not a live stream; the false flags
                                // mean no autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record left on a track that is no
                                    // longer the service's current one is reset to STOPPED.
                                    if (!isPlayingCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The current track's status follows the service even when the cache
                            // service has no record for it: STREAMING or PLAYING while playing,
                            // PAUSED while paused.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        listChanged = true;

                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }

                                } else if (activity.audioService.isPaused()) {

                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;

                                }
                            }
                        }
                    }

                } else {

                    // Same file check as above, with no status changes, since there is no player
                    // state to compare.
                    int size = activity.currentPlaylist.size();
                    // Go through all tracks on the playlist.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            // See if the cache service knows about this track.
                            if (activity.cacheService.hasItem(fromUri)) {

                                // If the cache service has a cached file but
                                // we don't want cached files...delete the cached file.
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {

                                    boolean cachedFileExists = false;

                                    if (keepCachedFiles) {
                                        if (activity.cacheService != null
                                                && fromUri != null && fromUri.length() > 0) {
                                            File file = new File(activity.cacheService.getPath(fromUri));
                                            cachedFileExists = file.exists();
                                        }
                                    }

                                    if (!cachedFileExists) {
                                        activity.cacheService.setValid(fromUri, false);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return listChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a changed, uncancelled run while the list view exists.
            Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text from a track: the title, then album, artist and year in parentheses,
     * comma-separated, then the uri after a space when the item says it is shareable. Without a
     * title, the uri alone is used. For example, title "Song" with only year "2001" gives "Song
     * (2001)".
     */
    private String describeTrack(AudioItem item) {

        String description = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                description = title;

                // show some additional tags
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one tag is present, so a bare title
                // stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    description = description + " (";
                    if (hasAlbum) {
                        // Example: (Led Zeppelin IV)
                        description = description + album;

                        if (hasArtist) {
                            // Example: (Led Zeppelin IV, Led Zeppelin)
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            // Example: (Led Zeppelin IV, Led Zeppelin, 1971)
                            description = description + ", " + year;
                        }
                    } else if (hasArtist) {
                        // Example: (Led Zeppelin)
                        description = description + artist;

                        if (hasYear) {
                            // Example: (Led Zeppelin, 1971)
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        // Example: (1971)
                        description = description + year;
                    }
                    // With album "Live" and year "1999" but no artist, this yields "Song (Live,
                    // 1999)".
                    description = description + ")";
                }

                // Append the track's URI where it is meant to be shared
                if (item.hasShareableUri()) {
                    // The space is added only after existing text, so description and uri are
                    // separated by exactly one space.
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }

            } else {

                // Without a title, the uri alone describes the track, or nothing when the uri is
                // missing or empty.
                String fromUri = item.uri;

                if (fromUri != null && fromUri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Every path wraps the description in the listening_to string, the empty one included.
        return getString(R.string.listening_to, description);
    }

    /**
     * Remembers the operation, then makes sure external storage may be written before setting a
     * system sound. Without the permission it shows a rationale dialog or requests the permission
     * directly with the type as request code, and onRequestPermissionsResult finishes the job.
     * With the permission it sets the sound at once and forgets the pending operation.
     */
    private void requestFileAccess(int type, int index) {

        // Remember which operation we were busy with.
        pendingType = type;
        // Stored first because the dialog listeners and onRequestPermissionsResult read these
        // fields later.
        pendingIndex = index;

        // Does this app have permission to save files?
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show a rationale why we are requesting permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // One listener serves both dialog buttons; showConfirmDialog attaches it to
                // positive and negative.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals type here, so the request code says which
                                // sound to set when the answer arrives.
                                ActivityCompat.requestPermissions(Audio218401.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining forgets the operation, so a later onActivityResult
                                // cannot re-run it.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog forgets the operation just as declining does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                // Until the user answers, the operation waits in pendingType and pendingIndex.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }

        } else {

            // Types 1 to 3 map to the ringtone, notification and alarm constants; any other type
            // sets nothing but still clears the pending fields.
            switch (type) {
                case 1:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after the direct path so the fields only ever describe operations still
            // waiting for an answer.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {

        // Action and file name both embed audioId, so screens built on this one use their own
        // actions and files.
        Intent msgIntent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.action.LOAD",
                null, this, managerClass());
        msgIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME",
                "Audio" + audioId() + "_playlist.json");
        // onCreate passes 0 while track info is being shown or fetched and one day otherwise;
        // onRestart passes one day.
        msgIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * Fills the info dialog fields from an item and its fetched metadata. Metadata is used unless
     * it is null or the very object TrackMetadata.empty() returns, since the comparison is by
     * identity. Artist, album and year are blanked on both paths and the description always comes
     * from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {

        if (metadata != null && metadata != TrackMetadata.empty()) {

            // Platform line separator, used between the title parts and between the statistics
            // lines.
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getTitle().length() > 0) {
                // With item title "Radio One" and metadata title "Late Show", the title becomes
                // "Radio One", two line separators, then "Late Show".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate, each formatted through its string resource. An onlineStatus of 0 counts as
            // offline and any other value as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.onlineStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();

        } else {
            // Without metadata, the statistics section is emptied so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item description is copied whether or not metadata was found.
        trackInfoDescription = item.description;
    }

    /**
     * Shows fetched info: it forgets the finished fetch, then on the handler's thread removes the
     * progress dialog, fills the fields, resets the scroll, marks the dialog as showing and opens
     * dialog 2, which onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // Cleared at once so a save before the posted runnable runs does not store the item and
        // restart the fetch.
        clearPendingTrackInfo();

        if (handler != null) {
            // Task callbacks may arrive on another thread; posting keeps dialog and field work on
            // the handler's thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 both dismisses it and discards it, so the next
                    // showDialog(3) builds a new progress dialog.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // Set before showDialog so onPrepareDialog scrolls the new info to its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The showing flag must already be true here, or onPrepareDialog leaves the
                    // views unfilled.
                    showDialog(2);
                    isNewStatusUrl(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished fetch, so a save does not restart it.
     */
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info shows from its top; onPrepareDialog fills the views.
     */
    void refreshTrackInfoViews() {
        // onPrepareDialog applies this offset after the description text is set.
        trackInfoScrollY = 0;
    }

    /**
     * Takes a live stream's status page into the info dialog.
     */
    protected HtmlFetchTask.DownloadListener htmlTrackInfoCallback(AudioItem item) {
        return new HtmlTrackInfoCallback(this, item);
    }

    /**
     * Takes a file's tags into the info dialog.
     */
    protected TrackInfoListener metadataTrackInfoCallback(AudioItem item) {
        return new MetadataTrackInfoCallback(this, item);
    }

    /**
     * Shows the info dialog with title and description only, when the asset can't be opened.
     */
    protected Runnable trackInfoErrorRunnable(AudioItem item) {
        return new TrackInfoErrorRunnable(this, item);
    }

    /**
     * Shows that no track info can be had.
     */
    protected Runnable noTrackInfoRunnable() {
        return new NoTrackInfoRunnable(this);
    }

    /**
     * Hands a newly loaded playlist to the service and carries the service's current position and
     * state into it. If the service plays a list that neither matches currentPlaylist nor isSame
     * as the new one, the method returns and the service keeps its list. With no service playlist,
     * the new one is given directly.
     */
    private void syncPlaylist(Playlist playlist) {

        if (audioService != null && playlist != null) {

            // A null service playlist skips the reconciliation, and the new list is handed over
            // below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.isLoggingEnabled();

                // Index transfer runs only when the service's list does not match currentPlaylist;
                // the callers have already set currentPlaylist to the new playlist.
                if (!servicePlaylist.matches(currentPlaylist)) {

                    // A service playing some other playlist is left alone, and the new list is not
                    // handed to it.
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }

                    // Find the position of the track the service is on in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the new list holds the item
                    // the service reports as current at that index. Otherwise it is searched in the new
                    // list, first as an object and then by uri. For example, a service on "b.mp3"
                    // with a stale index 0 finds "b.mp3" at index 2 and sets index 2.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        // The item is searched first as an object and then by uri, since a
                        // reloaded list may hold equal tracks in new objects.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            // A service without a current item gives -1, and the check below then
                            // leaves the playlist's own index unchanged.
                            index = -1;
                        }
                    }

                    // -1 or any other out-of-range index leaves the playlist's current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The state is copied so saveListPosition stores the service's state with the
                // list.
                playlist.playerState = audioService.getState();
            }

            // Reached with or without a transfer, unless the early return above was taken;
            // startIndex is reset on hand-over as at every other hand-over.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Tapping a row plays from that row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {

        if (index >= 0) {

            // A track was clicked on, so start playing from the
            // chosen track position.
            playTrack(index);

            String action = getEventName();
            String name = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Entries carry the action as group id and the track position as item id, and
        // onContextItemSelected decodes both. Out-of-range positions or a missing playlist produce
        // an empty menu.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {

            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {

                // The track-info entry is offered only for a real item, whose title heads the
                // menu.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, as hasPhone reports it; the other entries
            // depend only on their flags.
            if (showRingtoneMenu && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics use the localized screen title from titleRes.
        return getString(titleRes());
    }

    /**
     * The number in this screen's names: the manager's actions and broadcasts
     * ("...nellakharisma.Audio218401.PlaylistManager.action.LOAD"), the playlist and cache files
     * ("Audio218401_playlist.json") and the playlist id, whose folder holds the asset tracks. A
     * screen built on this one returns its own.
     */
    protected String audioId() {
        return "218401";
    }

    /**
     * The playlist manager this screen starts; the three methods below reach its statics.
     */
    protected Class<?> managerClass() {
        return Audio218401_PlaylistManager.class;
    }

    protected PlaylistStatus managerStatus() {
        return Audio218401_PlaylistManager.getStatus(this);
    }

    protected Playlist managerPlaylist() {
        return Audio218401_PlaylistManager.getCurrentPlaylist();
    }

    protected void setManagerPlaylist(Playlist playlist) {
        Audio218401_PlaylistManager.setCurrentPlaylist(playlist);
    }

    protected int titleRes() {
        return R.string.Audio218401_activity_title;
    }

    /**
     * The four parallel arrays of the tracks: files, titles, descriptions and types.
     */
    protected int trackFilesRes() {
        return R.array.Audio218401_track_files;
    }

    protected int trackTitlesRes() {
        return R.array.Audio218401_track_titles;
    }

    protected int trackDescriptionsRes() {
        return R.array.Audio218401_track_descriptions;
    }

    protected int trackTypesRes() {
        return R.array.Audio218401_track_types;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Parent screens are listed in the activity_000_classes string array.
        Resources res = getResources();
        String parents[];
        parents = res.getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Returns true if this parent can be navigated to.
        boolean isLegal = parentChecker.isReachable(this, "material");
        return isLegal;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestSettingsAccess. If
     * writing settings is still not allowed, the operation is dropped; otherwise it continues with
     * the storage check in requestFileAccess.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings() == false) {
                    pendingType = -1;
                    pendingIndex = -1;
                } else if (pendingType != -1 && pendingIndex != -1) {
                    // Both fields must still hold an operation, since a dismissed dialog clears
                    // them.
                    requestFileAccess(pendingType, pendingIndex);
                }
                break;
        }
        // The superclass sees every result, request 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                case R.id.play:

                    // Every play, pause and stop command needs a connected service; without one
                    // the tap does nothing.
                    if (audioService != null) {

                        // The service always receives the screen's playlist before playing, so
                        // play starts this list even if another one was playing.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        Intent msgIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                        // Play starts at the playlist's current index, or 0 without a playlist.
                        int index = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                        msgIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TRACK_INDEX", index);
                        // Player type 0 is also what onStart binds with.
                        msgIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.PLAYER_TYPE", 0);
                        startService(msgIntent);

                        String action = getEventName();
                        String name = getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:

                    if (audioService != null) {
                        Intent msgIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                    break;

                case R.id.stop:

                    if (audioService != null) {
                        Intent msgIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                    break;

                case R.id.prev:

                    // While the service plays this playlist it moves to the previous track itself.
                    // Otherwise only the local cursor moves and the list is redrawn, so the marked
                    // track changes without sound.
                    if (isPlayingCurrentPlaylist()) {

                        Intent msgIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(msgIntent);

                    } else if (currentPlaylist != null) {

                        // Without a service on this list, nothing plays; the next tap on play
                        // starts from the moved index.
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:

                    // Same split as previous: the service skips when it plays this list, otherwise
                    // the local cursor advances with reason MANUAL.
                    if (isPlayingCurrentPlaylist()) {

                        Intent msgIntent = new Intent(audioService.getSkipAction(),
                                null, this, audioService.getClass());
                        startService(msgIntent);

                    } else if (currentPlaylist != null) {

                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode
                    // rather than the playlist's own.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:

                    Playlist.RepeatMode repeatMode = loadRepeatMode();

                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Runs the context menu action chosen for a track. The item id holds the track position and
     * the group id the action, as set by onCreateItemContextMenu. Groups without a case go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean result = false;

        // The menu item ID holds the track position.
        int index = menuItem.getItemId();
        // An item id of -1 carries no track position, so the generic handler decides.
        if (index != -1) {

            // Groups 1 to 3 set system sounds, 4 shares, 6 shows info, and 11 to 19 act on
            // playback or the cache.
            switch (menuItem.getGroupId()) {
                case 1:    // Set as ringtone

                    // Check the permissions first; if they are okay, do the actual operation.

                    if (showRingtoneMenu) {
                        // Writing settings is checked first, because requestSettingsAccess comes
                        // back through onActivityResult and continues into requestFileAccess. The
                        // storage permission is asked second.
                        if (canWriteSettings()) {
                            requestFileAccess(1, index);
                        } else {
                            requestSettingsAccess(1, index);
                        }
                    }
                    break;

                case 2:    // Set as notification sound

                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestFileAccess(2, index);
                        } else {
                            requestSettingsAccess(2, index);
                        }
                    }
                    break;

                case 3:    // Set as alarm sound

                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestFileAccess(3, index);
                        } else {
                            requestSettingsAccess(3, index);
                        }
                    }
                    break;

                case 4:    // Share

                    if (showShareMenu) {
                        Intent intent;
                        // Shares the chosen track's description as plain text through ACTION_SEND.
                        if (currentPlaylist != null) {
                            AudioItem item = currentPlaylist.getItem(index);
                            if (item != null) {
                                String description = describeTrack(item);
                                // An empty description falls back to a message built from the
                                // share name for accentColor.
                                String shareMessage = description.length() == 0
                                        ? getString(R.string.listening_to, ColorUtils.getShareName(this, accentColor))
                                        : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Show track info

                    // For a valid item, the fetch runs from the progress dialog's preparation
                    // rather than here.
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {

                            item.type.isLiveStream();

                            // The progress dialog starts fetching the info for this item.
                            pendingTrackItem = item;
                            // pendingTrackItem must be set before this call, because
                            // onPrepareDialog for id 3 reads it to pick and start the fetch.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:    // Play and cache

                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(index);
                        // Only cacheable items that are not live streams can be downloaded.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

                            if (cacheService != null) {

                                // The third argument matches the AUTOPLAY true of the intent
                                // below, so this download plays when ready.
                                cacheService.download(item.uri, false, true);

                            } else {

                                // Without a bound cache service, the same request goes to
                                // AudioCacheService as a DOWNLOAD intent carrying the uri and the
                                // autoplay flag.
                                Intent msgIntent = new Intent(
                                        "com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                msgIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", item.uri);
                                msgIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", true);
                                startService(msgIntent);
                            }


                            String action = getEventName();

                            String name = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:    // Cache

                    if (currentPlaylist != null) {

                        AudioItem item = currentPlaylist.getItem(index);
                        // Same as play-and-cache, except that autoplay is false on both paths.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

                            if (cacheService != null) {

                                cacheService.download(item.uri, false, false);

                            } else {

                                Intent msgIntent = new Intent(
                                        "com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                msgIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", item.uri);
                                msgIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", false);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;

                case 13:    // Uncache

                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if (currentPlaylist != null && cacheService != null) {

                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:    // Play

                    // Play and Replay both start the track through playTrack.
                    playTrack(index);

                    String action = getEventName();
                    String name = getActivityTitleForAnalytics();

                    break;

                case 15:    // Replay

                    playTrack(index);

                    action = getEventName();
                    name = getActivityTitleForAnalytics();
                    break;

                case 16:    // Pause

                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track; other rows are ignored.
                    if (audioService != null && currentPlaylist != null) {

                        // Only act if the service is on this track of this playlist.

                        boolean isPlayingCurrentPlaylist = currentPlaylist.isSame(audioService.getPlaylist());
                        // startIndex and autoplay are reset so the service does not restart
                        // playback after the pause.
                        if (isPlayingCurrentPlaylist && currentPlaylist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent msgIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(msgIntent);
                        }
                    }
                    break;

                case 17:    // Stop

                    if (audioService != null && currentPlaylist != null) {

                        // Only act if the service is on this track of this playlist.

                        boolean isPlayingCurrentPlaylist = currentPlaylist.isSame(audioService.getPlaylist());
                        if (isPlayingCurrentPlaylist && currentPlaylist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent msgIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(msgIntent);
                        }
                    }
                    break;

                case 18:    // Rewind

                    if (audioService != null && currentPlaylist != null) {

                        boolean changed = false;

                        // On the playing track, the service seeks to 0 and the stored cache
                        // position resets. On any other track, only the stored cache position
                        // resets, which needs a bound cache service.
                        if (currentPlaylist.isSame(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(index)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPlayPosition(currentPlaylist.getUri(index), 0);
                            }
                            changed = true;

                        } else if (cacheService != null) {

                            cacheService.setPlayPosition(currentPlaylist.getUri(index), 0);
                            changed = true;
                        }

                        // The list is redrawn only when a position was actually reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:    // Remove cached file

                    // The cached file is deleted through the bound service or, without one,
                    // through a DELETE intent.
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.delete(item.uri);

                            } else {

                                Intent msgIntent = new Intent(
                                        "com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                msgIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", item.uri);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass answer immediately and skip the result
                    // below.
                    return super.onContextItemSelected(menuItem);
            }

            // Every handled group counts as handled, even when its guards let nothing happen.
            result = true;

        } else {
            // No item view id was selected, go ahead and call the generic handler
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons and the list, restores saved
     * fields, then chooses the playlist source. A manager still loading or expanding is followed;
     * an expandable playlist is requested from the manager; otherwise the list is built from
     * resources. Volume, banner, rotation and toolbar colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar title is the same resource analytics report.
        setToolbarTitle(titleRes());

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            // The control bar layout is chosen at runtime and inflated in place of the stub.
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the root id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The cached button is used when present, otherwise looked up; updatePlayPauseButtons does
        // the same lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must provide this view; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unresolved colour, which is replaced once by the default colour and later
        // used for the share fallback text.
        if (accentColor == -1) {
            accentColor = ColorUtils.getDefaultColor(this);
        }

        boolean needResumeProgress = false;

        if (savedInstanceState != null) {

            // Keys match those written by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

            // A saved item means a fetch was running. It forces a fresh playlist load below, and
            // when the framework restores managed dialog 3 it calls onPrepareDialog, which
            // restarts the fetch from this item.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {

                // We were still fetching track info when the
                // activity was destroyed.

                needResumeProgress = true;
            }


            // Restored so a reopened info dialog shows the same text without fetching again.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");


            // Missing keys give 0, the top of the dialog.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {

                // The title is put back in the bar before the service connects and rewrites it.
                setTrackTitle(statusText);
            }

            // Menu flags are restored because onCreateOptionsMenu runs after this and reads them.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Cleared on every creation, so only a refresh within this instance can start playback.
        refreshPending = false;
        // A manager still loading or expanding will broadcast its result, so no new request is
        // sent.
        if (managerStatus() == PlaylistStatus.LOADING || managerStatus() == PlaylistStatus.EXPANDING) {

            // With saved state, the restored flags are kept; only a fresh start computes them
            // here.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, trackTypesRes(),
                        trackFilesRes());
                needRefreshAction = playlistExpandable;
            }

            // The manager's playlist is shown until its pending result replaces it.
            currentPlaylist = managerPlaylist();
            if (currentPlaylist != null) {
                refreshList();
            }

            if (managerStatus() == PlaylistStatus.EXPANDING) {

                // Show the progress indicator while the playlist is expanding.

                startRefreshAnimation();
            }

        } else {

            // A recreation that is showing or fetching track info loads with a maximum age of 0;
            // otherwise the saved file may be up to a day old.
            boolean displayingTrackInfo = needResumeProgress || showingTrackInfo;

            playlistExpandable = Playlist.isExpandable(this, trackTypesRes(),
                    trackFilesRes());

            if (playlistExpandable) {

                needRefreshAction = true;

                // Trigger a playlist load. While track info is being shown or
                // fetched, allow no age at all.

                long maxAgeMillis = displayingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                // The result arrives as a broadcast, after onStart has registered the receiver.
                requestPlaylistLoad(maxAgeMillis);

            } else {

                // The playlist is not expandable, so build it from the resources.

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id becomes "Audio218401/playlist_695801_495624_218401" here, the same id
                // expandPlaylist gives its skeleton.
                builder.id = "Audio" + audioId() + "/playlist_695801_495624_" + audioId();
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        trackFilesRes(), trackTitlesRes(),
                        trackDescriptionsRes(), trackTypesRes());
                // Modes come from the stored preferences so a rebuilt list keeps the user's
                // shuffle and repeat choice.
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                // Built synchronously, so refreshList can show it at once.
                currentPlaylist = resourceBuilder.build();

                refreshList();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is placed in the contentAdLayout view.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.show(this, layout);

        // Rotation is read once at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2: // Track info

                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable().setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Closing by button or by cancel both clear the flag, so a later
                                // save does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            // The fetch itself starts in onPrepareDialog, which runs on every showDialog(3).
            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling interrupts the fetch, forgets the item and removes the dialog, so the
                // next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                // Ids other than 2 and 3 are built by the superclass.
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    /**
     * Inflates the options menu, forces share into the toolbar with its icon or removes it, and
     * keeps the refresh item only for expandable playlists. A refresh that started before the menu
     * existed begins animating here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with its icon or removed from the menu
        // altogether.
        if (showShareItem) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The item is kept in refreshItem so the animation can be started and stopped later.
        if (needRefreshAction) {

            refreshItem = menu.findItem(R.id.refresh);

            // A start requested before the menu existed runs now that the item is known.
            if (progressPending) {
                startRefreshAnimation();
            }

        } else {
            // Hide the refresh button if the playlist can't be expanded.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself was
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onSaveInstanceState has already stored the pending item, so a recreated screen can
        // resume the fetch.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared even without a task, since nothing is left to deliver a result to this instance.
        pendingTrackItem = null;

        // Dropped so later callbacks on this instance find no service to use.
        audioService = null;
    }

    /**
     * Handles share, stop, refresh, shuffle, repeat and go-to-current-track items; anything left
     * unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        Intent intent;

        switch (item.getItemId()) {
            // Shares what the service has prepared when it can, otherwise the playlist's current
            // track, otherwise a generic message.
            case R.id.share:

                String shareMessage = "";

                // Use the service's current track if it has one prepared.

                if (audioService != null && audioService.isPrepared()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        // The no_track placeholder is not shared; the uri may still be appended
                        // below.
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            shareMessage = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    // A shareable uri follows the text after one space, or stands alone when there
                    // was no text.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (shareMessage.length() > 0) {
                                shareMessage = shareMessage + " ";
                            }
                            shareMessage = shareMessage + currentItem.uri;
                        }
                    }
                } else {
                    // Use the cued playlist to get the current track info.
                    if (currentPlaylist != null) {
                        // With no current index, the message stays empty and the generic fallback
                        // is used.
                        if (currentPlaylist.getCurrentIndex() != -1) {
                            shareMessage = describeTrack(currentPlaylist.getCurrentItem());
                        }
                    }
                }

                // Empty text falls back to a message built from the share name for accentColor.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ColorUtils.getShareName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);

                result = true;
                break;

            // Stop needs a connected service but counts as handled either way.
            case R.id.stop:

                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(msgIntent);
                }
                result = true;
                break;

            case R.id.refresh:

                // The scroll position is stored before the list is replaced, so refreshList
                // scrolls back to it.
                saveListPosition();

                // The expansion result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();

                String action = getEventName();
                String name = getActivityTitleForAnalytics();

                result = true;
                break;

            // The shuffle items leave result false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;

                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Only a toast is shown for this item.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        // If we haven't handled the menu item, let the superclass try.
        result = result || super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Saves the scroll position and playlist state on every pause and marks the instance as no
     * longer being retained.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        // Reset here; onRetainCustomNonConfigurationInstance sets it again during a configuration
        // change.
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills each section from the stored fields and hides sections without text. For
     * dialog 3, starts the fetch for pendingTrackItem, or posts the no-info runnable when there is
     * none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is left as it is unless showingTrackInfo is set and the view exists.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    TextView textView;

                    // Display title: either a default 'no title' message, or the stored title.

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {

                        // A missing title shows the track_has_no_title text instead of an empty
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Display artist

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, statistics and description each follow one rule: text
                    // present shows heading, divider and text; otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Display album

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    // Album follows the same show-or-hide rule as artist.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Display year

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    // Year follows the same show-or-hide rule.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Display Shoutcast stream statistics

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream statistics built by fillTrackInfo appear only when non-empty.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Display description

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The scroll offset is applied only when a description is present.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView;
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posting delays the scroll until the new text is laid out; an
                                // immediate scrollTo would act on the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == 3) {

            // A local copy, because the error path below clears the field but still needs the item
            // for its runnable.
            AudioItem pendingTrackItem = this.pendingTrackItem;

            if (pendingTrackItem != null) {

                // Live streams fetch their status page as HTML; files read their tags from the
                // asset or the stream.
                if (pendingTrackItem.type.isLiveStream()) {

                    String entryUrl = pendingTrackItem.uri;
                    // Live streams fetch their status page, unless this URL was stored as
                    // lastBadStatusUrl; then empty metadata is shown at once and nothing is fetched.
                    if (isNewStatusUrl(entryUrl)) {

                        // Keep the pending track item until the fetch task has finished.
                        this.pendingTrackItem = pendingTrackItem;

                        // The callback carries the item, so the parsed page reaches showTrackInfo
                        // with it.
                        HtmlFetchTask.DownloadListener callback;
                        callback = htmlTrackInfoCallback(pendingTrackItem);

                        // The task is kept in the field so cancel and onDestroy can stop it.
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        this.trackInfoTask = fetchTask;

                        // The stream uri itself is fetched.
                        fetchTask.execute(new String[]{pendingTrackItem.uri});

                    } else {

                        // A refused URL goes straight to the info dialog with empty metadata, so
                        // only title and description show.
                        showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                    }

                } else {

                    // The item stays pending until the callback shows a result.
                    this.pendingTrackItem = pendingTrackItem;
                    TrackInfoListener callback = metadataTrackInfoCallback(pendingTrackItem);

                    // Asset tracks are read from the app's assets; anything else is read by its
                    // uri.
                    if (pendingTrackItem.isAsset()) {

                        // Get metadata from the asset track.

                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.trackInfoTask = assetTask;

                        try {

                            String entryName = pendingTrackItem.uri;
                            String assetDir = currentPlaylist.folder;
                            // The playlist folder prefixes the entry name; for example, folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or empty
                            // folder opens "a.mp3" as is.
                            String path = (assetDir != null) && (!"".equals(assetDir))
                                    ? assetDir + "/" + entryName : entryName;

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, for instance when stored compressed.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                        } catch (IOException e) {
                            // The failed fetch is forgotten so a save does not restart it.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;

                            if (handler != null) {
                                // The error runnable receives the local copy of the item, since
                                // the field is already null.
                                handler.post(trackInfoErrorRunnable(pendingTrackItem));
                            }
                        }

                    } else {

                        // Get metadata from the stream track.

                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        // The stream task is kept for cancellation like the others.
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pendingTrackItem.uri});
                    }
                }

            } else {

                if (handler != null) {
                    // Without an item there is nothing to fetch, and the no-info runnable reports
                    // that.
                    handler.post(noTrackInfoRunnable());
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub menu entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem subMenuItem;

        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                // Only SEQUENTIAL maps to the off entry; any other mode checks the on entry.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }


        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;

                // An unknown mode checks the off entry.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a system-sound request once the storage permission answer arrives. The request code
     * is the sound type given by requestFileAccess, and pendingIndex names the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty result array means the request was cancelled, and the sound is then not set.
        switch (requestCode) {

            case 1: // Ringtone

                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track comes from pendingIndex, stored when the request was made.
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification sound

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm sound

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes other than 1 to 3 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending operation is cleared for every code, whether granted, denied or passed on.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On returning to an expandable screen, an EXPANDED manager is asked to expand again and a
     * SAVED one to load a file up to a day old. Other manager states trigger nothing, and
     * non-expandable screens do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The banner resumes only on the expandable path.
        if (playlistExpandable) {

            AdBanner.resume();

            PlaylistStatus status = managerStatus();

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained during a configuration change and returns whatever the
     * superclass retains.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the fetch state, the info dialog texts and scroll offset, the menu flags and the
     * status text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch runs, so a recreated screen resumes exactly that fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Stored even when null; getString then gives null back on restore.
        outState.putString("LastBad7Html", lastBadStatusUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        // The texts are saved whether or not the dialog is open.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a refresh animation pending before recreation starts once the new menu exists.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once per start, registers the service, ringtone and playlist
     * manager receivers, and redraws the controls. Every registration here has its matching
     * release in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // If the service is not already bound, bind it now.

        if (!serviceBound && !bindRequested) {

            // Set before binding so a second onStart before the callback does not bind again.
            bindRequested = true;

            // Binding with the START action and BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0, as the play button sends.
            intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The null check keeps one registration per receiver; onStop unregisters it and resets the
        // field to null.
        if (audioServiceReceiver == null) {

            // Build a filter for broadcasts coming from the audio service.

            IntentFilter filter = new IntentFilter("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.STATE_CHANGED");
            filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // This receiver listens for the ringtone service's RINGTONE_SET and ERROR broadcasts.
        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The manager's broadcast actions embed audioId, so only this screen's manager results are
        // received.
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this leaves the seek bar disabled.
        updatePlaybackControls();
    }

    /**
     * Saves the playlist, stops the sync task, unbinds the service, stops the blink, unregisters
     * all three receivers, drops cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is sent while the manager is saving, or expanding, since the expand request asks
        // the manager to save afterwards.
        if (playlistExpandable && managerStatus() != PlaylistStatus.SAVING && managerStatus() != PlaylistStatus.EXPANDING) {

            savePlaylistToFile();
        }

        // Cancelling lets the sync loop stop before its next track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested bind is undone even before its callback or after a disconnect; both flags
        // are then reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The time stops blinking with the screen; onServiceConnected blinks it again while paused.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next start looks them up again; a null trackTitleView also makes
        // updatePlaybackControls rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a recreated menu does not restart the animation.
        stopRefreshAnimation();
    }

    /**
     * Receives the toolbar palette colours; a swatch of -1 leaves the control bar background
     * unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarSwatch) {

        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {

                // The bar is found by the music_controls id.
                layout.setBackgroundColor(swatchColor);
            }
        }

        // The toolbar swatch, or -1 for theme colours, decides the tint of every control.
        applyToolbarColor(toolbarSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Computes the active tint from the swatch or from the toolbar theme's text colour and derives
     * a dimmed inactive tint from it. It then tints the buttons, times and indicators; an
     * indicator turned on later is re-tinted active by its update method.
     */
    private void applyToolbarColor(int toolbarSwatch) {

        // -1 means: derive the colors from the toolbar theme.

        if (toolbarSwatch == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarSwatch;
        }

        // Without a toolbar theme, inactive equals active and the indicators look lit whether on
        // or off.
        inactiveColor = activeColor;

        // The theme is looked up again because the swatch branch above skipped it.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next and both times take the active tint.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator tint them
        // active when their mode is on.
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    /**
     * Reports whether the app may change system settings such as the ringtone.
     */
    private boolean canWriteSettings() {

        // From API 23 on, changing system settings such as the ringtone
        // needs the user's permission.

        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Localized name of a sound type for error messages.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        // Only the ringtone, notification and alarm types have names; any other type throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Reports whether the device has a phone radio.
     */
    private boolean hasPhone() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE, as on a Wi-Fi-only
        // tablet, counts as none.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A null url is never new, so the fetch path falls back to empty metadata.
     */
    private boolean isNewStatusUrl(String url) {

        // Is the track URL not the one we have detected earlier as a bad one?

        boolean result = url != null && !url.equals(lastBadStatusUrl);
        return result;
    }

    /**
     * Used throughout to decide whether service broadcasts and controls concern this screen.
     */
    private boolean isPlayingCurrentPlaylist() {

        // Does the playlist cued in this activity represent the
        // playlist that is actually playing in the audio service.

        boolean result = audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSame(audioService.getPlaylist());

        return result;
    }

    /**
     * Shows pause while the service plays this screen's playlist and play otherwise; one of the
     * two buttons is gone at any time.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // A playing service counts only when it plays this playlist, so another playlist's
        // playback shows the play button here.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays a track: moves the local cursor, looks the item up through the adapter and, with a
     * service, hands over the playlist and sends the play intent with the index. An unbound
     * service is bound with the same intent; a bound one gets its controls redrawn.
     */
    private void playTrack(int index) {

        if (currentPlaylist != null) {
            // The cursor moves even without a service, so the list marks the chosen track.
            currentPlaylist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The adapter must exist; the item must be non-null for the play intent to go out.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // Without a connected service nothing is sent, even though the cursor has moved.
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent msgIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            // The service plays the row at this index.
            msgIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TRACK_INDEX", index);
            startService(msgIntent);

            // Forces updatePlaybackControls to rewrite the title for the new track.
            trackTitleView = null;

            // Binding here covers a call made before onStart's bind completed; the connection then
            // redraws the controls.
            if (serviceBound == false) {

                bindRequested = true;
                bindService(msgIntent, playbackConnection, Context.BIND_AUTO_CREATE);

            } else {

                updatePlaybackControls();
            }
        }
    }

    /**
     * Applies the audio service's broadcasts to the control bar and the list, but only while the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely.
            boolean relevantBroadcast = isPlayingCurrentPlaylist();

            if (relevantBroadcast) {

                if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.STATE_CHANGED".equals(action)) {

                    String stateString = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.STATE");

                    intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.PLAYER_TYPE", 0);

                    // A broadcast without a known state is ignored.
                    if (!AudioService.PlayerState.isState(stateString)) {
                        return;
                    }
                    // Safe only after the isState check above, since valueOf throws for names that
                    // are not states.
                    AudioService.PlayerState playerState =
                            AudioService.PlayerState.valueOf(stateString);

                    switch (playerState) {

                        // Playing redraws the controls, which restarts the position updater, shows
                        // pause and stops the blink.
                        case Playing:
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null) {
                                if (currentTimeView != null) {

                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;

                        // Paused shows play and blinks the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Stopped rewinds the bar and time to zero, shows play, stops the blink
                        // and blanks the title.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {

                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Clear the title of the track that is no longer playing.
                            if (statusText != null) {
                                // The title is blanked unless it already shows the no_track text.
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        // Preparing shows the new title and the pause button before playback
                        // starts, with the time at 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {

                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                    }

                    // Every state change redraws the list so row states follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.POSITION_CHANGED".equals(action)) {

                    // Without a known seek bar, the position broadcast is dropped.
                    if (seekBar != null) {
                        int positionMillisec = intent.getIntExtra(
                                "com.pelbetia.ninjaopovespa.nellakharisma.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(positionMillisec);

                        setCurrentTime(TimeFormatter.format(positionMillisec));
                    }

                } else if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String newTitle = intent.getStringExtra(
                            "com.pelbetia.ninjaopovespa.nellakharisma.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no_track text. A real title is blanked when the
                    // service is stopped and the bar does not already show no_track, so a stopped
                    // player shows no stale title.
                    if (newTitle == null || newTitle.length() == 0) {
                        newTitle = getString(R.string.no_track);
                    } else {

                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlayerState.Stopped) {

                                if (statusText != null) {
                                    if (statusText.equals(getString(R.string.no_track)) == false) {
                                        newTitle = "";
                                    }
                                }
                            }
                        }
                    }


                    setTrackTitle(newTitle);


                } else if (!"com.pelbetia.ninjaopovespa.nellakharisma.broadcast.TRACK_CHANGED".equals(action)
                        && "com.pelbetia.ninjaopovespa.nellakharisma.broadcast.ERROR".equals(action)) {

                    // Only ERROR broadcasts reach this branch; TRACK_CHANGED causes no change
                    // here.
                    String message = intent.getStringExtra(
                            "com.pelbetia.ninjaopovespa.nellakharisma.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.RINGTONE_SET".equals(action)) {


            } else if ("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces currentPlaylist and
     * reaches the service, a failed load starts an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Each action compared here embeds audioId, matching the filter registered in onStart.
            if (("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                    .equals(action)) {

                // Only hand the new playlist to the service if it has none
                // or is playing the same playlist.

                boolean isPlayingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(currentPlaylist));

                // Stored modes are applied to the loaded list, so preferences win over the modes
                // the file carries.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands over the loaded list through its static field.
                Playlist playlist = managerPlaylist();
                if (playlist != null) {

                    // isPlayingCurrentPlaylist was computed above against the previous list,
                    // before this replacement.
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // The service's position and state are carried into the new list before it is
                    // shown.
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The list is saved back with the applied modes.
                    savePlaylistToFile();

                    // A service with no playlist or one playing the previous list gets the new
                    // list; startIndex resets as usual.
                    if (isPlayingCurrentPlaylist) {

                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackControls();

                    // A paused service on this list blinks the time, as after a fresh connection.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if (("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                    .equals(action)) {

                // Loading failed, so expand the playlist instead.

                expandPlaylist();

            } else if (("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                    .equals(action)) {

                // Only hand the new playlist to the service if it has none
                // or is playing the same playlist.

                boolean isPlayingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(currentPlaylist));

                // Expanded results are handled like loaded ones, but without a save, since the
                // expand request asked the manager to save.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager's static field now holds the expanded list that replaces the
                // skeleton from expandPlaylist.
                Playlist playlist = managerPlaylist();

                if (playlist != null) {

                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The service gets the list under the same condition as after a load.
                    if (isPlayingCurrentPlaylist) {

                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no playlist came back.
                stopRefreshAnimation();

            } else if (("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.broadcast.PLAYLIST_SAVED")
                    .equals(action)) {

            } else if (("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.broadcast.ERROR")
                    .equals(action)) {

                // Only the ERROR_EXPANDING status has an effect: it stops the animation.
                String statusStr = intent.getStringExtra(
                        "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum valueOf throws for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows a message with positive and negative buttons that share one listener, plus a cancel
     * listener for dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener gets both buttons and tells them apart by the which argument.
        builder.setMessage(message)
                .setPositiveButton(listener)
                .setNegativeButton(listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Empty or null messages are not shown.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            // The toast is created once with empty text and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Remembers the operation and asks the user to allow writing system settings. Agreeing opens
     * the system screen, whose result returns to onActivityResult as request 50; declining or
     * dismissing forgets the operation.
     */
    private void requestSettingsAccess(int type, int index) {

        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener positiveListener;
        positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Only the positive button opens the settings screen.
                    case DialogInterface.BUTTON_POSITIVE:

                        // Launch settings, allowing user to make a change

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app.
                        intent.setData(Uri.parse("package:com.pelbetia.ninjaopovespa.nellakharisma"));
                        // Request 50 is the code onActivityResult checks.
                        startActivityForResult(intent, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining forgets the operation so nothing runs later.
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        // The pending fields stay set until the user answers.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                positiveListener, cancelListener);
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or records the request in
     * progressPending until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {

        // Without a refresh item yet, remember to start once the menu exists.

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the pending start, so a
     * stopped refresh cannot restart with the next menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The bar is enabled only
     * while the service plays this screen's playlist and is disabled otherwise.
     */
    void updatePlaybackControls() {

        // Looked up on every call, since onStop drops the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                // A prepared track gives duration, position and title; an unprepared one only
                // resets the bar.
                if (audioService.isPrepared()) {
                    // The bar's maximum is the duration, so progress values share the unit of
                    // getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only after playTrack or onStop dropped the view, so
                    // broadcast titles are not overwritten on every redraw.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows the bar and label at zero.
                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));

                    } else {

                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));

                    } else {

                        setTotalTime("0:00");
                    }

                    // A playing service restarts the one-second position updates.
                    if (audioService.isPlaying()) {

                        // Update again in one second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    // Before preparation the bar sits at zero with its maximum unchanged.
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old on every redraw.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only drags by the user seek; programmatic progress updates from the
                        // updater and broadcasts are ignored here.
                        if (fromUser && audioService != null) {

                            // Seeking reaches the service only when it plays this playlist; the
                            // label follows the drag either way.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Button visibility follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                // With no service, or one playing another list, the bar cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Writes the current time, looking its view up once and reusing it.
     */
    private void setCurrentTime(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Writes the title and records it in statusText, even when no title view exists.
     */
    private void setTrackTitle(String text) {

        // Stored first so the save and the Stopped-state comparison see the text even without a
        // view.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager to save currentPlaylist to this screen's file.
     */
    private void savePlaylistToFile() {

        Intent intent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.action.SAVE",
                null, this, managerClass());

        intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME",
                "Audio" + audioId() + "_playlist.json");

        // The list is handed over through the manager's static field before the intent, so the
        // service saves exactly this list.
        setManagerPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on first use, scrolls to the saved
     * position, and starts track 0 when a refresh is pending and the player is idle for it.
     */
    private void refreshList() {

        if (recyclerView != null) {

            // The adapter is created once with this activity as its listeners and this screen's
            // row layout; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {

                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                        R.layout.audio_list_row_audio218401));

            } else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(currentPlaylist);
                }
            }

            // The position comes from the activity's private preferences, written by
            // saveListPosition.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {

                // A missing key scrolls to the top.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh needs both a playlist and a service; without them it stays pending
            // for the service connection.
            if (refreshPending && currentPlaylist != null && audioService != null) {

                boolean isEqual = currentPlaylist.isSame(audioService.getPlaylist());
                // && binds tighter than ||: a stopped service starts track 0 whatever its list, a
                // paused one only when it holds another list, and a playing one is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isEqual) {
                    playTrack(0);
                }

                // The flag clears even when nothing was started.
                refreshPending = false;
            }
        }
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays and save the result,
     * with the refresh animation running until the answer.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.Audio" + audioId() + ".PlaylistManager.action.EXPAND",
                null, getApplicationContext(), managerClass());

        // The skeleton playlist gives the manager this screen's id, policy and modes to expand
        // into.
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        // The same id onCreate gives a resource-built list,
        // "Audio218401/playlist_695801_495624_218401" here.
        builder.id = "Audio" + audioId() + "/playlist_695801_495624_" + audioId();
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerName = getClass().getName();

        // Stored in the manager's static field before the intent goes out, so the manager expands
        // this skeleton.
        setManagerPlaylist(builder.build());
        intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILES_RES_ID",
                trackFilesRes());
        intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TITLES_RES_ID",
                trackTitlesRes());
        intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                trackDescriptionsRes());
        intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                trackTypesRes());
        intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME",
                "Audio" + audioId() + "_playlist.json");
        // The manager saves after expanding, which is why onStop does not save during EXPANDING.
        intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Stopped by PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop.
        startRefreshAnimation();
    }

    /**
     * Stores the list position, player state and current track in the activity's private
     * preferences.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            // NO_POSITION, such as an empty list, is stored as 0.
            int positionToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionToSave == RecyclerView.NO_POSITION) {
                positionToSave = 0;
            }

            // getPreferences is private to this activity class, separate from the shared modes
            // file.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", positionToSave);

                    if (currentPlaylist != null) {

                        // The player state was copied from the service by syncPlaylist.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the shuffle indicator's icon and tint from a mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current icon and only switches to the active tint.
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat indicator's icon and tint from a mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView view  = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK uses the repeat-one icon; the other modes use the plain repeat icon.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The active tint set last is the one shown.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the shuffle mode from the shared modes file under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            // Enum valueOf throws for a stored name that is not a mode.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // The playlist, service and SEQUENTIAL fallbacks apply only when the preferences could not
        // be opened.
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the repeat mode from the same file under REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(
                "com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            // valueOf throws for an unknown stored name.
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // Fallbacks apply only when the preferences could not be opened.
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Sets a shuffle mode on the local and service playlists, redraws the indicator, stores the
     * mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        // Turning shuffle on reorders the local list at once; turning it off only changes the
        // mode.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // The service list gets the mode even when it holds another playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // A service list with the same tracks as the local one keeps its order; other
                // lists are shuffled.
                boolean isEqual = currentPlaylist != null ? servicePlaylist.hasSameTracks(currentPlaylist) : false;
                if (!isEqual) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator follows the new mode before it is stored.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored so loadShuffleMode returns it everywhere afterwards.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets a repeat mode on the service and the local playlist, redraws the indicator, stores it
     * and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        // The service gets the mode through its setter rather than on its playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        // The indicator follows the new mode before it is stored.
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the type. Live streams, a missing item or playlist, a
     * ringtone on a device without a phone, and unmounted external storage each end in a toast
     * instead.
     */
    private void setSystemSound(int index, int type) {

        // Every sound needs mounted external storage.
        boolean isMounted = "mounted".equals(Environment.getExternalStorageState());

        if (isMounted) {
            if (currentPlaylist != null) {

                AudioItem item = null;
                // Out-of-range indexes give no item and end in the could-not-get-item toast.
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }

                if (item != null) {
                    // Live streams cannot become system sounds; the toast names the sound type.
                    if (item.type.isLiveStream()) {

                        // Display a message to the user explaining
                        // why we cannot complete the request.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else {

                        // Only ringtones need a phone; notification and alarm sounds are set on
                        // any device.
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {

                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);

                            // Display a message to the user explaining
                            // why we cannot complete the request.
                            Toast.makeText(this,
                                    message,
                                    Toast.LENGTH_LONG).show();
                        } else {

                            // The folder lets the service find asset tracks, as onPrepareDialog
                            // does for asset metadata.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            // The ringtone service reports back with RINGTONE_SET or ERROR
                            // broadcasts.
                            startService(intent);
                        }
                    }
                } else {

                    // Reached when the index was invalid or the playlist held no item there.
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            // Display a message to the user explaining
            // why we cannot complete the request.
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }


}
