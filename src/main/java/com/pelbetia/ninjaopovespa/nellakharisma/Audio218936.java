/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives playback through a bound AudioService. The playlist is either built
 * straight from resource arrays or, when it is expandable, loaded or expanded by the
 * Audio218936_PlaylistManager service, whose results arrive as broadcasts. The manager takes and
 * returns playlists through its static loaded-playlist slot. onCreate builds or requests the
 * playlist. onStart binds the audio service and registers the receivers, and onStop undoes both.
 * onServiceConnected and syncPlaylistWithService reconcile the activity's playlist with the
 * service's. Shuffle and repeat modes are kept in a SharedPreferences file, so each new playlist
 * starts with the user's last choice. Long taps open a per-track menu for track info, sharing and
 * setting a sound, which first passes through write-settings and storage permission requests.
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

import com.pelbetia.ninjaopovespa.nellakharisma.AudioService.PlayerState;
import com.pelbetia.ninjaopovespa.nellakharisma.Playlist.AdvanceReason;
import com.pelbetia.ninjaopovespa.nellakharisma.Playlist.ExpandPolicy;
import com.pelbetia.ninjaopovespa.nellakharisma.Playlist.RepeatMode;
import com.pelbetia.ninjaopovespa.nellakharisma.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the item-click and context-menu
 * listener that PlaylistAdapter calls for each row, so all user input is routed through onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio218936 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener

