/*
 * On the IntentService worker thread, reads the map file named by the FILENAME extra and hands it
 * to AudioCacheService under that filename. Then it sends a local broadcast whose action ends in
 * the reply word, such as "broadcast.LOADED".
 */
package com.brineria.mobilelegendsringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME, registers the map under that name with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FILENAME");
		String reply;
		try {
			AudioCacheMap map = AudioCacheMap.read(this, filename);
			// onDestroy sets this flag. A map whose read finishes after that is dropped without
			// being registered.
			if (cancelled) {
				reply = "CANCELLED";
			} else {
				AudioCacheService.registerCache(filename, map);
				reply = "LOADED";
			}
		} catch (FileNotFoundException e) {
			reply = "FILE_NOT_FOUND";
		} catch (IOException e) {
			reply = "ERROR";
		}

		Intent broadcast = new Intent("com.brineria.mobilelegendsringtone.AudioCacheLoader.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FILENAME", filename);
		// The MERGE_AND_DELETE flag is passed back unchanged, or false if the request had none,
		// for the receiver to act on.
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.brineria.mobilelegendsringtone.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
