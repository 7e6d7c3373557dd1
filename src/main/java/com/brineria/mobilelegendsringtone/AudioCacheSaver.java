/*
 * Saves a cache map that AudioCacheService holds. The service enters the foreground as soon as it
 * is created, looks up the map by the FILENAME extra, writes it to that file and broadcasts the
 * outcome locally with the filename attached.
 */
package com.brineria.mobilelegendsringtone;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file and answers SAVED,
 * CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		goForeground(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// ERROR stays the reply when no map is registered under the filename or when the write
		// throws.
		String reply = "ERROR";
		// The flag is checked once, before writing; a destroy during the write does not change the
		// reply.
		if (cancelled) {
			reply = "CANCELLED";
		} else if (map != null) {
			try {
				map.write(this, filename);
				reply = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent broadcast = new Intent("com.brineria.mobilelegendsringtone.AudioCacheSaver.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	// The saver and the updater are started with startForegroundService, so they must show a
	// notification while they run.
	static void goForeground(Service service) {
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The short-circuit keeps getNotificationChannel and NotificationChannel from running
		// below Android O, where they do not exist. The channel is created only on the first call
		// that finds it missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
			manager.createNotificationChannel(new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
		// Every call uses the same notification id, so a later call replaces the notification
		// rather than adding a second one.
		service.startForeground(R.id.audio_cache_notification, notification);
	}
}
