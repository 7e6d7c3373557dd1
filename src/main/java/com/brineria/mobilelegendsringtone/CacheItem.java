package com.brineria.mobilelegendsringtone;

/**
 * One entry of the download cache. AudioCacheMap holds them by key, the URL the file comes from.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/**
	 * empty() returns this same instance every time, so all callers share its public fields.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	// true while the downloaded file is kept
	public boolean pinned;
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
