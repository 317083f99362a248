/*
 * Shows a list of audio tracks with play, pause, skip, seek, shuffle and repeat controls, and
 * forwards those controls as start intents to a bound AudioService. The playlist comes from one of
 * two places: the PlaylistManager service, which loads it from a saved JSON file or expands it
 * from resource arrays and replies by broadcast, or a direct build from the same resource arrays.
 * onStart binds the playback service and registers three receivers, onServiceConnected reconciles
 * this playlist with the service's own, and onStop saves the playlist, unbinds and unregisters.
 * Shuffle and repeat modes are stored in shared preferences and copied into both playlists.
 * Long-pressing a track can set it as a system sound after permission checks, share it, or fetch
 * its details into dialog 2, while dialog 3 shows a spinner during the fetch.
 */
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

/** The main activity for music files. */
public class Audio218944 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist on screen. It stays null until a load, expansion or resource build finishes, so
	 * every user of it checks for null first. onServiceConnected may swap it for the service's own
	 * object when both have the same id.
	 */
	private Playlist playlist;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The sound request (1 ringtone, 2 notification, 3 alarm) and the playlist index to use with
	 * it. Both are kept here while a permission dialog or the settings screen is open, and -1 in
	 * both means no request is waiting. Each finish or cancel path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * When true, the first point at which the playlist and the service are both present starts
	 * track 0 and clears the flag. Those points are onServiceConnected and refreshPlaylistAdapter.
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * A single Toast is reused by showToast, so a new message replaces the text on screen instead
	 * of queuing behind the last one.
	 */
	private Toast toast = null;
	/**
	 * Filled in by cacheConnection. The context menu cache actions call cacheService directly when
	 * it is set and otherwise send start intents to AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * applyThemeColors recomputes both colors. Controls use activeColor when on, and the shuffle
	 * and repeat indicators use inactiveColor when off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * The fields from here down to statusText hold the track info dialog's content. showTrackInfo
	 * fills them, onSaveInstanceState and onCreate carry them across recreation, and
	 * onPrepareDialog copies them into the views of dialog 2.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	String statusText;
	/**
	 * The item whose details are being fetched. It is set before showDialog(3), read by
	 * onPrepareDialog to start the task, and saved as a parcelable so the fetch can start again
	 * after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a write on one thread is seen by reads on others. isNewStatusUrl
	 * compares against it, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadStatusUrl;
	// The view shown in the track info dialog.
	private View trackInfoView;
	/**
	 * True when the resource arrays describe a playlist that PlaylistManager must expand. It
	 * decides whether onCreate asks the manager or builds the list itself, and whether onStop
	 * saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	// Cached copy of the default accent color.
	int defaultAccentColor = -1;
	// Menu options.
	private MenuItem refreshItem;
	// Flag to start progress indicator when menu item is visible.
	private boolean progressWhenReady;
	// Visibility of the refresh menu item.
	private boolean needRefreshAction;
	// Receiver for intents sent by AudioService.
	private AudioServiceReceiver audioServiceReceiver;
	// Receiver for intents sent by SetRingtoneService.
	private SetRingtoneReceiver ringtoneReceiver;
	// Receiver for intents sent by PlaylistManager class
	private PlaylistManagerReceiver playlistReceiver;
	// Controls the music in AudioService.
	private ImageButton playButton;
	/**
	 * These views are looked up lazily and cached. Setting titleView to null makes the next
	 * updateSeekBar call rewrite the title from the service.
	 */
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	// Menu item state cache.
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	// True if AudioService is bound to this activity.
	private boolean serviceBound = false;
	// True if binding was requested.
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Flipped on every blink tick. True means the next tick makes the time view visible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it, the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheLoader pendingLoad;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The display rotation as it was in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Runs when the playback service binds. It keeps the service reference, brings the seek bar
	 * and indicators up to date, and settles which playlist object the service and the activity
	 * share.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				final ComponentName className,
				final IBinder binder) {
			// The binder must be a ServiceBinder whose serviceRef yields an AudioService, or the
			// casts throw ClassCastException.
			audioService =
					(AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Sync the playback seek bar to the AudioService.
			updateSeekBar();
			// Always start blinking if the state is paused.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// There are three cases. A service with no tracks gets this playlist with autoplay
			// off. A service holding a playlist with the same id has its object adopted here and
			// by the adapter, so both sides share one index and one player state. A service
			// playing some other playlist is left alone.
			if ((playlist != null) && (audioService != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// No current playlist, so activity should send one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSame(servicePlaylist)) {
					// Change current playlist to the service playlist.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Play if refresh was pending before binding.
				if (refreshPending) {
					// Starts track 0 when onCreate or a load asked for playback before the service
					// was bound.
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Indicator state comes from preferences, not from the service, so it matches what the
			// user last chose.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag changes here; the audioService reference is kept until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				final ComponentName className,
				final IBinder binder) {
			// Once bound, the cache service loads its index file "Audio218944_cache.dat" before
			// any cache action uses it.
			cacheService =
					(AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.loadCache("Audio218944_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(
				final ComponentName className) {
			cacheBound = false;
			// A load still waiting for the cache service is dropped along with the connection.
			pendingLoad = null;
		}
	};

	// Used to blink the current time view.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Toggling visibility, not the text, keeps the time label in place, so the layout
				// does not jump. Callers that stop the timer set the view back to VISIBLE.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Used to update the progress display if the seek bar is showing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 means the service has none. The seek bar still receives -1,
					// which ProgressBar clamps to its minimum, and the label reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Inside the anonymous class, this means the Runnable, so the outer
						// instance is named to reach the field.
						seekBar.postDelayed(Audio218944.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Formats the label for a track.
	 */
	private String formatTrackLabel(final AudioItem item) {
		// Examples: title "Song", artist "Ann" and year "1999" give "Song (Ann, 1999)". A title
		// alone gives "Song". An untitled item gives its URI with no extras. A remote or live item also
		// gets its URI appended after a space. The result is then wrapped in
		// R.string.listening_to.
		String label;
		// A null item gives an empty label, which is still wrapped in R.string.listening_to, so
		// the result is not empty even then.
		if (item != null) {
			label = item.title;
			if ((label == null) || (label.length() <= 0)) {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					label = item.uri;
				} else {
					label = "";
				}
			} else {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean isArtist = (artist != null)
						&& (artist.length() > 0);
				final boolean isAlbum = (album != null)
						&& (album.length() > 0);
				final boolean isYear = (year != null)
						&& (year.length() > 0);
				// With no artist, an album and a year give "Song (Best, 1999)". All three give
				// "Song (Ann, Best, 1999)".
				if (isArtist || isAlbum || isYear) {
					label = label + " (";
					if (isArtist) {
						label += artist;
						if (isAlbum) {
							label += ", " + album;
						}
						if (isYear) {
							label += ", " + year;
						}
					} else if (isAlbum) {
						label += album;
						if (isYear) {
							label += ", " + year;
						}
					} else if (isYear) {
						label += year;
					}
					label += ")";
				}
				if (item.hasShareableUri()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			}
		} else {
			label = "";
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Pulls up permission dialog for storage access, if needed.
	 *
	 * @param requestCode
	 *            the permission request code
	 * @param itemId
	 *            the audio item for the ringtone or notification
	 */
	private void ensureStoragePermission(final int requestCode,
										 final int itemId) {
		// The request is stored before the check because the rationale dialog and
		// onRequestPermissionsResult finish the work later and need to know which sound and which
		// item.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {
			// The request codes match the context menu group ids 1 to 3 and map to the three
			// RingtoneManager types.
			switch (requestCode) {
				case 1:
					setAsSound(itemId,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemId,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemId,
							RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// When permission was already granted, the work is done at once, so the pending
			// request is cleared here.
			pendingRequestCode = -1;
			pendingItemId = -1;
		} else {
			// After an earlier refusal, the user first sees an explanation. Yes requests the
			// permission under the stored code, and the reply goes to onRequestPermissionsResult.
			// No or cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio218944.this,
												new String[] { Manifest.permission.
														WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				// With no explanation needed, the system prompt appears at once and its result
				// also arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(
						this, new String[] { Manifest.permission.
								WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
	}

	/**
	 * Requests the PlaylistManager to load a playlist.
	 *
	 * @param maxAgeMillis
	 *            maximum age of the saved playlist in milliseconds
	 */
	private void startPlaylistLoad(final long maxAgeMillis) {
		// The reply comes as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver expand the list from resources. onCreate passes a maximum age of
		// 0 when track info is open or pending.
		final Intent intent = new Intent(
				"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.action.LOAD",
				null, this, Audio218944_PlaylistManager.class);
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME",
				"Audio218944_playlist.json");
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the track information.
	 *
	 * @param item
	 *            the audio item
	 * @param metadata
	 *            the metadata to show, or TrackMetadata.empty() or null if
	 *            none is available
	 */
	void showTrackInfo(final AudioItem item,
							   final TrackMetadata metadata) {
		// The pending item is cleared first, so a state save before the posted runnable runs does
		// not start the fetch again.
		clearPendingTrackInfo();
		if (handler != null) {
			// The dialog work is posted, so it runs on the handler's thread after the current
			// callback returns. The progress dialog can still be in onPrepareDialog when this is
			// called.
			final Runnable infoShower = new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog, so a later showDialog(3) creates a fresh
					// spinner and onPrepareDialog fetches again.
					removeDialog(3);
					// Store the metadata.
					if ((metadata == null) ||
							(metadata == TrackMetadata.empty())) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						// Example: item title "Radio" with metadata title "Now: Song" gives
						// "Radio", two line separators, then "Now: Song". An empty metadata title
						// leaves only "Radio".
						final String lineSeparator = System.getProperty(
								"line.separator");
						if (metadata.getTitle().length() > 0) {
							trackTitle = item.title + lineSeparator + lineSeparator +
									metadata.getTitle();
						} else {
							trackTitle = item.title;
						}
						String onlineStatus;
						// Any nonzero onlineStatus counts as online.
						if (metadata.onlineStatus != 0) {
							onlineStatus =
									getString(R.string.metadata_status_online);
						} else {
							onlineStatus =
									getString(R.string.metadata_status_offline);
						}
						// The stream section has five lines joined by the system line separator:
						// the online status, the current and unique listeners, the peak listeners,
						// the maximum listeners, and the bitrate.
						trackShoutcast = onlineStatus + lineSeparator +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}
					// Blank artist, album and year make onPrepareDialog hide those three sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onCreateDialog builds dialog 2 once, and onPrepareDialog refills it from the
					// fields above each time it is shown.
					showDialog(2);
					isNewStatusUrl(item.uri);
				}
			};
			handler.post(infoShower);
		}
	}

	/**
	 * Forgets the finished fetch, so onSaveInstanceState no longer saves a pending item.
	 */
	void clearPendingTrackInfo() {
		this.trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * New track info shows from its top; onPrepareDialog fills the views.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Updates the indicators for shuffle mode in the music controls.
	 *
	 * @param mode
	 *            the shuffle mode in use
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton indicator =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE only recolors the current drawable with the active color. Every other mode
			// resets the shuffle drawable and dims it.
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the shuffle mode for a playlist and the cached value.
	 *
	 * @param mode
	 *            the shuffle mode to set
	 * @param message
	 *            an optional toast message or null/empty to omit it
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode,
								final String message) {
		// The activity's list is reshuffled each time SHUFFLE is chosen, even if shuffle was
		// already on.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's list is shuffled only when hasSameTracks does not report the same tracks
		// as the activity's list, which was just shuffled above. This keeps a shared list from
		// being shuffled twice.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// The preference file and the "PLAYLIST_MODE" key are the ones getShuffleMode reads. The
		// mode is stored by its enum name() and read back with valueOf. commit() writes
		// synchronously.
		final SharedPreferences settings = getSharedPreferences(
				"com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Updates the indicators for repeat mode in the music controls.
	 *
	 * @param mode
	 *            the repeat mode in use
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView indicator =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// OFF shows the plain repeat icon dimmed. ONE_TRACK switches to the repeat-one icon in
			// the active color. ALL_TRACKS shows the plain icon in the active color.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode for a playlist and the cached value.
	 *
	 * @param mode
	 *            the repeat mode to set
	 * @param message
	 *            an optional toast message or null/empty to omit it
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode,
							   final String message) {
		// The service gets the mode through its setter, the activity's list through its field, and
		// preferences under "REPEAT_MODE", so all three agree.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences settings = getSharedPreferences(
				"com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shows and handles a yes/no dialog.
	 *
	 * @param message
	 *            the dialog message
	 * @param buttonListener
	 *            the listener for button clicks
	 * @param cancelListener
	 *            the listener for cancellation
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener buttonListener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons and tells them apart by the which argument. A
		// cancel goes to the separate cancel listener.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(buttonListener)
				.setNegativeButton(buttonListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Updates the state of the play and pause buttons.
	 *
	 * @param isPlaying
	 *            true if the playback state is "playing"
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Pause is shown only while the service is playing this playlist. In every other case,
		// play is shown, so exactly one of the two is visible.
		final boolean playingThisPlaylist =
				isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false if the URL equals the last bad URL, otherwise true.
	 */
	private boolean isNewStatusUrl(final String uri) {
		// A null URI returns false, so no fetch starts without an address.
		return ((uri != null) && !(uri.equals(lastBadStatusUrl)));
	}

	/**
	 * Hands a newly loaded playlist to the AudioService, keeping the current
	 * track position if the service is playing a matching playlist.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Does nothing without a connected service or a new list. If the service has no playlist,
		// it gets the new one with no index matching.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// If the service's list already matches the activity's current list, no index work
				// is needed. If it matches neither that list nor the new list's id, the service is
				// playing something else, so the method returns before handing anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					// Index resolution: use the service playlist's current index if the new list
					// holds the track the service is on there, otherwise look that track up in the
					// new list, first as an item, then by URI. For example, if the service is on
					// the track at position 4 and the new list has it at 6, the new list's current
					// index becomes 6.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.areSame(
									newPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						final AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes on the service's playing, paused or stopped state, so the
				// adapter and savePlaybackPosition see the right state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Prompts the user to obtain WRITE_SETTINGS permission.
	 *
	 * @param requestCode
	 *            the permission request code
	 * @param itemId
	 *            the audio item for the ringtone or notification
	 */
	private void requestWriteSettingsPermission(final int requestCode,
												final int itemId) {
		// Yes opens the system screen that lets this package write settings, with request code 50.
		// onActivityResult then rechecks and goes on to ensureStoragePermission with the stored
		// request.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.pelbetia.ninjaopovespa.nellakharisma"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * Displays a toast message.
	 *
	 * @param message
	 *            the message to display
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			// The Toast is created once with empty text and reused. Null or empty messages show
			// nothing.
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
	 * Applies the colors for the audio theme.
	 *
	 * @param themeColor
	 *            the foreground color or -1 to use the toolbar theme's
	 */
	private void applyThemeColors(final int themeColor) {
		// -1 means the text color of the toolbar theme is used. If the theme attribute resolves to
		// 0, activeColor keeps its previous value.
		if (themeColor == -1) {
			final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = themeColor;
		}
		// Without a toolbar theme to dim against, inactiveColor is the same as activeColor.
		inactiveColor = activeColor;
		final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(
					ThemeUtils.getThemedContext(this, theme), activeColor);
		}
		final ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		final TextView current = (TextView)findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(activeColor);
		}
		final ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Both indicators start dimmed here. updateShuffleIndicator and updateRepeatIndicator
		// later give the active color to whichever mode is on.
		final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeColor);
		}
	}

	/**
	 * Sets the selected item as the system sound for the specified type.
	 *
	 * @param itemId
	 *            the position of the audio item in the playlist
	 * @param type
	 *            RingtoneManager.TYPE_RINGTONE or TYPE_NOTIFICATION or
	 *            TYPE_ALARM
	 */
	private void setAsSound(final int itemId, final int type) {
		// The checks run in order: external storage mounted, playlist present, index valid, not a
		// live stream, and, for ringtones only, a phone radio. The first failed check shows its
		// toast and stops.
		if (!Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			// An index outside the playlist becomes null and produces the "could not get selected
			// item" toast.
			final AudioItem item = (playlist.isValidIndex(itemId)) ?
					playlist.getItem(itemId) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else {
					if (!hasPhoneService() &&
							(type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, the playlist folder and the sound
						// type. Its outcome comes back as a RINGTONE_SET or ERROR broadcast.
						final Intent intent = new Intent(
								this, SetRingtoneService.class);
						intent.putExtra(
								"com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the total time text view label.
	 *
	 * @param label
	 *            the label
	 */
	private void setTotalTimeText(final String label) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(label);
		}
	}

	/** Plays the track at the specified index in the playlist. */
	private void playTrackAt(final int index) {
		// The current index is set first, so the playlist given to the service already points at
		// the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ?
				(AudioItem)adapter.getItem(index) : null;
		// Without a connected service nothing starts and only the index moves. The adapter lookup
		// only confirms that the position exists.
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			// The index is also sent in the intent, so the service starts from this track even if
			// its own list index differs.
			playIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached title view makes updateSeekBar, here or after binding, call
			// setTrackTitle with the service's now-playing text.
			titleView = null;
			// If the service was started but not yet bound, a bind is requested here.
			// updateSeekBar then runs in onServiceConnected rather than now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Sets the current time text view label.
	 *
	 * @param label
	 *            the label
	 */
	private void setCurrentTimeText(final String label) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(label);
		}
	}

	/** Returns the analytics event name for this activity type. */
	private static String getAnalyticsEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/** Returns the display name of the specified sound type. */
	private String getSoundTypeName(final int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are accepted. Callers pass only those
				// constants.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/** Sets the track title string. */
	private void setTrackTitle(final String title) {
		// statusText is kept even when the view is missing. onSaveInstanceState saves it, and the
		// Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with R.string.no_track.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Requests the PlaylistManager to expand the list.
	 */
	private void expandPlaylist() {
		// The application context is used, so the request does not hold this activity.
		final Intent intent = new Intent(
				"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio218944_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		// This id must equal the one in onCreate's resource build, because isSame compares
		// playlists by id and the service must recognise both as the same list.
		builder.id = "Audio218944/playlist_695801_495624_218944";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		// The manager reads its input list from this static slot. The empty builder output, with
		// this id and the current modes, must be set before startService.
		Audio218944_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio218944_track_files);
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio218944_track_titles);
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio218944_track_descriptions);
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio218944_track_types);
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME",
				"Audio218944_playlist.json");
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		// The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR with status
		// ERROR_EXPANDING.
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Re-initializes the adapter for the recycler, creating a new one if
	 * necessary.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			// The adapter is created once. Later loads only swap its playlist, so the scroll state
			// and listeners survive.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, playlist,
						R.layout.audio_list_row_audio218944));
			} else {
				final PlaylistAdapter adapter =
						(PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Uses this activity's private preferences. The "listIndex" value is the first fully
			// visible row saved by savePlaybackPosition, and 0 is used when nothing was saved.
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final int index = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// A pending refresh plays track 0 only when the service is stopped, or paused on
			// another playlist. A pause on this same playlist is left as it is. The flag is
			// cleared either way.
			if (refreshPending && (playlist != null) &&
					(audioService != null)) {
				final boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/** Returns the repeat mode from various sources. */
	private Playlist.RepeatMode getRepeatMode() {
		// Preferences are read first, with OFF as the default. valueOf never returns null and
		// throws IllegalArgumentException on an unknown stored name, so the fallbacks below are
		// reached only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences settings = getSharedPreferences(
				"com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/** Returns the shuffle mode from various sources. */
	private Playlist.ShuffleMode getShuffleMode() {
		// Works like getRepeatMode, with "PLAYLIST_MODE" and a default of SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences settings = getSharedPreferences(
				"com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the current list position and playlist state.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row. NO_POSITION, when no row is fully visible, is
			// saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// The player state and current track are saved only when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true if the displayed playlist is the one used by the
	 * AudioService.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Playlists are compared by id with isSame, not by identity.
		return ((audioService != null) && (playlist != null) &&
				playlist.isSame(audioService.getPlaylist()));
	}

	/** Returns true if WRITE_SETTINGS is enabled. */
	private boolean canWriteSettings() {
		// Before API 23 (M) writing system settings needs no runtime grant, so it counts as
		// allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true;
	}

	/** Returns false if this hardware cannot make telephone calls. */
	private boolean hasPhoneService() {
		boolean hasService;
		final TelephonyManager mgr =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no TelephonyManager is treated as able to make calls, so the ringtone
		// option stays available.
		if (mgr == null) {
			hasService = true;
		} else {
			hasService =
					(mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasService;
	}

	/**
	 * Shows the progress on the refresh action of the options menu.
	 */
	private void showRefreshSpinner() {
		// The refresh item exists only after onCreateOptionsMenu and only when needRefreshAction
		// is true. Until then the request is kept in progressWhenReady.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			// The menu is not ready yet, so start it when it is.
			progressWhenReady = true;
		}
	}

	/**
	 * Removes the progress from the refresh action.
	 */
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/** Sets up the seek bar display and links it to the playback. */
	void updateSeekBar() {
		// Looked up on every call, because onStop sets the cached reference to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service holds this playlist. Otherwise it is
			// disabled so a drag cannot seek another playlist's track.
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// Before the player is prepared, the duration is not set and progress is reset to
				// 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the progressUpdater loop, which keeps running while the service
						// is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. Progress changes from code are ignored,
				// so the updater's setProgress calls do not seek.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onStartTrackingTouch(final SeekBar bar) {}
					@Override public final void onStopTrackingTouch(final SeekBar bar) {}
					@Override public final void onProgressChanged(final SeekBar bar,
																  final int progress, final boolean fromUser) {
						// A user drag always updates the time label, but it seeks only while this
						// playlist is the one playing.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(
									TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/** Requests the PlaylistManager to save the current playlist. */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.action.SAVE",
				null, this, Audio218944_PlaylistManager.class);
		intent.putExtra(
				"com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME",
				"Audio218944_playlist.json");
		// The manager saves whatever is in its static slot, so the slot is set to this playlist
		// before the request.
		Audio218944_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Plays the clicked track. */
	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/** Creates a context menu for the specified audio item. */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		// Each item's group id names the action and its item id carries the playlist index.
		// onContextItemSelected reads both back.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone option is offered only on hardware that can make calls, the same check
			// setAsSound makes.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218944_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Returns a list of the parent classes. */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Called when a child activity returns. */
	@Override
	protected void onActivityResult(final int requestCode,
									final int responseCode, final Intent intent) {
		// 50 is the code used by requestWriteSettingsPermission. The result code is not used. The
		// grant is checked again, and if it is now allowed the stored request goes on to the
		// storage permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
					ensureStoragePermission(pendingRequestCode,
							pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Dispatches a click event. */
	@Override
	public void onClick(final View view) {
		// Dispatches on the view id. Every control except prev and next does nothing until the
		// service is connected.
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play gives the service this playlist and resumes at its current index, or 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent playIntent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise only this list's cursor moves and the rows are redrawn, with nothing
				// played.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter
								adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(
							audioService.getSkipAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter
								adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle switches between two states, decided by the stored mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/** Invokes the action for the selected context menu item. */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled;
		// The item id is the playlist index set in onCreateItemContextMenu. An id of -1 goes to
		// the superclass.
		final int index = item.getItemId();
		if (index != -1) {
			handled = true;
			switch (item.getGroupId()) {
				// Each sound option first checks for WRITE_SETTINGS, asking through the settings
				// screen if needed, then checks for storage permission, then calls setAsSound.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4: {
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String shareText = formatTrackLabel(audioItem);
								// formatTrackLabel wraps its label in R.string.listening_to, so
								// this fallback runs only if that wrapped text is empty.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											ColorUtils.getShareName(this, defaultAccentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Only the pending item is stored here. showDialog(3) leads to onPrepareDialog,
				// which starts the fetch for it.
				case 6:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Downloads a cacheable, non-live item. The bound cache service is used directly
				// when set, otherwise a DOWNLOAD intent is sent. Group 11 asks for autoplay and
				// group 12 does not, and the last download argument matches the AUTOPLAY extra.
				case 11:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isCacheable() &&
								!audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								final Intent intent = new Intent(
										"com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isCacheable() &&
								!audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								final Intent intent = new Intent(
										"com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Copying an asset into the cache works only while the cache service is bound.
				// There is no intent fallback.
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.copyAssetToCache(audioItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the chosen track.
				case 14:
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service holds.
				case 16:
					if ((audioService != null) && (playlist != null) &&
							playlist.isSame(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null) &&
							playlist.isSame(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
					break;
				// For the playing track, playback rewinds to 0 and the cache entry's play position is set
				// to 0. For other tracks only that position changes. The list is redrawn when
				// either happened.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean cacheChanged = false;
						if (playlist.isSame(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlayPosition(
										playlist.getUri(index), 0);
							}
							cacheChanged = true;
						} else if (cacheService != null) {
							cacheService.setPlayPosition(
									playlist.getUri(index), 0);
							cacheChanged = true;
						}
						if (cacheChanged) {
							final RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the item's cache entry, directly or through a DELETE intent.
				case 19:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.delete(audioItem.uri);
							} else {
								final Intent intent = new Intent(
										"com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Creates the view and handles its initial display.
	 *
	 * @param savedState
	 *            the bundle containing any saved state
	 */
	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		setToolbarTitle(R.string.Audio218944_activity_title);
		// Add playback controls.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated view keep the id from its layout resource instead of taking
			// the stub's id.
			stub.setInflatedId(ViewStub.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Every control routes its clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Adapter changes never resize the list view, so it skips a relayout on each
		// notifyDataSetChanged.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Cache default accent color.
		if (defaultAccentColor == -1) {
			// Computed once. The share fallbacks pass it to ColorUtils.getShareName.
			defaultAccentColor = ColorUtils.getDefaultColor(this);
		}
		// Restore state if any.
		boolean trackInfoActive;
		// Restores the track info, title, menu flags and expandable flag saved by
		// onSaveInstanceState.
		if (savedState != null) {
			showingTrackInfo =
					savedState.getBoolean("ShowingTrackInfo");
			lastBadStatusUrl =
					savedState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			// Counts as active if a fetch was pending or the info dialog was open.
			trackInfoActive = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackTitle = savedState.getString("TrackInfoTitle");
			trackAlbum = savedState.getString("TrackInfoAlbum");
			trackArtist = savedState.getString("TrackInfoArtist");
			trackYear = savedState.getString("TrackInfoYear");
			trackShoutcast =
					savedState.getString("TrackInfoShoutcast");
			trackDescription =
					savedState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady =
					savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}
		refreshPending = false;
		// If the manager is already loading or expanding, no new load starts. The result arrives
		// as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast once onStart registers the receiver.
		if (!Audio218944_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the list must be expanded is decided from the track type and file arrays. An
			// expandable list also shows the Refresh action.
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio218944_track_types,
							R.array.Audio218944_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With track info open or pending, 0 is passed instead of a day.
				startPlaylistLoad(
						(!showingTrackInfo && !trackInfoActive) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Set up the playlist from resources.
				final Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				// The same id expandPlaylist uses, so isSame treats lists from either path as one
				// playlist.
				builder.id = "Audio218944/playlist_695801_495624_218944";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio218944_track_files,
						R.array.Audio218944_track_titles,
						R.array.Audio218944_track_descriptions,
						R.array.Audio218944_track_types);
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// After recreation, the saved expandable and refresh flags are kept. On a fresh start
			// they are worked out again.
			if (savedState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio218944_track_types,
								R.array.Audio218944_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The manager's playlist is shown until its pending result replaces it.
			playlist = Audio218944_PlaylistManager.getCurrentPlaylist();
			// The manager may not have a list yet. In that case the adapter is created when its
			// broadcast arrives.
			if (playlist != null) {
				refreshPlaylistAdapter();
			}
			if (Audio218944_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.show(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation =
					display.getRotation();
		}
		// Colors come from the toolbar theme until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	/**
	 * Creates the track info and progress dialogs.
	 *
	 * @param id
	 *            the dialog ID
	 * @return the new dialog
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			// The info view is inflated once and kept in trackInfoView, so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable().
						setView(trackInfoView).
						setPositiveButton(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface di, final int whichButton) {
										// Closing the dialog by button or by cancel clears the
										// flag, so it is not shown again after recreation.
										showingTrackInfo = false;
									}
								}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface di) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			// An indeterminate spinner shown while track details load.
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface di) {
						// Cancelling stops the task and removes the dialog only when a task
						// exists. The next request then gets a new dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/** Creates the options menu. */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is on, the share item is forced into the toolbar with its icon. Otherwise
		// it is removed.
		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Show the Refresh action only if requested.
		if (needRefreshAction) {
			// Keeps the refresh item so the spinner methods can expand and collapse it, and starts
			// a spinner requested before the menu existed.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/** Cleans up the object. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the task stops it from delivering results to this finished activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Processes a menu selection.
	 *
	 * @param item
	 *            the selected item
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		String shareText;
		switch (item.getItemId()) {
			// The share text prefers the service's current title, skipping the no_track
			// placeholder, then the playlist's current item, then the share name ColorUtils gives
			// for the default accent color. Remote and live items add their URI.
			case R.id.share:
				shareText = "";
				// The service's text is used only once the service has prepared a track.
				if ((audioService != null) && audioService.isPrepared()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) &&
							(nowPlaying.length() > 0) &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem =
							audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if ((playlist != null) &&
						(playlist.getCurrentIndex() != -1)) {
					// Without a prepared service, the playlist's current item is used through
					// formatTrackLabel.
					final AudioItem currentItem =
							playlist.getCurrentItem();
					shareText = formatTrackLabel(currentItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							ColorUtils.getShareName(this, defaultAccentColor));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			// The scroll position is saved before expanding, because refreshPlaylistAdapter
			// restores it when the new list arrives.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// These cases set the mode but leave handled false, so the superclass still sees the
			// selection.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat choices are handled here only when a playlist exists. Otherwise they go to
			// the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			// Shows only a "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved each time the activity leaves the
		// foreground.
		savePlaybackPosition();
		retainingInstance = false;
	}

	/** Updates a dialog before it is displayed. */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// Nothing is filled in when the dialog is not meant to be showing or its view was
			// never inflated.
			if (!showingTrackInfo || (trackInfoView == null)) {
				return;
			}
			TextView titleView =
					(TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty title shows the "track has no title" string instead of a blank line.
				if ((trackTitle == null) || (trackTitle.length() <= 0)) {
					titleView.setText(getString(
							R.string.track_has_no_title));
				} else {
					titleView.setText(trackTitle);
				}
			}
			// Each section below has a heading, a divider line and a text view. All three are
			// hidden when the field is null or empty and shown with the text otherwise.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView textView =
					(TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackArtist == null) || (trackArtist.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView =
					(TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackAlbum == null) || (trackAlbum.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView =
					(TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackYear == null) || (trackYear.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView =
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackShoutcast == null) ||
					(trackShoutcast.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			heading =
					trackInfoView.findViewById(R.id.description_heading);
			line =
					trackInfoView.findViewById(R.id.description_line);
			textView =
					(TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackDescription == null) ||
					(trackDescription.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackDescription);
					textView.setVisibility(View.VISIBLE);
					// Restore the scroll position once the layout is done.
					final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (dialogId == 3) {
			// The fetch starts each time the progress dialog is prepared, so a dialog shown again
			// after recreation restarts it for the saved item.
			final AudioItem infoItem = pendingTrackInfoItem;
			if (infoItem != null) {
				// Live streams get their status page fetched. Asset items are read through a file
				// descriptor. Any other item's URI goes to StreamMetadataTask.
				if (infoItem.type.isLiveStream()) {
					// Fetch the stream metadata unless the URL failed last time.
					if (isNewStatusUrl(infoItem.uri)) {
						pendingTrackInfoItem = infoItem;
						// A page that fails marks this URI as bad, so later requests for it skip
						// the network and show empty metadata.
						final HtmlFetchTask task = new HtmlFetchTask(new Audio218944DownloadListener(this, infoItem));
						trackInfoTask = task;
						task.execute(new String[] { infoItem.uri });
					} else {
						showTrackInfo(infoItem,
								TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = infoItem;
					final TrackInfoListener listener = new Audio218944TrackInfoListener(this, infoItem);
					if (infoItem.isAsset()) {
						final AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							final String assetName = infoItem.uri;
							// Bundled assets live in the playlist's folder.
							final String folderName = playlist.folder;
							// Example: folder "music" and URI "a.mp3" open "music/a.mp3". An empty
							// or null folder opens "a.mp3".
							final String assetFileName =
									((folderName != null) && !"".equals(folderName)) ?
											folderName + "/" + assetName : assetName;
							task.execute(new AssetFileDescriptor[] {
									getAssets().openFd(assetFileName) });
						}
						catch (final IOException e) {
							e.printStackTrace();
							// On failure the state is cleared and the spinner gives way to the title
							// and description. This is posted because the dialog is still being prepared.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio218944ShowTrackInfoRunnable(this, infoItem));
							}
						}
					} else {
						final StreamMetadataTask task = new StreamMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { infoItem.uri });
					}
				}
			} else if (handler != null) {
				// When there is no item to fetch, for example one lost across recreation, the
				// spinner is closed with a toast that no track info could be had.
				handler.post(new Audio218944TrackInfoErrorRunnable(this));
			}
		}
	}

	/** Prepares the options menu to show. */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the shuffle choice that matches the stored mode, so the submenu radio state
		// follows preferences.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// An unexpected mode checks the Off item.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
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
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** Handles permission grant result. */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],
										   final int[] grantResults) {
		switch (requestCode) {
			// Codes 1 to 3 come from ensureStoragePermission. The playlist index comes from
			// pendingItemId because the result does not carry it. An empty result array means the
			// prompt was cancelled.
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] ==
								PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) &&
						(grantResults[0] ==
								PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) &&
						(grantResults[0] ==
								PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
			}
		}
		// The pending request is cleared for every code, whether granted or not.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Reloads or re-expands the playlist when the activity restarts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart, an expanded list is expanded again and a saved one is reloaded if it is
		// less than a day old. Other statuses trigger nothing.
		if (playlistExpandable) {
			AdBanner.resume();
			final PlaylistStatus status =
					Audio218944_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Indicates the activity is restarting. */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set so the instance is marked as retained for this configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Saves the display state. */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a fetch is pending. onCreate reads it back, and onPrepareDialog
		// restarts the fetch.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStatusUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the info dialog is showing.
		// Otherwise the last stored trackInfoScrollY is used.
		if (showingTrackInfo && (trackInfoView != null)) {
			// Save the scroll position, if any.
			final View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the AudioService and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The default play mode is read from preferences again on each start.
		playbackType = PodcastPreferences.getDefaultPlayMode(this);
		// bindRequested stops a second bind while the first is waiting for its callback. onStop
		// clears both flags.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent startIntent = new Intent(
					"com.pelbetia.ninjaopovespa.nellakharisma.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only when null. onStop unregisters them and sets them to null,
		// so each start registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pelbetia.ninjaopovespa.nellakharisma.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.pelbetia.ninjaopovespa.nellakharisma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(
						audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Resyncs the seek bar if the service was already connected.
		updateSeekBar();
	}

	/**
	 * Unbinds services and hides the refresh icon when this object is
	 * stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The expandable playlist is saved on each stop unless the manager is saving or
		// expanding.
		if (playlistExpandable && !Audio218944_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Stops a running cache sync so it does not keep touching this activity after it stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A requested bind is undone even before its callback or after a disconnect, so onStart
		// binds again.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The time stops blinking with the screen; onServiceConnected blinks it again while paused.
		if ((blinkTimer != null) && (currentTimeView != null)) {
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
		// The title and seek bar references are dropped, so the next start looks them up again and
		// updateSeekBar rewrites the title.
		titleView = null;
		seekBar = null;
		// Closes any spinner left open. progressWhenReady is also cleared, so it does not come
		// back when the menu is rebuilt.
		hideRefreshSpinner();
	}

	/** Applies the toolbar colors to the music controls. */
	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int themeColor) {
		// A bgColor of -1 leaves the controls background unchanged. The theme color is applied
		// either way, with -1 again meaning the toolbar theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			final LinearLayout playbackLayout =
					(LinearLayout)findViewById(R.id.music_controls);
			if (playbackLayout != null) {
				playbackLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Processes broadcast Intents from the PlaylistManager class. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean wasPlayingThisPlaylist;
			final String action = intent.getAction();
			if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Counts as playing this playlist when the service has no list or one with the
				// same id as the list being replaced. Such a service is given the new list below.
				wasPlayingThisPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(
								playlist));
				// The stored modes are read before the swap and written onto the loaded list, so
				// the user's choice wins over what was saved in the file.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist =
						Audio218944_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Lets the service keep its current track where the new list holds it, before
					// the adapter and indicators are refreshed.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saves again straight after loading, with the modes just applied.
					savePlaylist();
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Blink the time if playback is paused.
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() ==
									AudioService.PlayerState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to building the list again from the resource arrays.
				expandPlaylist();
			} else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like a load, except the list is not saved here and the refresh spinner
				// closes even when no list came back.
				wasPlayingThisPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(
								playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist =
						Audio218944_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			} else if (!"com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.pelbetia.ninjaopovespa.nellakharisma.Audio218944.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING affects the display, by closing the spinner. valueOf throws
				// IllegalArgumentException on an unknown status name.
				final String statusString = intent.getStringExtra(
						"com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status =
							PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcast Intents from AudioCacheService; they are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/** Receives broadcasts from AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Only update the display if this playlist is the one playing.
			if (isPlayingCurrentPlaylist()) {
				if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra(
							"com.pelbetia.ninjaopovespa.nellakharisma.extra.STATE");
					intent.getIntExtra(
							"com.pelbetia.ninjaopovespa.nellakharisma.extra.PLAYER_TYPE", 0);
					// A broadcast without a known state is ignored.
					if (!AudioService.PlayerState.isState(state)) {
						return;
					}
					switch (AudioService.PlayerState.valueOf(state)) {
						// Preparing shows the new title, shows the pause button, stops the blink
						// and resets the time to 0.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if ((blinkTimer != null) &&
									(currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Stopped resets the bar and time and shows the play button. The title is
						// cleared unless it already reads "no track".
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(
										R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if ((blinkTimer != null) &&
									(currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if ((statusText != null) &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Playing calls updateSeekBar, which restarts the once-a-second progress
						// loop.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if ((blinkTimer != null) &&
								(currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows the play button and starts the time blink.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change, so they reflect the new state.
					final RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// Moves the bar only when it exists. The position defaults to 0 when the extra
					// is missing.
					if (seekBar != null) {
						final int position = intent.getIntExtra(
								"com.pelbetia.ninjaopovespa.nellakharisma.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent.getStringExtra(
							"com.pelbetia.ninjaopovespa.nellakharisma.extra.NOW_PLAYING_TEXT");
					// Empty text becomes "no track". While stopped, when the title shows something
					// other than "no track", the new text is replaced with an empty title.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else if ((audioService != null) &&
							(audioService.getState() ==
								AudioService.PlayerState.Stopped) &&
								(statusText != null) &&
										!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if (!"com.pelbetia.ninjaopovespa.nellakharisma.broadcast.TRACK_CHANGED".equals(action)
						&& "com.pelbetia.ninjaopovespa.nellakharisma.broadcast.ERROR".equals(action)) {
					// The service's error message, when present, replaces the track title.
					final String message =
							intent.getStringExtra(
									"com.pelbetia.ninjaopovespa.nellakharisma.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Synchronizes the cache states with the playlist and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * owner must be assigned before execute, because doInBackground reads its playlist, cache
		 * service and audio service.
		 */
		Audio218944 owner;

		/**
		 * Runs off the UI thread and returns true if any cache entry changed, so onPostExecute
		 * knows to redraw.
		 */
		@Override
		protected final Object doInBackground(final Object[] param) {
			boolean changed = false;
			if ((owner.playlist != null) && (owner.cacheService != null)) {
				final boolean cacheAvailable = CachePolicy.isCacheAvailable();
				final boolean enqueue = CachePolicy.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					final boolean isSamePlaylist =
							owner.playlist.isSame(owner.audioService.getPlaylist());
					AudioItem serviceItem;
					// When the service holds another playlist, AudioItem.empty() is the comparison
					// item, so the PLAYING or STREAMING statuses in this list are set to STOPPED.
					if (isSamePlaylist) {
						serviceItem = owner.audioService.getCurrentItem();
					} else {
						serviceItem = AudioItem.empty();
					}
					// Each loop checks isCancelled on every pass, so onStop's cancel ends the scan
					// early.
					final int max = owner.playlist.size();
					for (int index = 0; (index < max) && !isCancelled(); index++) {
						final AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							final String uri = item.uri;
							final boolean isPlayingItem = AudioItem.areSame(item, serviceItem);
							if (owner.cacheService.hasItem(uri)) {
								final CacheItem cacheItem =
										owner.cacheService.getItem(uri);
								// A cached entry is marked invalid unless the cache is available and its
								// file still exists at getPath. With no cache available, every
								// cached entry is marked invalid.
								if (cacheItem.cached) {
									final boolean isCurrent = cacheAvailable &&
											(owner.cacheService != null) &&
											(uri != null) && (uri.length() > 0) &&
											new File(
													owner.cacheService.getPath(uri)).exists();
									if (!isCurrent) {
										owner.cacheService.setValid(uri, false);
										changed = true;
									}
								}
								final CacheItem.CacheState state = cacheItem.status;
								// Download files still queued from an earlier run.
								if (enqueue && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.uri, false, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) &&
										(!isSamePlaylist || !isPlayingItem)) {
									// A PLAYING or STREAMING status left on an item the service is
									// not playing is reset to STOPPED.
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The item the service is on gets STREAMING or PLAYING while playing,
							// or PAUSED while paused. A stopped service leaves its status
							// unchanged.
							if (isSamePlaylist && isPlayingItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Update with current cache info only.
					final int max = owner.playlist.size();
					for (int index = 0; (index < max) && !isCancelled(); index++) {
						final AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							final String uri = item.uri;
							if (owner.cacheService.hasItem(uri)
									&& owner.cacheService.getItem(uri).cached) {
								final boolean isCurrent = cacheAvailable &&
										(owner.cacheService != null) &&
										(uri != null) && (uri.length() > 0) &&
										new File(
												owner.cacheService.getPath(uri)).exists();
								if (!isCurrent) {
									owner.cacheService.setValid(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The Boolean from doInBackground decides the redraw, which runs on the UI thread.
			final Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && (owner.recyclerView != null)) {
				final RecyclerView.Adapter
						adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
