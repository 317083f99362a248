/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread,
 * keeps the resulting playlist in a process-wide static field and reports each outcome by
 * broadcast. Each step records its status in a volatile field and in a private SharedPreferences
 * entry, so the static helpers can answer status queries from any Context without a service
 * instance. A CANCEL intent is caught on the main thread in onStartCommand. It raises a flag,
 * cancels the active loader or expander and stops the service. onHandleIntent checks those flags
 * after the work and reports cancellation. An EXPAND request can chain into a save of the expanded
 * playlist.
 */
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
 * Loads / expands / saves the main {@link Playlist} outside the UI thread.
 *
 * The main playlist can be:
 *
 *     LOADED from a file
 *
 *     EXPANDED with tracks described by string array resources
 *
 *     SAVED to a file
 */
public class Audio218946_PlaylistManager extends IntentService {

    /**
     * Current status; also persisted in preferences and sent along with broadcasts
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Currently loaded Playlist instance
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set when a cancel action arrives
     */
    private volatile boolean cancelled = false;

    /**
     * Store used by the latest load or save
     */
    private volatile Playlist.PlaylistLoader store = null;

    /**
     * Expander used by the latest expand
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Passes the class's simple name to IntentService, which uses it to name the worker thread
     * that runs onHandleIntent.
     */
    public Audio218946_PlaylistManager() {
        super(Audio218946_PlaylistManager.class.getSimpleName());
    }

    /**
     * Accessor for the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Returns the static field, which is null until a load or expand succeeds and is shared by
        // every instance in the process.
        return currentPlaylist;
    }

    /**
     * Auxiliary function to implement loading from file; a playlist older than the given age
     * (when positive) is reported as stale and not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // The loader goes into the field rather than a local so that onStartCommand and onDestroy,
        // running on the main thread, can mark it cancelled while load is still reading.
        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request. Example: with the default maximum of 86,400,000 ms and a file modified
                // two days earlier, age is 172,800,000, which exceeds the maximum, so the status
                // is STALE and null is returned.
                long now = System.currentTimeMillis();
                store.load(this, filename);

                // A cancelled load sets no status here, so the status stays LOADING and the caller
                // gets a null playlist; a failed one ends in ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.lastModified;
                    // A zero or negative maximum turns the age check off. With a positive maximum,
                    // a negative age (lastModified later than now) is treated as stale.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = store.buildPlaylist(this);
                        // FRESH is set only after buildPlaylist returns. If it throws IOException,
                        // the status becomes ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException and would otherwise never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        // Reads the same preferences file and STATUS key that setStatus writes, so the result
        // reflects the last status any instance committed.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string is an enum name written by setStatus. valueOf turns it back
                // into the constant, and a missing key leaves UNKNOWN.
                currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return currentStatus;
    }

    /**
     * Replaces the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // onHandleIntent calls this only after a successful load or expand, and before the
        // matching broadcast is sent.
        currentPlaylist = playlist;
    }

    /**
     * Auxiliary function to save a playlist to a file and broadcast the result
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename still goes to broadcastError. A null one is simply left out of
        // the extras there.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a new loader held in the shared field, so a CANCEL arriving
        // during the write can reach it. onDestroy, however, leaves it alone while the status is
        // SAVING.
        store = new Playlist.PlaylistLoader(playlist);

        if (store == null) return;

        try {
            store.save(this, filename);
            // SAVED is recorded only when save returns without throwing, before the PLAYLIST_SAVED
            // broadcast goes out.
            setStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Auxiliary function to set and persist the service's status (both as a field and in a
     * preference)
     */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        // The field is updated first so that broadcastError and the not-loaded broadcast, which
        // read status, report the new value.
        status = newStatus;

        prefs = getSharedPreferences("com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously. The persisted status is therefore in place before
                // the caller sends its broadcast, and a receiver calling getStatus sees the same
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Auxiliary function to broadcast an error together with the current status
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries whatever status is current, so every caller sets the
        // specific error or cancel status before calling this.
        errorIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(errorIntent);
    }

    /**
     * Checks the persisted status for an expand in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // Relies only on the persisted value, so it reflects the last committed status even after
        // the service has stopped.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the persisted status for a load or expand in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // LOADING and EXPANDING both count as busy here.
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks the persisted status for a save or expand in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // SAVING and EXPANDING both count as busy here.
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels unfinished store work (unless saving) and unfinished expanding
     */
    @Override
    public void onDestroy() {
        // While saving, the loader is left running so that destroying the service does not cancel
        // the write in progress.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isLoading() || store.isSaving()) {
                    // Cancellation is signalled by setting the loader's state field directly. The
                    // loader's own checks then report isCancelled.
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Delegate to proper task on receiving an action from an Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Runs on the worker thread, one queued intent at a time. CANCEL is only acted on in
            // onStartCommand.
            String action = intent.getAction();

            if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so a missing filename
                // briefly shows LOADING before it changes to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME");
                // With no age extra, a file older than one day is treated as stale.
                long maxAgeMilliseconds = intent.getLongExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation wins over a result. The flag set by onStartCommand, the
                    // loader's state, and the expander field (which may remain from an earlier
                    // EXPAND in this instance) are all consulted.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new one. The status stays as
                        // loadPlaylist left it.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra carries the status loadPlaylist left behind, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        notLoadedIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.STATUS", status.name());

                        notLoadedIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }

            } else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always builds on the playlist currently held in the static field. With
                // none loaded, the request ends as ERROR_EXPANDING with no id.
                Playlist originalPlaylist = Audio218946_PlaylistManager.getCurrentPlaylist();

                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    Playlist playlist = null;
                    // Four string-array resource ids describe the tracks to add. Each missing
                    // extra gives 0.
                    int songFilesId = intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename passes this check because
                    // "".equals(null) is false, and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before expansion began returns here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        Resources res = this.getResources();

                        if (res != null) {
                            // The new expander is kept in the field so that onStartCommand and
                            // onDestroy can cancel it while addItems or build runs.
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id, originalPlaylist.title);

                            if (expander != null) {
                                String[] songFiles = res.getStringArray(songFilesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);

                                // The expanded playlist keeps the original's metadata. Its id and
                                // title were passed to the constructor above.
                                expander.creator = originalPlaylist.creator;
                                expander.version = originalPlaylist.version;
                                expander.description = originalPlaylist.description;
                                expander.createdAt = originalPlaylist.createdAt;

                                playlist = expander.addItems(songFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander may have been cancelled from onStartCommand or onDestroy while
                    // addItems or build was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is set and the current playlist replaced before broadcasting,
                        // so receivers see the expanded playlist. Any save follows the broadcast
                        // and moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again. The playlist saved is whatever the static field
                // holds when this intent runs, for example the result of an earlier load or
                // expand.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        Audio218946_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME"));
            } else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Called on each request to execute a command; a cancel action takes effect right away
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request before the intent is queued. That lets a
        // CANCEL take effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218946.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is never reset in this instance. After stopSelf destroys the service,
                // IntentService drops intents still waiting in its queue.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included, and onHandleIntent ignores
        // CANCEL when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
