package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on its background thread. The current status is kept in the shared
 * preferences, and a broadcast is sent appropriate to the outcome of this
 * service's actions.
 *
 * @see android.app.IntentService
 * @see android.content.Intent
 */
public class Audio218401_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value written by setStatus. broadcastError reads this field, so every error
     * path sets its status before calling it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Executing playlist loader
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Executing playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Whether or not this manager has been explicitly cancelled
     */
    private volatile boolean cancelled;

    /**
     * Static method intended for use by other classes to check if a playlist is
     * expanding. Note that the manager must have been started in order for this
     * to be set properly.
     *
     * @param context A valid {@code ContextWrapper} - multiple subclasses
     *                provide a valid {@code Context}.
     * @return {@code true} if a playlist is presently expanding, {@code false}
     * otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status is read from persisted preferences, so any component can ask. The value stays
        // until setStatus overwrites it, even after the service has stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static method intended for use by other classes to check if a playlist is
     * loading or expanding. Note that the manager must have been started in
     * order for this to be set properly.
     *
     * @param context A valid {@code ContextWrapper} - multiple subclasses
     *                provide a valid {@code Context}.
     * @return {@code true} if a playlist is presently loading or expanding,
     * {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static method intended for use by other classes to check if this manager
     * is in the process of saving or is actively expanding. Note that the
     * manager must have been started in order for this to be set properly.
     *
     * @param context A valid {@code ContextWrapper} - multiple subclasses
     *                provide a valid {@code Context}.
     * @return {@code true} if this manager is presently saving or expanding,
     * {@code false} otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper to retrieve the current status from the settings.
     *
     * @param context A valid {@code ContextWrapper} - multiple subclasses
     *                provide a valid {@code Context}.
     * @return A {@code PlaylistStatus} value indicating the current
     * status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN when the key was never written. The preference file name must match the one in
        // setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(
                        "com.pelbetia.ninjaopovespa.nellakharisma.Audio218401.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Get the current playlist, if any. It is set when a playlist has been
     * loaded or expanded, or via {@code setCurrentPlaylist}.
     *
     * @return The current playlist of audio items or {@code null}.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives the service instance and is shared by every caller in the
        // process.
        return currentPlaylist;
    }

    /**
     * Set the current playlist, e.g. so that it can be saved.
     *
     * @param playlist The audio playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Instantiate a new manager, using the mandatory superclass constructor.
     */
    public Audio218401_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio218401_PlaylistManager");
    }

    /**
     * Load the playlist from a local file.
     *
     * @param filename name of the file to load
     * @param maxAgeMillis maximum age of the saved playlist in milliseconds,
     *                     or 0 or less for no limit
     * @return The loaded playlist, or {@code null} if none was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long startLoadTime;
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel this load.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                startLoadTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here and returns null, so the caller's LOADING
                // stays until it reports the cancel.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Age of the saved file. Example: with the default limit of 86400000 ms, a
                        // file saved 25 hours earlier is STALE and nothing is returned.
                        long age = startLoadTime - loader.lastModified;
                        // A limit of 0 or less accepts any age. Otherwise a negative age, where
                        // the save time is later than startLoadTime, counts as stale.
                        if (maxAgeMillis <= 0
                                || (age >= 0 && age <= maxAgeMillis)) {
                            playlist = loader.buildPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            // A stale file is not built. The caller then broadcasts
                            // PLAYLIST_NOT_LOADED with STALE.
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Helper to set the current status into our settings.
     *
     * @param status status to set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.pelbetia.ninjaopovespa.nellakharisma.Audio218401.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus in other components sees the value
                // once this returns.
                edit.commit();
            }
        }
    }

    /**
     * Save the given playlist to the named file.
     *
     * @param filename name of the file to save to
     * @param playlist values to save as a playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the current playlist, if possible
        if (null != playlist && null != filename && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent sendIntent = new Intent();
                    sendIntent
                            .setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218401.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent
                            .putExtra(
                                    "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME",
                                    filename);
                    sendBroadcast(sendIntent);
                    // Returning here skips the error broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } // fall through on exception
            }
        }

        // Not-saved error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached with a null playlist, a null or empty filename, or an IOException from save.
        broadcastError(filename, null);
    }

    /**
     * Broadcast an error condition.
     *
     * @param filename filename being loaded or saved, or {@code null}
     * @param playlistId id of the playlist being expanded, or {@code null}
     */
    private void broadcastError(String filename, String playlistId) {
        Intent sendIntent = new Intent();
        sendIntent
                .setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218401.PlaylistManager.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent
                .putExtra(
                        "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.STATUS",
                        status.name());
        // The filename and playlistId extras are added only when non-null.
        if (null != filename) {
            sendIntent
                    .putExtra(
                            "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME",
                            filename);
        }
        if (null != playlistId) {
            sendIntent
                    .putExtra(
                            "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }
        sendBroadcast(sendIntent);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Shutdown loader and expander, if running
        if (status != PlaylistStatus.SAVING && null != loader) {
            // A pending or running loader is cancelled by setting its state. During SAVING it is
            // left to finish.
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time, so a LOAD queued behind an
        // EXPAND waits for it to finish.
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218401.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // Set status to indicate we're loading
                setStatus(PlaylistStatus.LOADING);

                // Determine the file to load, or bail if no info is available
                String filename = intent
                        .getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours. A value of 0 or less
                // disables the check.
                long maxAgeMillis = intent.getLongExtra(
                        "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (null == filename || "".equals(filename)) {
                    // Not-loaded error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Check for cancellation
                    if (cancelled
                            || (null != loader && loader.isCancelled()
                            || (null != expander && expander.isCancelled()))) {
                        // cancelled is set from onStartCommand on the main thread, hence volatile.
                        // An expander left over from an earlier EXPAND also counts here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Broadcast the loaded playlist, if something was
                        // loaded
                        if (null != playlist) {
                            Intent sendIntent = new Intent();
                            sendIntent
                                    .setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218401.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Make the playlist the current one for other
                            // components
                            currentPlaylist = playlist;
                            sendIntent
                                    .putExtra(
                                            "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME",
                                            filename);
                            // sendBroadcast comes after currentPlaylist is replaced, so receivers
                            // calling getCurrentPlaylist see this playlist.
                            sendBroadcast(sendIntent);
                        } else {
                            // Broadcast that nothing was loaded
                            Intent sendIntent = new Intent();
                            sendIntent
                                    .setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader reported failure.
                            sendIntent
                                    .putExtra(
                                            "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.STATUS",
                                            status.name());
                            sendIntent
                                    .putExtra(
                                            "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME",
                                            filename);
                            sendBroadcast(sendIntent);
                        }
                    }
                }
            } else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218401.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // Set status to indicate we're expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist, or bail if there is none
                Playlist playlist = currentPlaylist;
                // EXPAND works only on currentPlaylist, which is set by an earlier LOAD or by
                // setCurrentPlaylist.
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Remember the playlist id for error broadcasts
                    String playlistId = playlist.id;

                    // Assign some settings variables we care about
                    int filesResId = intent.getIntExtra(
                            "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra(
                            "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String playlistFileName = intent.getStringExtra(
                            "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME");
                    // Only an empty filename is excluded here. With the flag true, a missing
                    // filename still passes and later ends in ERROR_SAVING from savePlaylist.
                    boolean saveAfterExpansion = !"".equals(playlistFileName)
                            && intent.getBooleanExtra(
                            "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    // Check for cancellation
                    if (cancelled) {
                        // A cancel before building skips the resources entirely. playlist is cleared and
                        // the request ends here, so nothing else is reported.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else {
                        if (null != playlist) {
                            Resources res = getResources();
                            if (null != res) {
                                // The expander takes id and title here. Creator, location,
                                // description and image are copied below so the expanded playlist
                                // keeps them.
                                expander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.title);
                                if (null != expander) {
                                    // All four resource ids default to 0 when absent. The arrays
                                    // are passed as parallel lists in the order files, titles,
                                    // descriptions, track types.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res
                                            .getStringArray(titlesResId);
                                    String[] descriptions = res
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypes = res
                                            .getStringArray(trackTypesResId);
                                    expander.creator = playlist.creator;
                                    expander.location = playlist.location;
                                    expander.description = playlist.description;
                                    expander.image = playlist.image;
                                    playlist = expander
                                            .addItems(files, titles, descriptions,
                                                    trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // Double-check for cancellation
                    if (null != expander && expander.isCancelled()) {
                        // A cancel that arrived while building is caught here. The built playlist
                        // is then discarded rather than made current.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // playlistId was kept earlier because playlist may already be null here.
                        broadcastError(null, playlistId);
                    } else {
                        // Broadcast the expanded playlist, if any
                        if (null != playlist) {
                            // EXPANDED is set before the broadcast so receivers calling getStatus
                            // see it.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (null != playlist) {
                                Intent sendIntent = new Intent();
                                sendIntent
                                        .setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Make the playlist the current one for other
                                // components
                                currentPlaylist = playlist;
                                sendIntent
                                        .putExtra(
                                                "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.PLAYLIST_ID",
                                                playlist.id);
                                // currentPlaylist is replaced before this broadcast, as in LOAD.
                                sendBroadcast(sendIntent);
                            }

                            // Save the current playlist, if requested
                            if (saveAfterExpansion) {
                                // savePlaylist moves the status on to SAVING and then to SAVED or
                                // ERROR_SAVING, so EXPANDED does not remain.
                                savePlaylist(playlist, playlistFileName);
                            }
                        } else {
                            // Expansion error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218401.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // SAVE uses currentPlaylist. With none set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME"));
            } else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218401.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Noop - this intent action is handled in our start command
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.IntentService#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for cancellation
        if (null != intent
                && "com.pelbetia.ninjaopovespa.nellakharisma.Audio218401.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            // Runs on the main thread before the intent is queued, so a job already running on the
            // worker thread sees the flag. The flag is never reset, so later LOAD and EXPAND
            // intents handled by this instance report cancellation.
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels anything still running.
            stopSelf();
        }

        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
