/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. A load stores its result in the static current playlist. An
 * expand builds a larger playlist from that static playlist plus string-array resources, and a
 * save writes it out, so a load or setCurrentPlaylist must come first. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static is*
 * helpers can read it from any component. Cancel intents are caught in onStartCommand on the main
 * thread and flag the loader, the expander and cancelRequested, which the worker checks after each
 * step.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218944_PlaylistManager extends IntentService
{
	// Intent actions:
	static final String ACTION_LOAD =			"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = 			"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND =			"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL =			"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.action.CANCEL";

	// Intent extras:
	static final String EXTRA_FILENAME =		"com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = 	"com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read as a long in milliseconds; see the load branch of onHandleIntent for the default.
	 */
	static final String EXTRA_MAX_AGE = 		"com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras hold string-array resource ids read during expand; a missing extra reads
	 * as 0.
	 */
	static final String EXTRA_FILES_RESID = 	"com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RESID = 	"com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCS_RESID = 	"com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TYPES_RESID = 	"com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename is not empty; the expanded playlist is then saved under that
	 * same filename.
	 */
	static final String EXTRA_SAVE_AFTER = 		"com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name, which getStatus-style code can turn back with valueOf.
	 */
	static final String EXTRA_STATUS = 			"com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.STATUS";

	// Intent broadcast actions:
	static final String BROADCAST_PLAYLIST_LOADED =
					"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load finishes without a playlist and without being cancelled; it carries the
	 * filename and the status that explains why.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
					"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
					"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
					"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS and, when known, the filename for load and save or the playlist id for
	 * expand.
	 */
	static final String BROADCAST_ERROR =
					"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.ERROR";

	// Preferences holding the service status:
	private static final String PREFS_PLAYLIST_BASENAME =
					"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name and getStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";

	// Exposed as a package private property:
	private static Playlist currentPlaylist;

	// Volatile fields so they can be inspected from outside the service thread (ie. to cancel):
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Nothing here
	 * resets it, so later load and expand intents handled by the same instance report cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Replaced on every load and save, so the cancel paths always reach the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio218944_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio218944_PlaylistManager");
	}

	// Package private, so exposed throughout the app but NOT to other apps:
	static Playlist getCurrentPlaylist()
	{
		// Returns null until a load or expand succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	// Package private, so exposed throughout the app but NOT to other apps:
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the persisted status, so the answer holds even when no service instance is
		// running.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// Package private, so exposed throughout the app but NOT to other apps:
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Package private, so exposed throughout the app but NOT to other apps:
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy ()
	{
		// While the status is SAVING the loader is not marked cancelled, so a save under way is
		// left to finish.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
		// without touching any file.
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel or onDestroy arriving during the write can reach
			// this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Make sure activity knows it finished saving:
					Intent completed = new Intent();
					completed.setAction(BROADCAST_PLAYLIST_SAVED);
					completed.addCategory(Intent.CATEGORY_DEFAULT);
					completed.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(completed);
				}
				catch (IOException xio)
				{
					// A failed write ends as ERROR_SAVING and an error broadcast that carries the
					// filename.
					xio.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the built playlist only when the load neither fails nor is cancelled and passes the
	 * age test; otherwise it returns null and leaves the reason in status. On cancel the status
	 * stays LOADING, and the caller reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// Skip if cancelled or failed:
				if (loader.isCancelled() || loader.hasFailed())
				{
					// A cancel is reported by the caller; a failure ends the load here.
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// With the default maxAge of 86,400,000 ms, a file saved 25 hours ago has an
					// age of 90,000,000 ms and is STALE. A negative age, where lastModified lies
					// after now, is also STALE.
					long age = now - loader.lastModified;
					// If requested to do so, ignore stale playlists:
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.buildPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException xnf)
			{
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass and Java rejects an unreachable catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException xio)
			{
				xio.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_BASENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	// Package private, so exposed throughout the app but NOT to other apps:
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this one already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Persist the status so other components can query it:
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_BASENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the status first and this reports it.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent completed = new Intent();
		completed.setAction(BROADCAST_ERROR);
		completed.addCategory(Intent.CATEGORY_DEFAULT);
		completed.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			completed.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			completed.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(completed);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so the is* helpers report
				// loading at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is a day. Pass 0 or less to accept a playlist of
				// any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

				if (filename != null && ! "".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Any of three signals counts as a cancel: the flag from onStartCommand, a
					// loader marked CANCELLED, or a cancelled expander left from an earlier
					// expand.
					if (cancelRequested || loader != null && loader.isCancelled() ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent completed = new Intent();
							completed.setAction(BROADCAST_PLAYLIST_LOADED);
							completed.addCategory(Intent.CATEGORY_DEFAULT);
							// Save it statically:
							setCurrentPlaylist(playlist);
							completed.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(completed);
						}
					}
					else
					{
						// Covers a STALE, NOT_FOUND or ERROR_LOADING result from loadPlaylist.
						Intent completed = new Intent();
						completed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						completed.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers get the last status set.
						completed.putExtra(EXTRA_STATUS, status.name());
						completed.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(completed);
					}
				}
				else
				{
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a playlist stored meanwhile through
				// setCurrentPlaylist does not change this run.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null)
				{
					final String playlistId = basePlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCS_RESID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TYPES_RESID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Check if a save after expanding has been requested:
					final boolean saveAfterExpanding = ! "".equals(filename) &&
													   intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point returns before any resources are
					// read.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else
					{
						if (basePlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if (expander != null)
								{
									// Resources.getStringArray throws Resources.NotFoundException
									// for an id that does not exist, such as the 0 read for a
									// missing extra. Nothing here catches it.
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descsResId);
									String[] types = res.getStringArray(typesResId);

									// Copies the base playlist's metadata so the expanded playlist
									// keeps its creation time, update time, file name and
									// description.
									expander.createdAt = basePlaylist.createdAt;
									expander.updatedAt = basePlaylist.updatedAt;
									expander.fileName = basePlaylist.fileName;
									expander.description = basePlaylist.description;

									expandedPlaylist = expander.addItems(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// Tested before the result, so a cancel during build wins even when a playlist
					// was produced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							Intent completed = new Intent();
							completed.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completed.addCategory(Intent.CATEGORY_DEFAULT);
							// Save it statically:
							setCurrentPlaylist(expandedPlaylist);
							completed.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(completed);
						}

						// Runs after the EXPANDED broadcast, so receivers see the expanded
						// playlist first, followed by a SAVED or error broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Expand needs a current playlist; without one there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is in the static field, which may be null and then gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
		// worker, so the cancel flags are set here. The intent still goes on to super and is
		// queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelRequested = true;

			// This is not allowed to block!
			if (loader != null)			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)		expander.cancel();

			// Stopping the service leads to onDestroy, which cancels the loader and expander
			// again.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
