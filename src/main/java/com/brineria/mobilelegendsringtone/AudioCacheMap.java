package com.brineria.mobilelegendsringtone;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's items by key (the URL a file is downloaded from). It is stored as JSON in a
 * file of the app's files directory. getItem hands out copies, so a caller sees the item as it
 * was when asked.
 */
public class AudioCacheMap {
	public interface MapListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * One shared map with no map listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Volatile because listeners are read outside the lock.
	 */
	volatile MapListener mapListener;
	volatile AudioCacheListener.CacheItemListener itemListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	public synchronized boolean isDownloaded(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean hasCached(String key) {
		CacheItem item = items.get(key);
		// Needs both the pin and a file path; an item being present is not enough.
		return item != null && item.pinned && item.fileName.length() > 0;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Never null: an unknown key gives CacheItem.empty().
		return item != null ? copy(item) : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized String getCachedPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	public void setState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = items.get(key);
			// Setting the same state again neither creates an item nor notifies.
			if (item != null && item.state == state) {
				return;
			}
			obtain(key).state = state;
		}
		// The listener runs after the lock is released.
		notifyStatus(key, state);
	}

	// a change of the flag is reported as a status change too, so the map gets saved
	public void setFlag(String key, boolean pinned) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = items.get(key);
			// An absent item counts as unpinned, so unpinning an unknown key adds nothing.
			if (pinned == (item != null && item.pinned)) {
				return;
			}
			item = obtain(key);
			item.pinned = pinned;
			state = item.state;
		}
		notifyStatus(key, state);
	}

	public synchronized void setProgress(String key, int progress) {
		CacheItem item = items.get(key);
		// Progress for an unknown key is dropped rather than creating an item.
		if (item != null) {
			item.progress = progress;
		}
	}

	/**
	 * Points the item at path. A file it pointed at before is deleted, and the result goes to the
	 * map listener.
	 */
	public void setPath(final String key, String path) {
		final String previous;
		synchronized (this) {
			CacheItem item = obtain(key);
			previous = item.fileName;
			item.fileName = path;
		}
		// The old file is deleted only when the path really changed and the file still exists; the
		// delete runs asynchronously and the listener is read when it finishes.
		if (previous.length() > 0 && !previous.equals(path) && new File(previous).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onResult(boolean success) {
					MapListener listener = mapListener;
					if (listener != null) {
						listener.onDeleteResult(key, previous, success);
					}
				}
			}).execute(previous);
		}
	}

	/**
	 * Takes over the items of other, which replace this map's items of the same key. An item of
	 * other that never had a file keeps the file this map knows of.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> incoming = new HashMap<>();
		// Copy under other's lock, then apply under this one, so the two locks are never held at
		// once.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				incoming.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem item = entry.getValue();
				// For example, if this map has pinned "/c/a.mp3" and other's item has fileName "",
				// the merged item takes other's state and progress but keeps the pin and
				// "/c/a.mp3".
				if (mine != null && item.fileName.length() == 0) {
					item.pinned = mine.pinned;
					item.fileName = mine.fileName;
				}
				items.put(entry.getKey(), item);
			}
		}
	}

	public String getDirectory() {
		// Android sets java.io.tmpdir to the app's cache directory.
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	// a path no file has yet, so a new download never lands on an older one
	public String generatePath(String key) {
		// For example, "1a2b_song.mp3", then "2_1a2b_song.mp3", "3_1a2b_song.mp3" while earlier
		// names exist.
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		File file = new File(getDirectory(), name);
		for (int n = 2; file.exists(); n++) {
			file = new File(getDirectory(), n + "_" + name);
		}
		return file.getAbsolutePath();
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			// Each key maps to an object with pinned, fileName, state and progress.
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.pinned = entry.getBoolean("pinned");
				item.fileName = entry.getString("fileName");
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.progress = entry.getInt("progress");
				map.items.put(key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(filename + " is not a cache map", e);
		}
		return map;
	}

	void write(Context context, String filename) throws IOException {
		AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		FileOutputStream out = file.startWrite();
		try {
			JSONObject json = new JSONObject();
			// The lock is held only while building the JSON, not while writing the file.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					json.put(entry.getKey(), new JSONObject()
							.put("pinned", item.pinned)
							.put("fileName", item.fileName)
							.put("state", item.state.name())
							.put("progress", item.progress));
				}
			}
			out.write(json.toString().getBytes("UTF-8"));
			file.finishWrite(out);
		} catch (JSONException | IOException e) {
			// failWrite discards the partial write and leaves the previous file in place.
			file.failWrite(out);
			throw new IOException("cannot write " + filename, e);
		}
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.pinned = item.pinned;
		copy.fileName = item.fileName;
		copy.state = item.state;
		copy.progress = item.progress;
		return copy;
	}

	private void notifyStatus(String key, CacheItem.CacheState state) {
		AudioCacheListener.CacheItemListener listener = itemListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}
}
