package com.brineria.mobilelegendsringtone;

/**
 * The download cache's settings. The app has no screen to change them.
 */
public class CacheSettings {
	/**
	 * These values are fixed: caching is always on and auto-download always off.
	 */
	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
