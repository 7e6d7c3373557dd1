/*
 * Keeps the in-memory audio cache map for the cache file that is currently open, and drives the
 * helper services that download items, load and save cache files, and update cache files that are
 * not open. It talks to those helpers through local broadcasts. Clients call methods such as
 * download, delete and switchFile, or send start-command intents. The service then starts a worker
 * service, and its four receivers handle the worker replies: they update item state, rebroadcast
 * AudioCache events and clear the pending save or load markers. A static table shared by every
 * instance holds one AudioCacheMap per cache filename, so a file can be re-used after switching
 * away from it. activeDownloads keeps the service in the foreground until it returns to zero, and
 * a dirty cache is saved at that point.
 */
package com.brineria.mobilelegendsringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Static, so every instance and every caller of registerCache and getCache share one
	 * filename-to-map table. It stays null until the first registerCache with a non-empty name,
	 * and getCache returns null until then.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * Name of the cache file whose map is in cache; empty until setCurrentFile runs.
	 * FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME extra of each broadcast against it
	 * to tell downloads for the open file from downloads for other files.
	 */
	private String currentFilename = "";

	/**
	 * Turns AudioCacheMap delete results into DELETED or ERROR broadcasts. It is attached to every
	 * map this service adopts, so results reach clients whichever map is current.
	 */
	private final AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void onDeleteResult(String key, String path,boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			}else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));

			}

		}
	};

	// actual working cache
	AudioCacheMap cache = new AudioCacheMap(mapListener);
	// URIs queued for download by this service
	private Set<String> queuedUris;
	/**
	 * Each of the four receivers is created and registered in onCreate only while its field is
	 * null, and is unregistered and nulled again in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Optional extra recipient of item status changes. cacheItemListener null-checks it and calls
	 * it after the broadcast has been sent.
	 */
	private AudioCacheListener.CacheItemListener listener;
	/**
	 * Name handed to AudioCacheSaver that has not been answered yet; empty means no save is
	 * pending. startSaver will not start a second save of the same name, and saver replies naming
	 * any other file are ignored.
	 */
	private String savingFile;
	/**
	 * Name handed to AudioCacheLoader by loadFile that has not been answered yet. loadFile refuses
	 * to request it twice, and CANCELLED, FILE_NOT_FOUND and non-merge ERROR replies are acted on
	 * only for this name.
	 */
	private String loadingFile;
	/**
	 * A load that waits for the pending save to end. Each of the three saver reply branches starts
	 * it and then clears it. loadFile also clears it when it loads the same name directly.
	 */
	private String queuedLoad = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Number of downloads this service counted and has not yet seen finish, cancel or fail.
	 * download raises it and the receivers lower it, clamping it at zero. When it reaches zero, a
	 * dirty cache is saved and the foreground notification is removed.
	 */
	private int activeDownloads;

	/**
	 * All three fields are System.currentTimeMillis stamps and start at zero, so a fresh service
	 * is not dirty until its first status change or load. isDirty compares only lastChangeTime
	 * with lastSaveTime. saveStartTime is carried from startSaver to the SAVED reply.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;


	/**
	 * Handles AudioCacheSaver replies for the file in savingFile. SAVED, CANCELLED and ERROR each
	 * clear savingFile, so a later save of that name may start, and then run any queued load. This
	 * is why a queued load waits for the save to end before it starts.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brineria.mobilelegendsringtone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// A SAVED reply moves lastSaveTime to when that save started, so a status
					// change made while it ran still counts for isDirty().
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingFile = "";

					// do we have a queued load?
					if (queuedLoad != null && queuedLoad.length() > 0) {
						loadFile(queuedLoad);
						queuedLoad = "";
					}
				}
			} else if ("com.brineria.mobilelegendsringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty.
					broadcastCancelled(filename);
					savingFile = "";

					// do we have a queued load?
					if (queuedLoad != null && queuedLoad.length() > 0) {
						loadFile(queuedLoad);
						queuedLoad = "";
					}
				}
			} else if ("com.brineria.mobilelegendsringtone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// A failed save also leaves lastSaveTime unchanged, so isDirty stays true and
					// the next saveCurrentCache tries again.
					broadcastError();
					savingFile = "";

					// do we have a queued load?
					if (queuedLoad != null && queuedLoad.length() > 0) {
						loadFile(queuedLoad);
						queuedLoad = "";
					}
				}
			}
		}
	}

	// handle broadcasts from AudioCacheUpdater
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies come from AudioCacheUpdater, which records downloads in cache files other
			// than the open one. Only keys still in queuedUris affect the counters. A SAVED reply
			// for a key that is not queued is still rebroadcast as DOWNLOADED.
			String action = intent.getAction();
			if ("com.brineria.mobilelegendsringtone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.PATH");

					// The autoplay pending intent fires before the queued check, so playback
					// starts even for keys this service did not queue. A pending intent that has
					// been cancelled is ignored.
					if (intent.getBooleanExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}

					// A key that is not queued was never counted in activeDownloads, so it is
					// rebroadcast and the counter is left alone.
					if (!isQueued(key)) {
						broadcastDownloaded(key, path);
						return;
					}

					// The set is dropped once it is empty, so null always stands for nothing
					// queued; isQueued and addQueuedUri rely on that.
					if (queuedUris != null) {
						queuedUris.remove(key);
						if (queuedUris.isEmpty()) {
							queuedUris = null;
						}
					}
					broadcastDownloaded(key, path);

					// Clamping at zero means later increments start from zero even if more end
					// replies arrive than downloads were counted.
					activeDownloads -= 1;

					if (activeDownloads <= 0) {
						// no active downloads
						activeDownloads = 0;

						// save changes
						saveCurrentCache();

						// remove notification
						stopForeground(true);
					}
				}
			} else if ("com.brineria.mobilelegendsringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.KEY");
				if (key != null && key.length() > 0) {
					// For cancelled or failed updater runs, only queued keys matter, and nothing
					// is rebroadcast to clients.
					if (isQueued(key)) {
						if (queuedUris != null) {
							queuedUris.remove(key);
							if (queuedUris.isEmpty()) {
								queuedUris = null;
							}
						}

						activeDownloads -= 1;

						if (activeDownloads <= 0) {
							// no active downloads
							activeDownloads = 0;

							// save changes
							saveCurrentCache();

							// remove notification
							stopForeground(true);
						}
					}
				}
			} else if ("com.brineria.mobilelegendsringtone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						if (queuedUris != null) {
							queuedUris.remove(key);
							if (queuedUris.isEmpty()) {
								queuedUris = null;
							}
						}

						activeDownloads -= 1;

						if (activeDownloads <= 0) {
							// no active downloads
							activeDownloads = 0;

							// save changes
							saveCurrentCache();

							// remove notification
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// handle broadcasts from AudioCacheLoader
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A LOADED reply with MERGE_AND_DELETE set answers loadIfNeeded. The loaded file's map
			// is taken from the static table, the current cache is merged into it, and it becomes
			// the current cache under currentFilename. The loaded file is then deleted and marked
			// not found, so loadIfNeeded never requests it again.
			String action = intent.getAction();
			if ("com.brineria.mobilelegendsringtone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean deleteAndMerge = intent.getBooleanExtra("com.brineria.mobilelegendsringtone.extra.MERGE_AND_DELETE", false);

					if (deleteAndMerge) {
						boolean loaded = false;

						// A merge-load of the file that is already open changes nothing and
						// broadcasts nothing.
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							// If no map is registered under the loaded name, nothing is merged,
							// deleted, marked or broadcast.
							AudioCacheMap cache = getCache(filename);
							if (cache != null) {
								if (cache != null) {
									// merge the current cache into the loaded one
									cache.mapListener = mapListener;
									cache.itemListener = cacheItemListener;

									// The identity check stops a map from being merged into
									// itself.
									if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
										cache.mergeFrom(AudioCacheService.this.cache);
									}
									// The merged map is then registered under currentFilename, so
									// the open file's name maps to it. The loaded name is removed
									// from the table further down.
									AudioCacheService.this.cache = cache;

									// put it in our cache map
									registerCache(currentFilename, AudioCacheService.this.cache);
								}

								// try deleting the file
								File f = getFileStreamPath(filename);
								String path = f.getAbsolutePath();
								if (f.exists()) {
									// The deletion result is ignored. The not-found flag and the
									// table removal below happen whether or not the file was
									// deleted.
									final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onResult(boolean success) {
										}
									});
									task.execute(path);
								}

								// mark the file as not found
								markFileNotFound(AudioCacheService.this, filename);

								if (filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								loaded = true;
							}
						}

						if (loaded) {
							// Stamping lastChangeTime marks the merged cache dirty, so the next
							// saveCurrentCache writes it under the open file's name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						return;
					}

					// A plain LOADED reply for the open file goes through setCurrentFile with
					// mergeCache true. If a map registered under the name differs from cache,
					// cache is merged into it before it is adopted, so in-memory changes made
					// while loading are kept. If no map is registered, an empty one is created and
					// another load starts.
					if (filename.equals(currentFilename)) {
						setCurrentFile(filename, true);
						if (filename.equals(queuedLoad)) {
							queuedLoad = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						loadingFile = "";
					}
					// A reply for a name that is no longer current still clears loadingFile, so
					// that name can be loaded again later.
					if (filename.equals(loadingFile)) {
						loadingFile = "";
					}
				}
			} else if ("com.brineria.mobilelegendsringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.brineria.mobilelegendsringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FILENAME");
				// For a merge-load, FILE_NOT_FOUND only records the flag, so loadIfNeeded skips
				// that name from now on; clients are not told.
				boolean deleteAndMerge = intent.getBooleanExtra("com.brineria.mobilelegendsringtone.extra.MERGE_AND_DELETE", false);
				if (deleteAndMerge) {
					markFileNotFound(AudioCacheService.this, filename);
					return;
				}

				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.brineria.mobilelegendsringtone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FILENAME");
				boolean deleteAndMerge = intent.getBooleanExtra("com.brineria.mobilelegendsringtone.extra.MERGE_AND_DELETE", false);
				// Errors from merge-loads are dropped silently and the file is not marked, so a
				// later loadIfNeeded may request it again.
				if (deleteAndMerge) {
					return;
				}

				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	// handle broadcasts from FileDownloader
	@SuppressWarnings("WeakerAccess")
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles FileDownloader broadcasts. Each branch that reads a key acts only when the
			// broadcast names the open file or the current map already reports the key as
			// downloaded.
			final String action = intent.getAction();

			// forCurrentFile is true when the download was started for the cache file this service
			// currently has open. Broadcasts for other cache files are only passed on to
			// AudioCacheUpdater.
			String fileName = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentFile = ((fileName != null && fileName.equals(currentFilename)));

			if ("com.brineria.mobilelegendsringtone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentFile || cache.isDownloaded(key))) {
					String path = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.TO_PATH");

					cache.setState(key, CacheItem.CacheState.DOWNLOADING);

					// A set holds each key once, so a key already queued by download is not added
					// twice.
					addQueuedUri(key);
					broadcastDownloading(key, path);
				}
			}
			// This chain starts with a plain if rather than else-if. The actions are distinct
			// strings, so only one branch runs per broadcast.
			if ("com.brineria.mobilelegendsringtone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentFile || cache.isDownloaded(key))) {
					String path = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.TO_PATH");

					cache.setFlag(key, true);
					cache.setState(key, CacheItem.CacheState.DOWNLOADED);

					if (intent.getBooleanExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}

					// Decided before the key is removed from queuedUris, because isQueued would
					// return false afterwards.
					boolean isOurDownload = (forCurrentFile || isQueued(key));

					if (queuedUris != null) {
						queuedUris.remove(key);
						if (queuedUris.isEmpty()) {
							queuedUris = null;
						}
					}

					broadcastDownloaded(key, path);

					if (isOurDownload) {
						activeDownloads -= 1;

						if (activeDownloads <= 0) {
							// no active downloads
							activeDownloads = 0;

							// save changes
							saveCurrentCache();

							// remove notification
							stopForeground(true);
						}
					}
				}
				// This runs for any DOWNLOADED broadcast of another cache file, including one the
				// block above also handled because the current map reported the key as downloaded.
				if (!forCurrentFile) {
					String path = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.TO_PATH");
					if (fileName != null && fileName.length() > 0 &&
							key != null && key.length() > 0 &&
							path != null && path.length() > 0) {
						// the download belongs to another cache file; let AudioCacheUpdater record it there
						Intent updater = new Intent("com.brineria.mobilelegendsringtone.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);

						// copy here to keep any extras in the intent we received
						if (intent != null) {
							// The received extras are copied first and the three named extras are
							// put afterwards, so those values replace any copies with the same
							// names.
							updater.putExtras(intent.getExtras());
						}

						updater.putExtra("com.brineria.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME", fileName);
						updater.putExtra("com.brineria.mobilelegendsringtone.extra.KEY", key);
						updater.putExtra("com.brineria.mobilelegendsringtone.extra.PATH", path);

						// ContextCompat uses startForegroundService from Android O on and plain
						// startService below it.
						ContextCompat.startForegroundService(AudioCacheService.this, updater);
					}
				}
			} else if ("com.brineria.mobilelegendsringtone.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentFile || cache.isDownloaded(key))) {
					long progress = intent.getLongExtra("com.brineria.mobilelegendsringtone.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.brineria.mobilelegendsringtone.extra.TOTAL_BYTES", 0);
					String destination = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.TO_PATH");
					// The notification text is the last segment of the destination path, trying
					// '/' first and then '\\'. Example: "dir/sub/a1.mp3" gives "a1.mp3". A
					// destination with no separator is shown whole, and a missing destination
					// gives empty text.
					String filename = "";
					if (destination != null) {
						int n = destination.lastIndexOf('/');
						if (n < 0) {
							n = destination.lastIndexOf('\\');
						}
						if (n >= 0) {
							filename = destination.substring(n+1);
						} else {
							filename = destination;
						}
					}

					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)total, (int)progress, false)
							.build();
					// This uses the same notification id as startForeground in download, so
					// progress updates replace the foreground notification instead of adding
					// another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.brineria.mobilelegendsringtone.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentFile || cache.isDownloaded(key))) {
					cache.setState(key, CacheItem.CacheState.CANCELLED);

					if (forCurrentFile || isQueued(key)) {
						if (queuedUris != null) {
							queuedUris.remove(key);
							if (queuedUris.isEmpty()) {
								queuedUris = null;
							}
						}

						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							// no active downloads
							activeDownloads = 0;

							// save changes
							saveCurrentCache();

							// remove notification
							stopForeground(true);
						}
					}
				}
			} else if ("com.brineria.mobilelegendsringtone.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentFile || cache.isDownloaded(key))) {
					cache.setState(key, CacheItem.CacheState.ERROR);

					// Clients get either the downloader's message or the generic ERROR broadcast
					// with an empty FILE extra; the key itself is not sent.
					String errormsg = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.ERROR_MESSAGE");
					if (errormsg != null && errormsg.length() > 0) {
						// the message is sent in the file extra
						Intent broadcast = new Intent();
						broadcast.setAction("com.brineria.mobilelegendsringtone.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FILE", errormsg);
						localBroadcastManager.sendBroadcast(broadcast);
					} else {
						broadcastError();
					}

					if (forCurrentFile || isQueued(key)) {
						if (queuedUris != null) {
							queuedUris.remove(key);
							if (queuedUris.isEmpty()) {
								queuedUris = null;
							}
						}

						activeDownloads -= 1;

						if (activeDownloads <= 0) {
							// no active downloads
							activeDownloads = 0;

							// save changes
							saveCurrentCache();

							// remove notification
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the map for a filename in the shared table, or removes the entry when the map is
	 * null; a null or empty filename is ignored. Turning a null map into a removal keeps null out
	 * of the ConcurrentHashMap, which rejects null keys and values.
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() == 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) {
			return;
		}

		if (map != null) {
			cacheMaps.put(filename, map);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before the table exists, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap map = null;

		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			map = cacheMaps.get(filename);
		}

		return map;
	}

	/**
	 * Tolerates a null set and a null key, returning false for both.
	 */
	final boolean isQueued(String key) {
		return (queuedUris != null && key != null && queuedUris.contains(key));
	}


	// method for clients to call (or the activity)
	public final void switchFile(String filename) {
		// A null filename is not accepted here; an empty one is ignored.
		if (filename.length() == 0) {
			return;
		}

		// When a file is already open, its map is registered and saved before switching, and the
		// new file is adopted without merging, so the old file's items do not carry over. When no
		// file was open, the new file is adopted with merging, so items added before any file was
		// chosen are kept.
		if (cache != null) {
			if (filename.equals(currentFilename)) {
				// already our current cache
				return;
			}

			// merge our current cache back up to the previous view
			if (currentFilename != null && currentFilename.length() > 0) {
				registerCache(currentFilename, cache);
				saveFile(currentFilename);
			} else {
				setCurrentFile(filename,true);
				return;
			}
		}

		// Reached when a previous file was open, or when cache is null.
		setCurrentFile(filename,false);
	}

	// method for the service to use
	private void setCurrentFile(String filename, boolean mergeCache) {
		// try to retrieve existing cache for the view
		AudioCacheMap map = getCache(filename);

		// With no registered map, the method starts from an empty map, registers it so the table
		// and cache agree, and asks the loader to fill it. Example: the first switchFile("a") with
		// nothing registered creates an empty map for "a" and starts loading "a".
		if (map == null) {
			// new cache
			cache = new AudioCacheMap(mapListener);
			cache.itemListener = cacheItemListener;

			registerCache(filename, cache);

			loadFile(filename);
		} else {
			// re-use the cache registered for this file
			map.mapListener = mapListener;
			map.itemListener = cacheItemListener;

			// Merging happens only when asked for and when the two maps differ, so switching
			// between files never copies items across.
			if (mergeCache && cache != null && map != cache) {
				// merge our current cache into the view's current cache to preserve any changes we've made
				map.mergeFrom(cache);
			}

			// cache now points to the view's cache
			cache = map;
		}

		currentFilename = filename;
	}

	/**
	 * These setters change only the current map and do nothing while no cache exists, for example
	 * after onDestroy.
	 */
	public final void setItemProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setState(key, state);
		}
	}

	public final void setItemFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setFlag(key, flag);
		}
	}

	/**
	 * A plain download with no overwrite and no autoplay.
	 */
	public final boolean startDownload(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Starts a download, or reports that the item is already available. A key that is already
	 * queued returns true straight away. activeDownloads is incremented and the service goes into
	 * the foreground only when a download is started. Returns false only when nothing was started,
	 * that is, with no cache, an empty key or caching disabled.
	 */
	public final boolean download(String key, boolean overwriteOnComplete, boolean autoplayOnComplete, PendingIntent autoplayIntent) {
		if (isQueued(key)) {
			return true;
		}

		if (cache != null && key != null && key.length() > 0) {
			// With overwriteOnComplete set, the cached check is skipped and a fresh download
			// always starts.
			if (!overwriteOnComplete && cache.hasCached(key)) {
				final String path = cache.getCachedPath(key);

				File f = new File(path);
				if (f.exists()) {
					// we've got the file already; just mark it ready and tell clients it is in the cache
					cache.setState(key, CacheItem.CacheState.READY);

					final Intent broadcast = new Intent();
					broadcast.setAction("com.brineria.mobilelegendsringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", key);
					broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.TO_PATH", path);

					localBroadcastManager.sendBroadcast(broadcast);

					return true;
				}

				// cache item is set but we don't have the file, so fall through to the actual download.
			}

			// With caching disabled nothing is queued and the method returns false, even when the
			// item had a path but no file.
			if (CacheSettings.isCacheEnabled()) {
				cache.setState(key, CacheItem.CacheState.QUEUED);

				// ensure cache destination exists
				File cacheDir = new File(cache.getDirectory());
				// The mkdirs result is not checked; it also returns false when the directory
				// already exists.
				cacheDir.mkdirs();

				// generate a path for the item
				String path = cache.generatePath(key);
				cache.setPath(key, path);

				// show a foreground notification immediately
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The counter is raised before the downloader is started, so the end broadcast for
				// this key always finds it counted.
				activeDownloads += 1;
				startForeground(R.id.audio_download_notification, notification);

				// start downloading
				Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
				downloader.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", key);
				downloader.putExtra("com.brineria.mobilelegendsringtone.extra.TO_PATH", cache.getCachedPath(key));
				downloader.putExtra("com.brineria.mobilelegendsringtone.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", autoplayOnComplete);
				// Sending currentFilename makes the downloader's broadcasts carry it back, so
				// FileDownloaderReceiver can tell whether the download still belongs to the open
				// file after a switch.
				downloader.putExtra("com.brineria.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloader.putExtra("com.brineria.mobilelegendsringtone.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloader.putExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// OVERWRITE is always sent to the downloader as false, whatever
				// overwriteOnComplete was.
				downloader.putExtra("com.brineria.mobilelegendsringtone.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloader.putStringArrayListExtra("com.brineria.mobilelegendsringtone.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(downloader);

				// startService returns before the downloader runs, and its broadcasts arrive later
				// through the receiver, so the key is already queued when they do.
				addQueuedUri(key);

				return true;
			}
		}

		return false;
	}

	public final void loadIfNeeded(final String filename) {
		// A null filename is not accepted. The method skips names flagged not found in the
		// service's private preferences, and also the open file. Any other name gets a merge-load,
		// whose LOADED reply folds the file into the open cache and then deletes it.
		if (filename.length() <= 0) return;

		boolean doLoad = true;

		if (filename.length() > 0) {
			// don't load files that are marked 'not found'
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null && prefs.getBoolean("notfound_" + filename, false)) {
				doLoad = false;
			} else if (filename.equals(currentFilename)) {
				doLoad = false;
			}
		}

		if (doLoad) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.brineria.mobilelegendsringtone.extra.FILENAME", filename);
			intent.putExtra("com.brineria.mobilelegendsringtone.extra.MERGE_AND_DELETE", true);

			// ask AudioCacheLoader to load the file and merge it into the current cache
			startService(intent);
		}
	}

	/**
	 * Returns CacheItem.empty() rather than null while no cache exists.
	 */
	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}

		return CacheItem.empty();
	}

	public final boolean isDownloaded(String key) {
		if (cache != null) {
			return cache.isDownloaded(key);
		}

		return false;
	}

	public final boolean hasCached(String key) {
		if (cache != null) {
			return cache.hasCached(key);
		}

		return false;
	}

	public final String getCachedPath(String key) {
		if (cache != null) {
			return cache.getCachedPath(key);
		}

		return "";
	}

	public final boolean delete(String key) {
		// Returns true when the key has a cached entry, whether the file is deleted later, was
		// already missing, or has an empty path. In the empty-path case the item is left as it is.
		// Returns false when there is no cache or key, caching is disabled, or nothing is cached.
		if (cache == null || key == null || key.length() <= 0 || !CacheSettings.isCacheEnabled()) {
			return false;
		}

		if (cache.hasCached(key)) {
			final String path = cache.getCachedPath(key);
			if (path != null && path.length() > 0) {
				File f = new File(path);
				if (f.exists()) {

					// The result arrives later in this callback. Only then are the flag and state
					// reset and DELETED sent; a failure sends ERROR with a message and leaves the
					// item unchanged.
					final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						public final void onResult(boolean deleted) {
							if(!deleted) {

								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								return;
							}
							cache.setFlag(key, false);
							cache.setState(key, CacheItem.CacheState.READY);

							broadcastDeleted(key, path);

						}
					});

					task.execute(path);
					return true;

				} else {
					// the file is already gone; just reset the cache item
					cache.setFlag(key, false);
					cache.setState(key, CacheItem.CacheState.READY);
				}
			}
			return  true;
		}

		return false;
	}

	public final void cancelDownload(String key) {
		// Only QUEUED or DOWNLOADING items get a CANCEL request. The counters are not touched
		// here; FileDownloaderReceiver adjusts them when a CANCELLED broadcast arrives.
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.CacheState status = cache.getState(key);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.brineria.mobilelegendsringtone.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", key);
				intent.putExtra("com.brineria.mobilelegendsringtone.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.brineria.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Saves whether or not anything changed; saveCurrentCache is the version that checks isDirty
	 * first.
	 */
	private void saveFile(String filename) {
		startSaver(filename, cache);
	}

	private void saveCurrentCache() {
		if (isDirty()) {
			startSaver(currentFilename, cache);
		}
	}

	private boolean isDirty() {
		// True once any status change or load is newer than the start time of the last confirmed
		// save.
		return (lastChangeTime > lastSaveTime);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. The id "audio_cache" matches the one
		// getNotificationBuilder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		//noinspection PointlessBooleanExpression,ConstantConditions
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(mapListener);
		}
		// The item listener is attached here as well as in setCurrentFile, so the initial map also
		// reports status changes.
		cache.itemListener = cacheItemListener;

		// Registration is guarded by the null field, so a receiver is never registered twice.
		if (downloaderReceiver == null) {
			IntentFilter intf = new IntentFilter("com.brineria.mobilelegendsringtone.FileDownloader.broadcast.DOWNLOADED");
			intf.addAction("com.brineria.mobilelegendsringtone.FileDownloader.broadcast.DOWNLOADING");
			intf.addAction("com.brineria.mobilelegendsringtone.FileDownloader.broadcast.PROGRESS");
			intf.addAction("com.brineria.mobilelegendsringtone.FileDownloader.broadcast.CANCELLED");
			intf.addAction("com.brineria.mobilelegendsringtone.FileDownloader.broadcast.ERROR");
			intf.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intf);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intf = new IntentFilter("com.brineria.mobilelegendsringtone.AudioCacheSaver.broadcast.SAVED");
			intf.addAction("com.brineria.mobilelegendsringtone.AudioCacheSaver.broadcast.CANCELLED");
			intf.addAction("com.brineria.mobilelegendsringtone.AudioCacheSaver.broadcast.ERROR");
			intf.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intf);
				// The service starts with no pending save; loadingFile is reset the same way
				// below.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intf = new IntentFilter("com.brineria.mobilelegendsringtone.AudioCacheLoader.broadcast.LOADED");
			intf.addAction("com.brineria.mobilelegendsringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intf.addAction("com.brineria.mobilelegendsringtone.AudioCacheLoader.broadcast.CANCELLED");
			intf.addAction("com.brineria.mobilelegendsringtone.AudioCacheLoader.broadcast.ERROR");
			intf.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intf);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intf = new IntentFilter("com.brineria.mobilelegendsringtone.AudioCacheUpdater.broadcast.SAVED");
			intf.addAction("com.brineria.mobilelegendsringtone.AudioCacheUpdater.broadcast.CANCELLED");
			intf.addAction("com.brineria.mobilelegendsringtone.AudioCacheUpdater.broadcast.ERROR");
			intf.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intf);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no reply runs against a cache that is being torn down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// save the current cache if it has changed
		saveCurrentCache();

		// Detaching the listeners stops a map that stays in the static table from calling back
		// into this destroyed service.
		if (cache != null) {
			cache.itemListener = null;
			cache.mapListener = null;
		}
		// From here on, the public setters and getters fall back to their no-cache results.
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action; an action not listed is ignored.
		String action = intent.getAction();
		if (action.equals("com.brineria.mobilelegendsringtone.AudioCache.action.START")) {
			// nothing to do here; setup happens in onCreate()
		} else if (action.equals("com.brineria.mobilelegendsringtone.AudioCache.action.SAVE_CACHE")) {
			// save the cache contents
			String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FILENAME");
			// An empty name falls back to the open file. If no file is open either, saveFile
			// passes an empty name and startSaver ignores it.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			// ONLY_IF_CHANGED makes the save depend on isDirty; without it the save always starts.
			boolean skipIfUnchanged = intent.getBooleanExtra("com.brineria.mobilelegendsringtone.extra.ONLY_IF_CHANGED", false);
			if (!skipIfUnchanged || isDirty()) {
				saveFile(filename);
			}
		} else if (action.equals("com.brineria.mobilelegendsringtone.AudioCache.action.LOAD_CACHE")) {
			// load the cache contents
			String filename = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FILENAME");
			// The same fallback applies to loading, and loadFile ignores an empty name.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			loadFile(filename);
		} else if (action.equals("com.brineria.mobilelegendsringtone.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.brineria.mobilelegendsringtone.AudioCache.action.DOWNLOAD")) {
			// download a new cache item
			String key = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.brineria.mobilelegendsringtone.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.brineria.mobilelegendsringtone.extra.AUTOPLAY_INTENT");

			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.brineria.mobilelegendsringtone.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI");

			// delete an item properly
			delete(key);
		}

		// START_NOT_STICKY means the system does not recreate the service for these commands after
		// killing it.
		return START_NOT_STICKY;
	}


	private void broadcastStatusChanged(String key, CacheItem.CacheState status) {
		// The status is sent as the enum's name string, with the item key in the FILE extra.
		Intent broadcast = new Intent();
		broadcast.setAction("com.brineria.mobilelegendsringtone.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.STATUS", status.name());
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FILE", key);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastError() {
		// A generic error: the FILE extra is empty and no message is sent.
		Intent broadcast = new Intent();
		broadcast.setAction("com.brineria.mobilelegendsringtone.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastErrorMessage(String key,String message) {
		// Carries both the message and the item key, unlike broadcastError.
		Intent broadcast = new Intent();
		broadcast.setAction("com.brineria.mobilelegendsringtone.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FILE", key);

		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.brineria.mobilelegendsringtone.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.brineria.mobilelegendsringtone.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.brineria.mobilelegendsringtone.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloading(String from, String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.brineria.mobilelegendsringtone.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", from);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String from, String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.brineria.mobilelegendsringtone.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", from);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(broadcast);
	}


	final void broadcastDeleted(String from, String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.brineria.mobilelegendsringtone.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.FROM_URI", from);
		broadcast.putExtra("com.brineria.mobilelegendsringtone.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * Sets a boolean under "notfound_" plus the filename in the service's private preferences;
	 * loadIfNeeded reads the same key. apply writes to disk in the background.
	 */
	private static void markFileNotFound(Context context,String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}


	final void loadFile(String filename) {
		// Setting loadingFile before the start means a second call for the same name is rejected
		// until a reply clears it.
		if (filename == null || filename.length() == 0) {
			return;
		}
		// don't load a file that is already being loaded
		if (filename.equals(loadingFile)) {
			return;
		}

		Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		loader.putExtra("com.brineria.mobilelegendsringtone.extra.FILENAME", filename);
		loadingFile = filename;
		startService(loader);

		// A load started directly also covers a queued load of the same name.
		if (filename.equals(queuedLoad)) {
			queuedLoad = "";
		}
	}


	private void addQueuedUri(String uri) {
		// The set is created on first use and dropped again by the receivers when it becomes
		// empty.
		if (queuedUris == null) {
			queuedUris = new ArraySet<>();
		}
		queuedUris.add(uri);
	}


	// forwards item status changes from the cache
	private final AudioCacheListener.CacheItemListener cacheItemListener = new AudioCacheListener.CacheItemListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			// Each status change stamps lastChangeTime, which makes isDirty true, and then
			// notifies clients by broadcast and the optional listener.
			lastChangeTime = System.currentTimeMillis();

			broadcastStatusChanged(key, status);

			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	private void startSaver(String filename, AudioCacheMap map) {
		// Skips a save of the name already being saved. Otherwise it registers the map, so the
		// table holds it under that name while the save runs.
		if (filename == null || filename.length() == 0 || map == null) {
			return;
		}
		if (!filename.equals(savingFile)) {
			Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);

			registerCache(filename, map);

			saver.putExtra("com.brineria.mobilelegendsringtone.extra.FILENAME", filename);
			savingFile = filename;
			// Example: a save starts at 5000, a status change arrives at 5200, and SAVED arrives
			// at 5400. lastSaveTime becomes 5000, which is below 5200, so isDirty stays true.
			saveStartTime = System.currentTimeMillis();

			ContextCompat.startForegroundService(AudioCacheService.this, saver);
		}
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// The builder is made once and reused, so each progress update only changes text and
		// progress. setOnlyAlertOnce keeps repeated updates from alerting again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}

		return notificationBuilder;
	}
}
