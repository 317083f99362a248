package com.pelbetia.ninjaopovespa.nellakharisma;

import android.Manifest;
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

public class Audio218940 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	//
	// Private internal types
	//

	///
	/// Broadcast receiver for Ringtone / Notification / Alarm set service broadcasts
	///
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both outcomes are received but change nothing on screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// See what intent action we received
			String action = intent.getAction();

			if ("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.RINGTONE_SET".equals(action) == true)
			{	// The ringtone was set
				// Nothing to do here
			}
			else  if ("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.ERROR".equals(action) == true)
			{	// The ringtone could not be set
				// Nothing to do here
			}
		}
	}

	///
	/// Broadcast receiver for Audio Cache Service broadcasts
	///
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Nothing to do here
		}
	}

	///
	/// Broadcast receiver for Audio Service broadcasts
	///
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Registered without a handler, so every update here runs on the main thread.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// See what intent action we received
			String action = intent.getAction();

			// If the playing audio item is not the one in our list,
			// ignore any broadcasts
			if (Audio218940.this.isCurrentPlaylistPlaying() == false)
			{
				// When another list plays in the shared service, this screen's seek bar and
				// buttons must not move.
				return;
			}

			if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.STATE_CHANGED".equals(action) == true)
			{	// Audio service state has changed

				// Get playback state string and player type
				String state = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.STATE");
				intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.PLAYER_TYPE", 0);

				// A broadcast without a known state is ignored.
				if (AudioService.PlayerState.isState(state) == false)
				{
					return;
				}
				if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Preparing)
				{	// The service is preparing to play
					if (audioService != null)
					{
						// Show track's name
						setTrackTitleText(audioService.getNowPlayingText());
					}

					// Update the play/pause buttons
					updatePlayPauseButtons(true);

					// Make sure the blinker is stopped and the text is visible
					stopBlinking();

					// Reset the seek bar and time text
					if (seekBar != null)
						seekBar.setProgress(0);
					// The position is reset here, before the new track's first POSITION_CHANGED
					// broadcast arrives.
					setCurrentTimeText("0:00");
				}
				else  if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Stopped)
				{	// The service has stopped
					// Reset seek bar and time text
					resetSeekBar();

					// Update the play/pause buttons
					updatePlayPauseButtons(false);

					// Make sure the blinker is stopped and the text is visible
					stopBlinking();

					// Clear the current track text
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
					{
						// The "no track" placeholder is kept. Any other title is cleared when
						// playback stops.
						setTrackTitleText("");
					}
				}
				else  if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing)
				{	// The service is playing
					// Update the seek bar and the play/pause buttons
					updateSeekBar();
					// updateSeekBar shows pause only when the service reports playing; this call
					// forces the pause button on.
					updatePlayPauseButtons(true);

					// Make sure the blinker is stopped and the text is visible
					stopBlinking();
				}
				else  if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Paused)
				{	// The service has paused
					// Update the play/pause buttons
					updatePlayPauseButtons(false);

					// Start blinking the time text
					startBlinking();
				}

				// Get the recycler view's data adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				// If we have the adapter
				if (adapter != null)
				{
					// Notify the adapter that the data has changed
					adapter.notifyDataSetChanged();
				}
			}
			else  if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.POSITION_CHANGED".equals(action) == true)
			{	// Audio service playback position has changed
				// If we have a seek bar
				if (seekBar != null)
				{
					// Read where in the track we've reached and show it on the seek bar
					int seekPosition = intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.SEEK_POSITION", 0);
					// Progress uses the same unit as the seek bar's max, which updateSeekBar sets
					// from getDuration.
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else  if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
			{	//  Audio service now playing text has changed
				// Read the new text and show it
				String nowPlaying = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows "no track". A real text is blanked while stopped,
				// unless the placeholder is already shown.
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					// If the player is stopped and we have a now-playing text
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
					{
						// Remove the text
						nowPlaying = "";
					}
				}
				else
				{
					// Show the "No track" text
					nowPlaying = getString(R.string.no_track);
				}

				// Update the now playing text view
				setTrackTitleText(nowPlaying);
			}
			else  if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.TRACK_CHANGED".equals(action) == true)
			{	// Audio service audio track has changed
				// Nothing to do here
			}
			else  if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.ERROR".equals(action) == true)
			{	// The Audio service encountered an error
				// Get error message
				String error = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the title unchanged.
				if (error != null)
				{
					setTrackTitleText(error);
				}
			}
		}
	}

	///
	/// Broadcast receiver for Playlist Manager Service broadcasts
	///
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Stays true only when the service exists and either has no list or holds one matching
			// ours. && binds tighter than ||, so a null service alone forces false, which also
			// keeps the later setPlaylist call away from a null service.
			boolean playlistsMatch = true;

			// See what intent action we received
			String action = intent.getAction();
			if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
			{	// The playlist has been loaded

				// Check whether the audio service's playlist is the same
				if (audioService == null || audioService.getPlaylist() != null && audioService.getPlaylist().isSame(playlist) == false)
				{
					playlistsMatch = false;
				}

				// Get and save the repeat/shuffle mode so we can restore it after we loaded a new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The modes were read above, while the playlist field still held the old list. The
				// loaded list gets them, so the user's choice survives a reload.
				Playlist list = Audio218940_PlaylistManager.getCurrentPlaylist();
				// A null list from the manager keeps the current list and skips every UI update
				// below.
				if (list != null)
				{
					playlist = list;

					// Set the loaded playlist's repeat/shuffle mode to the previous settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hand the loaded playlist to the audio service
					restoreServicePlaylist(playlist);

					// Show the updated track list
					refreshTrackList();

					// Update the shuffle mode and repeat mode icons
					updateModeIcons();

					// Save the playlist
					savePlaylist();

					// If we had matching playlists, copy the playlist to the audio service
					if (playlistsMatch == true)
					{
						// Reached only with a non-null service, because playlistsMatch is false
						// whenever audioService is null.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// Paused playback of this list restarts the time blinker, which the reload's
					// other UI updates don't start.
					if (audioService != null && isCurrentPlaylistPlaying() == true && audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else  if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
			{	// The playlist could not be loaded
				// Request the playlist to be filled
				expandPlaylist();
			}
			else  if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
			{	// The playlist has been expanded

				// Check whether the audio service's playlist is the same
				if (audioService == null || audioService.getPlaylist() != null && audioService.getPlaylist().isSame(playlist) == false)
				{
					playlistsMatch = false;
				}

				// Get and save the repeat/shuffle mode so we can restore it after we loaded a new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// This branch has no savePlaylist call, because expandPlaylist asks the manager to
				// save after expanding.
				Playlist list = Audio218940_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;

					// Set the loaded playlist's repeat/shuffle mode to the previous settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hand the expanded playlist to the audio service
					restoreServicePlaylist(playlist);

					// Show the updated track list
					refreshTrackList();

					// Update the shuffle mode and repeat mode icons
					updateModeIcons();

					// If we had matching playlists, copy the playlist to the audio service
					if (playlistsMatch == true)
					{
						// Same rule as for a loaded list: only a non-null service gets here.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hide the playlist refresh icon
				hideRefreshAction();
			}
			else  if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
			{	// The playlist has been saved
				// Nothing to do here
			}
			else  if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.ERROR".equals(action) == true)
			{	// There was an error while loading/saving/expanding the playlist
				// The STATUS extra carries a PlaylistStatus name. A missing extra skips the
				// switch.
				String error = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a name that isn't a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status)
					{
						// Only an expand failure stops the refresh indicator. Load and save errors
						// leave the UI as it is.
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	//
	// Private helper classes
	//

	///
	/// Helper class for synchronizing cached audio items with the playlist
	///
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		//
		// Private members
		//

		///
		/// Parent activity
		Audio218940 activity;

		//
		// Private methods
		// 

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a background thread. Returns whether any cache entry changed, so
			// onPostExecute can skip redrawing the list.
			boolean changed = false;
			
			// If there is a playlist and a cache service
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both policies are read once per run, so a policy change during a scan applies on
				// the next run.
				boolean cachingEnabled = CachePolicy.isCacheAvailable();
				boolean prefetchTracks = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Determine if our playlist is the one in the audio service
					boolean isPlayingList = activity.playlist.isSame(activity.audioService.getPlaylist());

					// Find the track that is currently playing in the audio service
					AudioItem audioItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Go through all the items in the current playlist
					int count = activity.playlist.size();
					// isCancelled is checked on each iteration, so cancel(true) from onStop ends
					// the scan early. Items already processed keep their new state.
					for (int n = 0; n < count && isCancelled() == false; n++)
					{
						// Get each audio item in the playlist
						AudioItem item = activity.playlist.getItem(n);

						// If the item is valid
						if (item != null)
						{
							// Get its URI and determine if it is currently playing
							String uri = item.uri;
							// When this list isn't the service's, audioItem is AudioItem.empty(),
							// so no item counts as current.
							boolean isCurrent = AudioItem.areSame(item, audioItem);

							// See if we have a cached item for that URI
							if (activity.cacheService.hasItem(uri) == true)
							{
								// Get the cache item
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// If the item is marked complete but its file can't be used, unmark it
								if (cacheItem.cached == true && (cachingEnabled && activity.isCachedFilePresent(uri)) == false)
								{
									// Reset when caching is off or the file is gone. For example,
									// caching on but file deleted gives (true && false) == false,
									// so complete is cleared.
									activity.cacheService.setValid(uri, false);
									changed = true;
								}

								// Get its status
								CacheItem.CacheState cacheStatus = cacheItem.status;

								// Prefetch starts queued entries without autoplay, with the same
								// arguments as the Cache only action. Live streams and local items
								// are never prefetched.
								if (prefetchTracks == true && cacheStatus == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() == true && item.type.isLiveStream() == false)
									{
										// Download the track
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (isPlayingList == false || isCurrent == false))
								{
									// It isn't the current track any more, so mark it stopped
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									// A PLAYING or STREAMING mark left on a track that is no
									// longer the service's current one is reset, so only one row
									// shows as active.
									changed = true;
								}
							}

							// If this is the current audio item
							if (isPlayingList == true && isCurrent == true)
							{
								// If the audio service is playing
								if (activity.audioService.isPlaying() == true)
								{
									// The current row gets STREAMING or PLAYING from the service.
									// When the service is neither playing nor paused, the row's
									// status is left as it is.
									if (activity.audioService.isStreaming() == true)
									{
										// Set the item's status to streaming
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										// Set the item's status to playing
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused() == true)
								{
									// Set the item's status to paused
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Go through all the items in the current playlist
					int count = activity.playlist.size();
					for (int n = 0; n < count && isCancelled() == false; n++)
					{
						// Get each audio item in the playlist
						AudioItem item = activity.playlist.getItem(n);

						// If the item is valid
						if (item != null)
						{
							String uri = item.uri;

							// If the item is cached and marked complete but its file can't be used, unmark it
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).cached && (cachingEnabled && activity.isCachedFilePresent(uri)) == false)
							{
								activity.cacheService.setValid(uri, false);
								changed = true;
							}
						}
					}
				}
			}

			// Boxed because the AsyncTask result type is Object. onPostExecute casts it back to
			// Boolean.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
			// Nothing to do here
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The cast matches doInBackground's Boolean. The comparison below unboxes it.
			Boolean changed = (Boolean) result;

			// If the task wasn't cancelled and any changes were made
			if (isCancelled() == false && changed == true && activity.recyclerView != null)
			{
				// Notify the recycler view adapter
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//
	// Private constants
	//

	///
	/// Request code for WRITE_EXTERNAL_STORAGE permission request
	/// for copying MP3 files to external storage when
	/// user requests one to be used as a ringtone / notification / alarm
	///
	private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
	/**
	 * Codes 1 to 3 also select the sound type in requestStoragePermission and
	 * onRequestPermissionsResult. They must stay unique and differ from REQUEST_WRITE_SETTINGS.
	 */
	private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE_ALARM = 3;

	///
	/// Request code for writing to system settings, required by the system
	/// to permit changing the device's ringtone / notification / alarm
	///
	private static final int REQUEST_WRITE_SETTINGS = 50;

	///
	/// Maximum age of a saved playlist (one day)
	///
	private static final long MAX_PLAYLIST_AGE_MS = (1000L * 60L * 60L * 24L);

	//
	// Private static variables
	//

	///
	/// Session flag (not read anywhere)
	///
	private static boolean sessionFlag = true;

	///
	/// Parent existence checker, used for verifying the parent class
	/// can still be reached
	///
	private static ParentChecker parentChecker = new ParentChecker();

	//
	// Public members
	//

	///
	/// Seek bar reference
	///
	private SeekBar seekBar;

	///
	/// Recycler view showing the track list
	///
	protected RecyclerView recyclerView;
	
	///
	/// Recycler view layout manager
	///
	protected LinearLayoutManager layoutManager;

	//
	// Protected members
	//

	///
	/// Menu item used for indicating the playlist is being expanded
	///
	private MenuItem refreshMenuItem;

	///
	/// Flags indicating the refresh icon should be animated and
	/// whether the action can even be shown in the current UI state
	///
	private boolean progressWhenReady;
	/**
	 * progressWhenReady defers showing the indicator until onCreateOptionsMenu finds the item.
	 * needRefreshAction decides whether the refresh item exists at all.
	 */
	private boolean needRefreshAction;
	
	///
	/// Track info dialog view
	///
	View trackInfoView;
	
	///
	/// Data shown in the track information dialog
	///
	int trackInfoScrollY;
	/**
	 * These strings are saved to and restored from the bundle, so recreating the activity keeps
	 * the dialog's content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	///
	/// Current item being shown in the track information dialog
	///
	AudioItem pendingItem;
	
	///
	/// True if the track info dialog is being shown, used for saving
	/// that state to the bundle
	///
	boolean showingTrackInfo;
	
	///
	/// Live stream URL whose status page failed last
	///
	volatile String lastBadStatusUrl;
	
	///
	/// Running task while a track info is being retrieved
	///
	TrackInfoTask trackInfoTask;
	
	///
	/// True if the playlist can be expanded dynamically
	///
	private boolean playlistExpandable;

	///
	/// True if the service should play the first track once the list is shown
	///
	private boolean refreshPending;

	///
	/// True while the activity instance is being retained
	///
	private boolean retainingInstance;
	
	//
	// Public variables
	//

	///
	/// Accent color
	/// 
	int accentColor = -1;

	//
	// Private variables
	//

	///
	/// The current playlist
	///
	private Playlist playlist;

	///
	/// The current audio cache service connection and value
	///
	private boolean cacheBound;
	/**
	 * Set on connect and not cleared on disconnect. cacheBound tracks the connection state.
	 */
	private AudioCacheService cacheService;

	///
	/// Cache synchronization task
	///
	private CacheSyncTask syncTask;
	
	///
	/// The current audio service connection and value
	///
	private boolean serviceBound;
	private AudioService audioService;

	///
	/// Audio service receiver
	///
	private AudioServiceReceiver audioServiceReceiver;

	///
	/// TextView used to show the current track's name
	///
	private TextView trackTitleView;

	///
	/// Now playing text
	///
	private String statusText;
	
	///
	/// TextView used to show the current playback position
	///
	private TextView currentTimeView;

	///
	/// TextView used to show the total duration of the current track
	///
	private TextView totalTimeView;

	///
	/// Playlist load/expand service receiver
	///
	private PlaylistManagerReceiver playlistReceiver;

	///
	/// Set Ringtone Service receiver
	///
	private SetRingtoneReceiver ringtoneReceiver;

	///
	/// Play/pause button references
	///
	private ImageButton playButton;
	private ImageButton pauseButton;

	///
	/// Audio cache loading task
	///
	private AudioCacheLoader pendingLoad;

	///
	/// Pending permission request code and track index
	///
	private int pendingRequestCode = -1;
	/**
	 * -1 in both fields means no permission request is pending.
	 */
	private int pendingTrackIndex = -1;

	///
	/// Default play mode and the toast used for short messages
	///
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and reused afterwards.
	 */
	private Toast toast = null;

	///
	/// Color used to display toolbar text
	///
	private int textColor = 0xDFFFFFFF;

	///
	/// Color used to display toolbar icons
	///
	private int iconColor = 0xDFFFFFFF;

	///
	/// Toolbar background color
	///
	private int toolbarColor;

	///
	/// Awaiting the service binding completion
	///
	private boolean serviceStarting = false;

	///
	/// State of the context menu items
	///
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	///
	/// Blink state and handler
	///
	private boolean blinkOn = false;
	/**
	 * Created along with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	///
	/// Current display rotation
	///
	private int rotation = -1;

	///
	/// Service connection and status
	///
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs on the main thread once bindService completes. Takes the service's list when it
		// matches ours, otherwise seeds an empty service with ours.
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// Connect our audio service reference
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			// If we got a playlist
			if (playlist != null && audioService != null)
			{
				// Check whether the service's playlist is not empty
				Playlist newPlaylist = audioService.getPlaylist();
				// A non-empty service list is adopted only when it matches. A non-empty list that
				// doesn't match is left playing untouched.
				if (newPlaylist != null && newPlaylist.size() != 0)
				{
					// The activity switches to the list object the service returned, and the
					// adapter is pointed at that same object.
					if (playlist.isSame(newPlaylist) == true)
					{
						// Remember the new list
						playlist = newPlaylist;

						// Autoplay is turned off so binding never starts playback by itself.
						// Playback only starts from an explicit play request.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Update the list
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				else
				{
					// Use ours as the start list
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// If we're waiting for the service binding to finish refresh
				if (refreshPending == true)
				{
					// A refresh requested before binding finished plays the first track now. The
					// flag is cleared so this runs once.
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Update the playlist mode
			updateModeIcons();
		}

		// Only the flag is cleared. audioService keeps its last reference until onDestroy sets it
		// to null.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clear the service
			serviceBound = false;
		}
	};

	///
	/// Audio cache service connection and status
	///
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// Connect our cache service reference
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;

			// Every connection reloads the cache index from this activity's own index file.
			cacheService.loadCache("Audio218940_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clear the service
			cacheBound = false;
			// A pending cache load is dropped along with the connection.
			pendingLoad = null;
		}
	};

	///
	/// Blinker timer toggling the current time text
	///
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{	// Toggle the visibility of the view
			if (currentTimeView != null)
			{
				// The flag holds the state to apply on the next tick: false hides the text, true
				// shows it, so ticks alternate between invisible and visible.
				if (blinkOn == true)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	///
	/// Runnable used for updating the Audio view's seek bar
	///
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					// -1 means the service has no position. ProgressBar clamps a negative progress
					// to its minimum, and the text shows 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					// Rescheduled only while playing, so the updater stops by itself after a pause
					// or stop. updateSeekBar starts it again.
					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	//
	// Public methods
	//

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio218940_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub is replaced by music_controls. NO_ID keeps the inflated root's id from the
			// layout file.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// A failed inflation hides the stub so the placeholder takes no space.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Hook up the control buttons
		if (playButton == null)
		{
			// A button already found, for example by updatePlayPauseButtons, is reused rather than
			// looked up again.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Set up the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Content changes don't alter the RecyclerView's own size, so it can skip re-measuring
		// itself on adapter updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an accent color not yet read from the theme.
		if (accentColor == -1)
		{
			accentColor = ColorUtils.getDefaultColor(this);
		}

		// Restore the saved state
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending item means a track info fetch was under way. Otherwise the open-dialog
			// flag decides.
			gettingTrackInfo = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		// Nothing plays automatically on create; only a later refresh request sets this flag.
		refreshPending = false;

		// While the manager service runs, its pending result arrives through the playlist
		// receiver, so no new load or build starts here.
		if (Audio218940_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// Expandability comes from the track type and file arrays. Only expandable lists go
			// through the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218940_track_types, R.array.Audio218940_track_files);
			if (playlistExpandable == true)
			{
				// Load the saved playlist, accepting any age while restoring track info
				needRefreshAction = true;
				// Normal starts pass 86,400,000 ms (one day). Restoring an open or pending track
				// info dialog passes 0.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? MAX_PLAYLIST_AGE_MS : 0L);
			}
			else
			{
				// Build the playlist from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Must equal the key used in expandPlaylist, so the built and the expanded list
				// carry the same key.
				builder.id = "Audio218940/playlist_695801_495624_218940";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio218940_track_files, R.array.Audio218940_track_titles, R.array.Audio218940_track_descriptions, R.array.Audio218940_track_types);
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Without saved state both flags are recomputed. With saved state they came from
				// the bundle above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio218940_track_types, R.array.Audio218940_track_files);
			}
			// The manager's playlist is shown until its pending result replaces it.
			playlist = Audio218940_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				refreshTrackList();
			}
			// An expansion already in progress shows the refresh indicator at once.
			if (Audio218940_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Get the title of the currently playing item
				String shareText = "";
				// A track with a duration in the service is shared by its now-playing text.
				// Otherwise the list's selected row is used.
				if (audioService != null && audioService.isPrepared())
				{
					// Get now playing title
					String nowPlaying = audioService.getNowPlayingText();
					// The "no track" placeholder is never shared as a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false)
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					// Get current audio item
					AudioItem audioItem = audioService.getCurrentItem();

					// If it is a podcast item, append its URL to the text
					if (audioItem != null && audioItem.hasShareableUri() == true)
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Get current audio item
					AudioItem audioItem = playlist.getCurrentItem();
	
					// Get its title text
					shareText = buildTrackLabel(audioItem);
				}
	
				// With nothing selected, the share text falls back to the label from ColorUtils.
				if (shareText.length() == 0)
				{
					// No track has been played/selected yet, so use the default label instead
					shareText = getString(R.string.listening_to, ColorUtils.getShareName(this, accentColor));
				}

				// Open the share dialog
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before expanding, so it can be restored once the
				// expanded list is shown.
				savePlaybackPrefs();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat items count as handled only when a list exists. Otherwise the event goes
				// to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				// This item only shows a message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			default:
			{
				break;
			}
		}

		// Return true if we handled the event
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If we want to show the share action
		if (shareOptionEnabled == true)
		{
			// Always show it as an icon
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove the item completely
			menu.removeItem(R.id.share);
		}

		// See if we need to show the refresh icon
		if (needRefreshAction == true)
		{
			// Get the menu item and, if requested, show the refresh
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh requested before the menu existed (progressWhenReady) is shown now that
			// the item is known.
			if (progressWhenReady == true)
			{
				showRefreshAction();
			}
		}
		else
		{
			// With no refresh action the reference is cleared, so showRefreshAction only sets its
			// flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Check the menu items reflecting the current repeat/shuffle modes
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Every mode except SEQUENTIAL checks the "on" item.
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Any mode not listed checks the OFF item.
				int id = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
				}
				
				item = subMenu.findItem(id);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the list position on each pause and clears retainingInstance, which
	 * onRetainCustomNonConfigurationInstance sets again during a configuration change.
	 */
	@Override
	protected void onPause()
	{
		// Allow call to the superclass
		super.onPause();

		// Save the current list position and playback state
		savePlaybackPrefs();

		// Reset retaining instance flag
		retainingInstance = false;
	}

	@Override
	protected void onStart()
	{
		// Allow the call to the superclass
		super.onStart();

		// Read on every start, so a changed default play mode applies without recreating the
		// activity.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// If the service isn't bound and we are NOT already waiting for it
		if (serviceBound == false && serviceStarting == false)
		{
			// Bind the audio service
			serviceStarting  = true;

			Intent intent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.PLAYER_TYPE", 0);
			// serviceStarting was set just above, so another onStart doesn't bind a second time
			// while this bind is pending.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the audio service receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.ERROR");
			// Each receiver is registered once per start and removed in onStop. The null checks
			// keep out a second registration.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			// If we were able to create the receiver
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register a receiver for Set Ringtone service broadcasts
		if (ringtoneReceiver == null)
		{
			IntentFilter statusFilter = new IntentFilter("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.RINGTONE_SET");
			statusFilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			// If we were able to create the receiver
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, statusFilter);
			}
		}

		// Register a receiver for Playlist Manager service broadcasts
		// if we haven't already registered one
		if (playlistReceiver == null)
		{
			IntentFilter statusFilter = new IntentFilter("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusFilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusFilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusFilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusFilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			// If we were able to create one
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, statusFilter);
			}
		}

		// Refreshes the seek bar, because onStop cleared its reference.
		updateSeekBar();
	}

	@Override
	protected void onDestroy()
	{
		// Allow call to the superclass
		super.onDestroy();

		if (trackInfoTask != null)
		{
			// A running track info fetch is cancelled with interruption.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		// The service reference is dropped. A new instance gets it again from onServiceConnected.
		audioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save activity state the standard way
		super.onSaveInstanceState(savedInstanceState);

		// Written only while a fetch is pending. onCreate reads a missing key as null.
		if (pendingItem != null)
		{
			// Write the item to the bundle
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		// Save the live stream URL whose status page failed last
		savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);

		// Save whether we're showing the track info
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Update the scroll offset of the current track info
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is taken only while the dialog is open. Otherwise onCreate
			// defaults it to 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// Get current scroll Y
				trackInfoScrollY = scrollView.getScrollY();

				// Save to bundle
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save various track info strings
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the action states
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save current now-playing text
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume()
	{
		// Allow call to the superclass
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a teardown for a configuration change; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop()
	{
		// Allow call to the superclass
		super.onStop();

		// If the playlist is expandable and the manager isn't saving it already
		if (playlistExpandable == true && Audio218940_PlaylistManager.isSavingOrExpanding(this) == false)
		{	// Save current playlist to disk		
			// Skipped while the manager is already saving, so a second save isn't queued behind
			// it.
			savePlaylist();
		}

		// If we created the cache synchronization task
		if (syncTask != null)
		{
			// cancel(true) stops the scan loop at its next isCancelled check.
			syncTask.cancel(true);
			syncTask = null;
		}

		// If we are bound to the audio service, or waiting for it
		if (serviceBound  == true || serviceStarting == true)
		{	// Remove the bound service connection and reset values
			// serviceStarting is reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// The time stops blinking with the screen; onServiceConnected blinks it again while paused.
		stopBlinking();

		// Unregister the audio service receiver
		if (audioServiceReceiver != null)
		{
			// Unregistering here pairs with the registration in onStart. The field goes null so
			// the next start registers a new receiver.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the set ringtone receiver
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the playlist manager receiver
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear track title view and seek bar
		trackTitleView = null;
		// Both views are found again on next use: updateSeekBar re-finds the seek bar, and
		// setTrackTitleText re-finds the title view.
		seekBar = null;

		// Hide the refresh action
		hideRefreshAction();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	///
	/// Verifies that the app's parent classes can still be reached
	///
	/// @return True if the parent activity can be reached, false if it can't
	///
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	///
	/// @param backgroundColor Toolbar color swatch's background color
	/// @param textColor Toolbar color swatch's text color
	///
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means the swatch brought no background color, so the control panel keeps its current
		// color.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (controlPanel != null)
			{
				controlPanel.setBackgroundColor(toolbarColor);
			}
		}

		// Apply text and icon coloring
		applyThemeColors(textColor);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		// See if we have a context menu item
		int id = item.getItemId();
		// The item id carries the row's track index and the group id selects the action. An id of
		// -1 goes to the superclass.
		if (id != -1)
		{
			handled = true;
			switch (item.getGroupId())
			{
				case 1:	// Ringtone
				{
					if (ringtoneMenuEnabled == true)
					{
						// Write-settings access is checked first. When it is missing, the flow
						// resumes in onActivityResult and then asks for storage.
						if (canWriteSettings() == true)
						{
							// Copy the ringtone to external storage
							requestStoragePermission(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_RINGTONE, id);
						}
						else
						{
							// Request the write settings permission
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_RINGTONE, id);
						}
					}
					break;
				}

				case 2:	// Notification sound
				{
					if (notificationMenuEnabled == true)
					{
						if (canWriteSettings() == true)
						{
							// Copy the notification sound to external storage
							requestStoragePermission(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_NOTIFICATION, id);
						}
						else
						{
							// Request the write settings permission
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_NOTIFICATION, id);
						}
					}
					break;
				}

				case 3:	// Alarm sound
				{
					if (alarmMenuEnabled == true)
					{
						if (canWriteSettings() == true)
						{
							// Copy the alarm sound to external storage
							requestStoragePermission(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_ALARM, id);
						}
						else
						{
							// Request the write settings permission
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_EXTERNAL_STORAGE_ALARM, id);
						}
					}
					break;
				}

				case 6:	// Track information
				{
					if (playlist != null)
					{
						// Get the audio item that was selected
						AudioItem selectedItem = playlist.getItem(id);

						// Show track information if possible
						if (selectedItem != null)
						{
							selectedItem.type.isLiveStream();
							pendingItem = selectedItem;
							// onPrepareDialog for dialog 3 starts the fetch for pendingItem, so
							// pendingItem must be set before showDialog.
							showDialog(3);
						}
					}
					break;
				}

				case 4:	// Share
				{
					if (shareMenuEnabled == true)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							// Get list item at the position specified by the index (id)
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								// Get its title text
								String shareText = buildTrackLabel(audioItem);
	
								if (shareText.length() == 0)
								{
									// If no track title, use the default label as share's text
									shareText = getString(R.string.listening_to, ColorUtils.getShareName(this, accentColor));
								}
	
								// Open the share dialog
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				}

				case 11:	// Cache & play
				{
					if (playlist != null)
					{
						// Get the item that was specified by the index (id)
						AudioItem audioItem = playlist.getItem(id);

						// Make sure the item is a remote one
						if (audioItem != null && audioItem.isCacheable() == true && audioItem.type.isLiveStream() == false)
						{
							// Download and play the track
							if (cacheService != null)
							{
								// A bound cache service is called directly. Otherwise the same
								// download is requested by intent, with AUTOPLAY set to true.
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								// Start caching the item
								Intent cacheIntent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case 12:	// Cache only
				{
					if (playlist != null)
					{
						// Get the item that was specified by the index (id)
						AudioItem audioItem = playlist.getItem(id);

						// Make sure the item is a remote one
						if (audioItem != null && audioItem.isCacheable() == true && audioItem.type.isLiveStream() == false)
						{
							// Download the track without playing it
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
								// This break sits inside the if and still leaves the switch case,
								// so the intent fallback below is skipped when the service is
								// bound.
								break;
							}

							// Start caching the item
							Intent cacheIntent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
					break;
				}

				case 13:	// Dequeue
				{
					// Dequeue needs the bound cache service and has no intent fallback.
					if (playlist != null && cacheService != null)
					{
						// Get the item that was specified by the index (id)
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case 14:	// Play this track
				{
					playTrackAt(id);

					buildEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case 15:	// Play this track
				{
					playTrackAt(id);

					buildEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case 16:	// Pause this track
				{
					// If this track is currently playing
					if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) == true && playlist.isCurrentIndex(id) == true)
					{
						// Pausing applies only to the service's current track of this same list.
						// Other rows ignore the command.
						audioService.startIndex  = 0;
						audioService.setAutoPlay(false);

						// Pause it
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}

				case 17:	// Stop this track
				{
					// If this track is currently playing
					if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) == true && playlist.isCurrentIndex(id) == true)
					{
						audioService.startIndex  = 0;
						audioService.setAutoPlay(false);

						// Stop it
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}

				case 18:	// Rewind this track
				{
					if (audioService != null && playlist != null)
					{
						boolean changed;

						// If this is the current track
						if (playlist.isSame(audioService.getPlaylist()) == true && playlist.isCurrentIndex(id) == true)
						{
							audioService.startIndex  = 0;
							audioService.setAutoPlay(false);
							// The current track is rewound in the player and its stored cache
							// position is reset. Other tracks only get the stored position reset.
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setPlayPosition(playlist.getUri(id), 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPlayPosition(playlist.getUri(id), 0);
							changed = true;
						}
						else
						{
							// Without a cache service, a track that isn't current has nothing to
							// rewind.
							changed = false;
						}

						// If something changed
						if (changed == true)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							// If we have the adapter
							if (adapter != null)
							{
								// Notify the adapter that the data has changed
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19:	// Delete downloaded file
				{
					if (playlist != null)
					{
						// Get the item that was specified by the index (id)
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							// Delete the downloaded file
							if (cacheService != null)
							{
								cacheService.delete(audioItem.uri);
								// Same early exit as Cache only: a bound service deletes directly
								// and the intent is skipped.
								break;
							}

							// Let the audio cache service delete it
							Intent deleteIntent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
					break;
				}

				default:
				{
					// Unknown groups return the superclass result directly.
					return super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onRestart()
	{
		// Allow call to the superclass
		super.onRestart();

		// If the playlist can be expanded
		if (playlistExpandable == true)
		{
			AdBanner.resume();

			// Get and handle the current playlist status
			PlaylistStatus status = Audio218940_PlaylistManager.readStatus(this);
			// An expanded result is expanded again and a saved one is reloaded with the one-day
			// limit. Any other status does nothing.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// MAX_PLAYLIST_AGE_MS is 1000 × 60 × 60 × 24 = 86,400,000 ms. That one-day
				// limit is the age passed to the manager here.
				loadPlaylist(MAX_PLAYLIST_AGE_MS);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:	// Track information
			{
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				Dialog dialog = new AlertDialog.Builder(this).setCancelable().setView(trackInfoView).setPositiveButton(new DialogInterface.OnClickListener()
				{
					// Both closing paths clear showingTrackInfo, so a later save doesn't reopen
					// the dialog on restore.
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// Invalidate the state flag
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Invalidate the state flag
						showingTrackInfo = false;
					}
				}).create();
				return dialog;
			}

			case 3:	// Getting track information
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and forgets the pending item.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// If we have the track info task
						if (trackInfoTask != null)
						{
							// removeDialog drops the cached dialog, so the next showDialog(3)
							// builds and prepares a new one.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
			{
				break;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Let the superclass handle the call
		super.onPrepareDialog(id, dialog);

		// If we're showing track information
		if (id == 2)
		{
			// Update the dialog with the saved data
			if (showingTrackInfo && trackInfoView != null)
			{
				// Update track name
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					// An empty title shows a placeholder instead of a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Update the dialog, hiding fields if they are empty

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each field hides its heading, divider and text together when empty, so no empty
				// section is left behind.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				// Album	
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				// Year	
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				// Shoutcast information	
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the saved scroll offset once the view is laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog's layout pass, when the
							// scroll range covers the text.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY); 
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Get the item
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				// A live stream fetches its status page only for a URI other than lastBadStatusUrl.
				// Otherwise empty metadata is shown.
				if (audioItem.type.isLiveStream() == true)
				{
					// Live stream: fetch its status page if it's a new one
					if (isNewStatusUrl(audioItem.uri) == true)
					{
						pendingItem = audioItem;
						HtmlFetchTask.DownloadListener callback = new Audio218940DownloadListener(this, audioItem);

						HtmlFetchTask task = new HtmlFetchTask(callback);
						trackInfoTask = task;
						// When the task finishes, it calls showTrackInfo through the callback.
						task.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else
				{
					pendingItem = audioItem;
					TrackInfoListener callback = new Audio218940TrackInfoListener(this, audioItem);

					// If it's an asset file, use the AssetFileDescriptor API
					if (audioItem.isAsset() == true)
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try
						{
							String uri = audioItem.uri;
							String folderPath = playlist.folder;
							// Folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
							// folder uses the uri alone.
							String path = folderPath != null && "".equals(folderPath) == false ? folderPath + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// A failed open still shows the dialog with empty metadata, posted so
							// it runs after this prepare call returns.
							e.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Audio218940ShowTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else
					{
						// Read the info from the remote file
						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item there is nothing to fetch, so the progress dialog is
				// closed. The removal is posted rather than done during the dialog's own prepare.
				handler.post(new Audio218940TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Android doesn't report whether the setting was granted, so check it again
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Continue with the pending request
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Permission wasn't granted, so reset request values
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// Let the superclass handle the event
		super.onActivityResult(requestCode, resultCode, intent);
	}

	//
	// Implementation of the ItemClickListener
	//

	@Override
	public void onItemClick(int position)
	{
		// If it's one of our valid items
		if (position >= 0)
		{
			// Play the selected track
			playTrackAt(position);

			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	//
	// Implementation of the ContextMenuListener
	//

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An invalid position adds no items at all, not even a header.
		if (playlist != null && playlist.isValidIndex(position) == true)
		{
			// Get the item that was selected
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group ids 1 to 4 and 6 must match the cases in onContextItemSelected. The item
				// id carries the row position.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item is offered only on devices with phone telephony.
			if (ringtoneMenuEnabled == true && hasTelephony() == true)
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled == true)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled == true)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled == true)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//
	// Private implementation
	//

	///
	/// Click handler for all audio controls
	///
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			// See what button was clicked
			int viewId = view.getId();
			
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// The service always gets this activity's list before play, replacing whatever
					// list it held.
					audioService.setPlaylist(playlist);
					audioService.startIndex  = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the list's current row. With no list, index 0 is sent.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else  if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else  if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else  if (viewId == R.id.prev)
			{	// Previous track button
				// When the service plays this list, prev and next go to the service. Otherwise
				// only the list's cursor moves and the rows are redrawn.
				if (isCurrentPlaylistPlaying() == true)
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						// Move cursor and refresh
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else  if (viewId == R.id.next)
			{	// Next track button
				if (isCurrentPlaylistPlaying() == true)
				{
					Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						// Move cursor and refresh
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				if (viewId == R.id.indicator_shuffle)
				{	// Shuffle toggle button
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				else  if (viewId == R.id.indicator_repeat)
				{	// Repeat toggle button
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
					switch (repeatMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
                        default:break;
					}
				}
			}
		}
	}

	//
	// Private implementation
	//

	private void applyThemeColors(int textColor)
	{
		// If no text color was passed, get the color from the toolbar theme instead
		if (textColor == -1)
		{
			// 0 means the toolbar theme attribute is missing, so textColor keeps its current
			// value.
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			// Use the passed color
			this.textColor = textColor;
		}

		// Use the same color for the icons, or the theme's variant of it
		iconColor = this.textColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			// Icons start with the text color. A toolbar theme can give them a different shade.
			iconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
		}

		// Apply it to our music control buttons
		ImageView imageView = (ImageView) findViewById(R.id.play);
		// Play, pause, prev and next take textColor. Shuffle and repeat take iconColor.
		if (imageView != null)
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		// Color the track title and current time texts
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.textColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.textColor);

		// Color the prev/next track and shuffle/repeat icons
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

		// Color the total time
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.textColor);
	}

	private void savePlaylist()
	{
		// Hand the playlist to the playlist manager for saving
		Intent saveIntent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.action.SAVE", null, this, Audio218940_PlaylistManager.class);
		saveIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", "Audio218940_playlist.json");
		// The list travels through the manager's static slot, which is set before startService so
		// the service finds it. The intent carries only the file name.
		Audio218940_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void loadPlaylist(long maxAge)
	{
		// Load the playlist from disk
		Intent loadIntent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.action.LOAD", null, this, Audio218940_PlaylistManager.class);
		loadIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", "Audio218940_playlist.json");
		// maxAge is in milliseconds, for example 86,400,000 for one day.
		loadIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The refresh indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
	 * it.
	 */
	private void expandPlaylist()
	{
		// Create the intent to expand the playlist
		Intent reloadIntent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218940_PlaylistManager.class);

		// Give the playlist manager an empty playlist to expand
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio218940/playlist_695801_495624_218940";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		// An empty list with the same key is handed over, and the manager fills it from the
		// resource arrays below.
		Audio218940_PlaylistManager.setCurrentPlaylist(builder.build());

		// Set the playlist expander resources
		reloadIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218940_track_files);
		reloadIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218940_track_titles);
		reloadIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218940_track_descriptions);
		reloadIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218940_track_types);
		// Same file name as save and load, so the expanded list replaces the saved one.
		reloadIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", "Audio218940_playlist.json");
		reloadIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service
		startService(reloadIntent);

		// Show the refresh action while expanding
		showRefreshAction();
	}

	//
	// Public helper methods
	//

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio218940_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Shows the playlist in the RecyclerView.
	 */
	private void refreshTrackList()
	{
		// If we have a list view
		if (recyclerView != null)
		{
			// Set or update its data adapter
			if (recyclerView.getAdapter() == null)
			{
				// The adapter is created once. Later calls only give it the new list.
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218940));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				// If we have the adapter
				if (adapter != null)
				{
					// Refresh the adapter
					adapter.setPlaylist(playlist);
				}
			}

			// Load the list index from the preferences file
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// listIndex comes from savePlaybackPrefs in the same activity-private preferences
				// file. It is 0 when never saved.
				int listIndex = prefs.getInt("listIndex", 0);

				// Scroll the list to that index
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// If the first track should be played
			if (refreshPending == true && playlist != null && audioService != null)
			{
				boolean isPlayingNewList = playlist.isSame(audioService.getPlaylist());

				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different list. A paused matching list keeps its
				// position.
				if (audioService.isStopped() == true || audioService.isPaused() == true && isPlayingNewList == false)
				{
					playTrackAt(0);
				}

				// Cleared whether or not playback started, so the request runs only once.
				refreshPending = false;
			}
		}
	}

	///
	/// Returns the Playlist Repeat mode, reading the saved
	/// setting first
	///
	/// @return The currently selected Playlist Repeat mode
	///
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// First read the saved setting
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			// The default is OFF's name, so whenever preferences exist the result is never null
			// and the fallback below doesn't run. A stored name that isn't a RepeatMode constant
			// makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// If we have no saved setting
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	///
	/// Read the Playlist Shuffle mode
	///
	/// @return The currently selected Playlist Shuffle mode
	///
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// First read the saved setting
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			// Same rule as for the repeat mode, under the key PLAYLIST_MODE: the default name
			// keeps the result non-null, and an unknown stored name makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If we have no saved setting
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	///
	/// Saves the list position and playback state to the activity's preferences file
	///
	private void savePlaybackPrefs()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so 0 is stored instead.
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	///
	/// Checks whether our playlist is the one in the audio service
	///
	/// @return True if the audio service has our playlist
	///
	private boolean isCurrentPlaylistPlaying()
	{
		// Uses Playlist.isSame rather than object identity.
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) == true);
	}

	///
	/// @return True if the app may write system settings, false otherwise
	///
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(this) == true)
			{
				return true;
			}
		}
		else
		{
			// Before API 23 (M) there is no runtime grant for system settings, so writing is
			// always allowed.
			return true;
		}

		return false;
	}

	///
	/// Checks whether the device is a phone or a wifi-only tablet
	///
	/// @return True if it's a phone, false if it isn't
	///
	private boolean hasTelephony()
	{
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as no
		// telephony.
		return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	///
	/// If the menu item is available, then show the refresh progress;
	/// if the menu item isn't available, then raise the flag for showing it
	///
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			// The indicator is shown now, so the pending flag is cleared.
			progressWhenReady = false;
		}
		else
		{
			// The menu has not been created yet,
			// so flag the desire for showing it
			progressWhenReady = true;
		}
	}

	///
	/// Hides the refresh progress, and clears the flag
	///
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared even without a menu item, so a later menu creation doesn't show the indicator.
		progressWhenReady = false;
	}

	///
	/// Updates the seek bar state and listener.
	///
	void updateSeekBar()
	{
		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying() == true)
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared() == true)
				{	// Valid playback duration, so set the seek bar values
					// Max is the duration, so progress, broadcast positions and seekTo all share
					// the service's position unit.
					seekBar.setMax(audioService.getDuration());

					// Get the now playing text if we don't have it yet
					if (trackTitleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}

					// Set the current position in the seek bar and text view
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Set the total duration text
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying() == true)
					{	// Playback is running, update the display in 1s intervals
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{	// No playback duration
					// Without a duration the bar stays at 0 and no updater is posted.
					seekBar.setProgress(0);
				}

				// Set the seek bar's listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
		 			public void onProgressChanged(SeekBar aSeekBar, int progress, boolean fromUser)
					{	// Set the new seek position if the user moved the bar
						if (fromUser == true && audioService != null)
						{
							// A drag while another list plays only updates the text; the service
							// isn't seeked.
							if (isCurrentPlaylistPlaying() == true)
							{
								audioService.seekTo(progress);
							}

							// Show the new playback position
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar aSeekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar aSeekBar) {}
				});

				// Update the play and pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
		    else
		    {	// Our playlist isn't playing; disable seek bar
	        	// Disabled so the bar can't be dragged while another list, or nothing, plays.
	        	seekBar.setEnabled(false);
	        }
		}
	}

	///
	/// Updates the visibility of play and pause buttons
	///
	/// @param isPlaying Playback state
	///
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while playing and while the service holds this list. Exactly one of the
		// two buttons is visible.
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause == true)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause == true)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewStatusUrl(String uri)
	{
		// False for a null URI. True when the URI differs from the stored lastBadStatusUrl.
		return uri != null && uri.equals(lastBadStatusUrl) == false;
	}

	///
	/// Returns true if the cached file of the given URI exists
	///
	private boolean isCachedFilePresent(String uri)
	{
		// False without a bound cache service, or for a null or empty URI.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	private String getSoundTypeName(int type)
	{
		String soundTypeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundTypeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundTypeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}

			default:
				// Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, which are the only
				// values the callers pass.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	///
	/// Sets the track's title text and stores it for later retrieval
	/// 
	private void setTrackTitleText(String text)
	{
		// Store the text
		statusText = text;

		// Get a reference to the text view if it's ready 
		if (trackTitleView == null)
		{
			// The text is stored even before the view exists, so onSaveInstanceState keeps it and
			// onCreate applies it again.
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		// Set the text if we have a text view
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	///
	/// Sets the current playback position text. 
	/// 
	private void setCurrentTimeText(String text)
	{
		// Get a reference to the text view if it's ready 
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		// Set the text if we have a text view
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	///
	/// Sets the total duration text. 
	/// 
	private void setTotalTimeText(String text)
	{
		// Get a reference to the text view if it's ready 
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		// Set the text if we have a text view
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	///
	/// Resets the seek bar and the current time text
	///
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	///
	/// Starts blinking the current time text
	///
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	///
	/// Stops the blinker and makes the current time text visible
	///
	private void stopBlinking()
	{
		// The timer is stopped only once the time view has been found, because the visibility
		// reset needs that view.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	///
	/// Updates the shuffle mode and repeat mode icons
	///
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	static String buildEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	///
	/// Builds the track's share label
	/// 
	/// @param audioItem Track to build the label for
	/// 
	/// @return The label text
	///
	private String buildTrackLabel(AudioItem audioItem)
	{
		// Builds "Title (Album, Artist, Year)" and drops missing parts: no album gives "Title
		// (Artist, Year)", only a year gives "Title (Year)". An empty title falls back to the URI.
		String label = "";
		if (audioItem != null)
		{
			// Get the title, album, artist and year
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				label = title;
				if (hasAlbum == true || hasArtist == true || hasYear == true)
				{
					label += " (";
					if (hasAlbum == true)
					{
						label += album;
						if (hasArtist == true)
						{
							label += ", " + artist;
						}
						if (hasYear == true)
						{
							label += ", " + year;
						}
					}
					else
					{
						if (hasArtist == true)
						{
							label += artist;
							if (hasYear == true)
							{
								label += ", " + year;
							}
						}
						else
						{
							if (hasYear == true)
							{
								label += year;
							}
						}
					}
					label += ")";
				}

				// If this is a podcast item, append its URL
				if (audioItem.hasShareableUri() == true)
				{
					// A podcast appends its URI after a space, for example "Title (Album) uri".
					if (label.length() > 0)
						label += " ";
					label += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					label = audioItem.uri;
				}
			}
		}

		// Set the output string
		label = getString(R.string.listening_to, label);
		// The label is wrapped in the listening_to string even when it is empty.
		return label;
	}

	private void requestStoragePermission(final int requestCode, final int trackIndex)
	{
		// Stored first, so the rationale dialog, onRequestPermissionsResult and onActivityResult
		// all see the same request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// If we don't have permission yet
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user, then request the permission
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the stored code. Backing out of the dialog clears it.
								ActivityCompat.requestPermissions(Audio218940.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Already granted, so the sound is set at once and the pending values are cleared.
			switch (requestCode)
			{
				case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_RINGTONE:
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_ALARM:
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
				{
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults)
	{
		// An empty grantResults array, as from an interrupted request, counts as denied.
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_RINGTONE:
			{
				// Check whether the permission was granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
			{
				// Check whether the permission was granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSIONS_REQUEST_EXTERNAL_STORAGE_ALARM:
			{
				// Check whether the permission was granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				// Handle other requests
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Reset the request and ID
		pendingRequestCode = -1;
		// Pending values are cleared for every request code, granted or not.
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Ask the user to turn the setting on
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own write-settings page. The result
						// arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:com.pelbetia.ninjaopovespa.nellakharisma"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}

					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setTrackAsSound(int trackIndex, final int soundType)
	{
		// Make sure external media is available
		String state = Environment.getExternalStorageState();
		// The checks run in this order: storage mounted, list present, index valid, not a live
		// stream, and ringtones only on phones.
		if (Environment.MEDIA_MOUNTED.equals(state) == false)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
		else
		{
			// Make sure we have a playlist
			if (playlist != null)
			{
				// Get the item if the index is valid
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex) == true)
				{
					item = playlist.getItem(trackIndex);
				}

				// If the item is valid
				if (item != null)
				{
					// Make sure we don't have a live stream
					if (item.type.isLiveStream() == true)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() == false && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Call a service to set the sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.AUDIO_ITEM", item);
						// The list's folder is passed along with the item.
						intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	///
	/// Plays the track at the specified index
	/// 
	/// @param index The track's 0-based index
	///
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			// The index is set before the adapter lookup, so the list's cursor moves even when no
			// service is bound.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// A missing adapter means no item is found and nothing plays.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (audioItem != null && audioService != null)
		{
			// Copy the playlist to the service
			audioService.setPlaylist(playlist);
			// The queue position is reset and autoplay turned off before every play request.
			audioService.startIndex  = 0;
			audioService.setAutoPlay(false);

			// Start it
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so the next title update looks the view up again.
			trackTitleView = null;

			// If the service isn't bound yet, bind it now; otherwise update the seek bar
			if (serviceBound == false)
			{
				// Binds with the same play intent. Playback itself was already requested through
				// startService above.
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Already bound, so the seek bar and buttons are refreshed now.
				updateSeekBar();
			}
		}
	}

	///
	/// Hands the given playlist to the audio service, keeping the service's
	/// current track and playback state
	///
	private void restoreServicePlaylist(Playlist list)
	{
		// Does nothing without a service or a list. The playlist receiver calls this before it
		// refreshes the rows.
		if (audioService != null && list != null)
		{
			// Get the audio service's playlist
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();

				// This block runs only when the service's list is not the same list as the
				// playlist field; the current track's position is then carried over to the
				// incoming list.
				if (servicePlaylist.matches(playlist) == false)
				{
					// Leave the service alone if it plays another list
					if (servicePlaylist.isSame(list) == false)
					{
						// A service list that doesn't match the incoming one belongs to other
						// content, so returning here leaves both its list and its playback alone.
						return;
					}

					// Get the service's playlist position
					int position = servicePlaylist.getCurrentIndex();

					// If the service's playing track isn't the one currently on that position
					if (position == -1 || AudioItem.areSame(list.getItem(position), audioService.getCurrentItem()) == false)
					{
						// Get the track that's playing in the service
						AudioItem audioItem = audioService.getCurrentItem();

						// With no current item there is nothing to look up, so the position
						// becomes -1 and the list's index is left unchanged below.
						if (audioItem != null)
						{
							// Find its index in the list
							position = list.indexOf(audioItem);

							// If we didn't find it, search the item's URI in the list
							if (position == -1)
							{
								// Lookup by object comes first, then by URI string, so a reloaded
								// item with the same address still maps to its row.
								position = list.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							position = -1;
						}
					}

					// Set the list to that position
					if (list.isValidIndex(position) == true)
					{
						// An invalid position, including -1 from a failed search, leaves the
						// list's current index untouched.
						list.setCurrentIndex(position);
					}
				}

				// Restore the list's last playback state
				list.playerState = audioService.getState();
			}

			// Set the list in the audio service
			audioService.setPlaylist(list);
			// The list is set whenever a service and list exist, also when the service had no list
			// before, and the queue position always restarts at 0.
			audioService.startIndex = 0;
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// If we have the ImageView
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			// Set the new view per the mode
			switch (repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					// ONE_TRACK and ALL_TRACKS use textColor, while OFF uses iconColor.
					imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// If we have the ImageView
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			// Set the new view per the mode
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					// SHUFFLE keeps the current drawable and only changes its tint.
					imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	///
	/// Shows a confirmation dialog and returns the OK / Cancel status
	/// in the passed OnClickListener with its 'which' value
	/// 
	/// @param message Message to show
	/// @param listener Callback OnClickListener to send the result to
	/// @param cancelListener Callback OnCancelListener to notify the dialog has been cancelled
	/// 
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons. Callers tell them apart by the which value.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(listener).setNegativeButton(listener).setOnCancelListener(cancelListener).create().show();
	}

	///
	/// Shows a short toast, reusing the same toast object
	///
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so quick mode changes replace its text instead of queuing
			// several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	///
	/// Sets the current shuffle mode and saves it to preferences
	/// 
	/// @param shuffleMode Shuffle mode to set
	/// @param toastText Optional toast text to show
	///
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// Set the shuffle mode in the current playlist
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// If the playlist has been set to shuffle, re-shuffle it
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Every switch to SHUFFLE shuffles the list again.
				playlist.shuffle();
			}
		}

		// Set it in the audio service's playlist
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// If the playlist has been set to shuffle, re-shuffle it
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service's list already has the same order as ours (for example, the
				// list shuffled just above), it isn't shuffled a second time.
				if (playlist == null || servicePlaylist.hasSameTracks(playlist) == false)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the shuffle icon
		updateShuffleIcon(shuffleMode);

		// Write the selected mode to the shared preferences
		SharedPreferences prefs = getSharedPreferences("com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// Written synchronously under the key that getShuffleMode reads back.
				editor.commit();
			}
		}

		// If we got a text
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	///
	/// Sets the current repeat mode and saves it to preferences
	/// 
	/// @param repeatMode Repeat mode to set
	/// 
	/// @param toastText Optional toast text to show
	///
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Set the repeat mode in the audio service
		if (audioService != null)
		{
			// The service gets the mode through its setter, the list through its field.
			audioService.setRepeatMode(repeatMode);
		}

		// Set the repeat mode in the current playlist
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Update the repeat icon
		updateRepeatIcon(repeatMode);

		// Write the selected mode to the shared preferences
		SharedPreferences prefs = getSharedPreferences("com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by name, which getRepeatMode passes to valueOf.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// If we got a text
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	///
	/// Shows the track information for an item
	///
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata result)
	{
		// We're no longer running
		trackInfoTask = null;
		// Cleared before posting. The UI work below goes through the main-thread handler, so it
		// runs there whichever thread delivers the callback.
		pendingItem = null;
		
		// If the activity has a handler
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the progress dialog
					removeDialog(3);

					// If we got valid metadata
					if (result != null && result != TrackMetadata.empty())
					{
						// Build the title string
						String nl = System.getProperty("line.separator");
						// The stream title is appended after a blank line, giving "Name", empty
						// line, "Stream title".
						if (result.getTitle().length() > 0)
							trackInfoTitle = audioItem.title + nl + nl + result.getTitle();
						else
							trackInfoTitle = audioItem.title;
						// A non-zero onlineStatus means online. Each line comes from a formatted
						// string resource.
						trackInfoShoutcast = (result.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
												getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
												getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
												getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
												getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						// No information available
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// This metadata never carries artist, album or year, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// Show the track info right away
					showingTrackInfo = true;
					// showingTrackInfo is set first because onPrepareDialog only fills the fields
					// while it is true.
					showDialog(2);

					isNewStatusUrl(audioItem.uri);
				}
			});
		}
	}

	///
	/// Forgets the finished track info fetch, so a save does not restart it
	///
	void resetTrackInfo()
	{
		trackInfoTask = null;
		pendingItem = null;
	}

	///
	/// New track info shows from its top; onPrepareDialog fills the views
	///
	void updateTrackInfo()
	{
		trackInfoScrollY = 0;
	}
}
