/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by the
 * action of each queued intent, and reports each outcome with a broadcast. Every step records a
 * PlaylistStatus in a field and in private SharedPreferences under "STATUS", so other components
 * can check progress through the static readStatus helpers. The loaded or expanded playlist is
 * kept in a static field that the getter and setter share with the rest of the process. A CANCEL
 * intent is handled first in onStartCommand on the main thread, which sets flags on this instance
 * and on the active loader or expander that the queued work checks afterwards.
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

public class Audio218940_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives, and
	 * LOAD, EXPAND and SAVE all read or replace this one value.
	 */
	private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel whichever loader or expander the
     * worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent, so every LOAD or EXPAND handled later by this
     * instance reports a cancelled result.
     */
    private volatile boolean cancelled;
    

    public Audio218940_PlaylistManager()
    {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio218940_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager", MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				
				// valueOf needs an exact enum name and throws IllegalArgumentException otherwise;
				// setStatus stores name(), so values it wrote read back unchanged.
				playlistStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}  
    
    
    /**
     * Sets SAVING, writes the playlist through a loader and then reports SAVED with a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast. A null playlist or a null
     * or empty filename goes straight to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		
			// Stored in the field, but onDestroy does not cancel it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);	
    		if (loader != null)
    		{
				try
				{
					loader.save(Audio218940_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
				catch (IOException e)
				{					
					e.printStackTrace();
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
     * Returns a playlist only when it is fresh. Otherwise it returns null and the status says why:
     * NOT_FOUND, ERROR_LOADING or STALE. If the loader is cancelled after load, the status is left
     * as the caller set it.
     */
    private Playlist openPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist playlist = null;
    	
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
	    	try
	    	{
				// Taken before the load starts, so time spent reading the file is not counted
				// toward the playlist's age.
				long checkTime = System.currentTimeMillis();
				
	    		loader.load(Audio218940_PlaylistManager.this, filename);
	    		
	    		if (!loader.isCancelled())
				{
	    			if (!loader.hasFailed())
	    			{
						// With the default limit of 86,400,000 ms, a file modified two hours
						// earlier has an age of 7,200,000 and is FRESH, while one modified 25
						// hours earlier has an age of 90,000,000 and is STALE.
						long playlistAge = checkTime - loader.lastModified;
						
						// A maxAgeMillis of zero or less means there is no age limit.
						// A last modified time in the future counts as stale.
						if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis)))
						{
			    			// Build the data set for the playlist.
							playlist = loader.buildPlaylist(Audio218940_PlaylistManager.this);
							setStatus(PlaylistStatus.FRESH);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
	    			}
	    			else
	    			{
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
				}
	    	}
	    	catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }

    
    private void setStatus(PlaylistStatus statusEnum)
    {
    	// The field is what broadcastError and the PLAYLIST_NOT_LOADED extra report, so it is set
    	// before the preferences are written.
    	this.status = statusEnum;
    	
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager", MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", statusEnum.name());
				// commit writes synchronously, so the new status is persisted before any broadcast
				// that follows, and a receiver calling readStatus sees it.
				editor.commit();
			}
		}
    }   
	
	
	private void broadcastError(String filename, String playlistID)
	{		
		Intent broadcast = new Intent();
		broadcast.setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current field, so callers set the error status before calling this.
		broadcast.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			broadcast.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistID != null)
		{
			broadcast.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		sendBroadcast(broadcast);
	}
	
	 @Override
	    public void onCreate()
	    {
	        super.onCreate();
	    }

	    @Override
	    public void onDestroy()
	    {
	    	// A save in progress is left to finish; only loading or saving loaders are marked
	    	// cancelled when the status is anything else.
	    	if (status != PlaylistStatus.SAVING)
	    	{
	    		if (loader != null)
	    		{
	    			if (loader.isLoading() || loader.isSaving())
	    			{	    				
	    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    			}
	    		}
	    	}
    		
    		if (expander != null)
    		{
    			if (expander.isRunning() || expander.isPending())
    			{
    				expander.cancel();
    			}
    		}

	    	super.onDestroy();
	    }
	    

	    @Override
	    protected void onHandleIntent(Intent intent)
	    {
	        if (intent != null)
	        {
	            final String action = intent.getAction();

	            if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.action.LOAD".equals(action))
	            {
	            	// Load the playlist described in the Intent on a worker thread.
	            	
	            	setStatus(PlaylistStatus.LOADING);
	            	
	            	// Without this extra the filename is null and the branch below reports
	            	// ERROR_LOADING.
	            	String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME");
	            	// Defaults to one day.
	            	long maxAgeMillis = intent.getLongExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

	            	// A missing or empty filename is treated as a load error, not as NOT_FOUND.
	            	if (filename != null && !"".equals(filename))
	        		{	
	        			Playlist playlist = openPlaylist(filename, maxAgeMillis);
	        			
	        			// A loader that reports cancelled after openPlaylist counts as a cancelled
	        			// load. So does an expander cancelled during an earlier intent.
	        			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
						{
							// The cancel check comes before the null check, so a playlist that was
							// built anyway is dropped and currentPlaylist keeps its old value.
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
	        			else if (playlist != null)
						{							
							Intent broadcast = new Intent();
							broadcast.setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver that calls getCurrentPlaylist gets
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
	        			else
	        			{
	        				Intent broadcast = new Intent();
	        				broadcast.setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        				// Tells receivers why nothing was loaded, for example STALE or
	        				// NOT_FOUND.
	        				broadcast.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.STATUS", status.name());
	        				broadcast.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME", filename);
	        				sendBroadcast(broadcast);	        				
	        			}
	        		}
	        		else
	        		{
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        			broadcastError(filename, null);
	        		}
	            }
	            else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.action.EXPAND".equals(action))
	            {
	            	// Load the tracks described in the Intent to the current playlist on 
	            	// a worker thread.
	            	
	            	setStatus(PlaylistStatus.EXPANDING);
	            	
	            	// Read once into a local, so the whole expansion works on one playlist even if
	            	// the static field is replaced meanwhile.
	            	Playlist current = currentPlaylist;
	            	
	            	if (current != null)
	            	{
	            		String playlistID = current.id;
	                	// All four resource IDs must be supplied: a missing extra gives 0, and
	                	// getStringArray(0) throws Resources.NotFoundException, which is not
	                	// caught here.
	                	int trackFilesResourceID = intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILES_RES_ID", 0);
	                	int trackTitlesResourceID = intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TITLES_RES_ID", 0);
	                	int trackDescriptionsResourceID = intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                	int trackTypesResourceID = intent.getIntExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                	String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME");
	                	// An empty filename turns saving off; a missing (null) filename still
	                	// passes this test and savePlaylist then reports ERROR_SAVING.
	                	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                	
	                	Playlist playlist = null;
	                	
	                	// Once an earlier CANCEL has arrived, nothing is built and the error
	                	// broadcast carries the current playlist's id.
	                	if (cancelled)
	                	{
	                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                		broadcastError(null, current.id);
	                		return;
	                	}
	                	else
	                	{
		                	Resources res = getResources();

		            		if (res != null)
		            		{		            		
			            		expander = new Playlist.PlaylistExpander(current.id, current.title);
			            		
			            		if (expander != null)
			            		{   	
			            	        String[] trackFiles = res.getStringArray(trackFilesResourceID);
	            	        		String[] trackTitles = res.getStringArray(trackTitlesResourceID);
	            	        		String[] trackDescriptions = res.getStringArray(trackDescriptionsResourceID);
	            	        		String[] trackTypes = res.getStringArray(trackTypesResourceID);
	            	        		
	            	        		// Copies the current playlist's metadata so the expanded
	            	        		// playlist keeps its title, description, creator and creation
	            	        		// time.
	            	        		expander.title = current.title;
	            	        		expander.description = current.description;
	            	        		expander.creator = current.creator;
	            	        		expander.createdAt = current.createdAt;
	            	        		
			            			playlist = expander
			            				.addItems(trackFiles, trackTitles, trackDescriptions, trackTypes)
			            				.build();
			            		}
		            		}
	                	}
	            	
		            	// The expander may have been cancelled from the main thread while it was
		            	// building, in which case any built playlist is discarded.
		            	if (expander != null && expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistID);
						}
		            	else if (playlist != null)
		            	{
		            		setStatus(PlaylistStatus.EXPANDED);
		            		
		            		if (playlist != null)
		            		{  
		            			Intent broadcast = new Intent();
		            			broadcast.setAction("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            			// The expanded playlist replaces the current one before the
		            			// broadcast goes out, for the same reason as after a load.
		            			currentPlaylist = playlist;
		            			broadcast.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		            			sendBroadcast(broadcast);
		            		}
		            		
		            		if (saveAfterExpanding)
		            		{
		            			// Moves the status on from EXPANDED to SAVING and then to SAVED or
		            			// ERROR_SAVING, sending a second broadcast.
		            			savePlaylist(playlist, filename);
		            		}
		            	}
		            	else
		            	{
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistID);
		            	}
	            	}
	            	else
	            	{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, null);
	            	}
	            }
	            else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.action.SAVE".equals(action))
	            {
	            	// Save the current playlist to the file described in the Intent
	            	// on a worker thread.
	            	
	            	setStatus(PlaylistStatus.SAVING);
	            	
	            	// If nothing has been loaded or expanded yet, currentPlaylist is null and
	            	// savePlaylist reports ERROR_SAVING.
	            	savePlaylist(currentPlaylist, intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.PlaylistManager.extra.FILENAME"));            	
	            }
	            else if ("com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.action.CANCEL".equals(action))
	            {
	            	// Nothing needs to be done here at present.
	            }	            
	        }
	    }


		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			// Runs on the main thread as soon as the intent arrives, ahead of any work still
			// queued, so a long load or expansion can be interrupted.
			if (intent != null && "com.pelbetia.ninjaopovespa.nellakharisma.Audio218940.PlaylistManager.action.CANCEL".equals(intent.getAction()))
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
				
				// Stops the service after the current intent; the CANCEL intent still goes to
				// super below and is queued, where onHandleIntent does nothing with it.
				stopSelf();
			}
			
			return super.onStartCommand(intent, flags, startId);
		}
 
}
