package com.brineria.mobilelegendsringtone;

/**
 * The download cache as the screens hold it; AudioCacheService is one.
 */
public interface AudioCacheListener {
	/**
	 * Told after an item's state or pin flag changes, never for a repeat.
	 */
	interface CacheItemListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
