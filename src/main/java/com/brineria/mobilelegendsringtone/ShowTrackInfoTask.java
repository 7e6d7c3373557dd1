package com.brineria.mobilelegendsringtone;

final class ShowTrackInfoTask
		implements Runnable {
	
	final Audio476089 owner;
	final AudioItem item;
	
	
	ShowTrackInfoTask(Audio476089 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	

	@Override
	public final void run() {
		// Shows the item's title and description only, and clears every other field so nothing from the
		// previous track remains.
		owner.removeDialog(Audio476089.TRACK_INFO_PROGRESS_DIALOG);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackScrollReset();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio476089.TRACK_INFO_DIALOG);
	}
	
}
