/*
 * Runs a bound and started Android service that keeps a cache of downloaded audio entries and
 * delegates every CacheStore method to its current map. Commands arrive either as intents in
 * onStartCommand or as direct calls through the binder. Downloads, cache-file saves and cache-file
 * loads are handed to FileDownloader, AudioCacheSaver and AudioCacheLoader, and their outcomes
 * come back as broadcasts to three inner receivers that are registered in onCreate and
 * unregistered in onDestroy. The map's listener turns each status change into a STATUS_CHANGE
 * broadcast and also forwards it to the listener set through setCacheListener. Switching cache
 * files is done by saving first and then loading: setItem records a pending name, and the saver
 * receiver loads that name once the save ends.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * <p>Service for downloading media files.
 */
public class AudioCacheService extends Service implements CacheStore {
	
	/**
	 * The loading and saving flags and their file names describe the request now in progress and
	 * are empty when idle; receivers ignore results whose file name does not match, and loadCache
	 * and saveCache drop a second request for the same name.
	 */
	private boolean loading;
	private String loadingFileName;
	private boolean saving;
	private String savingFileName;
	/**
	 * Name of the cache file whose contents the map now holds, empty until the first LOADED
	 * broadcast; setItem compares against it, and onDestroy saves the map back to it.
	 */
	private String loadedFileName = "";
	/**
	 * Cache file to load once the current save finishes; empty means no switch is waiting.
	 */
	private String pendingFileName = "";
	private final Handler handler = new Handler();
	/**
	 * Starts as a fresh map, is replaced by the map carried in a LOADED broadcast, and is set to
	 * null in onDestroy, which is why every delegating method below checks for null.
	 */
	private CacheStore cache = new AudioCacheMap();
	/**
	 * Each receiver field is non-null exactly while that receiver is registered, which lets
	 * onCreate and onDestroy skip work already done.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Outside listener; it is called from the map's listener, not installed on the map itself.
	 */
	private CacheStore.CacheListener listener;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind hands out a new binder wrapping this instance, so clients can call the public
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		// onDestroy leaves the field null, and the EMPTY constant must not receive a listener, so
		// either case gets a new map before the listener is installed.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
				
		// The same listener body is installed again in the loader receiver, because a completed
		// load replaces the map object.
		this.cache.setCacheListener(new CacheStore.CacheListener() {
			@Override
			public final void onStatusChanged(final String fileName, final CacheItem.CacheState status) {
				sendStatusChange(fileName, status);
				if (listener != null) {
					listener.onStatusChanged(fileName, status);
				}
			}
		});
		
