/*
 * Implements CacheStore over a plain HashMap: setters create a missing entry through entry() and
 * write one field of it, while getters never add an entry and answer for a missing key from
 * CacheItem.empty(). Only setStatus and setStatusAt tell the listener of a change.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * <p>The cache index as a map from media URI to CacheItem. It travels to AudioCacheSaver and back
 * from AudioCacheLoader as an intent extra; the listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-visible so AudioCacheSaver can serialize this map directly; it is the only state
	 * written to a parcel.
	 */
	final HashMap<String, CacheItem> items;
	/**
	 * Neither parcelled nor serialized, so a copy made from a parcel starts with no listener.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	/**
	 * Keeps the given map itself rather than a copy.
	 */
	AudioCacheMap(final HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * <p>The entry for the key, created when it is missing.
	 */
	private CacheItem entry(final String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			this.items.put(key, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(final String key) {
		// Unlike entry, this never adds the key, so reading does not make hasItem true.
		final CacheItem item = this.items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return CachePolicy.getCacheDirectory();
	}

	@Override
	public void setCacheListener(final CacheListener l) {
		this.listener = l;
	}

	@Override
	public void setDuration(final String key, final int duration) {
		entry(key).duration = duration;
	}

	@Override
	public void setPlayPosition(final String key, final int position) {
		entry(key).position = position;
	}

	@Override
	public void setStatusAt(final String key, final int position, final CacheItem.CacheState status) {
		entry(key).position = position;
		// The position is stored first, so a listener told of the new status already finds the new
		// position in the entry.
		setStatus(key, status);
	}

	@Override
	public void setStatus(final String key, final CacheItem.CacheState status) {
		entry(key).status = status;
		// The listener is told after the status is stored; duration, position, path and validity
		// change without notice.
		if (this.listener != null) {
			this.listener.onStatusChanged(key, status);
		}
	}

	@Override
	public void setPath(final String key, final String path) {
		entry(key).path = path;
	}

	@Override
	public void setValid(final String key, final boolean valid) {
		entry(key).cached = valid;
	}

	@Override
	public boolean hasItem(final String key) {
		return this.items.containsKey(key);
	}

	@Override
	public boolean isCached(final String key) {
		// A missing key reads as the empty item's values.
		return getItem(key).cached;
	}

	@Override
	public CacheItem.CacheState getStatus(final String key) {
		return getItem(key).status;
	}

	@Override
	public String getPath(final String key) {
		return getItem(key).path;
	}

	/**
	 * <p>The URI's last path segment, made safe for a file name, after a hash of the whole URI that
	 * keeps equal names from different places apart.
	 */
	@Override
	public String getFileName(final String key) {
		// Example: for a key whose last segment is my song!.mp3 the result is the hex hashCode of
		// the whole key, an underscore and my_song_.mp3; a key with no path segment ends right
		// after the underscore.
		final String name = Uri.parse(key).getLastPathSegment();
		return Integer.toHexString(key.hashCode()) + "_" + (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
	}

	@Override
	public String createPath(final String key) {
		// Joins the cache directory and getFileName; it builds the path only and creates no file
		// or directory.
		return new File(getCacheDirectory(), getFileName(key)).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Only the map is written, as one Serializable, which the CREATOR reads back with a single
		// readSerializable.
		dest.writeSerializable(this.items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(final Parcel in) {
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
