/*
 * Opens dialog 2 for one item showing only its title and description, after closing dialog 3 and
 * clearing the pending task and item.
 */
package com.brineria.mobilelegendsringtone;

final class Audio476062TrackInfoRunnable implements Runnable {
	final Audio476062 activity;
	final AudioItem item;

	Audio476062TrackInfoRunnable(Audio476062 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top instead of where an earlier
        // one was left.
        this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
