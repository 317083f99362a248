/*
 * Background service that loads, expands and saves one playlist. LOAD, EXPAND and SAVE intents are
 * handled one at a time on the IntentService worker thread, while CANCEL acts at once in
 * onStartCommand. The playlist passes between requests through the static loadedPlaylist: LOAD
 * stores it, EXPAND rebuilds it from string-array resources and replaces it, and SAVE writes it to
 * a file. Each step records a PlaylistStatus in a field and in SharedPreferences, where the static
 * getStatus helpers read it. Results go out as broadcasts, and failures and cancellations send
 * BROADCAST_ERROR with the status name.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static com.pelbetia.ninjaopovespa.nellakharisma.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218936_PlaylistManager extends IntentService
{
	private static final String PACKAGE_BASE = "com.pelbetia.ninjaopovespa.nellakharisma";
	/**
	 * One day (24 × 60 × 60 × 1000 = 86,400,000 ms), used when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	public static final String PREFS_KEY = "com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; null until a load succeeds.
	 */
	private static Playlist loadedPlaylist;
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	public static final String ACTION_CANCEL = PREFS_KEY + ".action.CANCEL";

	public static final String ACTION_LOAD = PREFS_KEY + ".action.LOAD";
	public static final String EXTRA_FILENAME = PACKAGE_BASE + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_BASE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFS_KEY + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_KEY + ".broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_SAVE = PREFS_KEY + ".action.SAVE";

	public static final String BROADCAST_PLAYLIST_SAVED = PREFS_KEY + ".broadcast.PLAYLIST_SAVED";

	public static final String ACTION_EXPAND = PREFS_KEY + ".action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_BASE + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_BASE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_BASE + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_BASE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_BASE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_KEY + ".broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = PREFS_KEY + ".broadcast.ERROR";
	public static final String EXTRA_STATUS = PACKAGE_BASE + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_BASE + ".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Reads the persisted status rather than the field, so any component with a context can ask.
	 * Returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus ps = UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_KEY_STATUS))
			{
				ps = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, UNKNOWN.name()));
			}
		}
		return ps;
	}
	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus ps = getStatus(ctx);
		return ps == LOADING || ps == EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus ps = getStatus(ctx);
		return ps == SAVING || ps == EXPANDING;
	}

	public Audio218936_PlaylistManager()
	{
		super("Audio218936_PlaylistManager");
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}
		editor.putString(PREFS_KEY_STATUS, status.name());
		editor.commit();
	}
	/**
	 * Receivers tell which step failed from the status extra; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is fresh. Otherwise it
	 * returns null, with the status set to STALE, ERROR_LOADING or NOT_FOUND, or left unchanged
	 * when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time a slow load takes does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.lastModified;
					// A limit of zero or less turns the age check off. Example: with a limit of
					// 86,400,000, a file modified 90,000,000 ms before now is STALE, and a
					// modification time in the future (negative age) is also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(STALE);
					}
					else
					{
						playlist = loader.buildPlaylist(this);
						setStatus(FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING before any write; success
	 * sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(SAVING);
		// Kept in the shared field, where onStartCommand and onDestroy can reach it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		if (status != SAVING)
		{
			// a save in progress is never interrupted
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				// stop the loader
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is stopped on destruction whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Intents arrive here one at a time in arrival order, so a SAVE queued after an EXPAND sees
	 * the playlist that EXPAND stored.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename check, so isLoadingOrExpanding is true
				// while the request is processed.
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null || "".equals(filename)))
				{
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel flag on the service, the loader or a leftover expander discards the
					// loaded playlist and reports CANCELLED_LOADING.
					if (!(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// keep the playlist for later expand and save requests
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							// Reached for a stale, missing or unreadable file; the status extra
							// tells receivers which.
							final Intent broadcast = new Intent(action);
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(EXPANDING);
				// Works on the playlist kept by an earlier LOAD or EXPAND; without one it fails
				// with ERROR_EXPANDING and no playlist id.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the save flag set and a filename that is not empty; a null filename
					// passes here and is then rejected by savePlaylist.
					boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if (cancelled)
					{
						setStatus(CANCELLED_EXPANDING);;
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The source playlist's id, title, description, info, creator and
							// image carry over to the expanded one.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(typesResId);

								expander.description = playlist.description;
								expander.info = playlist.info;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								
								expandedPlaylist = expander.addItems(files, titles, descriptions, trackTypes).build();
							}
						}
						
					}
					// A cancel that arrives during expansion wins over a built result, so the
					// stored playlist stays as it was.
					if (expander != null && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(EXPANDED);
						if (expandedPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// keep the playlist for later expand and save requests
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast in the same intent, so the status
						// moves on to SAVING, then SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				}
				else
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(SAVING);
				// Saves whatever the last LOAD or EXPAND stored; if none is stored, this ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
	 * intent is still being handled. The CANCEL intent is still passed to super and may reach
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
