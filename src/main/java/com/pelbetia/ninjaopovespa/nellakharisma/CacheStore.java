/*
 * Declares the cache index keyed by a media URI string. The setters each change one field of a
 * key's CacheItem, the getters read single fields back, and getItem returns the whole entry.
 * hasItem only asks whether a key has an entry, while isCached also needs a valid file. A
 * CacheListener set through setCacheListener receives a file name and the new status.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * <p>The cache index: one CacheItem per media URI, with the path of its file and its state.
 */
public interface CacheStore {

	/**
	 * <p>Told of every status set on an entry.
	 */
	interface CacheListener {
		void onStatusChanged(String fileName, CacheItem.CacheState status);
	}

	CacheItem getItem(String key);

	String getCacheDirectory();

	void setCacheListener(CacheListener l);

	void setDuration(String key, int duration);

	/**
	 * <p>Stores the position in milliseconds where playback of the item resumes.
	 */
	void setPlayPosition(String key, int position);

	/**
	 * <p>Sets the status together with the play position it was reached at.
	 */
	void setStatusAt(String key, int position, CacheItem.CacheState status);

	void setStatus(String key, CacheItem.CacheState status);

	void setPath(String key, String path);

	void setValid(String key, boolean valid);

	boolean hasItem(String key);

	/**
	 * @return True if the entry exists and its file is valid.
	 */
	boolean isCached(String key);

	CacheItem.CacheState getStatus(String key);

	String getPath(String key);

	String getFileName(String key);

	String createPath(String key);
}