		if (downloaderReceiver == null) {
			// Hears the four outcomes FileDownloader reports for a download.
			IntentFilter ifilter = new IntentFilter("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.broadcast.DOWNLOADED");
			ifilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.broadcast.DOWNLOADING");
			ifilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.broadcast.CANCELLED");
			ifilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.broadcast.ERROR");
			// An intent only matches a filter that holds every one of its categories, and the
			// matching broadcasts carry CATEGORY_DEFAULT.
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(this.downloaderReceiver, ifilter);
			}			
		}
		
		if (this.saverReceiver == null) {
			IntentFilter ifilter = new IntentFilter("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheSaver.broadcast.SAVED");
			ifilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheSaver.broadcast.CANCELLED");
			ifilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheSaver.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				registerAppReceiver(this.saverReceiver, ifilter);
				// Registration also resets the save state so no earlier file name blocks a new
				// save.
				this.saving = false;
				this.savingFileName = "";
			}
		}
		
		if (this.loaderReceiver == null) {
			IntentFilter ifilter = new IntentFilter("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheLoader.broadcast.LOADED");
			ifilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheLoader.broadcast.CANCELLED");
			ifilter.addAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheLoader.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				registerAppReceiver(this.loaderReceiver, ifilter);
				this.loading = false;
				this.loadingFileName = "";
			}
		}
	}

	/**
	 * From TIRAMISU on, the flag form is used and RECEIVER_NOT_EXPORTED keeps other apps'
	 * broadcasts out. Older versions lack the flag and use the two-argument form.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The null checks make onDestroy harmless for a receiver that was never registered.
		if (this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		
		if (this.saverReceiver != null) {
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFileName = "";
		}
		
		if (this.loaderReceiver != null) {
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}
		
		// Runs after the receivers are gone, so this instance will not hear how this save ends.
		// When no file was ever loaded the name is empty and saveCache does nothing.
		saveCache(this.loadedFileName);
		
		// Detaching the listener stops the map from calling back into a destroyed service.
		// Clearing the field makes the delegating getters return their defaults.
		if (this.cache != null) {
			this.cache.setCacheListener(null);
		}
		this.cache = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Dispatches on the action string; actions not listed here only fall through to the
		// return.
		final String action = intent.getAction();
		if (action.equals("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.START")) {
			// starting the service is all that is needed
		} else if (action.equals("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// SAVE_CACHE and LOAD_CACHE fall back to one fixed default file name when the
				// extra is missing or empty.
				filename = "com.pelbetia.ninjaopovespa.nellakharisma_cache.dat";
			}
			this.saveCache(filename);
		} else if (action.equals("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.pelbetia.ninjaopovespa.nellakharisma_cache.dat";
			}
			this.loadCache(filename);
		} else if (action.equals("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.SET_ITEM")) {
			// The extra goes to setItem unchanged, without the default name used by the two
			// actions above.
			this.setItem(intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME"));
		} else if (action.equals("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DOWNLOAD")) {
			final String uriString = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", false);
			// OVERWRITE and AUTOPLAY count as false when the extras are absent.
			this.download(uriString, overwrite, autoplay);
		} else if (action.equals("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.action.DELETE")) {
			final String uriString = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI");
			this.delete(uriString);
		}

		// START_NOT_STICKY means the system does not recreate the service after its process is
		// killed unless intents are still pending for it.
		return START_NOT_STICKY;
	}
	
	/**
	 * Does nothing for an empty name, a missing map, or a save to the same name already in
	 * progress. The cast requires the map to be an AudioCacheMap so it can go into the intent as a
	 * parcelable extra.
	 */
	private void saveCache(final String filename) {
		if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFileName)) {
			final Intent i = new Intent(this, AudioCacheSaver.class);
			i.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
			i.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME", filename);
			// The name is recorded before the saver starts so that its SAVED, CANCELLED or ERROR
			// broadcast for this name is matched by the saver receiver.
			this.saving = true;
			this.savingFileName = filename;
			startService(i);
		}
	}
	
	/**
	 * Same guards as saveCache, but against the name being loaded.
	 */
	final void loadCache(final String filename) {
		if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingFileName)) {
			final Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME", filename);
			this.loading = true;
			this.loadingFileName = filename;
			startService(i);
			// Clearing the pending name when it is the one now loading keeps a later save from
			// loading it a second time.
			if (filename.equals(this.pendingFileName)) {
				this.pendingFileName = "";
			}					
		}
	}
	
	/**
	 * <p>Switches to the cache file with the given name. A different cache file that is
	 * loaded is saved first, and the new one is loaded after the save.
	 */
	public final void setItem(final String filename) {
		// Example: with "a.dat" loaded, setItem("b.dat") sets pending to "b.dat" and saves
		// "a.dat"; SAVED for "a.dat" then loads "b.dat", and LOADED makes it the loaded name. With
		// nothing loaded, the file is loaded directly. Asking for the loaded name cancels any
		// earlier pending switch.
		if (filename.length() > 0) {
			if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
				this.loadCache(filename);
			} else if (!filename.equals(this.loadedFileName)) {
				this.pendingFileName = filename;
				this.saveCache(this.loadedFileName);
			} else {
				this.pendingFileName = "";
			}
		}
	}
	
	/**
	 * <p>Service code for initiating the download of media files.
	 *
	 * @return True if the file is already in the cache or the download has been started.
	 */
	public final boolean download(final String uriString, final boolean overwrite, final boolean autoplay) {
		// Returns false for a missing map or an empty URI before touching any entry.
		if (this.cache == null || uriString == null || uriString.length() <= 0) {
			return false;
		}
		
		// Without overwrite, an entry that is cached and whose file still exists is served from
		// the cache. It is set to READY and ALREADY_IN_CACHE is broadcast with the path and the
		// caller's autoplay flag. If the file is gone, the method falls through to a fresh
		// download.
		if (!overwrite) {
			if (this.cache.isCached(uriString)) {
				final String path = this.cache.getPath(uriString);
				final File dest = new File(path);
				if (dest.exists()) {
					this.cache.setStatus(uriString, CacheItem.CacheState.READY);
					final Intent intent = new Intent();
					intent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", uriString);
					intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TO_PATH", path);
					intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", autoplay);
					this.sendBroadcast(intent);
					return true;
				}
			}
		}
		
		// When CachePolicy reports no usable cache, the method returns false and leaves the
		// entry's status unchanged.
		if (CachePolicy.isCacheAvailable()) {
			// QUEUED is set before the downloader starts, and the listener broadcasts the change.
			// FileDownloader's DOWNLOADING broadcast moves the entry on from there.
			this.cache.setStatus(uriString, CacheItem.CacheState.QUEUED);
			final File f = new File(this.cache.getCacheDirectory());
			// mkdirs returns false when the directory already exists; the result is ignored.
			f.mkdirs();
			// A new destination path is stored on the entry so the downloader and later getPath
			// calls use the same file.
			final String path = this.cache.createPath(uriString);
			this.cache.setPath(uriString, path);
			final Intent i = new Intent(this, FileDownloader.class);
			i.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", uriString);
			i.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TO_PATH", this.cache.getPath(uriString));
			i.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.ACCEPT_HEADER", "audio/*");
			i.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", autoplay);
			// The downloader is always told not to overwrite, whatever the caller passed. The
			// caller's flag only decides whether the cache check above is skipped.
			i.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.OVERWRITE", false);
			
			final ArrayList<String> mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");
			i.putStringArrayListExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			
			this.startService(i);
			return true;
		} else {
			return false;
		}		
	}
	
	/**
	 * <p>Copies a file from the app's assets into the cache, where it is then held like a
	 * finished download. An asset that can't be read leaves the entry with ERROR.
	 *
	 * @return True if the file is now in the cache.
	 */
	public final boolean copyAssetToCache(final String assetPath) {
		// Same input guards as download, but no CachePolicy check is made before writing.
		if (this.cache == null || assetPath == null || assetPath.length() <= 0) {
			return false;
		}
		new File(this.cache.getCacheDirectory()).mkdirs();
		final String path = this.cache.createPath(assetPath);
		// try-with-resources closes both streams on every exit, including when open, read or write
		// throws.
		try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(path)) {
			final byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop. For example, a 20000-byte
			// asset is written as chunks of 8192, 8192 and 3616 bytes.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// On failure only the status changes; the path and valid flag are not recorded for the
			// entry.
			this.cache.setStatus(assetPath, CacheItem.CacheState.ERROR);
			return false;
		}
		// Records the entry the way a finished download does, with path, valid flag and DOWNLOADED
		// status. Only the listener's STATUS_CHANGE broadcast announces it; no DOWNLOADED
		// broadcast is sent.
		this.cache.setPath(assetPath, path);
		this.cache.setValid(assetPath, true);
		this.cache.setStatus(assetPath, CacheItem.CacheState.DOWNLOADED);
		return true;
	}

	/**
	 * <p>Service code for cancelling ongoing downloads.
	 */
	public final void cancelDownload(final String uriString) {
		if (this.cache != null && uriString != null && uriString.length() > 0) {
			final CacheItem.CacheState status = this.cache.getStatus(uriString);
			// Only a DOWNLOADING entry gets a CANCEL request. Other states are left as they are,
			// and FileDownloader's CANCELLED broadcast later sets the status through the receiver.
			if (status == CacheItem.CacheState.QUEUED) {
				// queued downloads are not cancelled here
			} else if (status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", uriString);
				this.startService(intent);
			}
		}
	}
	
	/**
	 * <p>Service code for deleting the cache file for an item.
	 * @return False if the item could not be handled.
	 */
	public final boolean delete(final String uriString) {
		// Returns false when the map, the URI, the cache policy or the cache entry rules the
		// request out.
		if (this.cache == null || uriString == null || uriString.length() <= 0 || !CachePolicy.isCacheAvailable() || !this.cache.isCached(uriString)) {
			return false;
		}
		
		final String path = this.cache.getPath(uriString);
		// An entry with no path falls through and still returns true, without changing anything.
		if (path != null && path.length() > 0) {
			final File f = new File(path);
			if (f.exists()) {
				// FileDeleteTask runs the deletion and reports success to this callback. On
				// success the entry stays known but is marked invalid and READY, and DELETED is
				// broadcast. On failure an ERROR broadcast carries a message built from the path.
				final FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
					@Override
					public final void onDeleteFinished(boolean success) {
						if (success) {
							cache.setValid(uriString, false);
							cache.setStatus(uriString, CacheItem.CacheState.READY);
							sendDeleted(uriString, path);
						} else {
							final String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
							sendFileError(msg, uriString);
						}
					}
				});
				deleter.execute(path);
			} else {
				// When the file is already gone, the entry is reset at once and no DELETED
				// broadcast is sent.
				this.cache.setValid(uriString, false);
				this.cache.setStatus(uriString, CacheItem.CacheState.READY);
			}
		}
		// True means the request was handled; when a file existed, its deletion result arrives
		// later through the callback.
		return true;
	}
	
	/**
	 * <p>Broadcasts an error without a message.
	 */
	final void sendError() {
		// Leaves out ERROR_MESSAGE and sends an empty FILE, so receivers cannot tell which entry
		// failed.
		final Intent intent = new Intent();
		intent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILE", "");
		this.sendBroadcast(intent);
	}
	
	/**
	 * <p>Broadcaster for an error with a media file.
	 */
	final void sendFileError(final String errorMessage, final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILE", fileName);
		this.sendBroadcast(intent);
	}
		
	/**
	 * <p>Broadcasts that the status of a cache entry has changed to the specified value.
	 */
	final void sendStatusChange(final String fileName, final CacheItem.CacheState status) {
		final Intent intent = new Intent();
		intent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its name() string rather than as the enum itself.
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.STATUS", status.name());
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILE", fileName);
		this.sendBroadcast(intent);		
	}
	
	/**
	 * <p>Message that the item has been deleted.
	 */
	final void sendDeleted(final String fileName, final String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The cache key, which is the download URI, goes out under FROM_URI and the file path
		// under TO_PATH.
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", fileName);
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TO_PATH", filePath);
		this.sendBroadcast(intent);
	}
	
	/**
	 * <p>Broadcasts that saving or loading a cache file has been cancelled.
	 */
	final void sendCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The name here is that of the cache file whose save or load was cancelled, not of an
		// audio entry.
		intent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}
	
	@Override
	public final CacheItem getItem(final String key) {
		// Once onDestroy has cleared the map, the getters answer with defaults: an empty item, an
		// empty string, false or NONE, and the setters do nothing.
		return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory() {
		return this.cache != null ? this.cache.getCacheDirectory() : "";
	}
	
	@Override
	public final void setCacheListener(final CacheListener l) {
		// Only stored here; the map's own listener forwards each status change to it.
		this.listener = l;
	}
	
	@Override
	public final void setDuration(final String key, final int duration) {
		if (this.cache != null) {
			this.cache.setDuration(key, duration);
		}
	}
	
	@Override
	public final void setPlayPosition(final String key, final int position) {
		if (this.cache != null) {
			this.cache.setPlayPosition(key, position);
		}
	}

	@Override
	public final void setStatusAt(final String key, final int position, final CacheItem.CacheState status) {
		if (this.cache != null) {
			this.cache.setStatusAt(key, position, status);
		}
	}
	
	@Override
	public final void setStatus(final String key, final CacheItem.CacheState status) {
		if (this.cache != null) {
			this.cache.setStatus(key, status);
		}		
	}

	@Override
	public final void setPath(final String key, final String path) {
		if (this.cache != null) {
			this.cache.setPath(key, path);
		}
	}

	@Override
	public final void setValid(final String key, final boolean valid) {
		if (this.cache != null) {
			this.cache.setValid(key, valid);
		}
	}

	@Override
	public final boolean hasItem(final String key) {
		return this.cache != null ? this.cache.hasItem(key) : false;
	}

	@Override
	public final boolean isCached(final String key) {
		return this.cache != null ? this.cache.isCached(key) : false;
	}

	@Override
	public final CacheItem.CacheState getStatus(final String key) {
		return this.cache != null ? this.cache.getStatus(key) : CacheItem.CacheState.NONE;
	}

	@Override
	public final String getPath(final String key) {
		return this.cache != null ? this.cache.getPath(key) : "";
	}

	@Override
	public final String getFileName(final String key) {
		return this.cache != null ? this.cache.getFileName(key) : "";
	}

	@Override
	public final String createPath(final String key) {
		return this.cache != null ? this.cache.createPath(key) : "";
	}
	
	/**
	 * <p>Receiver for download broadcasts from the download service.
	 */	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		/**
		 * Every branch ignores broadcasts whose URI is empty or not in the current map, for
		 * example after another cache file has replaced the map during a download.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uriString = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI");
				if (uriString == null || uriString.length() <= 0 || !cache.hasItem(uriString)) {
					return;
				}
				final String path = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TO_PATH");
				// Moves the entry to DOWNLOADING and passes the event on as this service's own
				// DOWNLOADING broadcast, with the destination path.
				cache.setStatus(uriString, CacheItem.CacheState.DOWNLOADING);
				final Intent downloadIntent = new Intent();
				downloadIntent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.broadcast.DOWNLOADING");
				downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", uriString);
				downloadIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TO_PATH", path);
				sendBroadcast(downloadIntent);
			}
			if ("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uriString = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI");
				if (uriString == null || uriString.length() <= 0 || !cache.hasItem(uriString)) {
					return;
				}
				final String path = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TO_PATH");
				// The valid flag is set before the status, so a listener reacting to DOWNLOADED
				// already sees a valid entry.
				cache.setValid(uriString, true);
				cache.setStatus(uriString, CacheItem.CacheState.DOWNLOADED);
				// AUTOPLAY is copied through from the downloader's broadcast to this service's
				// DOWNLOADED broadcast.
				final boolean autoplay = intent.getBooleanExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", false);

				final Intent nextIntent = new Intent();
				nextIntent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.broadcast.DOWNLOADED");
				nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
				nextIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI", uriString);
				nextIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.TO_PATH", path);
				nextIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUTOPLAY", autoplay);
				
				sendBroadcast(nextIntent);
			} else if ("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uriString = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI");
				if (uriString == null || uriString.length() <= 0 || !cache.hasItem(uriString)) {
					return;
				}
				// A cancel only updates the status; the listener then sends the STATUS_CHANGE
				// broadcast.
				cache.setStatus(uriString, CacheItem.CacheState.CANCELLED);
			} else if ("com.pelbetia.ninjaopovespa.nellakharisma.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uriString = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FROM_URI");
				if (uriString == null || uriString.length() <= 0 || !cache.hasItem(uriString)) {
					return;
				}
				cache.setStatus(uriString, CacheItem.CacheState.ERROR);
				// A non-empty message from the downloader is forwarded with the URI; otherwise the
				// generic sendError broadcast is used.
				final String errorMessage = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					final Intent errorIntent = new Intent();
					errorIntent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.ERROR_MESSAGE", errorMessage);
					errorIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILE", uriString);
					sendBroadcast(errorIntent);
				} else {
					sendError();
				}
			}
		}		
	}
	
	/**
	 * <p>Receiver for broadcasts from the cache saving service.
	 */	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Each outcome acts only if its name matches the save in progress, so results for
			// older saves are ignored. All three clear the save state and then start the pending
			// load, so a switch of files goes ahead even after a failed save.
			if ("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					final Intent nextIntent = new Intent();
					nextIntent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.broadcast.SAVED");
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
					nextIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME", filename);
					sendBroadcast(nextIntent);
					
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						// loadCache already clears the pending name when it starts, but clearing
						// it here also covers a load that loadCache refused, such as one for a
						// name already loading.
						pendingFileName = "";						
					}
				}
			} else if ("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					sendCancelled(filename);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";						
					}
				}
			} else if ("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					sendError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";						
					}
				}
			}
		}		
	}
	
	/**
	 * <p>Receiver for broadcast from the cache loading service.
	 */	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME");
				// Only the load in progress is accepted. The map carried in the broadcast replaces
				// the current one and must be an AudioCacheMap.
				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.AUDIO_CACHE");
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}
					// The new map object has no listener yet, so the forwarding listener from
					// onCreate is installed on it again.
					cache.setCacheListener(new CacheStore.CacheListener() {
						@Override
						public final void onStatusChanged(final String fileName, final CacheItem.CacheState status) {
							sendStatusChange(fileName, status);
							if (listener != null) {
								listener.onStatusChanged(fileName, status);
							}
						}
					});
					final Intent nextIntent = new Intent();
					nextIntent.setAction("com.pelbetia.ninjaopovespa.nellakharisma.AudioCache.broadcast.LOADED");
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
					nextIntent.putExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME", filename);
					sendBroadcast(nextIntent);
					// The load state is cleared only after the LOADED broadcast has gone out.
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					// On cancel or error, the loaded file name and the current map stay as they
					// were.
					sendCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.pelbetia.ninjaopovespa.nellakharisma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.pelbetia.ninjaopovespa.nellakharisma.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					sendError();
					loading = false;
					loadingFileName = "";
				}
			}
		}		
	}

}
