package com.brineria.mobilelegendsringtone;

/**
 * Shows the track-info dialog using only the item's own title and description, with every
 * looked-up field empty.
 */
final class Audio476062$18 implements Runnable {
	final Audio476062 activity;
	final AudioItem item;

	Audio476062$18(Audio476062 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.resetTitleBlink();
		this.activity.startRefreshAnimation();
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
        this.activity.refreshPlaylistView();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
