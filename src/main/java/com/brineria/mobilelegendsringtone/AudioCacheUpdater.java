package com.brineria.mobilelegendsringtone;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the one AudioCacheService has open, and answers SAVED, CANCELLED or ERROR with the
 * key, the path and the autoplay extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.goForeground(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.KEY");
		String path = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.PATH");
		String reply = "ERROR";
		// A cancelled request changes nothing in the file.
		if (cancelled) {
			reply = "CANCELLED";
		} else if ("com.brineria.mobilelegendsringtone.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			try {
				// a map still registered for the file is the newest state of it
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.read(this, filename);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				// Path, pin and state are set in turn, each change notifying the map's item
				// listener, and the file is written only after all three.
				map.setPath(key, path);
				map.setFlag(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.write(this, filename);
				reply = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent broadcast = new Intent("com.brineria.mobilelegendsringtone.AudioCacheUpdater.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.KEY", key);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.PATH", path);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY",
				intent.getBooleanExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", false));
		// Passed back as given, null when the request carried none.
		PendingIntent autoplay = intent.getParcelableExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT");
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT", autoplay);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
