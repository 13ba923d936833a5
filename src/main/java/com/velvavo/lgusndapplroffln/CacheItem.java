package com.velvavo.lgusndapplroffln;

/**
 * The cache record of one remote track, kept by AudioCacheService under the track's uri: whether
 * its file is downloaded, the playing state it was last left in and the position it was left at.
 */
public class CacheItem {

	/** The state a cached track was last left in by the screens and the cache service. */
	public enum CacheState {
		QUEUED, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String uri;
	public boolean downloaded;
	/**
	 * A new record is not downloaded and sits at position 0 until the cache service updates it.
	 */
	public CacheState state = CacheState.STOPPED;
	/** Saved playback position, milliseconds. */
	public int progress;

	public CacheItem(final String uri) {
		this.uri = uri;
	}
}