{
	// Dialog identifiers
	//
	static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Track info is a two-step flow: showDialog(DIALOG_PROGRESS_ID) makes onPrepareDialog start a
	 * metadata fetch, and showTrackInfo later removes this progress dialog and shows
	 * TRACK_INFO_DIALOG_ID.
	 */
	static final int DIALOG_PROGRESS_ID = 3;

	// Request code used when asking the user for the write settings permission
	//
	private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

	// Context menu groups. The first three also serve as permission request codes.
	//
	private static final int CONTEXT_MENU_RINGTONE_GROUPID = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_GROUPID = 2;
	private static final int CONTEXT_MENU_ALARM_GROUPID = 3;
	private static final int CONTEXT_MENU_SHARE_GROUPID = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUPID = 6;
	/**
	 * Every entry added in onCreateItemContextMenu uses the playlist position as its item id, and
	 * onContextItemSelected reads that id back as the track index for each group.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUPID = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_GROUPID = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUPID = 13;
	private static final int CONTEXT_MENU_PLAY_GROUPID = 14;
	private static final int CONTEXT_MENU_SKIP_TO_THIS_TRACK_GROUPID = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUPID = 16;
	private static final int CONTEXT_MENU_STOP_GROUPID = 17;
	private static final int CONTEXT_MENU_RESET_POSITION_GROUPID = 18;
	private static final int CONTEXT_MENU_REMOVE_GROUPID = 19;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; onCreate and onRestart pass it to
	 * loadPlaylistFromFile as the maximum age of the saved playlist file.
	 */
	private static final long ONE_DAY_MILLISECONDS = 86400000L;

	/**
	 * Named preferences file that holds only PLAYLIST_MODE and REPEAT_MODE. The set*Mode methods
	 * write it and the get*Mode methods read it. This is separate from getPreferences, which
	 * savePosition and refreshAdapter use for the list position.
	 */
	private static final String PREF_FILE_NAME = "com.pelbetia.ninjaopovespa.nellakharisma.AudioActivity";

	private static boolean startupFlag = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady and used only as the background of the music controls bar.
     */
    private int toolbarColor;
	
    /**
     * -1 until onCreate reads the theme's accent colour.
     */
    int defaultAccentColor = -1;
    /**
     * The group id and playlist position of a set-sound request that is waiting on the
     * write-settings screen or the storage permission. -1 means nothing is pending. Every outcome
     * of the permission flow, including a denial or a cancelled dialog, puts both back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    
    /**
     * Replaced in onStart by the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;		// Default to stream
    
    /**
     * Null until onServiceConnected takes the service from the binder, and null again after
     * onDestroy. Every use either checks it or sits behind isPlayingThisPlaylist, which includes
     * that check.
     */
    private AudioService audioService;
    /**
     * The last text passed to setTrackTitle, even if the title view was missing. It is saved as
     * "StatusText" and restored in onCreate. The receiver compares it with the no_track string to
     * decide whether a stop or a new text should blank the title.
     */
    private String statusText;
    
    /**
	 * AudioCacheService variables
	 */
    private AudioCacheService cacheService;
    private boolean cacheBound;					// Is the service bound?
	private AudioCacheLoader cacheLoadTask;
    
    /**
     * Created on first use by showToast and then reused, so repeated shuffle or repeat messages go
     * through one Toast object.
     */
    private Toast toast = null;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets it back to null. This keeps registration to one per started period.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    
	/**
	 * Set in onCreate before any receiver is registered or any click can arrive. Many handlers
	 * call recyclerView.getAdapter() without a null check on the view itself.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These views are looked up lazily with findViewById. onStop sets seekBar and titleView back
	 * to null, and playTrack clears titleView, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

    /**
     * Recomputed by applyColors. The full toolbarTextColor marks an active shuffle or repeat
     * indicator, and the dimmed accentColor marks an inactive one.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true in onServiceConnected. serviceStarting becomes true as soon as a
     * bind is requested, before the callback. onStart binds only while both are false, and onStop
     * unbinds if either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    
    /**
     * These flags gate both the entries added to the context menu and the handling of the chosen
     * item. shareMenuEnabled instead controls the share action in the toolbar menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	/**
	 * Set in onCreateOptionsMenu only when a refresh is available, and null otherwise. While it is
	 * null, showRefreshProgress only records progressWhenReady so the spinner can start once the
	 * menu exists.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog.
	 * onSaveInstanceState reads its scroll view's offset.
	 */
	private View trackInfoView;
    
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The playlist this activity shows. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's result in the loaded and expanded broadcasts. The
     * adapter is pointed at the new instance each time.
     */
    private Playlist playlist;
    private int screenRotation = -1;
   	private boolean progressWhenReady;		// Start the progress dialog once the refresh
   											//   menu item is available?
   	private boolean needRefresh;			// Is a refresh available?
   	private boolean playlistExpandable;		// Is the playlist expandable?
	private boolean pendingRefresh;			// Are we waiting for the playlist to load to start
											//   playing?
	int trackInfoScrollY;
	/**
	 * Flipped by the blink runnable on each tick, so successive ticks alternate between hiding and
	 * showing the current-time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posts run on the thread that created it. Track-info updates
	 * are posted through it onto the UI.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Text for the track info dialog. showTrackInfo fills these, onPrepareDialog shows them, and
	 * onSaveInstanceState and onCreate carry them across re-creation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * When a live stream's uri equals this value, isNewStatusUrl returns false and onPrepareDialog
	 * shows empty metadata without fetching. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadStatusUrl;
	boolean showingTrackInfo;
	/**
	 * The track whose information is being fetched. The track-info context item sets it. It is
	 * saved as the "GettingTrackInfo" parcelable and cleared by resetTrackInfo, by cancelling the
	 * progress dialog, or by onDestroy.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch. Cancelling the progress dialog and onDestroy both call
	 * cancel(true) on it.
	 */
	TrackInfoTask metadataTask;

    /**
     * Reconciles playlists once the service is bound. If the service has no tracks, it takes this
     * activity's playlist without autoplay. If it already plays the same playlist, the activity
     * adopts the service's instance so both share current index and state, and the adapter is
     * repointed.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
		@Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
			// Assumes the binder returned by AudioService is a ServiceBinder and takes the service
			// from its serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs right after binding so the seek bar, times and play or pause buttons match
            // whatever the service was already doing.
            updateSeekBar();
            
            // A service that was paused while the activity was away shows the blinking time again.
            if (audioService.getState() == PlayerState.Paused)
            {
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
            }

            if (playlist != null)
            {
            	if (audioService != null)
            	{
            		Playlist servicePlaylist = audioService.getPlaylist();
            		
            		// An empty or missing service playlist gets ours with start index 0 and
            		// autoplay off, so binding alone never starts playback.
            		if (servicePlaylist == null ||
            			servicePlaylist.size() == 0)
            		{
            			audioService.setPlaylist(playlist);
            			audioService.startIndex = 0;
            			audioService.setAutoPlay(false);
            		}
            		else if (playlist.isSame(servicePlaylist))
            		{
                		// Overwrite whatever was saved in this activity as the playlist with the one
                		//   from the service. Unconditionally force the index to 0 and do not
                		//   auto-advance.
                		//
            			playlist = servicePlaylist;
                		audioService.startIndex = 0;
                		audioService.setAutoPlay(false);
                		
                		// Refresh the view
                		//
                		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                		
                		if (adapter != null)
                		{
                    		adapter.setPlaylist(playlist);
                		}
            		}
                	
                	// A refresh that was waiting for the service starts playing from the top once
                	// the service is connected.
                	if (pendingRefresh)
                	{
                		playTrack(0);		// It's essentially a refresh, so start at 0
                		pendingRefresh = false;
                	}
            	}
            }
            
            // Restore the modes
            //
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

		@Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared, and audioService keeps its last reference. onStop then
            // still unbinds, because it checks serviceStarting as well.
            serviceBound = false;
        }
    };
    
    // Cache Service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
		@Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
			// Takes the cache service from the binder in the same way and loads the cache entries
			// from the fixed file "Audio218936_cache.dat".
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            
            // Load the cache
            //
            cacheService.loadCache("Audio218936_cache.dat");
        }

		@Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };
    
    /**
     * The runnable only flips the visibility of the current-time view, and BlinkTimer decides when
     * it runs. A pause starts it. Preparing, Stopped, Playing and onStop stop it and then force
     * the view VISIBLE, because the last tick may have left the text hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
    });
    
    /**
     * Polls the service every 1000 ms and reposts itself only while isPlaying() is true, so the
     * chain ends on its own after a pause or stop. updateSeekBar starts it again when playback
     * resumes.
     */
    private Runnable progressUpdater = new Runnable()
    {
    	@Override
    	public final void run()
    	{
    		// Updates the seek bar once a second while the audio is playing
    		//
    		if (audioService != null)
    		{
	    		if (seekBar != null)
	    		{
	    			int seekPos = audioService.getPosition();
	    			
	    			// getPosition returns -1 when no position is known. In that case the text
	    			// falls back to "0:00".
	    			if (seekPos != -1)
	    			{
		    			seekBar.setProgress(seekPos);
		    			setCurrentTimeText(TimeFormatter.format(seekPos));
	    			}
	    			else
	    			{
		    			seekBar.setProgress(seekPos);
		    			setCurrentTimeText("0:00");
	    			}
	    			
	    			if (audioService.isPlaying())
	    			{
	    				seekBar.postDelayed(this, 1000);
	    			}
	    		}
    		}
    	}
    }; 

	// Receive broadcasts from the audio service
	//
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    /**
	     * Dispatches on the broadcast action. Every action is ignored unless the service is
	     * playing this activity's playlist, so another playlist's playback never changes these
	     * controls.
	     */
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	
	    	// Don't handle broadcasts from the audio service when the current playing item isn't on
	    	//   this playlist
	    	//
	    	if (!isPlayingThisPlaylist())
	    	{
	    		return;
	    	}
	    	
	    	if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.STATE_CHANGED".equals(action))
	    	{
    	    	String state = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.STATE");
    	    	intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.PLAYER_TYPE", 0);
    			
				// A broadcast without a known state is ignored.
				if (!PlayerState.isState(state))
				{
					return;
				}
				// PlayerState.valueOf is only reached after isState has accepted the string.
				switch (PlayerState.valueOf(state))
				{
    				// Preparing shows the new track's title and the pause button, and restarts the
    				// time display at 0:00 with a still, visible time.
    				case Preparing:
    				{
    					if (audioService != null)
    					{
			    	    	setTrackTitle(audioService.getNowPlayingText());
    					}
    					
    					// Force update of the controls
    					//
    					updatePlayPauseVisibility(true);
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
    					if (seekBar != null)
    					{
							 seekBar.setProgress(0);
    					}
						setCurrentTimeText("0:00");

    					break;
    				}
    				// onStop sets seekBar to null, so a stop broadcast that arrives before the
    				// next updateSeekBar looks the view up again before resetting it.
    				case Stopped:
    				{
    					// Clear the status text and force update of the controls.
        	    		//
    					if (seekBar == null)
    					{
    						seekBar = (SeekBar) findViewById(R.id.seekbar);
    					}
    					
    					if (seekBar != null)
    					{
    						seekBar.setProgress(0);
    					}
						setCurrentTimeText("0:00");
        	    		updatePlayPauseVisibility(false);
        	    		
        	    		// Stop the time view from blinking
        	    		//
	        	    	if ((blinkTimer != null) && (currentTimeView != null))
	        	    	{
	        	    		blinkTimer.stop();
	        	    		currentTimeView.setVisibility(View.VISIBLE);
	        	    	}
	        	    	
        	    		// Clear the title
        	    		//
    					if ((statusText != null) &&
    						(!statusText.equals(getString(R.string.no_track))))
    					{
			    	    	setTrackTitle("");
    					}
    	    			
    					break;
    				}
    				// updateSeekBar sets the maximum and position and posts progressUpdater, which
    				// restarts the once-a-second updates.
    				case Playing:
    				{
    					updateSeekBar();
    	        		updatePlayPauseVisibility(true);
    					
        	    		// Stop the time view from blinking
        	    		//
	        	    	if ((blinkTimer != null) && (currentTimeView != null))
	        	    	{
	        	    		blinkTimer.stop();
	        	    		currentTimeView.setVisibility(View.VISIBLE);
	        	    	}

      				    break;
    				}
    				case Paused:
    				{
		    			updatePlayPauseVisibility(false);

		    			// Start the time view blinking
    					//
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
    					break;
    				}
    				default:
    				{
    					break;
    				}
				}
    			
    			// Reflect any change in the audio service state in the list
    			//
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			
    			if (adapter != null)
    			{
    				adapter.notifyDataSetChanged();
    			}
	    	}
	    	else if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.POSITION_CHANGED".equals(action))
	    	{
    			if (seekBar != null)
    			{
    				int position = intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.SEEK_POSITION", 0);
    				
    		    	seekBar.setProgress(position);
    		    	setCurrentTimeText(TimeFormatter.format(position));
    			}
	    	}
	    	else if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
    			String text = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.NOW_PLAYING_TEXT");
    			
    			// If service is stopped and has no error text to display, clear this Activity's
    			//   title
    			//
    			if ((text == null) ||
    				(text.length() == 0))
    			{
    				text = getString(R.string.no_track);
    			}
    		    else
    			{
    				if (audioService != null)
    				{
	    				if ((audioService.getState() == PlayerState.Stopped) &&
	    					(statusText != null) &&
	    					(!statusText.equals(getString(R.string.no_track))))
	    				{
	    					text = "";
	    				}
    				}
    			}
				setTrackTitle(text);
	    	}
	    	else if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    	}
	    	else if ("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.ERROR".equals(action))
	    	{
    			// Show the error in the title
    			//
    			String msg = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.ERROR_MESSAGE");
    			
    			if (msg != null)
    			{
			    	setTrackTitle(msg);
    			}
	    	}
	    }
	}
	
	// Receive broadcasts from the cache service
	//
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
	    }
	}

	// Runs in the UI thread
	//
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	
			if ("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.ERROR".equals(action))
			{
			}
	    }
	}

	/**
	 * Handles the manager's results. Both the loaded and the expanded results adopt the manager's
	 * playlist, keep the user's modes, sync it with the service and redraw the list. The expanded
	 * result also always stops the refresh spinner, and an expansion error stops it as well.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	
			if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
		    	// Computed before the field is replaced, because isSame must compare the service's
		    	// list with the old playlist. It is also true when the service has no playlist at
		    	// all.
		    	boolean wasPlayingThisPlaylist = ((audioService != null) &&
		    									  (audioService.getPlaylist() == null ||
		    									   audioService.getPlaylist().isSame(playlist)));
		    	// Read before the replacement and copied onto the new playlist, so a loaded file
		    	// cannot override the modes the user chose.
		    	RepeatMode oldRepeatMode = getRepeatMode();
		    	ShuffleMode oldShuffleMode = getShuffleMode();
		    	Playlist newPlaylist = Audio218936_PlaylistManager.getLoadedPlaylist();
		    	
		    	if (newPlaylist != null)
		    	{
		    		playlist = newPlaylist;
		    		
		    		playlist.repeatMode = oldRepeatMode;
		    		playlist.shuffleMode = oldShuffleMode;
		    		
		    		// Carries the service's current track and state into the new list, and hands
		    		// it to the service only if the service already plays a matching playlist.
		    		syncPlaylistWithService(playlist);
		    		
		    		// Update the list. Will construct the adapter if one doesn't yet exist.
					//
		    		refreshAdapter();
		    		
		    		updateShuffleIcon(getShuffleMode());
		    		updateRepeatIcon(getRepeatMode());
				    	
	    			// Update the stored playlist
	    			//
	    			savePlaylistToFile();

	    			// Update the service if playing this playlist
	    			//
	    			if (wasPlayingThisPlaylist)
	    			{
		    			audioService.setPlaylist(playlist);
		    			audioService.startIndex = 0;
	    			}

	    			updateSeekBar();
	    			
	    			// After a reload while paused, the time must blink again because the new views
	    			// and state started out still.
	    			if ((audioService != null) &&
	    				(isPlayingThisPlaylist()) &&
	    				(audioService.getState() == PlayerState.Paused))
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
		    	}
			}
			else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports the saved file was not loaded, the playlist is expanded
				// from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
		    	boolean wasPlayingThisPlaylist = ((audioService != null) &&
		    									  (audioService.getPlaylist() == null ||
		    									   audioService.getPlaylist().isSame(playlist)));
		    	RepeatMode oldRepeatMode = getRepeatMode();
		    	ShuffleMode oldShuffleMode = getShuffleMode();
		    	Playlist newPlaylist = Audio218936_PlaylistManager.getLoadedPlaylist();
		    	
		    	if (newPlaylist != null)
		    	{
		    		playlist = newPlaylist;
		    		
		    		playlist.repeatMode = oldRepeatMode;
		    		playlist.shuffleMode = oldShuffleMode;
		    		
		    		syncPlaylistWithService(playlist);
		    		
		    		// Update the list. Will construct the adapter if one doesn't yet exist.
					//
		    		refreshAdapter();
		    		
		    		updateShuffleIcon(getShuffleMode());
		    		updateRepeatIcon(getRepeatMode());

	    			// Update the service if playing this playlist
	    			//
	    			if (wasPlayingThisPlaylist)
	    			{
		    			audioService.setPlaylist(playlist);
		    			audioService.startIndex = 0;
	    			}
		    	}
				
				// Runs even when the manager had no playlist, so the refresh spinner never stays
				// on after an expansion finishes.
				hideRefreshProgress();
			}
			else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String strStatus = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.STATUS");
				
				if (strStatus != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect, which is
					// stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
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

	// Brings the cache state of the playlist items in line with the audio service and the files
	//   on storage
	//
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Returns a Boolean telling whether any cache entry changed. With a service it invalidates
		 * entries whose file is gone, starts queued downloads when auto-download is on, moves
		 * stale PLAYING or STREAMING entries to STOPPED, and marks the current item STREAMING,
		 * PLAYING or PAUSED. Without a service it only invalidates missing files. Both loops stop
		 * early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			
			if ((playlist != null) &&
				(cacheService != null))
			{
				boolean storageAvailable = CachePolicy.isCacheAvailable();
				boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
				
				if (audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
					// When another playlist is playing, currentItem is AudioItem.empty(), and the
					// playingThisPlaylist tests keep every item in this list from being treated as
					// current.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					
					changed = false;
					
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = AudioItem.areSame(item, currentItem);
							
							if (cacheService.hasItem(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								
								// The downloaded file is gone
								//
								if (cacheItem.cached &&
									!(storageAvailable && isCachedFileAvailable(uri)))
								{
									cacheService.setValid(uri, false);
									changed = true;
								}
								
								CacheItem.CacheState status = cacheItem.status;
								
								if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
								{
									// Only cacheable items that are not live streams are
									// downloaded. Both false arguments match the plain download
									// request in the context menu, which does not autoplay.
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										cacheService.download(item.uri, false, false);
									}
								}
								else if (((status == CacheItem.CacheState.PLAYING) ||
										  (status == CacheItem.CacheState.STREAMING)) &&
										 (!playingThisPlaylist || !isCurrentItem))
								{
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// This runs whether or not the cache already had an entry for the
							// current item, so the playing item always gets a status.
							if (playingThisPlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = playlist.size();
					
					changed = false;
					
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.uri;
							
							if (cacheService.hasItem(uri) &&
								cacheService.getItem(uri).cached &&
								!(storageAvailable && isCachedFileAvailable(uri)))
							{
								cacheService.setValid(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}
			
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			
			// The list is redrawn only for a finished, uncancelled run that changed something and
			// while the list still exists.
			if (!isCancelled() && changed && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	// --------------------------------------------------------------------------------------------
	// Actions
    //
    private void expandPlaylist()
    {
   		// Puts a shell playlist with the id, current modes and owner into the manager's static
   		// slot before starting the service. It then passes the ids of the resource arrays the
   		// manager expands from, and asks it to save the result to the JSON file. The
   		// PLAYLIST_EXPANDED branch of the receiver picks up the result.
   		Intent intentExpand = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.action.EXPAND", null,
   										 getApplicationContext(), Audio218936_PlaylistManager.class);
    	
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	
    	builder.id = "Audio218936/playlist_695801_495624_218936";
    	builder.expandPolicy = ExpandPolicy.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
    	builder.ownerName = this.getClass().getName();
   		
    	Audio218936_PlaylistManager.setLoadedPlaylist(builder.build());

		intentExpand.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218936_track_files);
		intentExpand.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218936_track_titles);
		intentExpand.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218936_track_descriptions);
		intentExpand.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218936_track_types);
		intentExpand.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", "Audio218936_playlist.json");
		intentExpand.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intentExpand);
		
		// Was the refresh action in the menu? If so, indicate we're waiting on the expansion
		//   service to finish.
		//
		showRefreshProgress();
    }
    
    /**
     * Asks the manager to load the saved JSON playlist, passing the greatest acceptable age in
     * milliseconds. onCreate passes one day, or 0 when track info was showing. The receiver
     * answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds)
    {
   		Intent intentLoad = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.action.LOAD", null,
  										 this, Audio218936_PlaylistManager.class);

   		intentLoad.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", "Audio218936_playlist.json");
   		intentLoad.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
   		
		startService(intentLoad);
    }
    
    /**
     * Marks the position as current, then starts the service's play action with TRACK_INDEX set to
     * that position. It binds first if needed. Without a service, or when the adapter has no item
     * at that position, only the playlist's current index changes.
     */
    private void playTrack(int position)
    {
    	if (playlist != null)
    	{
    		playlist.setCurrentIndex(position);
    	}
    	
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
    	
    	if (item != null)
    	{
    		if (audioService != null)
    		{
    			audioService.setPlaylist(playlist);
    			audioService.startIndex = 0;
    			audioService.setAutoPlay(false);
    			
    			Intent intent = new Intent(audioService.getPlayAction(), null, this,
    									   audioService.getClass());
    			
    			intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TRACK_INDEX", position);
    			startService(intent);
    			
        	   	// Clear cached values so they'll be retrieved the next time they're needed.
        	   	//
    			titleView = null;
    			
        		// Bind to the Audio Service if necessary.
        		//
        		if (!serviceBound)
        		{
        			serviceStarting = true;
        			
        			// The bind reuses the play intent. onServiceConnected then refreshes the
        			// controls, so updateSeekBar is needed here only when the service is already
        			// bound.
        			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        		}
        		else
        		{
        			updateSeekBar();
        		}
    		}
    	}
    }
    
    /**
     * statusText is stored before the view lookup, so the title survives in saved state even if
     * the view is not found.
     */
    private void setTrackTitle(String title)
    {
    	statusText = title;
        if (titleView == null)
        {
        	titleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }
    
    private void setCurrentTimeText(String value)
    {
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(value);
    	}
    }
    
    private void setTotalTimeText(String value)
    {
    	if (totalTimeView == null)
    	{
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	
    	if (totalTimeView != null)
    	{
    		totalTimeView.setText(value);
    	}
    }

	// Figure out the appropriate colors for the Toolbar items given the passed in base color.
	//   -1 means the color is taken from the toolbar theme.
    //
	private void applyColors(int textColor)
	{
        // A textColor of -1 takes the text colour of the toolbar theme. If the toolbar_theme
        // attribute is unset, the previous toolbarTextColor stays. accentColor is the dimmed form
        // of the text colour when a toolbar theme exists, otherwise the text colour itself.
        // Transport buttons and times get the full colour, and the shuffle and repeat indicators
        // get the accent.
        if (textColor == -1)
		{
    		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    		
    		if (toolbarThemeResId != 0)
    		{
    			toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
    		}
		}
		else
		{
			toolbarTextColor = textColor;
		}
		
		accentColor = toolbarTextColor;
		
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarThemeResId != 0)
		{
    		accentColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this,
					toolbarThemeResId), toolbarTextColor);
		}
	
		ImageView view = (ImageView) findViewById(R.id.play);
		
		if (view != null)
		{
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		
		if (view != null)
		{
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		
		if (titleView != null)
		{
			titleView.setTextColor(toolbarTextColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		
		if (timeView != null)
		{
			timeView.setTextColor(toolbarTextColor);
		}
		
		view = (ImageView) findViewById(R.id.prev);
		
		if (view != null)
		{
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = (ImageView) findViewById(R.id.next);
		
		if (view != null)
		{
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		timeView = (TextView) findViewById(R.id.time_total);
		
		if (timeView != null)
		{
			timeView.setTextColor(toolbarTextColor);
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with the full text colour to show it is on.
	 * SEQUENTIAL and any other mode set the shuffle icon with the dimmed accent colour.
	 */
	private void updateShuffleIcon(ShuffleMode mode)
	{
		// Update the shuffle mode icon
		//
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * OFF and unknown modes show the plain repeat icon in the dimmed accent. ONE_TRACK switches to
	 * the repeat-one icon and ALL_TRACKS to the plain icon, both in the full text colour to show
	 * repeat is on.
	 */
	private void updateRepeatIcon(RepeatMode mode)
	{
		// Update the repeat mode icon
		//
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * A request to show playing is honoured only while the service plays this playlist. The play
	 * and pause buttons are always set opposite to each other, using GONE rather than INVISIBLE so
	 * they can share one slot.
	 */
	private void updatePlayPauseVisibility(boolean playing)
	{
		if (playing)
		{
			playing = isPlayingThisPlaylist();
		}
		
    	if (playButton == null)
    	{
    		playButton = (ImageButton) findViewById(R.id.play);
    	}

    	if (playButton != null)
    	{
    		if (playing)
    		{
    			playButton.setVisibility(View.GONE);
    		}
    		else
    		{
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}

    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	
    	if (pauseButton != null)
    	{
    		if (playing)
    		{
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}
	/**
	 * Set in onCreate, and looked up again in updatePlayPauseVisibility if they are still null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Always looks up the seek bar again, because onStop clears it. The bar is enabled only while
	 * the service plays this playlist. Once the track is prepared, the maximum becomes the
	 * duration and the position and time texts are filled. progressUpdater is posted while
	 * playing, and a fresh change listener is installed on each call.
	 */
	void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if ((audioService != null) &&
				(isPlayingThisPlaylist()))
			{
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
		    		
					if (titleView == null)
		    		{
		    			setTrackTitle(audioService.getNowPlayingText());
		    		}
					
					int seekPos = audioService.getPosition();
		    			
	    			if (seekPos != -1)
	    			{
		    			seekBar.setProgress(seekPos);
		    			setCurrentTimeText(TimeFormatter.format(seekPos));
	    			}
	    			else
	    			{
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
	    			}
	    			
					int totalTime = audioService.getDuration();
					
	    			// A duration of -1 means it is unknown, and the total time then reads "0:00".
	    			if (totalTime != -1)
	    			{
		    			setTotalTimeText(TimeFormatter.format(totalTime));
	    			}
	    			else
	    			{
		    			setTotalTimeText("0:00");
	    			}
	    			
					if (audioService.isPlaying())
	    			{
						seekBar.postDelayed(progressUpdater, 1000);
	    			}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// This replaces any earlier listener, so repeated calls leave exactly one listener
				// on the bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
						
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
						
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// SeekBar also reports progress set from code, with fromUser false, so
						// only drags seek. A drag while another playlist plays moves only the
						// displayed time.
						if (fromUser &&
							(audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Hands the current playlist to the manager through its static slot and asks it to save to the
	 * JSON file. onStop and the loaded branch of the receiver call this.
	 */
	private void savePlaylistToFile()
	{
		Intent intentSave = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.action.SAVE", null,
									   this, Audio218936_PlaylistManager.class);

   		intentSave.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", "Audio218936_playlist.json");

    	// Hand the playlist to the manager to be saved
    	//
   		Audio218936_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(intentSave);
	}

	// Hands a newly loaded playlist to the audio service, carrying over the current track and
	//   player state when the service plays the matching playlist.
	//
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// When the service's playlist does not match but is the same playlist, the current index
		// is carried over. When it is a different playlist the method returns without touching the
		// service. In every other case the service's player state is copied and the new list is
		// handed to the service.
		if ((audioService != null) &&
			(newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();
				
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSame(newPlaylist))
					{
						return;
					}
					
					// Example: the service plays item X at index 4. In the new list X has moved to
					// 2, so index 4 holds another item, indexOf finds 2, and setCurrentIndex(2)
					// follows.
					int index = servicePlaylist.getCurrentIndex();
					
					// The service's current index is reused only while the new list holds the item
					// the service is playing there. Otherwise the item is looked up in the new list,
					// first as an item and then by uri. With no current item, the index becomes
					// -1.
					if ((index == -1) ||
						(!AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1, or one the new list does not hold, leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Copying the state lets savePosition store what the service is really doing.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message)
	{
		// A null or empty message shows nothing.
		if ((message != null) &&
			(message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(/*context=*/this, /*text=*/"", /*duration=*/Toast.LENGTH_SHORT);
			}
		
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	static private String eventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for messages. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String soundTypeName(int type)
	{
		String name;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return name;
	}
	
    /**
     * Builds share text wrapped in the listening_to string. With no title, the uri stands in.
     * Otherwise album, artist and year follow in that order, in parentheses and separated by
     * commas. For example, title "Song", album "Live" and artist "Band" give "Song (Live, Band)".
     * A shareable uri is appended after a space. A null item gives an empty title.
     */
    private String describeTrack(AudioItem item)
    {
    	String title = "";
    	
    	if (item != null)
    	{
			title = item.title;
			
    		// When the title is missing, the uri becomes the title and the shareable-uri step
    		// below is skipped, so the uri never appears twice.
    		if ((title == null) ||
    			(title.length() == 0))
    		{
    			title = "";
    			
    			if ((item.uri != null) &&
    				(item.uri.length() > 0))
    			{
    				title = item.uri;
    			}
    		}
    		else
    		{
    			// Have a title. Do we have any other text to attach to it?
    			//
    			String album = item.album;
    			String artist = item.artist;
    			String year = item.year;
    			boolean haveAlbum = ((album != null) && (album.length() > 0));
    			boolean haveArtist = ((artist != null) && (artist.length() > 0));
    			boolean haveYear = ((year != null) && (year.length() > 0));
    			
    			if (haveAlbum ||
    				haveArtist ||
    				haveYear)
    			{
    				// Example: title "Song", album "Live" and year "1999" with no artist give
    				// "Song (Live, 1999)". A year alone gives "Song (1999)".
    				String prefix = title + " (";
    				
    				if (haveAlbum)
    				{
    					title = prefix + album;
    					
    					// Will suffixes follow?
    					//
    					if (haveArtist)
    					{
    						title += ", " + artist;
    					}
    					
    					if (haveYear)
    					{
    						title += ", " + year;
    					}
    				}
    				else if (haveArtist)
    				{
    					title = prefix + artist;
    					
    					// Will a suffix follow?
    					//
    					if (haveYear)
    					{
    						title += ", " + year;
    					}
    				}
    				else if (haveYear)
    				{
    					title = prefix + year;
    				}

    				title += ")";
    			}
    			
    			if (item.hasShareableUri())
    			{
    				if (title.length() > 0)
    				{
    					title += " ";
    				}
    				
    				title += item.uri;
    			}
    		}
    	}
    	
		// The result is always wrapped in listening_to, including the empty title produced for a
		// null item.
		return getString(R.string.listening_to, title);
    }

    private boolean isPlayingThisPlaylist()
    {
    	// False whenever the service or the activity's playlist is missing. Otherwise it is the
    	// result of isSame, which also receives the service's playlist when that is null.
    	return ((audioService != null) &&
    			(playlist != null) &&
    			(playlist.isSame(audioService.getPlaylist())));
    }

    // Returns whether the cached file for the passed in item exists on storage
    //
    private boolean isCachedFileAvailable(String uri)
    {
    	// Checks the path the cache service gives for the uri. A null or empty uri, or a missing
    	// cache service, counts as not available.
    	return ((cacheService != null) &&
    			(uri != null) &&
    			(uri.length() > 0) &&
    			(new File(cacheService.getPath(uri)).exists()));
    }

    @Override
    public final void onItemClick(int position)
    {
    	// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    	if (position >= 0)
		{
    		playTrack(position);
    		
			// Analytics event name and title
			//
    		eventName();
    		getActivityTitleForAnalytics();
		}
    }
    
    // Long taps come here
    //
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
    	// Builds the long-tap menu only for a valid position. The track-info entry is added only
    	// when the playlist has an item there. The ringtone entry also needs a device with a phone
    	// type, and every entry carries the position as its item id.
    	if ((playlist != null) &&
			(playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			
				// Show song info at the top of the menu, if available
				//
				menu.add(CONTEXT_MENU_TRACK_INFO_GROUPID, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// This is the position on which the context menu was launched
			//
			if (ringtoneEnabled)
			{
				if (hasTelephony())
				{
					menu.add(CONTEXT_MENU_RINGTONE_GROUPID, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			
			if (notificationEnabled)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION_GROUPID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled)
			{
				menu.add(CONTEXT_MENU_ALARM_GROUPID, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE_GROUPID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns false to AndromoActivity's getHandleCustomWindowColor hook.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int result, Intent data)
	{
		// Coming back from the system write-settings screen, the permission is checked again
		// rather than read from the result code. If it is now granted, the pending request moves
		// on to the storage permission. Otherwise it is dropped.
		if (requestCode == ACTION_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Re-ask for the permission
				//
				if ((pendingType != -1) &&
					(pendingIndex != -1))
				{
					requestStoragePermission(pendingType, pendingIndex);
				}
			}
			else
			{
				// Couldn't get permission
				//
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, result, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
    /**
     * Routes the control buttons. Play hands this playlist to the service and starts its current
     * index, or 0 without a playlist. Previous and next go to the service while it plays this
     * playlist. Otherwise they only move the playlist's current index and redraw the rows. Shuffle
     * toggles and repeat cycles.
     */
    @Override
    public void onClick(View view)
    {
    	if (view != null)
    	{
    		int id = view.getId();
    		
    		if (id == R.id.play)
    		{
        		if (audioService != null)
        		{
        			audioService.setPlaylist(playlist);
        			audioService.startIndex = 0;
        			
        			Intent intent = new Intent(audioService.getPlayAction(), null, this,
        									   audioService.getClass());
        			
        			intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);			
        			intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.PLAYER_TYPE", 0);
        			startService(intent);
	
					// Analytics event name and title
					//
        			eventName();
        			getActivityTitleForAnalytics();
        		}
            }
    		else if (id == R.id.pause)
    		{
    			if (audioService != null)
    			{
    				Intent intent = new Intent(audioService.getPauseAction(), null, this,
    										   audioService.getClass());
        			
    				startService(intent);
    			}
    		}
    		else if (id == R.id.stop)
    		{
    			if (audioService != null)
    			{
    				Intent intent = new Intent(audioService.getStopAction(), null, this,
    										   audioService.getClass());
        			
    				startService(intent);
    			}
    		}
    		else if (id == R.id.prev)
    		{
    			// Example: while another playlist plays, previous moves only this list's
    			// highlighted track and does not touch the audio.
    			if (isPlayingThisPlaylist())
	    		{
    				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
    										   audioService.getClass());
        			
	    			startService(intent);
	    		}
    			else
    			{
    				if (playlist != null)
    				{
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
    		else if (id == R.id.next)
    		{
    			if (isPlayingThisPlaylist())
	    		{
    				Intent intent = new Intent(audioService.getSkipAction(), null, this,
    										   audioService.getClass());
        			
	    			startService(intent);
	    		}
	    		else
	    		{
    				if (playlist != null)
    				{
	    				playlist.next(AdvanceReason.MANUAL);
	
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
    		else if (id == R.id.indicator_shuffle)
    		{
    			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
    			{
    				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			}
    			else
    			{
    				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		}
    		else if (id == R.id.indicator_repeat)
    		{
    			// Toggle cycles between off, track and playlist
    			//
    			RepeatMode mode = getRepeatMode();

    			switch (mode)
    			{
	    			case OFF:
	    			{
	    				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    				break;
	    			}
	    			case ONE_TRACK:
	    			{
	    				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    				break;
	    			}
	    			case ALL_TRACKS:
	    			{
	    				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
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
    
    /**
     * Routes context-menu choices by group, using the item id as the playlist position. An id of
     * -1, or an unknown group, goes to the superclass. Pause, stop and reset act on the service
     * only when the chosen row is the current track of the playing playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	boolean result = true;
    	int menuItemId = item.getItemId();
    	
		if (menuItemId != -1)
		{
			int groupId = item.getGroupId();
			
			switch (groupId)
			{
				case CONTEXT_MENU_TRACK_INFO_GROUPID:
				{
					if (playlist != null)
					{
						// The item id is the playlist position set in onCreateItemContextMenu.
						AudioItem playItem = playlist.getItem(menuItemId);
						
						if (playItem != null)
						{
							playItem.type.isLiveStream();
							pendingTrackItem = playItem;
							
				    		// Opening the progress dialog is what starts the fetch, because
				    		// onPrepareDialog reads pendingTrackItem.
				    		showDialog(DIALOG_PROGRESS_ID);
						}
					}
					
					break;
				}
				case CONTEXT_MENU_PLAY_GROUPID:
				case CONTEXT_MENU_SKIP_TO_THIS_TRACK_GROUPID:
				{
					playTrack(menuItemId);
					
					// Analytics event name and title
					//
					eventName();
					getActivityTitleForAnalytics();
						
					break;
				}
				case CONTEXT_MENU_RINGTONE_GROUPID:
				{
					if (ringtoneEnabled)
					{
						// Setting a sound needs write-settings access first, from API 23 on, and
						// then the storage permission. The group id is kept as the pending type
						// and later serves as the permission request code.
						if (canWriteSettings())
					    {
							requestStoragePermission(CONTEXT_MENU_RINGTONE_GROUPID, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_GROUPID, menuItemId);
						}
					}
					
					break;
				}
				case CONTEXT_MENU_NOTIFICATION_GROUPID:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
					    {
							requestStoragePermission(CONTEXT_MENU_NOTIFICATION_GROUPID, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_GROUPID, menuItemId);
						}
					}
					
					break;
				}
				case CONTEXT_MENU_ALARM_GROUPID:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
					    {
							requestStoragePermission(CONTEXT_MENU_ALARM_GROUPID, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(CONTEXT_MENU_ALARM_GROUPID, menuItemId);
						}
					}
					
					break;
				}
				case CONTEXT_MENU_SHARE_GROUPID:
				{
					if (shareEnabled)
					{
						Intent intentShare = null;
						
						if (playlist != null)
						{
					    	AudioItem playItem = playlist.getItem(menuItemId);
							
							if (playItem != null)
							{
								// describeTrack builds the share text for the chosen row. The
								// empty check falls back to the app's share name.
								String message = describeTrack(playItem);
								
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, ColorUtils.getShareName(this, defaultAccentColor));
								}
									
								intentShare = new Intent(Intent.ACTION_SEND);
								intentShare.setType("text/plain");
								intentShare.putExtra(Intent.EXTRA_TEXT, message);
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

						if (intentShare != null)
						{
							startActivity(intentShare);
						}
					}
					
					break;
				}
				case CONTEXT_MENU_PAUSE_GROUPID:
				{
					if ((audioService != null) &&
						(playlist != null))
					{
						// Only the track the service is actually playing from this playlist can be
						// paused or stopped from its row.
						boolean isCurrentTrack = isPlayingThisPlaylist() &&
                        						 playlist.isCurrentIndex(menuItemId);
						
						if (isCurrentTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									   				   audioService.getClass());
				
							startService(intent);
						}
					}
					
					break;
				}
				case CONTEXT_MENU_STOP_GROUPID:
				{
					if ((audioService != null) &&
						(playlist != null))
					{
						boolean isCurrentTrack = isPlayingThisPlaylist() &&
           						 				 playlist.isCurrentIndex(menuItemId);
						
						if (isCurrentTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							
							startService(intent);
						}
					}
					
					break;
				}
				case CONTEXT_MENU_RESET_POSITION_GROUPID:
				{
					if ((audioService != null) &&
						(playlist != null))
					{
						boolean refreshList = false;
						boolean isCurrentTrack = isPlayingThisPlaylist() &&
   						 						 playlist.isCurrentIndex(menuItemId);
						
						if (isCurrentTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// For the current track both the live position and the cached resume
							// position go back to 0. For any other row only the cached position is
							// reset, and only when the cache service is bound.
							audioService.seekTo(0);
							
							if (cacheService != null)
							{
								cacheService.setPlayPosition(playlist.getUri(menuItemId), 0);
							}
							
							refreshList = true;
						}
						else
						{
							// Just reset the cached position back to the start
							//
							if (cacheService != null)
							{
								cacheService.setPlayPosition(playlist.getUri(menuItemId), 0);
								
								refreshList = true;
							}
						}
						
						if (refreshList)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				}
				case CONTEXT_MENU_REMOVE_GROUPID:
				{
					if (playlist != null)
					{
						AudioItem playItem = playlist.getItem(menuItemId);
						
						if (playItem != null)
						{
							// Deletes the cached file through the bound cache service, or sends
							// the DELETE action to AudioCacheService when it is not bound.
							if (cacheService != null)
							{
								cacheService.delete(playItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DELETE", null,
										   				   getApplicationContext(), AudioCacheService.class);
									
								intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", playItem.uri);
								startService(intent);
							}
						}
					}
					
					break;
				}
				case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUPID:
				{
					if ((playlist != null) &&
						(cacheService != null))
					{
						AudioItem playItem = playlist.getItem(menuItemId);
						
						if (playItem != null)
						{
							cacheService.cancelDownload(playItem.uri);
						}
					}
					
					break;
				}
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUPID:
				{
					if (playlist != null)
					{
						AudioItem playItem = playlist.getItem(menuItemId);
						
						// Downloads apply only to cacheable items that are not live streams. The
						// third argument to download, like the AUTOPLAY extra, asks for playback
						// once the file is ready.
						if ((playItem != null) &&
							(playItem.isCacheable()) &&
							(!playItem.type.isLiveStream()))
                        {
    		        		if (cacheService != null)
    		        		{
    		        			cacheService.download(playItem.uri, false,
    		        						   true);		// Autoplay
    		        		}
    		        		else
    		        		{
    		        			Intent intent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DOWNLOAD", null,
    		        									   getApplicationContext(), AudioCacheService.class);
    		        			
    		        			intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", playItem.uri);
    		        			intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", true);
    		        			startService(intent);
    						}

							// Analytics event name and title
							//
    		        		eventName();
    		        		getActivityTitleForAnalytics();
                        }
					}
					
					break;
				}
				case CONTEXT_MENU_DOWNLOAD_GROUPID:
				{
					if (playlist != null)
					{
						AudioItem playItem = playlist.getItem(menuItemId);
						
						if ((playItem != null) &&
							(playItem.isCacheable()) &&
							(!playItem.type.isLiveStream()))
						{
	        				if (cacheService != null)
    		        		{
	        					cacheService.download(playItem.uri, false, false);
    		        		}
	        				else
	        				{
    		        			Intent intent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DOWNLOAD", null,
    		        									   getApplicationContext(), AudioCacheService.class);
    		        			
    		        			intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", playItem.uri);
    		        			intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", false);
    		        			startService(intent);
    						}
                        }
					}
					
					break;
				}
				default:
				{
					result = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		
		return result;
    }
    
	// -------------------------------------------------------------------------
	// Called with savedInstanceState != null when the activity is re-created, for example after a
	//   configuration change.
	//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio218936_activity_title);
		
		// Inflates the music controls into the stub. NO_ID lets the inflated root keep the id from
		// its own layout, which the R.id.music_controls lookup in onToolbarSwatchReady depends on.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			View inflated = stub.inflate();
			
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
    	if (playButton == null)
    	{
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
    	
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		// The layout must contain R.id.recycler, because it is used here without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (defaultAccentColor == -1)
		{
			defaultAccentColor = ColorUtils.getDefaultColor(this);
		}

		// The local flag is true when the dialog was showing or a fetch was still pending. The
		// field keeps only the saved dialog flag.
		boolean showingTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (!showingTrackInfo &&
				(pendingTrackItem != null))
			{
				showingTrackInfo = true;
			}
			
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
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.pendingRefresh = false;

		// While the manager is not loading or expanding, an expandable playlist is loaded from its
		// saved file; otherwise one is built from the resource arrays.
		if (!Audio218936_PlaylistManager.isLoadingOrExpanding(this))
		{
			// While the manager is idle, the expandable check decides between loading the saved
			// file and building from resources.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio218936_track_types,
														   R.array.Audio218936_track_files);
			
			if (this.playlistExpandable)
			{
				this.needRefresh = true;
				// Example: after a rotation with the track info open, the maximum age is 0. On a
				// normal start it is one day.
				loadPlaylistFromFile((!this.showingTrackInfo &&
						(!showingTrackInfo)) ? ONE_DAY_MILLISECONDS : 0);
			}
			else
			{
				// A playlist that is not expandable is built from the four resource arrays at
				// once, and no refresh action is offered.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		    	
		    	builder.id = "Audio218936/playlist_695801_495624_218936";
				builder = builder.fromResources(this, R.array.Audio218936_track_files, R.array.Audio218936_track_titles,
									   R.array.Audio218936_track_descriptions, R.array.Audio218936_track_types);
		    	builder.expandPolicy = ExpandPolicy.AUTOMATIC;
		    	builder.shuffleMode = getShuffleMode();
		    	builder.repeatMode = getRepeatMode();
		    	
		    	// This is so when we need to save the playlist and the service is playing, we'll only
		    	//   save it if the service is playing our playlist.
		    	//
		    	builder.ownerName = this.getClass().getName();
		    	
				this.playlist = builder.build();
				refreshAdapter();
			}
		}
		else
		{
			// With saved state, needRefresh and playlistExpandable were already restored above, so
			// they are recomputed only on a fresh start.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio218936_track_types,
															   R.array.Audio218936_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			
			// The manager's playlist is shown until its pending result replaces it.
			this.playlist = Audio218936_PlaylistManager.getLoadedPlaylist();
			if (this.playlist != null)
			{
				refreshAdapter();
			}
			
			if (Audio218936_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the screen rotation
		//
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			screenRotation = display.getRotation();
		}
		
		// Applies the toolbar theme's colours now. onToolbarSwatchReady may apply others later.
		applyColors(-1);
	}
	//
	// onCreate method
	// -----------------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The track info dialog clears showingTrackInfo whether it is closed with its button or
		// cancelled. Cancelling the progress dialog cancels a running fetch and removes the
		// dialog, so the next showDialog builds a fresh one.
		Dialog dialog;
		
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setCancelable();

				alertBuilder.setView(trackInfoView);
				alertBuilder.setPositiveButton(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				});
				
				alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				dialog = alertBuilder.create();
				break;
			}
			case DIALOG_PROGRESS_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (metadataTask != null)
							{
								metadataTask.cancel(true);
								metadataTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_PROGRESS_ID);
							}
						}
					});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}
    
    // ---------------------------------------------------------------------------------------------
    // onCreateOptionsMenu()
    //
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is pinned to the toolbar with its icon when enabled, and removed
        // otherwise. The refresh item stays only when a refresh is available, and any progress
        // deferred while the menu was missing starts here.
        MenuInflater menuInflater = getMenuInflater();
        
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Show the share action in the toolbar when enabled
        //
        if (shareMenuEnabled)
        {
        	MenuItem shareItem = menu.findItem(R.id.share);
                
            if (shareItem != null)
            {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	
            	if (shareItem != null)
	        	{
	            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
            }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        
		if (needRefresh)
    	{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
		
			if (progressWhenReady)
			{
				showRefreshProgress();
			}
    	}
    	else
    	{
    		this.refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
	
	@Override
	protected void onDestroy()
	{
		// Cancels a running metadata fetch and drops the service and pending item, so no later
		// result is applied to this instance.
		super.onDestroy();
		
		if (this.metadataTask != null)
		{
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		
		this.pendingTrackItem = null;
		
		this.audioService = null;
	}
	
	// -------------------------------------------------------------------------------------------------
	// onOptionsItemSelected()
	//
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = true;
	    
	    switch (menuItem.getItemId())
	    {
		    // With a prepared service, the message is the now-playing text unless it is no_track,
		    // followed by a space and the uri when that is shareable. Otherwise the playlist's
		    // current item is described. The app's share name is the last fallback.
		    case R.id.share:
		    {
				String message = "";
    	    	
				if ((audioService != null) &&
					(audioService.isPrepared()))
				{
		    		String title = audioService.getNowPlayingText();
					
		    		if ((title != null) &&
						(title.length() > 0))
					{
		    			if (!title.equals(getString(R.string.no_track)))
		    			{
		    				message = getString(R.string.listening_to, title);
		    			}
					}
					
		    	    AudioItem playItem = audioService.getCurrentItem();
					
		    	    if ((playItem != null) &&
						(playItem.hasShareableUri()))
		    	    {
		    	    	if (message.length() > 0)
		    	    	{
		    	    		message += " ";
		    	    	}
		    	    	
		    	    	message += playItem.uri;
		    	    }
				}
				else
				{
					if ((playlist != null) &&
						(playlist.getCurrentIndex() != -1))
					{
						AudioItem item = playlist.getCurrentItem();
						message = describeTrack(item);
					}
				}
				
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, ColorUtils.getShareName(this, defaultAccentColor));
				}
		    
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
	         
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
	         
				startActivity(shareIntent);
				
		        break;
			}
	    	case R.id.stop:
	    	{
	    		if (this.audioService != null)
	    		{
		    		Intent intent = new Intent(this.audioService.getStopAction(), null, this,
		    								   this.audioService.getClass());
		        	startService(intent);
	    		}
	    		
	    		break;
	    	}
	    	case R.id.refresh:
	    	{
	    		// Saves the list position before expanding, so refreshAdapter can scroll back to
	    		// it once the new playlist arrives.
	    		savePosition();
				expandPlaylist();
				
				// Analytics event name and title
				//
				eventName();
				getActivityTitleForAnalytics();
				
		    	break;
		    }
			case R.id.shuffle_mode_on:
			{
		    	setShuffleMode(ShuffleMode.SHUFFLE, null);
		    	// handled stays false, so super.onOptionsItemSelected also receives the shuffle
		    	// item.
		    	handled = false;
		    	
				break;
			}
			case R.id.shuffle_mode_off:
			{
		    	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		    	handled = false;
		    	
		    	break;
			}
			case R.id.repeat_mode_off:
			{
				// Without a playlist the repeat item is left for the superclass, and the mode is
				// not changed.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
			    	handled = false;
				}
		    	
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
			    	handled = false;
				}
		    	
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
			    	handled = false;
				}
		    	
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			default:
			{
				handled = false;
				break;
			}
	    }
	    
	    return handled || super.onOptionsItemSelected(menuItem);
	}
	    
	/**
	 * Sets the mode on both the activity's and the service's playlist and reshuffles for SHUFFLE.
	 * The service's list is reshuffled only when it does not hold the same tracks as the
	 * activity's, which was already shuffled. The mode is stored for future playlists.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		Playlist servicePlaylist = null;
		
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			// If playlist is in shuffle we always shuffle it. If it wasn't shuffling, the shuffle
    		//   list will be empty when you switch to shuffle
    		//
    		if (shuffleMode == ShuffleMode.SHUFFLE)
    		{
    			playlist.shuffle();
    		}
		}
    	
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
    		servicePlaylist.shuffleMode = shuffleMode;
    		
			// If playlist is in shuffle we always shuffle it. If it wasn't shuffling, the shuffle
        	//   list will be empty when you switch to shuffle
        	//
			if (shuffleMode == ShuffleMode.SHUFFLE)
    		{
        		if (this.playlist != null)
        		{
        			if (!servicePlaylist.hasSameTracks(this.playlist))
            		{
    	    			servicePlaylist.shuffle();
            		}
        		}
        		else
        		{
	    			servicePlaylist.shuffle();
        		}
    		}
		}
		
		updateShuffleIcon(shuffleMode);

		// Store the mode so it's used the next time a playlist is created
		//
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the following getShuffleMode already reads the
				// new value.
				editor.commit();
			}
		}

		if ((message != null) &&
			(message.length() > 0))
		{
			showToast(message);
		}
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (this.audioService != null)
		{
			// The service gets the mode even when the activity has no playlist yet.
			this.audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);

		// Store the mode so it's used the next time a playlist is created
		//
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
	
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) &&
			(message.length() > 0))
		{
			showToast(message);
		}
	}
	//
	// onOptionsItemSelected()
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Select the correct shuffle mode indication in the submenu
		//
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens. Unknown repeat modes check the off entry.
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				
				MenuItem subItem = null;
				
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					subItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					subItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				
				if (subItem != null)
				{
					subItem.setChecked(true);
			    }
			}
		}
		
		// Select the correct repeat mode indication in the submenu
		//
		item = menu.findItem(R.id.repeat_mode);
		
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				
				MenuItem subItem = null;
				
				switch (repeatMode)
				{
					case OFF:
					{
						subItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					}
					case ONE_TRACK:
					{
						subItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					}
					case ALL_TRACKS:
					{
						subItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					}
					default:
					{
						subItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					}
				}
				
				if (subItem != null)
				{
					subItem.setChecked(true);
			    }
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list position and playlist state on every pause, so they are saved before the
		// activity is stopped or destroyed.
		savePosition();
		
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Each track info field has a heading, a divider line and a text. All three are shown when
		// the text is non-empty and hidden with GONE otherwise. A missing title shows
		// track_has_no_title instead.
		if (id == TRACK_INFO_DIALOG_ID)
	    {
			if ((this.showingTrackInfo) &&
				(this.trackInfoView != null))
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null)
				{
					if ((trackInfoTitle != null) &&
						(trackInfoTitle.length() > 0))
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if ((trackInfoArtist != null) &&
					(trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if ((trackInfoAlbum != null) &&
				   (trackInfoAlbum.length() > 0))
			   {
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					
					if (albumLine != null)
					{
					   albumLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
			   }
			   else
			   {
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					
					if (albumLine != null)
					{
					   albumLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
					   textView.setVisibility(View.GONE);
					}
			   }
				
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if ((trackInfoYear != null) &&
					(trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if (yearLine != null)
					{
					   yearLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					
					if (yearLine != null)
					{
					   yearLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
					   textView.setVisibility(View.GONE);
					}
				}
				
			   View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			   View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			   textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			   
			   if ((trackInfoShoutcast != null) &&
				   (trackInfoShoutcast.length() > 0))
			   {
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLine != null)
					{
					   shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
			   }
			   else
			   {
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null)
					{
					   shoutcastLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
					   textView.setVisibility(View.GONE);
					}
			   }
			   
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if ((trackInfoDescription != null) &&
					(trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null)
					{
					   descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Scroll to the position (for rotating the screen)
						//
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog's views are laid
							// out, restoring the offset saved before a rotation.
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
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
	    }
	    else if (id == DIALOG_PROGRESS_ID)
	    {
	    	// Starts the fetch for the pending track. Live streams use HtmlFetchTask unless their
	    	// uri was marked bad, and asset tracks read metadata through an asset file descriptor.
	    	// Other tracks go through StreamMetadataTask on their uri. No pending item posts the
	    	// error runnable.
	    	AudioItem track = this.pendingTrackItem;
	    	    	
			if (track != null)
			{
				// Live streams fetch their metadata through HtmlFetchTask unless the link equals
				// lastBadStatusUrl. In that case empty metadata is shown at once.
				if (track.type.isLiveStream())
				{
					final AudioItem pendingItem = track;
					
					if (isNewStatusUrl(track.uri))
					{
						this.pendingTrackItem = pendingItem;
						
						HtmlFetchTask task = new HtmlFetchTask(new Audio218936DownloadListener(this, pendingItem));
						
						this.metadataTask = task;
						task.execute(pendingItem.uri);
					}
					else
					{
						showTrackInfo(pendingItem, TrackMetadata.empty());
					}
				}
				else
				{
					this.pendingTrackItem = track;

					final AudioItem pendingItem = track;

					TrackInfoListener trackInfoListener = new Audio218936TrackInfoListener(this, pendingItem);
					
					if (track.isAsset())
					{
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoListener);
						this.metadataTask = assetMetadataTask;
						
						try
						{
							String assetName = track.uri;
							// The playlist must exist here. Its folder, when set, prefixes the
							// asset name, for example folder "audio" and uri "a.mp3" give
							// "audio/a.mp3".
							String folder = this.playlist.folder;
							
							if ((folder != null) && !"".equals(folder))
							{
								assetName = folder + "/" + assetName;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							
							assetMetadataTask.execute(afd);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the fetch is dropped and the info
							// is still shown through a posted runnable, so the progress dialog
							// does not stay open.
							e.printStackTrace();
							
							this.metadataTask = null;
							this.pendingTrackItem = null;
							
							Handler handler = this.handler;

							if (handler != null)
							{
								handler.post(new Audio218936ShowTrackInfoRunnable(this, pendingItem));
							}
						}
					}
					else
					{
						StreamMetadataTask streamMetadataTask = new StreamMetadataTask(trackInfoListener);
						this.metadataTask = streamMetadataTask;
						streamMetadataTask.execute(track.uri);
					}
				}
			}
			else
			{
				// Nothing to fetch, so close the progress dialog and say so
				//
				if (this.handler != null)
				{
					this.handler.post(new Audio218936TrackInfoErrorRunnable(this));
				}
			}
	    }
	}

	/**
	 * Clears the finished fetch, then on the handler's thread closes the progress dialog and fills
	 * the dialog texts. With real metadata the title gains the stream title after two line breaks,
	 * and a five-line status block is built. Otherwise the status block is empty.
	 */
	void showTrackInfo(final AudioItem pendingItem, final TrackMetadata metadata)
	{
		resetTrackInfo();
		
		Handler handler = this.handler;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_PROGRESS_ID);
						
						String title;
						
						String newLine = System.getProperty("line.separator");
						
						if ((metadata != null) &&
							(metadata != TrackMetadata.empty()))
						{
							String streamTitle = metadata.getTitle();
							
							if (streamTitle.length() > 0)
							{
								// Example: item "Radio" with stream title "Song" gives "Radio",
								// two line separators, then "Song".
								title = pendingItem.title + newLine + newLine + metadata.getTitle();
							}
							else
							{
								title = pendingItem.title;
							}
							
							// A non-zero onlineStatus is shown as online.
							String status = (metadata.onlineStatus != 0) ? getString(R.string.metadata_status_online)
															  : getString(R.string.metadata_status_offline);
							String currentListeners = getString(R.string.metadata_current_listeners,
															 	metadata.currentListeners, metadata.uniqueListeners);
							String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
							String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
							String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
							
							trackInfoShoutcast = status + newLine
												 + currentListeners + newLine
												 + peakListeners + newLine
												 + maxListeners + newLine
												 + bitrate;
						}
						else
						{
							title = pendingItem.title;
							trackInfoShoutcast = "";
						}
						
						trackInfoTitle = title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = pendingItem.description;
						trackInfoScrollY = 0;
						
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG_ID);
						isNewStatusUrl(pendingItem.uri);
					}
				});
		}
	}
	
	/**
	 * Forgets the finished fetch, so a save does not restart it.
	 */
	void resetTrackInfo()
	{
		this.metadataTask = null;
		this.pendingTrackItem = null;
	}

	/**
	 * New track info shows from its top; onPrepareDialog fills the views.
	 */
	void updateTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	private boolean isNewStatusUrl(String link)
	{
		// True for a non-null link unless it equals lastBadStatusUrl. While lastBadStatusUrl is null,
		// every link counts as new.
		return ((link != null) &&
				((lastBadStatusUrl == null) ||
				 (!link.equals(lastBadStatusUrl))));
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	// The request code is the context-menu group that asked. A grant sets the sound for the
    	// position remembered in pendingIndex. An empty grantResults array, which a cancelled
    	// request produces, counts as denied. The pending request is cleared for every request
    	// code.
    	switch (requestCode)
    	{
    		case CONTEXT_MENU_RINGTONE_GROUPID:
    		{
    	    	if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
    	    	{
    	    		setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
    	    	}
				break;
			}
    		case CONTEXT_MENU_NOTIFICATION_GROUPID:
    		{
    	    	if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
    	    	{
    	    		setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
    	    	}
    	    	
				break;
			}
    		case CONTEXT_MENU_ALARM_GROUPID:
    		{
    	    	if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
    	    	{
    	    		setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
    	    	}
    	    	
				break;
			}
    		default:
    		{
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		}
    	}

    	this.pendingType = -1;
    	this.pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	
    	// Only an expandable playlist is renewed on restart. An EXPANDED status expands again, and
    	// SAVED reloads the file if it is at most a day old.
    	if (playlistExpandable)
    	{
   			AdBanner.resume();
   			
			PlaylistStatus result = Audio218936_PlaylistManager.getStatus(this);
			
			if (result == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (result == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(ONE_DAY_MILLISECONDS);
			}
    	}
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// Marks that the instance is being kept across a configuration change. onPause clears the
		// mark.
		this.retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Put some useful information in the bundle, which is used to re-start the activity
     * @param savedInstanceState
     */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A pending fetch is saved as a parcelable so onCreate can restore pendingTrackItem.
		if (this.pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		
		savedInstanceState.putString("LastBad7Html", this.lastBadStatusUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read only while the dialog is showing and its view exists.
		// Otherwise the last known value is neither updated nor saved.
		if (this.showingTrackInfo &&
			(this.trackInfoView != null))
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);		
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);		
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);		
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);		
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);		
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);		

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Read the preferred player type
		//
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		if ((!serviceBound) &&
			(!serviceStarting))
		{
			// Start the audio service
			//
			serviceStarting = true;
			
			// Binding with the START action and BIND_AUTO_CREATE creates the service if it is not
			// running. serviceStarting blocks a second bind until onStop.
			Intent intent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.audio.action.START", null, this,
									   AudioService.class);
			
    		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.PLAYER_TYPE", 0);
			
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register to receive broadcasts from the audio streaming service
		//
		if (this.serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.STATE_CHANGED");
			
			filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter along with the listed actions.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.serviceReceiver = new AudioServiceReceiver();
			
			if (this.serviceReceiver != null)
			{
				this.registerReceiver(this.serviceReceiver, filter);
			}
		}
		
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			
			if (this.ringtoneReceiver != null)
			{
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		
		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218936.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			
			if (this.playlistReceiver != null)
			{
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}
		
		// Refreshes the controls right away, using the service only if it is already bound.
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save the playlist to a file
		//
    	if ((this.playlistExpandable) &&
    		(!Audio218936_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylistToFile();
		}
		
		// A running cache sync is cancelled so its result never reaches a stopped activity.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// A requested bind is undone even before its callback or after a disconnect. Both flags
		// are reset so onStart binds again.
		if (this.serviceBound || this.serviceStarting)
		{
    		this.unbindService(this.audioConnection);
    		
    		this.serviceBound = false;
    		this.serviceStarting = false;
		}

		// The time stops blinking with the screen; onServiceConnected blinks it again while paused.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (this.serviceReceiver != null)
		{
			this.unregisterReceiver(this.serviceReceiver);
			this.serviceReceiver = null;
    	}
		
		if (ringtoneReceiver != null)
		{
			this.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null)
		{
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
    	// Clear cached values so they'll be retrieved the next time they're needed.
    	//
    	this.titleView = null;
		this.seekBar = null;
		
		// The refresh spinner stops here. A later onCreateOptionsMenu starts it again if
		// progressWhenReady is set.
		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor)
	{
        // A swatch of -1 leaves the controls background unchanged, but the title text colour is
        // still applied.
        if (swatchRgb != -1)
		{
			toolbarColor = swatchRgb;
			
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
        
        applyColors(titleTextColor);
	}

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally does nothing
    }

    @Override
    protected void setContentView()
    {
		// Sets the audio_main layout, which must hold the controls stub and the list.
		setContentView(R.layout.audio_main);
    }
    
	/**
	 * Needs mounted external storage and a valid playlist item. Live streams are refused, and a
	 * ringtone also needs a device with a phone type. Otherwise the item, the playlist folder and
	 * the type are handed to SetRingtoneService, and its result arrives on SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
									   Toast.LENGTH_LONG).show();
					}
					else if ((hasTelephony()) ||
							 (type != RingtoneManager.TYPE_RINGTONE))
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						
						intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							       Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
						   Toast.LENGTH_LONG).show();
		}
	}
	
	/**
     * savePosition() - Save the position of the first completely visible list item so it can be
     * restored after rotation, for example. Also stores the playlist's player state and current
     * track.
     */
    void savePosition() {
	    if (layoutManager != null)
	    {
	    	// NO_POSITION, which is returned when no row is fully visible, is stored as 0.
	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	
	    	if (listIndex == RecyclerView.NO_POSITION)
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
			    		// The playlist's player state and current index, which may be -1, are
			    		// stored with the list position.
			    		editor.putString("playerState", playlist.playerState.name());
			    		editor.putInt("currentTrack", playlist.getCurrentIndex());
			    	}
	
			    	editor.commit();
			    }
		    }
	    }
	}
    
	/**
	 * Creates the adapter on first use and later only repoints it at the current playlist. The
	 * list then scrolls to the saved position. A pending refresh starts track 0 when the service
	 * is stopped, or is paused on another playlist.
	 */
	private void refreshAdapter()
    {
		if (recyclerView != null)
		{
    		if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
															R.layout.audio_list_row_audio218936));
			}
    		else
    		{
    			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    			
    			if (adapter != null)
    			{
    				adapter.setPlaylist(playlist);
    			}
    		}
    		
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
	    	if (prefs != null)
	    	{
		    	int listIndex = prefs.getInt("listIndex", 0);
		    	
		    	if (this.layoutManager != null)
				{
			    	this.layoutManager.scrollToPosition(listIndex);
				}
			}
	    	
        	if ((pendingRefresh) &&
        		(this.playlist != null) &&
        		(this.audioService != null))
    		{
				boolean isPlaylistInUse = this.playlist.isSame(this.audioService.getPlaylist());
				
				// Start at the top if nothing is playing, or if another playlist is paused
				//
        		if (this.audioService.isStopped() ||
        			(this.audioService.isPaused() && !isPlaylistInUse))
				{
	        		playTrack(0);		// It's essentially a refresh, so start at 0
				}
    		
    			pendingRefresh = false;
    		}
		}
    }
    
    private RepeatMode getRepeatMode()
    {
    	RepeatMode result = null;
    	
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant. With no stored value the default is OFF.
			String strRepeatMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			result = RepeatMode.valueOf(strRepeatMode);
		}
		
		if (result == null)
		{
			// Use the default from the playlist in the activity
			//
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
		    	result = this.audioService.getRepeatMode();
			}
			else
			{
				result = RepeatMode.OFF;
			}
		}
    	
    	return result;
    }
    
    private ShuffleMode getShuffleMode()
    {
    	ShuffleMode result = null;
    	
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant. With no stored value the default is SEQUENTIAL.
			String strShuffleMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(strShuffleMode);
		}
		
		if (result == null)
		{
			// Use the default from the playlist in the activity
			//
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
		    	result = this.audioService.getShuffleMode();
			}
			else
			{
				result = ShuffleMode.SEQUENTIAL;
			}
		}
    	
    	return result;
    }
    
	// Shows the refresh progress on the refresh action, or defers it until the action exists
    //
	private void showRefreshProgress()
	{
		if (this.refreshMenuItem != null)
		{
			// Expanding the refresh item's action view shows progress in its place, and the
			// deferred flag is cleared because the request has been met.
			MenuItemCompat.expandActionView(this.refreshMenuItem);

			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;   // Will start a progress spinner when action item is added
    	}
	}
	
	// Hides the refresh progress
	//
	private void hideRefreshProgress()
	{
		// The deferred flag is cleared even when there is no menu item, so a later menu does not
		// start a spinner for work that has already ended.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressWhenReady = false;
	}
	
	private boolean hasTelephony()
	{
		// Telephony is assumed when there is no TelephonyManager. Only PHONE_TYPE_NONE counts as a
		// device without a phone.
		boolean result = true;
		
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		if (manager != null)
		{
			int deviceType = manager.getPhoneType();
			
			if (deviceType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		
		return result;
	}
    
    private boolean canWriteSettings()
    {
    	// Before API 23 (M) writing settings needs no runtime grant, so the result is true.
    	boolean result = true;
    	
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	    {
	    	result = Settings.System.canWrite(this);
	    }
	    
		return result;
    }
    
    /**
     * Remembers the request and asks for confirmation. Yes opens the system write-settings screen
     * for this package and returns through onActivityResult with code 50. No, any other button and
     * cancelling all clear the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
    	this.pendingType = type;
    	this.pendingIndex = index;
    	
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.pelbetia.ninjaopovespa.nellakharisma"));
								startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
    }

	/**
	 * Remembers the request, then sets the sound at once if storage access is already granted.
	 * Otherwise it asks for the permission, after an explanation dialog when the system advises
	 * one, using the group id as the request code. onRequestPermissionsResult finishes the
	 * request.
	 */
	private void requestStoragePermission(final int type, final int index)
	{
    	this.pendingType = type;
    	this.pendingIndex = index;
    	
		if (ContextCompat.checkSelfPermission(this,
											  Manifest.permission.WRITE_EXTERNAL_STORAGE)
											  != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			//
			// Should we show an explanation?
			//
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// pendingType is read when the button is pressed, so it
										// must still hold the group id that
										// requestStoragePermission stored.
										ActivityCompat.requestPermissions(Audio218936.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingType = -1;
										pendingIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										type);
			}
		}
		else
		{
			// Permission has already been granted
			//
			switch (type)
			{
				case CONTEXT_MENU_RINGTONE_GROUPID:
				{
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case CONTEXT_MENU_NOTIFICATION_GROUPID:
				{
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case CONTEXT_MENU_ALARM_GROUPID:
				{
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}

	    	this.pendingType = -1;
	    	this.pendingIndex = -1;
	    }
	}

	private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// One listener handles both buttons and tells them apart by the which argument. A separate
		// listener handles cancel.
		new AlertDialog.Builder(this)
			.setMessage(question)
			.setPositiveButton(clickListener)
			.setNegativeButton(clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title is the same string resource used for the toolbar title.
		return getString(R.string.Audio218936_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
    protected boolean isParentReachable()
    {
        // parentChecker is static and shared by every instance.
        return parentChecker.isReachable(this, "material");
    }

    @Override
	protected boolean isToolbarEnabled()
	{
		// The toolbar is always on, which the title, menu and colour callbacks depend on.
		return true;
	}

}
