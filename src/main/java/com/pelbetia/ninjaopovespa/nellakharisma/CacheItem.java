/*
 * Holds one media file's cache entry as public mutable fields, created only through empty() and
 * then filled in by the store.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import java.io.Serializable;

/**
 * <p>One entry of the cache index.
 */
public final class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * <p>Download states set by AudioCacheService, and the playback marks the playlist screens
	 * set on the entry of the track being played.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
	}

	/** True when the file at path has been downloaded completely and is still valid. */
	public boolean cached;
	public CacheState status = CacheState.NONE;
	public String path = "";
	/**
	 * Both start at 0 in an entry made by empty().
	 */
	public int duration;
	public int position;

	/**
	 * Private, so every entry starts from the field defaults above.
	 */
	private CacheItem() {
	}

	/**
	 * <p>A new entry that is not cached, with status NONE and no path.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
